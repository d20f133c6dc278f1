/*
 * Reads the key and source bytes from a play sound response and builds the play sound request.
 * Both fields default to 0 when the response code is not SUCCESS.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

public class DCPR_PlaySoundPacket extends DCPR_Packet {

    // Incoming packet format
    
    // 0      1   2        3
    // +------+---+--------+-----------+
    // |opcode| rc| key:u8 | source:u8 |
    // +------+---+--------+-----------+
    
	private final int binaryKey;
	private final int source;
	
	public DCPR_PlaySoundPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_PlaySoundPacket, rspCode);
		
		if (successfull()) {
	        // The key is at byte 2 and the source at byte 3, so a successful response must be at
	        // least four bytes long.
	        int offset = DCPR_Packet.RESPONSE_PARAMS_OFFSET;
	        
	        binaryKey = Decode.uint8(data[offset++]);
	        source = Decode.uint8(data[offset++]);
		} else {
			binaryKey = 0;
			source = 0;
		}
	}
	
	 public int getBinaryKey() { return binaryKey; }
	
	 public int getSource() { return source; }

    // OUTGOING PACKET ///////////////////////////////////////////////
     
	/**
	 * Encode play sound packet
	 * 
	 * @param binaryKey
	 * @param sourceKey
	 * @param repeat
	 * @return corresponding packet payload
	 */
	public static byte[] encodeRequest(int binaryKey, int sourceKey, int repeat) {
        // The request has no response-code byte. The opcode, key, source and repeat fill bytes 0
        // to 3, and each value is cast down to its low 8 bits.
        byte[] packet = new byte[4];
        
        int offset = 0;
        packet[offset++] = DCP_OpCode.PLAY_SOUND.getCode();
        packet[offset++] = (byte)binaryKey;
        packet[offset++] = (byte)sourceKey;
        packet[offset++] = (byte)repeat;
        
        return packet;
	}

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source
                + ", getRspCode()=" + getRspCode() + "]";
    }
}
