/*
 * Parses and builds the status report for one map tile pack, holding its id, state, download
 * progress and version in a BMapTilePackStatus. On the wire the order is id (uint32), then state,
 * progress and version (one byte each). This differs from the constructor, which takes version
 * before progress.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BMapStatusCfgPacket extends BCfgPacket {

    @NonNull
    private static final Logger L = new Logger("BMapStatusCfgPacket");

    @NonNull
    private final BoltCfg.BMapTilePackStatus mStatus;

    /**
     * Takes version and then progress, the reverse of their order on the wire; decodeRsp passes
     * them in the right places.
     */
    protected BMapStatusCfgPacket(long tileId, @NonNull BoltCfg.BMapTilePackState state, int version, byte progress) {
        super(Packet.Type.BMapStatusCfgPacket);
        mStatus = new BoltCfg.BMapTilePackStatus(tileId, state, version, progress);
    }

    @NonNull
    public BoltCfg.BMapTilePackStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "BMapStatusCfgPacket [" + mStatus + ']';
    }

    //-------------------------------------------------------------------

    @Nullable
    public static BMapStatusCfgPacket decodeRsp(@NonNull Decoder d) {
        try {
            final long tilePackId = d.uint32();
            final int stateCode = d.uint8();
            // Stored in a signed byte, so values above 127 become negative: 200 becomes -56.
            final byte progress = (byte) d.uint8();
            final int version = d.uint8();

            // The state is looked up only after all four fields are read, so an unknown state code
            // still consumes all seven bytes before null is returned.
            final BoltCfg.BMapTilePackState state = BoltCfg.BMapTilePackState.fromCode(stateCode);
            if (state != null) {
                return new BMapStatusCfgPacket(tilePackId, state, version, progress);
            } else {
                L.e("decodeRsp failed to decode stateCode", stateCode);
                return null;
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    //-------------------------------------------------------------------


    public static byte[] encodeRsp(long tileId, int state, int version, byte progress) {
        // Takes state as a raw code rather than a BMapTilePackState, and writes the fields in the
        // same order that decodeRsp reads them.
        Encoder e = new Encoder();
        e.uint8(BCfgPacket.OpCode.MAP_PACK_STATUS_CFG.getCode());
        e.uint32(tileId);
        e.uint8(state);
        e.uint8(progress);
        e.uint8(version);
        return e.toByteArray();
    }
}
