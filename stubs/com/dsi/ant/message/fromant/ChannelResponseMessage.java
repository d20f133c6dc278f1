// Stand-in for the ANT client library class of the same name: the radio's response to a command,
// content [channel, ID of the command's message, response code].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ChannelResponseMessage extends AntMessageFromAnt {

    public static final int OFFSET_INITIATING_MESSAGE_ID = 1;
    public static final int OFFSET_RESPONSE_CODE = 2;

    public ChannelResponseMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.CHANNEL_RESPONSE, parcel);
    }

    public int getInitiatingMessageId() {
        return MessageUtils.numberFromByte(mMessageContent, OFFSET_INITIATING_MESSAGE_ID);
    }

    public ResponseCode getResponseCode() {
        return ResponseCode.create(MessageUtils.numberFromByte(mMessageContent, OFFSET_RESPONSE_CODE));
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_RESPONSE;
    }

    @Override
    public String toString() {
        return getMessageType() + " to 0x" + Integer.toHexString(getInitiatingMessageId()) + " " + getResponseCode();
    }
}
