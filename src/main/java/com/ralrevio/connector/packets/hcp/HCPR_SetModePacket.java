package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

public class HCPR_SetModePacket extends HCPR_Packet {

  private final int mMode;

  public HCPR_SetModePacket(int rspCode, @NonNull Decoder decoder) {
    super(Type.HCPR_SetModePacket, rspCode);
    // The reply body is one unsigned byte, from 0 to 255. A failure answer carries none and
    // gives 0.
    mMode = success() ? decoder.uint8() : 0;
  }

  public int getMode() {
    return mMode;
  }

  @Override
  public String toString() {
    return "HCPR_SetModePacket [" + mMode + ']';
  }

  /**
   * The request is the op code byte followed by the mode argument.
   */
  public static @NonNull byte[] encode(int mode) {
    Encoder e = new Encoder();
    e.uint8(HCP_OpCode.SET_MODE);
    e.uint8(mode);
    return e.toByteArray();
  }
}
