package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/**
 * Acknowledgement for the simulation mode request. It carries only the response code.
 */
public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSimModePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetSimModePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetSimModePacket [" + getRspCode() + "]";
    }

    /**
     * Builds a 7-byte request: opcode, then weight, Crr and C, each 16 bits low byte first. For
     * example, a weight of 75.5 gives 7550.
     */
    public static byte[] encodeRequest(float robotWeight, float rollingResistanceCoefficient, float windResistanceCoefficient) {
        
        // RobotWeight should be formatted: float * 100 and expressed as an unsigned INT16 
        // RobotCrr should be formatted:  float * 1000 and expressed as an unsigned INT16
        // RobotC should be formatted:    float * 1000 and expressed as an unsigned INT16
        
        int rw = WFUtility.USHORT((int) (robotWeight * 100.0f));
        // Crr is scaled by 1000 here, while the standalone rolling resistance request scales by
        // 10000.
        int crr = WFUtility.USHORT((int) (rollingResistanceCoefficient * 1000.0f));
        int c = WFUtility.USHORT((int) (windResistanceCoefficient * 1000.0f));
        
        byte[] rv = new byte[7];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode();
        rv[i++] = (byte) rw;
        rv[i++] = (byte) (rw >> 8);
        rv[i++] = (byte) crr;
        rv[i++] = (byte) (crr >> 8);
        rv[i++] = (byte) c;
        rv[i++] = (byte) (c >> 8);
        return rv;
    }
}
