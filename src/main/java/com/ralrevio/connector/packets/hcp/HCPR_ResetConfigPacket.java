/*
 * Reply to RESET_CONFIG with no body. Only the response code is kept, and encode gives the
 * one-byte request.
 */
package com.ralrevio.connector.packets.hcp;

import androidx.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

public class HCPR_ResetConfigPacket extends HCPR_Packet {
  
  protected HCPR_ResetConfigPacket(int rspCode, @NonNull Decoder decoder) {
    super(Type.HCPR_ResetConfigPacket, rspCode);
  }

  public static byte encode() {
    return (byte)HCP_OpCode.RESET_CONFIG;
  }
}
