/*
 * Handles the response to a self test command, and encodes the one command built here, which sets
 * the serial number and the ANT id.
 */
package com.ralrevio.connector.packets.firmware.response;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;

public class FCPR_SelfTestCommandPacket extends FCPR_Packet {
	public static final byte APP_SELF_TEST_MESSAGE_ID_SET_SERIAL_AND_ANT_ID			= 	0x07;
	
	public FCPR_SelfTestCommandPacket(@NonNull byte[] data) {
		super(Type.FCPR_SelfTestCommandPacket, data);
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [successful()=" + successfull() + "]";
	}

	/**
	 * Encode a self test request which sets the serial number and ANT id.
	 */
	public static byte[] encodeRequest(long serial, long antId) {
        // The request is the opcode, message id 0x07, a fixed 32-bit constant, the serial, the ANT
        // id and a trailing zero byte: 1+1+4+4+4+1 = 15 bytes.
        Encoder e = new Encoder();
        e.uint8(FCP_OpCode.SELF_TEST_COMMAND);
        e.uint8(APP_SELF_TEST_MESSAGE_ID_SET_SERIAL_AND_ANT_ID);
        e.uint32(3507183966L);
        e.uint32(serial);
        e.uint32(antId);
        e.uint8((byte)0);
		return e.toByteArray();
	}
}
