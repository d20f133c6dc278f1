/*
 * Decodes the trainer's reply to a query about whether one feature is enabled, and builds that
 * query. The reply is a feature code byte followed by a boolean. A code that KickrFeature.fromCode
 * cannot map makes the constructor throw PacketDecodingError, so a built packet always has a
 * feature.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.KickrCfg;

public class CPMCPWR_ReadTrainerFeatureEnabledPacket extends CPMCPWR_Packet {

    @NonNull
    private KickrCfg.KickrFeature kickrFeature;
    private boolean isEnabled;

    protected CPMCPWR_ReadTrainerFeatureEnabledPacket(@NonNull CPMCPWR_RspCode rspCode,
            @NonNull Decoder d) throws PacketDecodingError {
        super(Type.CPMCPWR_ReadTrainerFeatureEnabledPacket, rspCode);

        // Both fields are read before the code is checked, so an invalid code still consumes its
        // byte and the boolean.
        int kickrFeatureCode = d.uint8();
        isEnabled = d.bool();

        KickrCfg.KickrFeature kickrFeature = KickrCfg.KickrFeature.fromCode(kickrFeatureCode);
        if (kickrFeature == null) {
            throw new PacketDecodingError("Invalid kickrFeatureCode " + kickrFeatureCode);
        }
        this.kickrFeature = kickrFeature;
    }

    /**
     * Request bytes are the opcode followed by the feature code, one byte each.
     */
    public static byte[] encodeRequest(@NonNull KickrCfg.KickrFeature kickrFeature) {
        Encoder e = new Encoder();
        e.uint8(CPMCPW_OpCode.TRAINER_READ_FEATURE_ENABLED_STATE.getCode());
        e.uint8(kickrFeature.getCode());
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
