/*
 * Holds a serial number as text. The long and Decoder constructors convert or decode their input
 * and delegate to the string constructor. Decoded UTF-8 text is trimmed first.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {

	private final String mSerialNumber;

	public SerialNumberPacket(String serialNumber) {
		super(Type.SerialNumberPacket);
		mSerialNumber = serialNumber;
	}

	/**
	 * The decimal form is stored, for example 1234 becomes "1234".
	 */
	public SerialNumberPacket(long serialNumber) {
		this(String.valueOf(serialNumber));
	}
	
	public SerialNumberPacket(Decoder d) {
		this(d.utf8().trim());
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	@Override
	public String toString() {
		return "SerialNumberPacket [serialNumber=" + mSerialNumber + "]";
	}
}
