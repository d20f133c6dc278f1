/*
 * Packet for the device's reply to one config hash chunk; the response code passed in is its whole
 * content.
 */
package com.ralrevio.connector.packets.dtcp.response;

import androidx.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

/**
 * Represents the decoded DTCP Response packet for a Config Hash message. SUCCESS means the device
 * matched the hash chunk it was sent.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

    public DTCPR_ConfigHashPacket(byte[] pData, @NonNull DTCPR_RspCode rspCode) {
        // Only the response code is stored; the packet keeps none of the bytes it is given.
        super(Packet.Type.DTCPR_ConfigHashPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
    }
}
