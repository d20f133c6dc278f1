package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/**
 * Acknowledgement for the grade request. It carries only the response code.
 */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetGradePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
    }

    /**
     * The grade shifts from -1..1 to 0..2, then is multiplied by 32768. So -1.0 gives 0, 0.0 gives
     * 0x8000 (flat) and 0.5 gives 49152.
     */
    public static byte[] encodeRequest(float pPercentrade) {
        
        // Slope must be formatted: 
        //  Float value between 1.0 and -1.0 corresponding to ranges 100% downhill to 100% up hill.
        //  Unsigned INT16 where 0xFFFF is 100% up hill, 0x0000 is 100% down grade and 0x7FFF and 0x8000 are flat
        
        int slope = WFUtility.USHORT((int) ((pPercentrade + 1.0f) * 65536.0f / 2.0f));
        
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.TRAINER_SET_GRADE.getCode();
        rv[i++] = (byte) slope;
        rv[i++] = (byte) (slope >> 8);

        return rv;
    }
}
