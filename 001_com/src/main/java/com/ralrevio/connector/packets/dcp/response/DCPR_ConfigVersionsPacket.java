/*
 * Requests the device's configuration versions and decodes the reply into an array of one-byte
 * version numbers. A failed response yields an empty array, never null.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

import java.util.Arrays;

public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

	
  private final int[] versions;
  
  
	public DCPR_ConfigVersionsPacket(byte[] pData, DCPR_RspCode rspCode) {
		super(Packet.Type.DCPR_ConfigVersionsPacket, rspCode);
		
		// From index 2 the layout is a count byte followed by that many version bytes. For
		// example, a payload whose bytes from index 2 are 2, 5, 7 gives versions {5, 7}. A count
		// larger than the remaining bytes throws ArrayIndexOutOfBoundsException.
		if (successfull()) {
			int i = 2;
			int length = Decode.uint8(pData[i++]);
      
      versions = new int[length];
      for (int j=0; j < length; j++) {
      	int version = Decode.uint8(pData[i++]);
        versions[j] = version;
      }
		} else {
	    versions = new int[0];
		}
	}
	
	
	public int getVersionsCount() {
		return versions.length;
	}
	/**
	 * No bounds check is made; an index outside the array throws.
	 */
	public int getVersion(int j) {
		return versions[j];
	}
	/**
	 * Returns a copy, so callers cannot change the stored versions.
	 */
	public int[] getVersions() {
		return Arrays.copyOf(versions, versions.length);
	}
	

	@Override
	public String toString() {
		return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest() {
    byte[] req = new byte[1];
    req[0] = DCP_Packet.DCP_OpCode.GET_CONFIG_VERSIONS.getCode();
    return req;
	}
	
}
