/*
 * Encodes the request that starts a spindown with the brake on, turning a scale from 0 to 1 into a
 * 14-bit tick count; the reply carries only the response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

public class CPMCPWR_InitSpindownBrakeOnPacket extends CPMCPWR_Packet {
    protected CPMCPWR_InitSpindownBrakeOnPacket(CPMCPWR_RspCode rspCode) {
        super(Type.CPMCPWR_InitSpindownBrakeOnPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_InitSpindownBrakeOnPacket [" + getRspCode() + "]";
    }

    //==========================================================================

    private static final Logger log = new Logger("CPMCPWR_InitSpindownBrakeOnPacket");

    public static byte[] encodeRequest(double scale) {
        log.e("encodeRequest: scale= " + scale);
        // A scale outside 0..1 is clamped before it is converted.
        if (scale < 0) {
            scale = 0;
        }
        if (scale > 1) {
            scale = 1;
        }
        // The scale is inverted, so a larger scale gives fewer ticks: 0.25 becomes 0.75, and 0.75
        // * 0x3FFF = 12287.25 truncates to 12287, while scale 1 gives 0 and scale 0 gives 16383.
        scale = 1-scale;
        int ticks = (int) (scale * 0x3FFF);

        Encoder encoder = new Encoder();
        encoder.uint8(CPMCPW_OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode());
        encoder.uint16(ticks);

        return encoder.toByteArray();
    }
}
