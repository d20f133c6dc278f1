/*
 * Builds the trainer standard-mode request, a two-byte command of op code and level, and wraps the
 * reply's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetStandardModePacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetStandardModePacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetStandardModePacket [" + getRspCode() + "]";
  }

  public static byte[] encodeRequest(int level) {
    byte[] data = new byte[2];

    data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode();
    // Only the low eight bits of level are sent, so 257 goes out as 1.
    data[1] = (byte) level;

    return data;
  }
}
