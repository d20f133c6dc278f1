/*
 * Decodes a calibration response data page into status flags and optional temperature, zero offset
 * and spin-down time, and builds the matching calibration request through FECEncoder. The
 * constructor reads the bytes strictly in wire order, so where each field sits in the stream
 * depends on every read before it. A value stays null when the sender marks it unset, or when it
 * belongs to a calibration the status byte did not flag.
 */
package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FECCalibrationRequestResponsePacket extends FECPacket {	
	
	boolean mZeroOffsetCalibration = false;
	boolean mSpinDownCalibration = false;
	@Nullable Double mTemperature;				// Temp in degrees celsius
	@Nullable Double mZeroOffset;				// Between 0 and 65,534
	@Nullable Double mSpinDownTimeMS;	// Time in milliseconds

	protected FECCalibrationRequestResponsePacket(@NonNull final Decoder d) {
		super(Packet.Type.FECCalibrationRequestResponsePacket);
		
		// Bit 6 flags zero offset calibration and bit 7 spin-down; both can be set at once, as
		// with 0xC0.
		final int calibrationStatus = d.uint8();
		if ((calibrationStatus & 0x40)==0x40){
			mZeroOffsetCalibration=true;
		}
		if ((calibrationStatus & 0x80)==0x80){
			mSpinDownCalibration=true;
		}
		
		
		
		// The conditions byte is read only to move the decoder on to the temperature byte.
		d.uint8();	// Skipped
		
		// Temperature in degrees celsius
		{
			double temperature = (double) d.uint8();
			
			// 255 means no temperature; otherwise a raw 100, for example, becomes 100 / 2 - 25 =
			// 25 degrees.
			if (temperature != 255) {
				temperature /= 2.0;
				temperature -= 25.0;
				mTemperature = (temperature);
			}
		}
		
		
		// Zero offset, only used for zero offset calibration
		{
			double zeroOffset = (double)d.uint16();
			// The two bytes are always consumed, but the value is kept only when the status
			// flagged zero offset calibration and the raw value isn't 65535.
			if (mZeroOffsetCalibration && zeroOffset != 65535) {
				mZeroOffset = zeroOffset;
			}
		}
				
		// Spin down time, only used for spin down calibration
		{
			double spinDownTime= (double)d.uint16();
			// Same rule as the zero offset: the value needs the spin-down flag and a raw value
			// other than 65535.
			if (mSpinDownCalibration && spinDownTime != 65535) {
				mSpinDownTimeMS = spinDownTime;
			}
		}
	}
	
	@Nullable
	public Double getSpinDownTime() {
		return mSpinDownTimeMS;
	}
	
	@Nullable
	public Double getTemperature() {
		return mTemperature;
	}
	
	@Nullable
	public Double getZeroOffset() {
		return mZeroOffset;
	}
	
	public boolean isSpinDownCalibration() {
		return mSpinDownCalibration;
	}

	public boolean isZeroOffsetCalibration() {
		return mZeroOffsetCalibration;
	}
	
	
	
	@Override
	public String toString() {
		
		final StringBuilder sb = new StringBuilder();
				
		sb.append("FECCalibrationRequestResponsePacket ");
		sb.append("[");
		sb.append("Zero Offset Calib: "  ).append(mZeroOffsetCalibration ).append(", ");
		sb.append("Spin Down Calib: "    ).append(mSpinDownCalibration    ).append(", ");
		sb.append("Temp (degC): "        ).append(mTemperature            ).append(", ");
		sb.append("Zero Offset: "       ).append(mZeroOffset            ).append(", ");
		sb.append("Spin Down ").append("Time (ms): " ).append(mSpinDownTimeMS );
		sb.append("]");
		return sb.toString();	
	}
		

	/**
	 * Returns request bytes with bit 7 of the second byte set for spin-down and bit 6 for zero
	 * offset, and the remaining fields at their unset values.
	 */
	public static byte[] encode(boolean includeZeroOffsetCalib, boolean includeSpinDownCalib) {

		return FECEncoder.encodeCalibrationRequest1(includeZeroOffsetCalib, includeSpinDownCalib);
	}
}
