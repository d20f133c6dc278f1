/*
 * Builds the request that turns one trainer feature on or off, and decodes the trainer's reply.
 * The request and the reply both use the layout feature code byte then boolean. The constructor
 * throws PacketDecodingError when the code has no KickrFeature, so kickrFeature is never null
 * after construction.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.KickrCfg;

public class CPMCPWR_SetTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

    @NonNull
    private final KickrCfg.KickrFeature kickrFeature;
    private final boolean isEnabled;

    protected CPMCPWR_SetTrainerFeatureEnabledPacket(@NonNull CPMCPWR_RspCode rspCode,
            @NonNull Decoder d) throws PacketDecodingError {
        super(Type.CPMCPWR_SetTrainerFeatureEnabledPacket, rspCode);

        // The boolean is read before the code is validated, so both bytes are consumed even when
        // decoding fails.
        int kickrFeatureCode = d.uint8();
        isEnabled = d.bool();

        KickrCfg.KickrFeature kickrFeature = KickrCfg.KickrFeature.fromCode(kickrFeatureCode);
        if (kickrFeature == null) {
            throw new PacketDecodingError("Invalid kickrFeatureCode " + kickrFeatureCode);
        }
        this.kickrFeature = kickrFeature;
    }

    /**
     * Request bytes are the opcode, the feature code and the desired state, in that order.
     */
    public static byte[] encodeRequest(@NonNull KickrCfg.KickrFeature kickrFeature, boolean enable) {
        Encoder e = new Encoder();
        e.uint8(CPMCPW_OpCode.TRAINER_SET_FEATURE_ENABLED_STATE.getCode());
        e.uint8(kickrFeature.getCode());
        e.bool(enable);
        return e.toByteArray();
    }

    /**
     * Return true if the requested kickrFeature is enabled.
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    @NonNull
    public KickrCfg.KickrFeature getKickrFeature() {
        return kickrFeature;
    }

}
