/*
 * Builds the set-slope request, which carries a 16-bit passcode and the slope scaled by 1000, and
 * wraps the reply's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetSlopePacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
  }

  public static byte[] encodeRequest(float slope, int passcode) {

    // The cast truncates toward zero, so 1.2345 becomes 1234. The result passes through
    // WFUtility.USHORT before being split into two bytes, low byte first.
    int int_value = (int) (slope * 1000);

    int int_IPC = WFUtility.USHORT(int_value);

    byte[] data = new byte[5];

    data[0] = CPMCPW_Packet.CPMCPW_OpCode.SET_SLOPE.getCode();

    data[1] = (byte) passcode;
    data[2] = (byte) (passcode >> 8);

    data[3] = (byte) int_IPC;
    data[4] = (byte) (int_IPC >> 8);

    return data;
  }
}
