/*
 * Holds the response code of a set-ERG-mode command and builds its three-byte request: the opcode,
 * then the target watts as 16 bits, low byte first. Only the low 16 bits of pWatts are sent; for
 * example, 250 becomes 0xFA, 0x00.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetErgModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetErgModePacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetErgModePacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetErgModePacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(int pWatts) {
        byte[] rv = new byte[3];
        int i = 0;
        rv[i++] = CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode();
        rv[i++] = (byte) pWatts;
        rv[i++] = (byte) (pWatts >> 8);

        return rv;
    }

}
