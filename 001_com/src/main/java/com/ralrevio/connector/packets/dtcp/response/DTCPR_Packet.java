/*
 * Decodes a DTCP response payload, in which byte 0 names the request op code being answered and
 * byte 1 holds the result code. create() maps both bytes, then builds the sub class for
 * CONFIG_HASH, INIT_DATA_TRANSFER or END_TRANSFER. It passes in the decoded result code so sub
 * classes need not read it again. Other op codes are logged and give null. successful() compares
 * the stored code with SUCCESS.
 */
package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * Base class of the DTCP response packets; create() builds the matching sub class.
 */
public abstract class DTCPR_Packet extends DTCP_Packet {

    final private static Logger log = new Logger("DTCPR_Packet");

    enum RspCode {
        RESERVED                    (0x00),
        SUCCESS                     (0x01),
        UNSPECIFIED_ERROR           (0x02),
        INIT_DATA_TRANSFER_FAILED   (0x03),
        WRONG_STATE                 (0x04),
        OPCODE_NOT_SUPPORTED        (0x05),
        NOT_READY                   (0x06),
        ENABLE_DEBUG_FAILED         (0x07)
        ;

        private final byte code;

        RspCode(int value) { code = (byte) value; }

        public byte getCode() { return code; }

        private static final SparseArray<RspCode> codesByValue;
        static {
            codesByValue = new SparseArray<>();
            for (RspCode c : values()) { codesByValue.put(c.getCode(), c); }
        }

        /**
         * An unknown byte maps to UNSPECIFIED_ERROR instead of null, so getRspCode() never returns
         * null for a packet built here. For example, 0x09 gives UNSPECIFIED_ERROR and successful()
         * returns false.
         */
        public static RspCode fromCode(byte code) {
            RspCode rspCode = codesByValue.get(code);
            if (rspCode != null) { return rspCode; }
            return UNSPECIFIED_ERROR;
        }
    }

    private final RspCode rspCode;

    protected DTCPR_Packet(Type type, RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public RspCode getRspCode() {
        return rspCode;
    }

    public boolean successful() {
        return rspCode == RspCode.SUCCESS;
    }

    public static DTCPR_Packet create(byte[] pData) {
        // Both index reads need a payload of at least two bytes.
        DTCP_OpCode code = DTCP_OpCode.fromCode(pData[0]);
        RspCode rspCode = RspCode.fromCode(pData[1]);

        // The op code lookup returns null for unlisted bytes, and the switch below would throw on
        // null, so this check has to come first.
        if (code == null) {
            log.e("create unexpected DTCP op code", code);
            return null;
        }

        switch (code) {
            case CONFIG_HASH:
                return new DTCPR_ConfigHashPacket(pData, rspCode);
            case INIT_DATA_TRANSFER:
                return new DTCPR_InitDataTransferPacket(pData, rspCode);
            case END_TRANSFER:
                return new DTCPR_EndTransferPacket(pData, rspCode);

        }

        log.e("create unexpected DTCP op code", code);
        return null;
    }
}
