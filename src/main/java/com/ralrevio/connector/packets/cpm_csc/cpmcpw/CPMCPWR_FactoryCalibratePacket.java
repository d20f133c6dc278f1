/*
 * Encodes a factory calibration request for one step and decodes the reply, whose body is a single
 * unsigned 16-bit strain reading taken from the decoder in the constructor.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {
    private final int strainTicks;

    public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
        super(Type.CPMCPWR_FactoryCalibratePacket, responseCode);
        // The reading is taken whatever the response code is, so the decoder must still hold this
        // field.
        strainTicks = decoder.uint16();
    }

    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public String toString() {
        return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + strainTicks + ", getResponseCode()=" + getRspCode() + "]";
    }

    //=========================================================================

    public static byte[] encodeRequest(int iosSN, byte step) {
        byte[] data = new byte[4];
        data[0] = CPMCPW_OpCode.FACTORY_CALIBRATE.getCode();
        // The 16-bit value is sent low byte first, so 0x1234 goes out as 0x34 then 0x12, and any
        // bits above 16 are dropped.
        data[1] = (byte) iosSN;
        data[2] = (byte) (iosSN >> 8);
        data[3] = step;
        return data;
    }
}
