/*
 * Builds a three-byte set-grade request and represents the trainer's reply, which carries only a
 * response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

	public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
		super(Packet.Type.CPMCPWR_SetGradePacket, responseCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
	}

	public static byte[/*3*/] encodeRequest(float grade) {
        // The grade is offset by 1 and scaled by 32768, so 0.05 gives 1.05 × 32768 = 34406 after
        // truncation, which is sent low byte first.
        float gradeFixed = grade + 1;
        int usGrade = WFUtility.USHORT((int)(gradeFixed * 65536 / 2));
		byte data[] = new byte[3];
		data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(); 
		data[1] = (byte) usGrade;
		data[2] = (byte) (usGrade >> 8);
		return data;
	}

}
