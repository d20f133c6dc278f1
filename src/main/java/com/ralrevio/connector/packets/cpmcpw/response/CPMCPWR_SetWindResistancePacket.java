/*
 * Builds the trainer wind-resistance request, sending the coefficient scaled by 1000 as two bytes,
 * and wraps the reply's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetWindResistancePacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
  }

  public static byte[] encodeRequest(float coefficient) {
    // The cast truncates, dropping anything below one thousandth. For example, 0.5 becomes 500
    // (0x01F4), sent as 0xF4, 0x01.
    int cat = (int) (coefficient * 1000);

    cat = WFUtility.USHORT(cat);
    
    byte[] data = new byte[3];

    data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_C.getCode();
    data[1] = (byte) (cat);
    data[2] = (byte) (cat >> 8);

    return data;
  }
}
