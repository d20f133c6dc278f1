package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.WFUtility;

/**
 * Acknowledgement for the resistance mode request. It carries only the response code.
 */
public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetResistanceModePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetResistanceModePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetResistanceModePacket [" + getRspCode() + "]";
    }

    /**
     * The percentage is inverted before scaling to 14 bits. So 0.0 gives 0x3FFF and 1.0 gives 0.
     * 0.25 gives 12287.25, which the int cast truncates to 12287.
     */
    public static byte[] encodeRequest(float pResPercentage) {
        
        // Force must be formatted: A 14bit value occupying the range between 0x0000 and 0x3FFF which is mapped to a corresponding force range
        //  between the minimum supported "Range A" force and the maximum supported "Range B" force. 
        //  Force(): Force 0x0000 is "Range A", 0x3FFF is "Range B", and between those two valued, the output is linear between the "Range A" and "Range B".
        
        int forceFormat = WFUtility.USHORT((int) ((1.0f - pResPercentage) * 16383.0f));
        
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode();
        rv[i++] = (byte) forceFormat;
        rv[i++] = (byte) (forceFormat >> 8);

        return rv;
    }
}
