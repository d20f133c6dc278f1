/*
 * Holds a manufacturer name. The Decoder constructor reads UTF-8 text, trims surrounding
 * whitespace and passes it to the string constructor, which is the only place the field is set.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {

	@NonNull
	private final String mManufacturerName;

	public ManufacturerNamePacket(@NonNull String manufacturerName) {
		super(Type.ManufacturerNamePacket);
		mManufacturerName = manufacturerName;
	}

	public ManufacturerNamePacket(@NonNull Decoder d) {
		this(d.utf8().trim());
	}
	
	public String getManufacturerName() {
		return mManufacturerName;
	}

	@Override
	public String toString() {
		return "ManufacturerNamePacket [manufacturerName=" + mManufacturerName + "]";
	}
}
