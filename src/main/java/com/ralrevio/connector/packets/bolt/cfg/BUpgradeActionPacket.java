/*
 * Builds and parses the SEND_UPGRADE_ACTION exchange. A request carries one upgrade-action byte,
 * and a response echoes the action and adds a success flag. Req and Rsp share the base class's
 * private constructor and its action field. Encoding writes the opcode first, while the decode
 * methods start reading at the action byte.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Encode/decode a packet to set the current upgrade action.
 */
public abstract class BUpgradeActionPacket extends BCfgPacket {

    public static class Req extends BUpgradeActionPacket {

        private Req(int upgradeAction) {
            super(upgradeAction);
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Req [upgradeAction=" + getUpgradeAction() + ']';
        }
    }

    public static class Rsp extends BUpgradeActionPacket {

        private final boolean isSuccess;

        private Rsp(int upgradeAction, boolean isSuccess) {
            super(upgradeAction);
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        @Override
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + isSuccess + ']';
        }
    }

    private static final @NonNull Logger L = new Logger("BUpgradeActionPacket");

    private final int upgradeAction;

    private BUpgradeActionPacket(int upgradeAction) {
        super(Packet.Type.BUpgradeActionPacket);
        this.upgradeAction = upgradeAction;
    }

    public int getUpgradeAction() {
        return upgradeAction;
    }

    /**
     * Reads a single uint8. Nothing is caught here, so any exception from the decoder reaches the
     * caller.
     */
    public static @NonNull Req decodeReq(@NonNull Decoder d) {
        int upgradeAction = d.uint8();
        return new Req(upgradeAction);
    }

    /**
     * Reads the action first and then the success flag, the same order in which encodeRsp writes
     * them after the opcode.
     */
    public static @NonNull Rsp decodeRsp(@NonNull Decoder d) {
        int upgradeAction = d.uint8();
        boolean isSuccess = d.bool();
        return new Rsp(upgradeAction, isSuccess);
    }

    /**
     * Produces 2 bytes, the opcode followed by the action. encodeRsp writes the same two bytes and
     * then appends the success flag.
     */
    public static @NonNull byte[] encodeReq(int upgradeAction) {
        Encoder e = new Encoder();
        e.uint8(OpCode.SEND_UPGRADE_ACTION.getCode());
        e.uint8(upgradeAction);
        return e.toByteArray();
    }

    public static @NonNull byte[] encodeRsp(int upgradeAction, boolean isSuccess) {
        Encoder e = new Encoder();
        e.uint8(OpCode.SEND_UPGRADE_ACTION.getCode());
        e.uint8(upgradeAction);
        e.bool(isSuccess);
        return e.toByteArray();
    }
}
