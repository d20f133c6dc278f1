// Stand-in for the ANT client library class of the same name: a received data message, content
// [channel, 8 payload bytes, optional extended data].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public abstract class DataMessage extends AntMessageFromAnt {

    public static final int OFFSET_PAYLOAD_START = 1;
    public static final int LENGTH_STANDARD_PAYLOAD = 8;
    public static final int OFFSET_EXTENDED_DATA = OFFSET_PAYLOAD_START + LENGTH_STANDARD_PAYLOAD;

    protected DataMessage(MessageFromAntType type, AntMessageParcel parcel) {
        super(type, parcel);
    }

    public byte[] getPayload() {
        byte[] payload = new byte[LENGTH_STANDARD_PAYLOAD];
        System.arraycopy(mMessageContent, OFFSET_PAYLOAD_START, payload, 0, LENGTH_STANDARD_PAYLOAD);
        return payload;
    }

    public boolean hasExtendedData() {
        return mMessageContent.length > OFFSET_EXTENDED_DATA;
    }

    /** Null when the message has no extended data. */
    public ExtendedData getExtendedData() {
        return hasExtendedData() ? new ExtendedData(mMessageContent, OFFSET_EXTENDED_DATA) : null;
    }

    @Override
    public String toString() {
        return getMessageType() + " payload=" + MessageUtils.getHexString(getPayload())
                + (hasExtendedData() ? " " + getExtendedData() : "");
    }
}
