package com.ralrevio.connector.packets.wccp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Response to a {@link WCCP_Packet.WCCP_OpCode#CONNECTION_DEVICE_NAME} command
 */
public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

	public WCCPR_ConnectionDeviceNamePacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Type.WCCPR_ConnectionDeviceNamePacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + getRspCode() + ", getConnectionId()="
				+ getConnectionId() + "]";
	}

	/**
	 * Encode {@link WCCP_Packet.WCCP_OpCode#CONNECTION_DEVICE_NAME} command for transmission to the connector
	 * 
	 * @param connectionId
	 * @param deviceName
	 *            - names longer than 18 characters are truncated to 17
	 * @return encoded command
	 */
	public static byte[] encodeRequest(int connectionId, String deviceName) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode());

		// Only the low 8 bits of connectionId are sent.
		baos.write((byte) connectionId);

		// Same limit as the app name: 18 characters pass whole, and 19 or more become 17.
		if (deviceName.length() > 18)
			deviceName = deviceName.substring(0, 17);

		try {
			// Non-ASCII characters may take several bytes in the default charset, so the payload
			// can exceed the character count.
			baos.write(deviceName.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}

		return baos.toByteArray();
	}
}
