// Stand-in for the ANT client library class of the same name: a channel event, content
// [channel, 0x01, event code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ChannelEventMessage extends AntMessageFromAnt {

    public static final int OFFSET_EVENT_CODE = 2;

    public ChannelEventMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.CHANNEL_EVENT, parcel);
    }

    public EventCode getEventCode() {
        return EventCode.create(MessageUtils.numberFromByte(mMessageContent, OFFSET_EVENT_CODE));
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_EVENT;
    }

    @Override
    public String toString() {
        return getMessageType() + " " + getEventCode();
    }
}
