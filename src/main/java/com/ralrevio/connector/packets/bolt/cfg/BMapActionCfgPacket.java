/*
 * Encodes and decodes map tile pack actions, each addressed by an action code and a 32-bit tile
 * pack id. Req and Rsp share the base fields and have private constructors, so here they come only
 * from decodeReq and decodeRsp. A response carries an extra payload whose type depends on the
 * action: a boolean for the status-style actions and a 16-bit number for MAP_PACK_VERSION.
 * encodeRsp and decodeRsp must keep the same action-to-payload mapping, or the two sides fall out
 * of step.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BMapActionCfgPacket extends BCfgPacket {

    public static class Req extends BMapActionCfgPacket {
        private Req(@NonNull BoltCfg.BMapAction action, long tileId) {
            super(action, tileId);
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Req [" + getAction() + " " + getTilePackId() + ']';
        }
    }

    public static class Rsp extends BMapActionCfgPacket {
        @NonNull
        private final Object mResult;

        private Rsp(@NonNull BoltCfg.BMapAction action, long tileId, @NonNull Object result) {
            super(action, tileId);
            this.mResult = result;
        }

        @NonNull
        public Object result() {
            return mResult;
        }

        @Override
        public String toString() {
            return "BMapActionCfgPacket.Rsp [" + getAction() + " " + getTilePackId() + " " + mResult + ']';
        }
    }

    //-------------------------------------------------------------------

    @NonNull
    private static final Logger L = new Logger("BMapActionCfgPacket");

    @NonNull
    private final BoltCfg.BMapAction mAction;
    /**
     * Unsigned 32-bit tile pack id, kept in a long so that values up to 4294967295 stay positive.
     */
    private long mTileId;

    protected BMapActionCfgPacket(@NonNull BoltCfg.BMapAction action, long tileId) {
        super(Packet.Type.BMapActionCfgPacket);
        this.mAction = action;
        this.mTileId = tileId;
    }

    @NonNull
    public BoltCfg.BMapAction getAction() {
        return mAction;
    }

    public long getTilePackId() {
        return mTileId;
    }

    //-------------------------------------------------------------------

    @Nullable
    public static BMapActionCfgPacket.Req decodeReq(@NonNull Decoder d) {
        try {
            final int actionCode = d.uint8();
            // An unknown action code maps to null here, which stops decoding before the tile id is
            // read.
            final BoltCfg.BMapAction action = BoltCfg.BMapAction.fromCode(actionCode);
            if (action == null) {
                L.e("decodeReq failed to decode BMapAction", actionCode);
                return null;
            }

            final long tileId = d.uint32();
            return new Req(action, tileId);
        } catch (Exception e) {
            L.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static BMapActionCfgPacket.Rsp decodeRsp(@NonNull Decoder d) {
        try {
            final int actionCode = d.uint8();
            final BoltCfg.BMapAction action = BoltCfg.BMapAction.fromCode(actionCode);
            if (action == null) {
                L.e("decodeRsp failed to decode BMapAction", actionCode);
                return null;
            }

            final long tileId = d.uint32();
            Object result = null;
            // The action picks the payload: a boolean for the six status-style actions, or an
            // unsigned 16-bit value for MAP_PACK_VERSION. Any other action reads nothing more, and
            // result stays null.
            switch (action) {

                case GET_ALL_STATUSES:
                case FINISHED_GET_ALL_STATUSES:
                case DOWNLOAD:
                case CANCEL_DOWNLOAD:
                case DELETE:
                case STATUS: {
                    result = d.bool();
                    break;
                }
                case MAP_PACK_VERSION: {
                    result = d.uint16();
                    break;
                }
            }

            return new Rsp(action, tileId, result);
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //-------------------------------------------------------------------

    @NonNull
    public static byte[] encodeReq(@NonNull BoltCfg.BMapAction action, long tileId) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.MAP_ACTION.getCode());
        // A request is the opcode, the action code byte and the tile pack id as a uint32; no
        // payload follows.
        e.uint8(action.getCode());
        e.uint32(tileId);
        return e.toByteArray();
    }

    @NonNull
    public static byte[] encodeRsp(@NonNull BoltCfg.BMapAction action, long tileId, @NonNull Object result) {
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.MAP_ACTION.getCode());
        e.uint8(action.getCode());
        e.uint32(tileId);
        // The runtime type of result must match the action, for example a Boolean for DOWNLOAD and
        // an Integer for MAP_PACK_VERSION; otherwise the cast throws ClassCastException. Actions
        // outside these cases add nothing after the tile id.
        switch (action) {
            case GET_ALL_STATUSES:
            case FINISHED_GET_ALL_STATUSES:
            case DOWNLOAD:
            case CANCEL_DOWNLOAD:
            case DELETE:
            case STATUS: {
                e.bool((Boolean) result);
                break;
            }
            case MAP_PACK_VERSION: {
                e.uint16((Integer) result);
                break;
            }
        }
        return e.toByteArray();
    }
}
