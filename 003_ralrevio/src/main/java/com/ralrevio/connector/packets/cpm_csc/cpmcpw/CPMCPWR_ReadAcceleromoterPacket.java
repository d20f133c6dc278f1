/*
 * Decodes the trainer's reply to a read-accelerometer request into three signed axis readings, and
 * builds that request as a single opcode byte. The axes are read only when the response code
 * reports success, and the getters expose them through the BikeTrainer.AccelerometerInfo view.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {
	
	private final int x_axis;
	private final int y_axis;
	private final int z_axis;
	
	public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_RspCode responseCode, Decoder d) {
        super(Packet.Type.CPMCPWR_ReadAccelerometerPacket, responseCode);
        // Each axis is a signed 16-bit value read in x, y, z order, so a successful reply carries
        // six payload bytes.
        if (responseCode.success()) {
			x_axis = d.sint16();
			y_axis = d.sint16();
			z_axis = d.sint16();
        } else {
            // -1 is also a possible axis reading, so use the response code to tell a failed reply
            // from a real reading.
            x_axis = -1;
            y_axis = -1;
            z_axis = -1;
        }
	}

	@Override
	public int getXAxis() {
		return x_axis;
	}

	@Override
	public int getYAxis() {
		return y_axis;
	}

	@Override
	public int getZAxis() {
		return z_axis;
	}

    @Override
	public String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis + ", y_axis=" + y_axis + ", z_axis=" + z_axis
				+ ", getResponseCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return CPMCPW_Packet.CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
	}
}
