/*
 * Builds the trainer wind-speed request and wraps the reply's response code. The speed is clamped
 * to plus or minus 32.768 m/s, shifted by that bias into a non-negative range, and sent in
 * thousandths as two bytes.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

  private static final Logger log = new Logger("CPMCPWR_SetWindSpeedPacket");

  public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetWindSpeedPacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
  }

  public static byte[] encodeRequest(float windSpeedMetersPerSecond) {

    // the speed is sent offset by BIAS_MPS so that negative speeds fit the unsigned field
    final float BIAS_MPS = 32.768f;

    // Out-of-range speeds are logged and clamped rather than rejected, so a request is always
    // built.
    if (windSpeedMetersPerSecond > 32.768) {
      log.e("encodeRequest", windSpeedMetersPerSecond, "mps too big, using", BIAS_MPS);
      windSpeedMetersPerSecond = BIAS_MPS;
    } else if (windSpeedMetersPerSecond < -32.768) {
      log.e("encodeRequest", windSpeedMetersPerSecond, "mps too small, using", -BIAS_MPS);
      windSpeedMetersPerSecond = -BIAS_MPS;
    }

    // After the shift, -32.768 maps to 0 and 0 maps to 32.768; max stops float rounding from going
    // below zero. For example, 5 m/s becomes 37.768, which scales to about 37768 before
    // truncation.
    windSpeedMetersPerSecond = Math.max(windSpeedMetersPerSecond + BIAS_MPS, 0f);

    int int_value = (int) (windSpeedMetersPerSecond * 1000.0);

    int_value = WFUtility.USHORT(int_value);

    byte[] data = new byte[3];

    data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode();
    data[1] = (byte) int_value;
    data[2] = (byte) (int_value >> 8);
    return data;
  }
}
