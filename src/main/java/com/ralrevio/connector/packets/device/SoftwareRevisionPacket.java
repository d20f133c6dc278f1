/*
 * Holds a software revision read as UTF-8 text from the decoder, with surrounding whitespace
 * trimmed.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

	private final String softwareRevision;

	public SoftwareRevisionPacket(Decoder d) {
		super(Type.SoftwareRevisionPacket);
		softwareRevision = d.utf8().trim();
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	@Override
	public String toString() {
		return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
	}
}
