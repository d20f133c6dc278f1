package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * The FCP_Packet class describes FCP response packets which are sent as a result of receiving a {@link FCPC_Packet}.<br> <br> This is an abstract super
 * class and all FCP Packets will derive from it.<br> <br> A FCP_Packet is received on the Firmware Control Point characteristic.
 */
public abstract class FCP_Packet extends Packet {

    final private static Logger log = new Logger("FCP_Packet");

    protected FCP_Packet(Type type) {
        super(type);
    }

    protected static final int
            WF_WFCP_MAX_PACKET_SIZE = 20;       // max size of any wfcp packet

    /**
     * 20 minus 2 header bytes leaves 18 bytes of payload.
     */
    public static final int
            WF_WFCP_MAX_PACKET_PAYLOAD = WF_WFCP_MAX_PACKET_SIZE - 2;   // max size of wfcp packet payload

    protected static final int
            WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;

    public enum FCP_OpCode {
        NULL(0x00),
        RESPONSE(0x01),
        PACKET_RESPONSE(0x02),
        INIT_DATA_TRANSFER(0x03),
        DATA_BLOCK_START(0x04),
        DATA_PACKET(0x05),
        DATA_BLOCK_END(0x06),
        END_TRANSFER(0x07),
        REBOOT(0x08),
        ABORT_PROCEDURE(0x09),
        ENABLE_DEBUG(0x0A),
        GET_BOOTLOAD_VERSION(0x0B),
        DISABLE_DEBUG(0x0C),
        ENABLE_JTAG(0x10),
        DISABLE_JTAG(0x11),
        READ_DEVICE_INFO(0x20),
        SELF_TEST_COMMAND(0x30), // live test mode - starts sending SELF_TEST_INFO or PACKET_RESPONSE messages.
        SELF_TEST_INFO(0x31),
        /**
         * 0x80 narrows to byte -128. Storing and looking up use the same cast, so fromCode((byte)
         * 0x80) still finds this constant.
         */
        GOTO_NORDIC_DFU_MODE(0x80);
        ;

        private final byte code;

        FCP_OpCode(int value) {
            code = (byte) value;
        }

        public byte getCode() {
            return code;
        }

        private static final SparseArray<FCP_OpCode> codesByValue;
        static {
            codesByValue = new SparseArray<>();
            for (FCP_OpCode c : FCP_OpCode.values()) {
                codesByValue.put(c.getCode(), c);
            }
        }

        public static FCP_OpCode fromCode(byte code) {
            // Returns null for any byte with no constant, and create() checks for that.
            return codesByValue.get(code);
        }
    }

    /**
     * Dispatches on the op code read from the characteristic, not from the data bytes. Op codes
     * not listed below, such as REBOOT, log and return null.
     */
    public static FCP_Packet create(BTLECharacteristic characteristic) {
        byte data[] = characteristic.getCommandResponseBytes();
        FCP_OpCode code = FCP_OpCode.fromCode(characteristic.getOpCode());

        if (code == null) {
            log.e("create unexpected FCP op code", code);
            return null;
        }

        switch (code) {          
            case RESPONSE:          // all responses
                return FCPR_Packet.create(data);
            case PACKET_RESPONSE:
                return new FCP_PacketResponsePacket(data);
            case SELF_TEST_INFO:    // from a Self-Test session
                return new FCP_SelfTestInfoPacket(data);
            case READ_DEVICE_INFO:
                return new FCP_ReadDeviceInfoPacket(data);
        }

        log.e("create unexpected FCP op code", code);
        return null;
    }
}
