/*
 * Holds the response code of a wind-speed reply, and statically encodes the three-byte request:
 * after the opcode, a signed speed in metres per second is clamped, shifted by 32.768 to be
 * non-negative, scaled by 1000 and sent low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

/**
 * CPM CPW Response packet. (Response to Wind Speed request)
 */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

    private static final Logger log = new Logger("CPMCPWR_SetWindSpeedPacket");

    public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode responseCode) {
        super(Type.CPMCPWR_SetWindSpeedPacket, responseCode);
    }

    @Override
    public String toString() {
        return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
    }

    public static byte[] encodeRequest(float windSpeedMetersPerSecond) {
        // Speeds beyond ±32.768 m/s are logged and pinned to the limit, so after the shift the sum
        // lies between 0 and 65.536.
        if (windSpeedMetersPerSecond > 32.768) {
            log.e("encodeRequest", windSpeedMetersPerSecond, "mps too big, using", 32.768f);
            windSpeedMetersPerSecond = 32.768f;
        } else if (windSpeedMetersPerSecond < -32.768) {
            log.e("encodeRequest", windSpeedMetersPerSecond, "mps too small, using", -32.768f);
            windSpeedMetersPerSecond = -32.768f;
        }

        // scale to unsigned value
        windSpeedMetersPerSecond += 32.768f;
        // This keeps a float sum that comes out slightly negative from reaching the integer cast.
        windSpeedMetersPerSecond = Math.max(windSpeedMetersPerSecond, 0);

        // A speed of 0 m/s gives 32768, or 0x8000, which is sent as 0x00 and then 0x80; a speed of
        // -5 m/s gives 27768.
        int wind_raw = WFUtility.USHORT((int) (windSpeedMetersPerSecond * 1000.0));

        byte[] bytes = new byte[3];
        bytes[0] = CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode();
        bytes[1] = (byte) (wind_raw >> 0);
        bytes[2] = (byte) (wind_raw >> 8);
        return bytes;
    }
}
