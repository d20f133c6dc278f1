/*
 * Turns a notification read from a Bluetooth LE characteristic into a typed DTCP packet. create()
 * takes the op code from the characteristic, not from the payload, and dispatches on it. RESPONSE
 * payloads go on to DTCPR_Packet.create(), which picks a sub class from the payload's own first
 * byte. PACKET_RESPONSE builds a DTCP_PacketResponsePacket, and any other code is logged and
 * yields null.
 */
package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * Base class of the DTCP packets; create() builds the matching sub class.
 */
public abstract class DTCP_Packet extends Packet {

    private final static Logger log = new Logger("DTCP_Packet");

    public enum DTCP_OpCode {
        NULL                 (0x00),
        RESPONSE             (0x01),
        PACKET_RESPONSE      (0x02),
        INIT_DATA_TRANSFER   (0x03),
        DATA_PACKET          (0x05),
        END_TRANSFER         (0x07),
        CONFIG_HASH          (0x0A),
        CONFIG_DELETE        (0x0C),
        ELEMENTS_UPDATE      (0x0B),
        UNKNOWN              (0xFF),
        ;

        private final byte code;

        DTCP_OpCode(int value) { code = (byte) value; }

        public byte getCode() { return code; }

        /**
         * SparseArray keys are ints, so each byte code is sign-extended. UNKNOWN (0xFF) is stored
         * under -1, and a lookup with the same byte finds it again.
         */
        private static final SparseArray<DTCP_OpCode> codesByValue;
        static {
            codesByValue = new SparseArray<>();
            for(DTCP_OpCode c : values()) { codesByValue.put(c.getCode(), c); }
        }

        /**
         * A byte missing from the table gives null here, not UNKNOWN, so callers must check for
         * null.
         */
        public static DTCP_OpCode fromCode(byte code) {
            return codesByValue.get(code);
        }
    }

    protected DTCP_Packet(Packet.Type type) {
        super(type);
    }

    public static DTCP_Packet create(BTLECharacteristic characteristic) {
        byte data[] = characteristic.getCommandResponseBytes();
        DTCP_OpCode code = DTCP_OpCode.fromCode(characteristic.getOpCode());

        // This check has to come before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (code == null) {
            log.e("create unexpected DCP op code", code);
            return null;
        }

        // Codes such as INIT_DATA_TRANSFER or DATA_PACKET match no case and fall through to the
        // log and the null result.
        switch (code) {
            case RESPONSE:
                return DTCPR_Packet.create(data);
            case PACKET_RESPONSE:
                return new DTCP_PacketResponsePacket(data);
        }

        log.e("create unexpected DCP op code", code);
        return null;
    }
}
