/*
 * Decodes a reply listing configuration version numbers and builds the one-byte request for it.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

import java.util.Arrays;

public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

	private final int[] versions;

	public DCPR_ConfigVersionsPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_ConfigVersionsPacket, rspCode);

		if (successfull()) {
			int ucOffset = 2; // opCode, rspCode

			// A count byte comes before the versions, which take one unsigned byte each: [op, rsp,
			// 2, 5, 7] yields {5, 7}.
			int versionsCount = Decode.uint8(data[ucOffset++]);

			versions = new int[versionsCount];

			for (int i = 0; i < versionsCount; i++) {
				int version = Decode.uint8(data[ucOffset++]);

				versions[i] = version;
			}
		} else {
			// A failed reply leaves an empty array, so getVersionsCount returns 0.
			versions = new int[0];
		}
	}

	public int getVersionsCount() {
		return versions.length;
	}

	public int getVersion(int index) {
		return versions[index];
	}

	public int[] getVersions() {
		// Returns a copy, so callers cannot change the stored versions.
		return Arrays.copyOf(versions, versions.length);
	}

	@Override
	public String toString() {
		return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Get Request Byte Field Notes 0 OpCode OP_GET_CONFIG_VERSIONS <empty>
	 */
	public static byte[] encodeRequest() {
		return new byte[] { DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
	}

}
