// Stand-in for the ANT client library class of the same name: the radio's 4-byte serial number.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class SerialNumberMessage extends AntMessageFromAnt {

    public SerialNumberMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.SERIAL_NUMBER, parcel);
    }

    public long getSerialNumber() {
        return MessageUtils.numberFromBytes(mMessageContent, 0, 4);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.SERIAL_NUMBER;
    }

    @Override
    public String toString() {
        return getMessageType() + " " + getSerialNumber();
    }
}
