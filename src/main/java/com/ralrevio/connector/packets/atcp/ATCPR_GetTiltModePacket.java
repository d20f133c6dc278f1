/*
 * Builds the one-byte get tilt mode request and decodes the response's single unsigned byte into a
 * KickrAdvanced.TiltMode.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.KickrAdvanced;
import com.ralrevio.connector.packets.Packet;

public class ATCPR_GetTiltModePacket extends ATCPR_Packet {

    @NonNull
    private final KickrAdvanced.TiltMode mTiltMode;

    protected ATCPR_GetTiltModePacket(int rspCode, @NonNull Decoder decoder) throws Packet.PacketDecodingError {
        super(Packet.Type.ATCPR_GetTiltModePacket, rspCode);

        int tiltModeCode = decoder.uint8();

        KickrAdvanced.TiltMode tiltMode = KickrAdvanced.TiltMode.fromCode(tiltModeCode);

        // An unknown mode throws PacketDecodingError out through ATCPR_Packet.create instead of
        // giving a null packet, so mTiltMode is never null once the packet is constructed.
        if (tiltMode == null)
            throw new Packet.PacketDecodingError("Invalid tiltModeCode " + tiltModeCode);

        mTiltMode = tiltMode;
    }

    @NonNull
    public KickrAdvanced.TiltMode getTiltMode() {
        return mTiltMode;
    }

    @Override
    public String toString() {
        return "ATCPR_GetTiltModePacket [" + mTiltMode + ']';
    }

    /**
     * Like the other get requests, this is just the op code cast to a byte.
     */
    public static byte encode() {
        return (byte) ATCP_OpCode.GET_TILT_MODE.getCode();
    }

}
