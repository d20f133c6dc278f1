/*
 * Holds the response code of a set-wheel-circumference reply, and statically encodes the
 * three-byte request: an opcode, then the circumference in tenths of a millimetre, low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to set wheel circumference request)
 */
public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetWheelCircumferencePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float circumferenceMillimeters) {
        // A circumference of 2105 mm becomes 21050, or 0x523A, which is sent as 0x3A and then
        // 0x52; fractions of a tenth are truncated.
        int mm_raw = WFUtility.USHORT((int) (circumferenceMillimeters * 10.0));
        byte[] bytes = new byte[3];
        bytes[0] = CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode();
        bytes[1] = (byte) (mm_raw >> 0);
        bytes[2] = (byte) (mm_raw >> 8);
        return bytes;
    }
}
