/*
 * Parses the 16-bit product id carried by a REQUEST_PRODUCT_ID control point packet.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {
    
    // Request Product ID

    // uint16 product id
    
    private final int productId;

    public DFUCP_RequestProductIdPacket(byte[] data) {
        super(Type.DFUCP_RequestProductIdPacket);
        
        int offset = DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET;
        
        // Reuses the receipt notification offset, so the id comes from bytes 0 and 1.
        productId = Convert.decode2Bytes(data[offset++], data[offset++]);
    }

    public int getProductId() { return productId; }
    
    @Override
    public String toString() {
        return "DFUCP_RequestProductIdPacket [mProductId=" + productId + "]";
    }
}
