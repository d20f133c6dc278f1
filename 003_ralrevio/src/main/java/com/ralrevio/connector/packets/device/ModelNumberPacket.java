/*
 * Holds a model number as text. The int and Decoder constructors convert or decode their input and
 * delegate to the string constructor. Decoded text is trimmed first.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {

	@NonNull
	private final String mModelNumber;
	
	public ModelNumberPacket(@NonNull String modelNumber) {
		super(Type.ModelNumberPacket);
		mModelNumber = modelNumber;
	}

	/**
	 * For example 42 is stored as "42".
	 */
	public ModelNumberPacket(int modelNumber) {
		this(String.valueOf(modelNumber));
	}

	public ModelNumberPacket(@NonNull Decoder d) {
		this(d.utf8().trim());
	}
	
	@NonNull
	public String getModelNumber() {
		return mModelNumber;
	}

	@Override
	public String toString() {
		return "ModelNumberPacket [modelNumber=" + mModelNumber + "]";
	}

}
