/*
 * Decodes a hub height changed event. ATCPE_Packet.create has already read the event code byte, so
 * the constructor reads the next unsigned 16-bit value from the same decoder and keeps it as sent.
 */
package com.ralrevio.connector.packets.atcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ATCPE_HubHeightChangedPacket extends ATCPE_Packet {

    private final int mHubHeight; // mm

    protected ATCPE_HubHeightChangedPacket(@NonNull Decoder decoder,
                                           @NonNull ATCP_EventCode eventCode) {
        super(Packet.Type.ATCPE_HubHeightChangedPacket, eventCode);
        mHubHeight = decoder.uint16();
    }

    public int getHubHeight() {
        return mHubHeight;
    }

    @Override
    public String toString() {
        return "ATCPE_HubHeightChangedPacket [" + mHubHeight + ']';
    }
}
