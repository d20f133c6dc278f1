package com.ralrevio.connector.packets.wccp;

import com.ralrevio.connector.capabilities.ConfirmConnection;

/**
 * Response to a {@link WCCP_Packet.WCCP_OpCode#CONNECTION_INIT} command
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

	/**
	 * connectionId is -1 unless the response code is SUCCESS.
	 */
	public WCCPR_ConnectionInitPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Type.WCCPR_ConnectionInitPacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionInitPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
	}

	/**
	 * Encode {@link WCCP_Packet.WCCP_OpCode#CONNECTION_INIT} command for transmission to the connector
	 * 
	 * @param role
	 *            connection role
	 * @return encoded command
	 */
	public static byte[] encodeRequest(ConfirmConnection.Role role) {
		byte[] bytes = new byte[2];

		bytes[0] = WCCP_OpCode.CONNECTION_INIT.getCode();
		// The second byte is the role code, not a connection id; the id comes back in a successful
		// response.
		bytes[1] = role.getCode();

		return bytes;
	}
}
