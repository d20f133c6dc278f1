/*
 * Decodes the first two bytes of a grade notification into a grade fraction that the packet holds.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

/**
 * Grade set on the trainer, notified with the TRAINER_SET_GRADE op code and no response code. The
 * value is laid out as in CPMCPWR_SetGradePacket.encodeRequest: uint16, low byte first, mapping
 * 0..65536 onto grade -1..1.
 */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

    /**
     * The raw value 0 gives -1, and the largest raw value, 65535, gives about 0.99997, so exactly
     * 1 is never reached.
     */
    private final float grade;

    public CPMCPW_SetGradePacket(byte[] bytes) {
        super(Type.CPMCPW_SetGradePacket);
        // Needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        int grade_raw = Decode.uint16(bytes[0], bytes[1]);
        // Inverse of the request encoding: 32768 gives 0, 34406 gives about 0.05.
        grade = (grade_raw * 2f / 65536f) - 1f;
    }

    /**
     * @return grade as a fraction, -1..1
     */
    public float getGrade() {
        return grade;
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket [grade=" + grade + "]";
    }
}
