/*
 * Builds the SET_CONFIG request and decodes its reply. encode writes the op code, four one-byte
 * heart rate ceilings and two two-byte fan limits. HCPR_Packet.create consumes the op and response
 * codes, then calls the constructor, which reads the same six values in that order only when the
 * response code is SUCCESS.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

/**
 * Reply to SET_CONFIG, decoded with the same 8-byte layout as HCPR_GetConfigPacket.
 */
public class HCPR_SetConfigPacket extends HCPR_Packet {
  
  private final int mHrCeiling1;
  
  private final int mHrCeiling2;
  
  private final int mHrCeiling3;
  
  private final int mHrCeiling4;
  
  private final int mFanSpeedMin;
  
  private final int mFanSpeedMax;
  
  protected HCPR_SetConfigPacket(int rspCode, @NonNull Decoder decoder) {
      super(Type.HCPR_SetConfigPacket, rspCode);
      
      // A failure answer carries no body and gives zeros.
      mHrCeiling1 = success() ? decoder.uint8() : 0;
      // Each read moves the decoder forward, so reordering these lines would put bytes into the
      // wrong fields.
      mHrCeiling2 = success() ? decoder.uint8() : 0;
      mHrCeiling3 = success() ? decoder.uint8() : 0;
      mHrCeiling4 = success() ? decoder.uint8() : 0;
      
      // The two limits use uint16 reads, so each ranges from 0 to 65535.
      mFanSpeedMin = success() ? decoder.uint16() : 0;
      mFanSpeedMax = success() ? decoder.uint16() : 0;
  }
  
  public int getFanSpeedMax() {
      return mFanSpeedMax;
  }
  
  public int getFanSpeedMin() {
      return mFanSpeedMin;
  }
  
  public int getHrCeiling1() {
      return mHrCeiling1;
  }
  
  public int getHrCeiling2() {
      return mHrCeiling2;
  }
  
  public int getHrCeiling3() {
      return mHrCeiling3;
  }
  
  public int getHrCeiling4() {
      return mHrCeiling4;
  }
  
  /**
   * Argument order is the wire order and matches the fields the constructor decodes. For example,
   * ceilings 120, 140, 160, 180 with min 20 and max 100 give 1 + 4 + 2 + 2 = 9 bytes.
   */
  public static @NonNull byte[] encode(int hrCeiling1, int hrCeiling2, int hrCeiling3, int hrCeiling, int fanSpeedMin, int fanSpeedMax) {
      Encoder e = new Encoder();
      
      e.uint8_latch(HCP_OpCode.SET_CONFIG);
      
      // The four ceilings are written one byte each, in the same order the constructor reads them
      // back.
      e.uint8_latch(hrCeiling1);
      e.uint8_latch(hrCeiling2);
      e.uint8_latch(hrCeiling3);
      e.uint8_latch(hrCeiling);
      
      // Each fan limit takes two bytes, matching the constructor's uint16 reads.
      e.uint16_latch(fanSpeedMin);
      e.uint16_latch(fanSpeedMax);
      
      return e.toByteArray();
  }
  
  @Override
  public String toString() {
      return "HCPR_SetConfigPacket [hr=[" + mHrCeiling1 + " " + mHrCeiling2 + " " + mHrCeiling3 + " " + mHrCeiling4 +
              "] min=" + mFanSpeedMin + " max=" + mFanSpeedMax + ']';
  }
}
