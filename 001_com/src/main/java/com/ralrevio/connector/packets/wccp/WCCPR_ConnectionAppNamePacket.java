package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Response to a {@link WCCP_Packet.WCCP_OpCode#CONNECTION_APP_NAME} command
 */
public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionAppNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Type.WCCPR_ConnectionAppNamePacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
				+ getConnectionId() + "]";
	}

	/**
	 * Encode {@link WCCP_Packet.WCCP_OpCode#CONNECTION_APP_NAME} command for transmission to the connector
	 * 
	 * @param connectionId
	 * @param appName - names longer than 18 characters are truncated to 17
	 * @return encoded command
	 */
	public static byte[] encodeRequest(int connectionId, String appName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(WCCP_OpCode.CONNECTION_APP_NAME.getCode());

		baos.write((byte) connectionId);

		// Names of 18 characters are sent whole, and 19 or more are cut to 17. A 20-character name
		// sends 17.
		if (appName.length() > 18)
			appName = appName.substring(0, 17);

		try {
			// getBytes uses the platform default charset, so the byte count can exceed the
			// character count.
			baos.write(appName.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}

		return baos.toByteArray();
	}
}
