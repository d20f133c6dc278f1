// Stand-in for the ANT client library class of the same name: channel status, content
// [channel, status]; status bits 0-1 channel state, 2-3 network number, 4-7 channel type.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ChannelStatusMessage extends AntMessageFromAnt {

    public static final int OFFSET_STATUS = 1;

    public ChannelStatusMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.CHANNEL_STATUS, parcel);
    }

    public ChannelState getChannelState() {
        return ChannelState.create(MessageUtils.numberFromBits(mMessageContent[OFFSET_STATUS], 0x03, 0));
    }

    public int getNetworkNumber() {
        return MessageUtils.numberFromBits(mMessageContent[OFFSET_STATUS], 0x0C, 2);
    }

    public ChannelType getChannelType() {
        return ChannelType.create(mMessageContent[OFFSET_STATUS] & 0xF0);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_STATUS;
    }

    @Override
    public String toString() {
        return getMessageType() + " " + getChannelState() + " network=" + getNetworkNumber() + " " + getChannelType();
    }
}
