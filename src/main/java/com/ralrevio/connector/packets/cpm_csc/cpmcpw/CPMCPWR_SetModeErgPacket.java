/*
 * Sets the trainer to a target power: the request is the opcode plus the watts as 16 bits sent low
 * byte first, and the reply may carry a 16-bit watt value after the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {

    private final int ergWatts;

    public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
        super(Type.CPMCPWR_SetModeErgPacket, rspCode);
        // The watt field is optional in the reply; when no bytes remain, -1 records its absence,
        // which is what hasErgWatts tests.
        if (decoder.remaining() > 0) {
            this.ergWatts = decoder.uint16();
        } else {
            this.ergWatts = -1;
        }
    }

    public boolean hasErgWatts() {
        return ergWatts >= 0;
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts + ", getRspCode()=" + getRspCode() + "]";
    }

    public int getErgWatts() {
        return ergWatts;
    }

    //=========================================================================

    public static byte[] encodeRequest(int ergWatts) {
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode();
        // For example, 250 W goes out as 0xFA then 0x00, and any value above 65535 loses its high
        // bits.
        data[1] = (byte) (ergWatts);
        data[2] = (byte) (ergWatts >> 8);
        return data;
    }

}
