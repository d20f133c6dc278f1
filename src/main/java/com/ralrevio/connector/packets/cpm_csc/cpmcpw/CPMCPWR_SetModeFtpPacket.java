/*
 * Represents the reply to a set-FTP-mode request, which may echo the FTP power and percent, and
 * builds that request with both as 16-bit values after the opcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_SetModeFtpPacket extends CPMCPWR_Packet {

    private final int ftpPower;
    private final int ftpPercent;

    
    public CPMCPWR_SetModeFtpPacket(CPMCPWR_RspCode rspCode,  Decoder d) {
        super(Packet.Type.CPMCPWR_SetModeFtpPacket, rspCode);
        
        // Any remaining payload is taken as both fields, read power first and then percent; an
        // empty payload leaves -1 in each.
        if (d.remaining() > 0) {
            ftpPower   = d.uint16();
            ftpPercent = d.uint16();
        } else {
            ftpPower = -1;
            ftpPercent = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower + ", ftpPercent=" + ftpPercent + ", getRspCode()=" + getRspCode() + "]";
    }

    public int getFtpPower() {
        return ftpPower;
    }

    public int getFtpPercent() {
        return ftpPercent;
    }

    public static byte[] encodeRequest(int ftpPower, int ftpPercent) {
        Encoder e = new Encoder();
        e.uint8(CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_FTP_MODE.getCode());
        // Power comes before percent, the same order in which the reply is decoded.
        e.uint16(ftpPower);
        e.uint16(ftpPercent);
        return e.toByteArray();
    }
}
