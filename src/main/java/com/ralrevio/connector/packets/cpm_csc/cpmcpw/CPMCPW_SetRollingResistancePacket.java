/*
 * Decodes the first two bytes of a notification into the rolling resistance coefficient that the
 * packet holds.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

/**
 * Rolling resistance coefficient set on the trainer, notified with no response code. The value is
 * laid out as in CPMCPWR_SetRollingResistancePacket.encodeRequest: uint16, low byte first, scaled
 * by 10000.
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

    private final float rollingResistanceCoefficient;

    public CPMCPW_SetRollingResistancePacket(byte[] bytes) {
        super(Type.CPMCPW_SetRollingResistancePacket);
        // Needs at least two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        int rrc_raw = Decode.uint16(bytes[0], bytes[1]);
        // Each step is 0.0001, so a raw 40 gives 0.004, and the largest raw value, 65535, gives
        // 6.5535.
        rollingResistanceCoefficient = rrc_raw / 10000f;
    }

    public float getRollingResistanceCoefficient() {
        return rollingResistanceCoefficient;
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket [crr=" + rollingResistanceCoefficient + "]";
    }
}
