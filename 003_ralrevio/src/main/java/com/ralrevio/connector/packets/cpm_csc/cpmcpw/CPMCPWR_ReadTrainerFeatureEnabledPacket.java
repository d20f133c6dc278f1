/*
 * Decodes the trainer's reply on whether a given feature is enabled, and builds the request that
 * names that feature by its code. Decoding maps the feature byte back through
 * KickrCfg.KickrFeature.fromCode and rejects codes the lookup does not know.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.KickrCfg;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadTrainerFeatureEnabledPacket extends CPMCPWR_Packet {
    
    @NonNull
    private KickrCfg.KickrFeature kickrFeature;
    private boolean isEnabled;

    protected CPMCPWR_ReadTrainerFeatureEnabledPacket(@NonNull CPMCPWR_RspCode rspCode,  @NonNull Decoder d) 
            throws Packet.PacketDecodingError {
        super(Packet.Type.CPMCPWR_ReadTrainerFeatureEnabledPacket, rspCode);

        // The feature code byte comes first in the payload, then the enabled flag.
        final int        kickrFeatureCode = d.uint8();
        this.isEnabled    = d.bool();
        final KickrCfg.KickrFeature kickrFeature = KickrCfg.KickrFeature.fromCode(kickrFeatureCode);
        // A null lookup throws PacketDecodingError, so every constructed packet holds a non-null
        // feature.
        if (kickrFeature == null) {
            throw new Packet.PacketDecodingError("Invalid kickrFeatureCode " + kickrFeatureCode);
        }
        this.kickrFeature = kickrFeature;
    }

    public static byte[] encodeRequest(@NonNull KickrCfg.KickrFeature kickrFeature) {
    	Encoder e = new Encoder();
    	e.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_READ_FEATURE_ENABLED_STATE.getCode());
    	e.uint8(kickrFeature.getCode());
    	return e.toByteArray();
    }

    public boolean isEnabled() {
        return isEnabled;
    }
    
    @NonNull
    public KickrCfg.KickrFeature getKickrFeature() {
        return kickrFeature;
    }
}
