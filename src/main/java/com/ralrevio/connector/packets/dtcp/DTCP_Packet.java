package com.ralrevio.connector.packets.dtcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents the decoded packet of data sent over a DATA I/O control point BTLE characteristic.
 */
public abstract class DTCP_Packet extends Packet {
    private static final String TAG = "DTCP_Packet";

    /**
     * OpCodes for DTCP Indicate packets
     */

    public static class DTCP_OpCode {
        // Client   to server
        // Server   to client
        // BOTH     both directions
        public static final int NULL = 0x0;
        //API Spec  1
        public static final int RESPONSE = 0x1;              //BOTH
        //API Spec  2
        public static final int PACKET_RESPONSE = 0x2;       //BOTH
        //API Spec  3
        public static final int INIT_DATA_TRANSFER = 0x3;    //C to S
        //API Spec  5
        public static final int DATA_PACKET = 0x5;           //S to C
        //API Spec  7
        public static final int END_TRANSFER = 0x7;          //C to S
        //API Spec  a
        public static final int CONFIG_HASH = 0xa;           //BOTH
        //API Spec  b
        public static final int ELEMENTS_UPDATE = 0xb;       //S to C
        //API Spec  c
        public static final int CONFIG_DELETE = 0xc;         //C to S
        //API Spec d
        public static final int PAGE_UPDATE = 0xd;           //C to S
        //
        public static final int UNKNOWN = 0xFF;

        /**
         * SOURCE retention means only lint enforces these values; any int still compiles and
         * reaches the switches at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({NULL, RESPONSE, PACKET_RESPONSE, INIT_DATA_TRANSFER, DATA_PACKET, END_TRANSFER, CONFIG_HASH, CONFIG_DELETE, ELEMENTS_UPDATE, PAGE_UPDATE, UNKNOWN})

        public @interface DTCP_OpCodeEnum {}
    }

    /**
     * DTCP packet constructor
     * @param type The packet type
     */
    protected DTCP_Packet(@NonNull Type type) {
        super(type);
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // Static
    //
    // ////////////////////////////////////////////////////////////////////

    @Nullable
    public static DTCP_Packet create(@NonNull Decoder d) {
        // The opcode is read as an unsigned byte from 0 to 255, so the value 0xFF can equal
        // UNKNOWN.
        int opCode = d.uint8();
        @DTCP_OpCode.DTCP_OpCodeEnum
        int dcpOpCode = opCode;
        // Everything after the opcode; subtypes index it from 0.
        byte[] pData = d.copyRemaining();

        DTCP_Packet rsp = null;

        // Only RESPONSE and PACKET_RESPONSE are decoded on this path. Every other opcode,
        // including the client-to-server ones, is logged and yields null.
        switch (dcpOpCode) {
            case DTCP_OpCode.RESPONSE: {
                rsp = DTCPR_Packet.create(pData);
                break;
            }
            case DTCP_OpCode.PACKET_RESPONSE: {
                rsp = new DTCP_PacketResponsePacket(pData);
                break;
            }
            default:
                Log.e(TAG, "create unexpected DCP op code", opCode);
                break;
        }

        return rsp;
    }
}
