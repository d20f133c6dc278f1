/*
 * Packet built by GCUDCPE_Packet.create for the USER_INFO_IN_EFFECT_EVENT code. It holds nothing
 * beyond its Packet.Type, reads no payload bytes, and its toString returns a fixed label.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A class representing a "UserInfoInEffectPacket" received from the Gym
 *
 */
public class GCUDCPE_UserInfoInEffectPacket extends GCUDCPE_Packet {

    public GCUDCPE_UserInfoInEffectPacket(@NonNull Decoder decoder) {
        super(Type.GCUDCPE_UserInfoInEffectPacket);
    }

    @Override
    public String toString() {
        return "GCUDCPE_UserInfoInEffectPacket]";
    }

}
