package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class HCPR_SetFanSpeedPacket extends HCPR_Packet {

  private final double mFanSpeedPercent;

  public HCPR_SetFanSpeedPacket(int rspCode, @NonNull Decoder decoder) {
    super(Type.HCPR_SetFanSpeedPacket, rspCode);
    // The reply carries the speed as one unsigned byte, from 0 to 255. A failure answer carries
    // none and gives 0.
    mFanSpeedPercent = success() ? decoder.uint8() : 0;
  }

  public double getFanSpeedPercent() {
    return mFanSpeedPercent;
  }

  @Override
  public String toString() {
    return "HCPR_SetFanSpeedPacket [" + mFanSpeedPercent + ']';
  }

  public static @NonNull byte[] encode(double speed) {
    Encoder e = new Encoder();
    e.uint8(HCP_OpCode.SET_FAN_SPEED);
    // The cast truncates toward zero, so 42.9 is sent as 42.
    e.sint8_latch((int)speed);
    return e.toByteArray();
  }
}
