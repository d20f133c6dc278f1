/*
 * Encodes a grade-setting request as the opcode plus a 16-bit grade value sent low byte first; the
 * reply carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {
    public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetGradePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
    }

    //=========================================================================

    public static byte[] encodeRequest(float grade) {
        // The grade is mapped from -1..1 onto a range centred on 32768: grade 0 gives 32768, and
        // grade 0.1 gives 1.1 * 65536 / 2 = 36044.8, which truncates to 36044.
        final int grade_value = WFUtility.USHORT((int) (((1 + grade) * 65536) / 2));
        byte[] data = new byte[3];
        data[0] = CPMCPW_OpCode.TRAINER_SET_GRADE.getCode();
        data[1] = (byte) grade_value;
        data[2] = (byte) (grade_value >> 8);
        return data;
    }
}
