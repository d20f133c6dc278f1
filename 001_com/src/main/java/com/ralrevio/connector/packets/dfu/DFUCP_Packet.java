/*
 * Base type for packets received on the firmware update control point, and the factory that picks
 * one from a BTLE characteristic. create maps the characteristic's opcode to a DFUCP_OpCode. It
 * then passes the command response bytes to the receipt notification packet, the product id
 * packet, or DFUCPR_Packet.create for response codes. Every other opcode yields null.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

public abstract class DFUCP_Packet extends Packet {
    
    // DFU Device Firmware Update
    
    // DFUCP Device Firmware Update Control Point
    
    protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;
    
    // Op code
    
    public enum DFUCP_OpCode {
      
        ACTIVATE_AND_RESET(0x05),
        EXIT_DFU(0x31),
        HARD_RESET(0x32),
        INIT_DFU_PARAMS(0x02),
        NULL(0x00),
        RECEIPT_NOTIFICATION(0x11),
        RECEIPT_NOTIFICATION_REQUEST(0x08),
        RECEIVE_FIRMWARE_IMAGE(0x03),
        REPORT_RECEIVED_SIZE(0x07),
        REQUEST_PRODUCT_ID(0x30),
        RESET_SYSTEM(0x06),
        RESPONSE_CODE(0x10),
        START_DFU(0x01),
        VALIDATE_FIRMWARE(0x04),
        ;
        
        private final byte code;
        
        /**
         * Cached once because values() returns a new array on each call, and fromCode scans this
         * array linearly.
         */
        private static final DFUCP_OpCode[] codes = DFUCP_OpCode.values();

        private DFUCP_OpCode(int code) {
            this.code = (byte)code;
        }
        
        public byte getCode() {
            return code;
        }
        
        public static DFUCP_OpCode fromCode(byte code) {
            for (DFUCP_OpCode opCode : codes) {
                if (opCode.getCode() == code) {
                    return opCode;
                }
            }
            
            // Unmatched bytes map to NULL rather than null, so the switch in create falls to its
            // default instead of throwing.
            return NULL;
        }
    }
    
    public DFUCP_Packet(Type type) {
        super(type);
    }
    
    public static DFUCP_Packet create(BTLECharacteristic characteristic) {
        byte[] data = characteristic.getCommandResponseBytes();
        DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(characteristic.getOpCode());
        
        switch (opCode) {
            case RECEIPT_NOTIFICATION:
                return new DFUCP_ReceiptNotificationPacket(data);
            case REQUEST_PRODUCT_ID:
                return new DFUCP_RequestProductIdPacket(data);
            case RESPONSE_CODE:
                return DFUCPR_Packet.create(data);
            default:
                return null;
        }
    }
}
