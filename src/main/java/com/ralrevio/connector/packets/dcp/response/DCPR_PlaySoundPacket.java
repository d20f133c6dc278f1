/*
 * Reads the key and source bytes echoed in a play-sound response and builds the four-byte play
 * request. On a failed response both fields stay 0. The request bytes are opcode, key, source and
 * repeat.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PlaySoundPacket extends DCPR_Packet {
	
	private final int binaryKey;
	private final int source;

	public DCPR_PlaySoundPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Type.DCPR_PlaySoundPacket, rspCode);
		
		if (successfull()) {
			// The key is at byte 2 and the source at byte 3, so a successful response needs at
			// least four bytes.
			int ucOffset = RESPONSE_PARAMS_OFFSET;
			this.binaryKey = Decode.uint8(pData[ucOffset++]);
			this.source = Decode.uint8(pData[ucOffset++]);
		} else {
			this.binaryKey = 0;
			this.source = 0;
		}
	}

	public int getBinaryKey() {
		return binaryKey;
	}

	public int getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * Each argument is cast to a byte, so only its low 8 bits are sent.
	 */
	public static byte[] encodeRequest(int binaryKey, int sourceKey, int repeat) {
		byte[] data = new byte[4];
		data[0] = DCP_OpCode.PLAY_SOUND.getCode();
		data[1] = (byte) binaryKey;
		data[2] = (byte) sourceKey;
		data[3] = (byte) repeat;
		return data;
	}
}
