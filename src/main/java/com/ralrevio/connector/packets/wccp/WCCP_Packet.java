/*
 * Entry point for decoding WCCP frames: create reads a one-byte opcode, copies the rest of the
 * frame and hands it to the packet type for that opcode. RESPONSE frames go to
 * WCCPR_Packet.create, and CONNECTION_CONFIRM receives the raw bytes. SHUTDOWN and PING become
 * packets without payload. WCCP_OpCode holds the opcode values shared by this decoder and the
 * request encoders.
 */
package com.ralrevio.connector.packets.wccp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.packets.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WCCP_Packet extends Packet {

    @NonNull
    private static final String TAG = "WCCP_Packet";

    public static class WCCP_OpCode {
        public static final int NULL = 0x00;
        public static final int RESPONSE = 0x01;
        public static final int CONNECTION_INIT = 0x02;
        public static final int CONNECTION_APP_UUID = 0x03;
        public static final int CONNECTION_DEVICE_NAME = 0x04;
        public static final int CONNECTION_APP_NAME = 0x05;
        public static final int CONNECTION_CONFIRM = 0x06;
        public static final int SHUTDOWN = 0x07;
        public static final int SW_RESET = 0x08;
        public static final int PING = 0x09;

        /**
         * This source-retention lint annotation restricts int parameters to the listed opcodes;
         * RESPONSE is not among them.
         */
        @IntDef({
                NULL,
                CONNECTION_INIT,
                CONNECTION_APP_UUID,
                CONNECTION_DEVICE_NAME,
                CONNECTION_APP_NAME,
                CONNECTION_CONFIRM,
                SHUTDOWN,
                SW_RESET,
                PING,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface WCCP_OpCodeEnum {
        }

    }

    public WCCP_Packet(@NonNull Type type, long receptionTimeMsSinceRef) {
        super(type, receptionTimeMsSinceRef);
    }

    protected WCCP_Packet(@NonNull Type type) {
        super(type);
    }

    public static @Nullable
    Packet create(final Decoder d) {
        assert d != null;

        final int opCode = d.uint8();
        // The remainder is copied up front, though only RESPONSE and CONNECTION_CONFIRM use it.
        final byte[] cmdRspBytes = d.copyRemaining();

        switch (opCode) {
            case WCCP_OpCode.RESPONSE:
                return WCCPR_Packet.create(cmdRspBytes);

            case WCCP_OpCode.CONNECTION_CONFIRM:
                return new WCCP_ConnectionConfirmPacket(cmdRspBytes);

            case WCCP_OpCode.SHUTDOWN:
                return new WCCP_ShutdownPacket();

            case WCCP_OpCode.PING:
                return new WCCP_PingPacket();

            default:
                // Unknown opcodes, and also NULL, SW_RESET and the connection request opcodes
                // other than CONFIRM, are logged and dropped.
                Log.w(TAG, "create opCode not supported", opCode);
                return null;
        }
    }

}
