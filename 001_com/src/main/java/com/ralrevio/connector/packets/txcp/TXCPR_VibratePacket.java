package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;

public class TXCPR_VibratePacket extends TXCPR_Packet {

	public TXCPR_VibratePacket(TXCP_RspCode rspCode, Decoder decoder) {
		super(Type.TXCPR_VibratePacket, rspCode);
	}

	@Override
	public String toString() {
		return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
	}
	
    /**
     * @param periods - alternating on/off periods
     * @return vibrate packet payload
     */
    public static byte[] encodeRequest(int... periods) {
        // Fixed 20-byte request. Any byte that is not written stays 0.
        final byte[] request = new byte[20];
        request[0] = TXCP_OpCode.Vibrate.getCode();
        try {
            for (int i = 0; i < periods.length; i++) {
                // Each period is cut to its low 8 bits. On-periods fill bytes 1-10, off-periods
                // 11-19; index 19 would write byte 20 and throw, so from the twentieth period on
                // the loop stops and the rest are dropped.
                byte b = (byte) periods[i];
                if (i % 2 == 0) {
                    request[i / 2 + 1] = b; // On
                } else {
                    request[i / 2 + 11] = b; // Off
                }
            }
        } catch (Exception e) {
            // Periods that do not fit in the payload are ignored
        }
        return request;
    }

}
