/*
 * Received ping packet, plus the fixed reply bytes it needs.
 */
package com.ralrevio.connector.packets.wccp;

/**
 * A packet used to tell the connector/CSD still alive
 */
public class WCCP_PingPacket extends WCCP_Packet {
	
	public WCCP_PingPacket() {
		super(Type.WCCP_PingPacket);
	}

	private final static byte[] pingRsp = {
		WCCP_OpCode.RESPONSE.getCode(), WCCP_OpCode.PING.getCode(), WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()
	};
	
	/**
	 * Returns one shared array on every call, so any change to it alters all later replies.
	 */
	public static byte[] encodePingRsp() {
		return pingRsp;
	}

	@Override
	public String toString() {
		return "WCCP_PingPacket []";
	}
}
