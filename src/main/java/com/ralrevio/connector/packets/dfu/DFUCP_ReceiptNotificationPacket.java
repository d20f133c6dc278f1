/*
 * Parses the firmware update receipt notification, which reports a count of bytes the device has
 * received.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {

    // uint32 bytes received
    
    private final long reportedBytesReceived;
    
    public DFUCP_ReceiptNotificationPacket(byte[] data) {
        super(Type.DFUCP_ReceiptNotificationPacket);
        
        int offset = DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET;
        
        // Reads bytes 0 to 3 as one 32-bit count, so the array must hold at least four bytes.
        reportedBytesReceived = Convert.decode4Bytes(data[offset++],
                                                     data[offset++],
                                                     data[offset++],
                                                     data[offset++]);
    }
    
    public long getReportedBytesReceived() { return reportedBytesReceived; }

    @Override
    public String toString() {
        return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived="
                + reportedBytesReceived + "]";
    }
}
