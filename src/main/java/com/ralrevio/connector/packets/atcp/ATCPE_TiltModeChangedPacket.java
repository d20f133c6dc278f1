/*
 * Decodes a tilt mode changed event from one unsigned byte mapped through
 * KickrAdvanced.TiltMode.fromCode.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_TiltModeChangedPacket extends ATCPE_Packet {

    @NonNull
    private final KickrAdvanced.TiltMode mTiltMode;

    protected ATCPE_TiltModeChangedPacket(@NonNull Decoder decoder,
                                          @NonNull ATCP_EventCode eventCode) throws Packet.PacketDecodingError {
        super(Packet.Type.ATCPE_TiltModeChangedPacket, eventCode);

        int tiltModeCode = decoder.uint8();

        KickrAdvanced.TiltMode tiltMode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);

        // An unmatched mode code throws PacketDecodingError, which propagates out of
        // ATCPE_Packet.create; an unknown event code, by contrast, is turned into null there.
        if (tiltMode == null)
            throw new Packet.PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);

        // Assigned only after the null check, so the NonNull field and its getter always hold a
        // valid mode.
        mTiltMode = tiltMode;
    }

    @NonNull
    public KickrAdvanced.TiltMode getTiltMode() {
        return mTiltMode;
    }

    @Override
    public String toString() {
        return "ATCPE_TiltModeChangedPacket [" + mTiltMode + ']';
    }
}
