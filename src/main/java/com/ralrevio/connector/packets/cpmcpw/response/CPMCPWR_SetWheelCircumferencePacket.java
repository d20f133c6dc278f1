/*
 * Builds the trainer wheel-circumference request, sending the circumference in tenths of a
 * millimetre as two bytes, and wraps the reply's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.util.WFUtility;

public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

  public CPMCPWR_SetWheelCircumferencePacket(CPMCPWR_RspCode responseCode) {
    super(Packet.Type.CPMCPWR_SetWheelCircumferencePacket, responseCode);
  }

  @Override
  public String toString() {
    return "CPMCPWR_SetWheelCircumferencePacket [" + getRspCode() + "]";
  }
  
  public static byte[] encodeRequest(float circumferenceMillimeters) {
    
    // Scaling by ten keeps one decimal place: 2096.5 mm becomes 20965 (0x51E5). After
    // WFUtility.USHORT it goes out low byte first, as 0xE5, 0x51.
    int cat = (int) (circumferenceMillimeters * 10.0);

    cat = WFUtility.USHORT(cat);
    
    byte[] data = new byte[3];
    
    data[0] = CPMCPW_Packet.CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode();
    
    data[1] = (byte) (cat);
    data[2] = (byte) (cat >> 8);
    
    return data;
  }
}
