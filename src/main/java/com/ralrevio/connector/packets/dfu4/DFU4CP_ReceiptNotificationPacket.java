/*
 * Holds the byte count a device reports in a receipt notification, decoded from the first four
 * payload bytes with Decode.uint32.
 */
package com.ralrevio.connector.packets.dfu4;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Represents a Receipt Notification packet.
 */

public class DFU4CP_ReceiptNotificationPacket extends DFU4CP_Packet {

    private final long mReportedBytesReceived; //0 to 2^32-1

    public DFU4CP_ReceiptNotificationPacket(@NonNull byte[] pData) {
        super(Packet.Type.DFU4CP_ReceiptNotificationPacket);

        int ucOffset = 0;
        // Reads indexes 0 to 3 with no length check; DFU4CP_Packet.create only calls this with at
        // least four bytes, so other callers must supply them too.
        mReportedBytesReceived = Decode.uint32(pData[ucOffset++], pData[ucOffset++], pData[ucOffset++], pData[ucOffset++]);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Implements Object
    //
    // ////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
}
