/*
 * Holds the raw system identifier bytes, taking every byte left in the decoder.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

	@NonNull
	private final byte[] systemId;

	public SystemIdPacket(@NonNull Decoder d) {
		super(Type.SystemIdPacket);
		systemId = d.copyRemaining();
	}

	@NonNull
	public byte[] getSystemId() {
		// Hands out a fresh copy so callers cannot change the stored bytes.
		return Arrays.copyOf(systemId, systemId.length);
	}

	@Override
	public String toString() {
		return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
	}

}
