/*
 * Decodes the reply to a factory-calibrate command into a 16-bit strain tick count read from the
 * bytes after the three-byte response header. It also builds the four-byte request: the opcode,
 * the 16-bit passcode low byte first, and one pot tick byte.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.Convert;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {
    
    private final int strainTicks; // uint16

    public CPMCPWR_FactoryCalibratePacket(CPMCPWR_RspCode responseCode, byte[] pData) {
        super(Type.CPMCPWR_FactoryCalibratePacket, responseCode);
        int i = WCPMCP_RESPONSE_PARAMS_OFFSET;
        // The count is read whatever the response code, so pData must hold at least five bytes or
        // array indexing throws.
        strainTicks = Convert.decode2Bytes(pData[i++], pData[i++]);
    }

    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public String toString() {
        return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + strainTicks + ", getResponseCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int pPasscode, byte potTicks) {
        byte[] rv = new byte[4];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.FACTORY_CALIBRATE.getCode();
        rv[i++] = (byte) pPasscode;
        rv[i++] = (byte) (pPasscode >> 8);
        rv[i++] = potTicks;

        return rv;
    }

}
