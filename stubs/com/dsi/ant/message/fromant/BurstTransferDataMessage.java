// Stand-in for the ANT client library class of the same name: one received burst packet; the
// first content byte holds the channel number (low 5 bits) and the sequence number (high 3 bits).
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class BurstTransferDataMessage extends DataMessage {

    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.BURST_TRANSFER_DATA, parcel);
    }

    public int getSequenceNumber() {
        return MessageUtils.numberFromBits(mMessageContent[0], 0xE0, 5);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.BURST_TRANSFER_DATA;
    }
}
