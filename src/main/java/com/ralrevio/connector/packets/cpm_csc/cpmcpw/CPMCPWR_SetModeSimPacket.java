package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to Simulation mode request)
 */
public class CPMCPWR_SetModeSimPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetModeSimPacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetModeSimPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetModeSimPacket [" + getRspCode() + "]";
    }

    /**
     * Encodes the Simulation with given settings
     *
     * @param bikeWeightKg Weight
     * @param crr          Rolling Resistance Coeff.
     * @param c            Wind Resistance Coeff
     */
    public static byte[] encodeRequest(float bikeWeightKg, float crr, float c) {
        // Seven-byte request: op code, then weight, crr and c, each as a 16-bit value with the low
        // byte first. Weight goes out in hundredths of a kg: 80 kg becomes 8000 (0x1F40), sent as
        // 0x40 0x1F.
        int totalWeight = WFUtility.USHORT((int) (bikeWeightKg * 100));
        int rollingResistance = WFUtility.USHORT((int) (crr * 10000));
        // c is scaled by 1000, not by 10000 as crr is: 0.5 becomes 500.
        int windResistance = WFUtility.USHORT((int) (c * 1000));
        byte[] bytes = new byte[7];
        bytes[0] = CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode();

        bytes[1] = (byte) (totalWeight >> 0);
        bytes[2] = (byte) (totalWeight >> 8);

        bytes[3] = (byte) (rollingResistance >> 0);
        bytes[4] = (byte) (rollingResistance >> 8);

        bytes[5] = (byte) (windResistance >> 0);
        bytes[6] = (byte) (windResistance >> 8);

        return bytes;
    }
}
