package com.ralrevio.connector.packets.wccp;

/**
 * Response to a {@link WCCP_Packet.WCCP_OpCode#CONNECTION_CONFIRM} command
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

	/**
	 * connectionId is -1 when the response was not SUCCESS.
	 */
	public WCCPR_ConnectionConfirmPacket(WCCPR_RspCode rspCode, int connectionId) {
		super(Type.WCCPR_ConnectionConfirmPacket, rspCode, connectionId);
	}

	@Override
	public String toString() {
		return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + getRspCode() + ", getConnectionId()=" + getConnectionId() + "]";
	}

	/**
	 * Encode {@link WCCP_Packet.WCCP_OpCode#CONNECTION_CONFIRM} command for transmission to the connector
	 * 
	 * @param connectionId
	 * @return encoded command
	 */
	public static byte[] encodeRequest(int connectionId) {
		// Two bytes: the op code, then the low 8 bits of connectionId, so 260 is sent as 4.
		byte[] bytes = new byte[2];

		bytes[0] = WCCP_OpCode.CONNECTION_CONFIRM.getCode();
		bytes[1] = (byte) connectionId;

		return bytes;
	}
}
