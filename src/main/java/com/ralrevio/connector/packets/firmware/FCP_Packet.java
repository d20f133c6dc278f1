package com.ralrevio.connector.packets.firmware;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
A packet is composed of a 1 byte operation code followed by 0 to 18 bytes of packet data.
The following table describes the each packet parameter.

Opcode
  0    NULL
  1    RESPONSE
  2    PACKET_RESPONSE

* Data Transfer related
  3    INIT_DATA_TRANSFER
  4    DATA_BLOCK_START
  5    DATA_PACKET
  6    DATA_BLOCK_END
  7    END_TRANSFER

* Other
  8    REBOOT
  9    ABORT_PROCEDURE
  10   ENABLE_DEBUG
  11   GET_BOOTLOAD_VERSION
  12   DISABLE_DEBUG
  16   ENABLE_JTAG
  17   DISABLE_JTAG

* Device Info related
  32   READ_DEVICE_INFO

  48   SELF_TEST_COMMAND
  49   SELF_TEST_INFO
  128  GOTO_DFU_MODE

* Response Codes
    0x00 - Reserved
    0x01 - SUCCESS
    0x02 - UNSPECIFIED_ERROR
    0x03 - INIT_DATA_TRANSFER_FAILED
    0x04 - WRONG_STATE
    0x05 - OPCODE_NOT_SUPPORTED
    0x06 - NOT_READY
    0x07 - ENABLE_DEBUG_FAILED
    0x08 - AUTHENTICATION_FAILED
    0x09 - DEVICE_INFO_MISMATCH
*/
abstract public class FCP_Packet extends Packet {

    @NonNull private static final Logger L = new Logger("FCP_Packet");

    /**
     * Outgoing buffers such as the init-transfer request are allocated at this size and then
     * trimmed to the bytes actually written.
     */
    protected static final int WF_WFCP_MAX_PACKET_SIZE 	 	 = 20;	          // WF WFCP Max Packet Size (bytes)
    public static final int WF_WFCP_MAX_PACKET_PAYLOAD	 	 = 18;	          // Max number of data bytes allowed in packet.

    protected static final int WF_CONTROL_POINT_MAX_PACKET_SIZE = WF_WFCP_MAX_PACKET_SIZE;

    /**
     * Opcodes are int constants so they work as switch labels and in the IntDef below, but each is
     * sent as one byte.
     */
    public static class FCP_OpCode {
        public static final int NULL                   =  0x00;
        public static final int RESPONSE               =  0x01;
        public static final int PACKET_RESPONSE        =  0x02;
        public static final int INIT_DATA_TRANSFER     =  0x03;
        public static final int DATA_BLOCK_START       =  0x04;
        public static final int DATA_PACKET            =  0x05;
        public static final int DATA_BLOCK_END         =  0x06;
        public static final int END_TRANSFER           =  0x07;
        public static final int REBOOT                 =  0x08;
        public static final int ABORT_PROCEDURE        =  0x09;
        public static final int ENABLE_DEBUG           =  0x0a;
        public static final int GET_BOOTLOAD_VERSION   =  0x0b;
        public static final int DISABLE_DEBUG          =  0x0c;
        public static final int ENABLE_JTAG            =  0x10;
        public static final int DISABLE_JTAG           =  0x11;
        public static final int READ_DEVICE_INFO       =  0x20;
        public static final int SELF_TEST_COMMAND      =  0x30;
        public static final int SELF_TEST_INFO         =  0x31;
        
        /**
         * 0x80 is negative as a signed byte, so incoming opcodes must be read unsigned to match
         * this value.
         */
        public static final int GOTO_DFU_MODE          =  0x80;
        
        /**
         * This is a source-only lint annotation, so a new opcode must also be added to this list.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = { NULL, RESPONSE, PACKET_RESPONSE, INIT_DATA_TRANSFER,
        		DATA_BLOCK_START, DATA_PACKET, DATA_BLOCK_END, END_TRANSFER,
        		REBOOT, ABORT_PROCEDURE, ENABLE_DEBUG, GET_BOOTLOAD_VERSION, DISABLE_DEBUG,
        		ENABLE_JTAG, DISABLE_JTAG,
        		READ_DEVICE_INFO,
        		SELF_TEST_COMMAND, SELF_TEST_INFO,  
        		GOTO_DFU_MODE })
        public @interface FCP_OpCodeEnum {
        }
    }

    protected FCP_Packet(@NonNull final Type type) {
        super(type);
    }

    /**
     * Reads the opcode byte and passes the rest to the matching parser. Any opcode not handled
     * below is logged and yields null.
     */
    @Nullable
    public static FCP_Packet create(@NonNull final Decoder d) {

        final int opCode  = d.uint8();
        // The remaining bytes are copied so that parsers index from 0. For a RESPONSE, byte 0 is
        // then the echoed request opcode.
        final byte[] pData = d.copyRemaining();

        switch (opCode) {
            case FCP_OpCode.RESPONSE:               return FCPR_Packet.create(pData);
            case FCP_OpCode.PACKET_RESPONSE:        return new FCP_PacketResponsePacket(pData);
            case FCP_OpCode.READ_DEVICE_INFO:       return new FCP_ReadDeviceInfoPacket(pData);
            case FCP_OpCode.SELF_TEST_INFO:         return new FCP_SelfTestInfoPacket(pData);

            default:
                L.e("create unexpected FCP op code", opCode);
                return null;
        }
    }
}
