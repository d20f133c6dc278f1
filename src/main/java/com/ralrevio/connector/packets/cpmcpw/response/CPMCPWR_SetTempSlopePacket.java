/*
 * Builds the temporary-slope request, carrying a passcode and the slope scaled by 1000, and wraps
 * the reply's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {
  
  public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetTempSlopePacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
  }
  
  public static byte[] encodeRequest(float slope, int passcode) {

    // Here the scaled value is split into bytes directly, so only its low 16 bits are sent. For
    // example, 2.5 becomes 2500 (0x09C4), sent as 0xC4, 0x09.
    int int_value = (int) (slope * 1000.0);
    byte[] data = new byte[5];
    
    data[0] = CPMCPW_Packet.CPMCPW_OpCode.SET_TEMP_SLOPE.getCode();
    data[1] = (byte) passcode;
    data[2] = (byte) (passcode >> 8);
    data[3] = (byte) int_value;
    data[4] = (byte) (int_value >> 8);
    return data;
  }
}
