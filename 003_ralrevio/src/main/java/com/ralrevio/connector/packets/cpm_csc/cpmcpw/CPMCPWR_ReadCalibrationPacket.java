/*
 * Decodes a calibration reply into a raw slope, scaled slopes and a dpot byte, and builds the
 * request that carries a passcode. Payload fields are read in a fixed order whatever the response
 * code: an unsigned 16-bit slope, a signed 16-bit temperature slope, then an unsigned 8-bit dpot.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
	
	private final int slope;
    private final double strainGaugeSlope;
	private final double temperatureSlope;
	private final int dpot;
	
	/**
	 * Scales the raw slope, so a raw 50000 gives a strain gauge slope of 0.1.
	 */
	private static final double SLOPE_FACTOR = 0.000002;
	
	public CPMCPWR_ReadCalibrationPacket(CPMCPWR_RspCode responseCode, Decoder d) {
		super(Packet.Type.CPMCPWR_ReadCalibrationPacket, responseCode);
		slope = d.uint16();
        strainGaugeSlope = slope * SLOPE_FACTOR;
		int tmp = d.sint16();
		// The temperature slope is in signed thousandths, so a raw -250 gives -0.25.
		temperatureSlope = tmp / 1000.0; 
		dpot = d.uint8();
	}

	@Override
	public int getSlope() {
		return slope;
	}

	@Override
	public double getStrainGaugeSlope() {
		return strainGaugeSlope;
	}

	@Override
	public double getTemperatureSlope() {
		return temperatureSlope;
	}

	@Override
	public int getDpot() {
		return dpot;
	}

    @Override
	public String toString() {
		return "CPMCPWR_ReadCalibrationPacket [slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope + ", temperatureSlope="
				+ temperatureSlope + ", dpot=" + dpot + "]";
	}

	public static byte[] encodeRequest(int passcode) {
		// The opcode is followed by the passcode's low byte and then its high byte, so passcode
		// 0x1234 yields 0x34, 0x12, and any bits above 16 are dropped.
		byte data[] = new byte[3];
		data[0] = CPMCPW_Packet.CPMCPW_OpCode.READ_CALIBRATION.getCode();
		data[1] = (byte) passcode;
		data[2] = (byte) (passcode >> 8);
		return data;
	}

}
