package com.ralrevio.connector.packets.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Similar to the FECCalibrationRequestResponsePacket, but simply indicates that calibration is in progress
 * 
 */
public class FECCalibrationInProgressPacket extends FECPacket {
	
	// 1st Byte: Status of calibration request (0x40 if zero offset calibration is currently being performed / 0x80 if the spindown calibration in currently being performed)
	boolean mZeroOffsetCalibration = false;
	boolean mSpinDownCalibration = false;
	
	
	
	// 2nd byte: Calibration Conditions
	@Nullable FECCalibrationTemperatureCondition mTempCondition ;
	@Nullable FECCalibrationSpeedCondition mSpeedCondition;
	@Nullable Double mTemperature;			// Temp deg in degrees celsius
	@Nullable Double mTargetSpeed;			// Target speed in meters per second
	@Nullable Double mTargetSpinDownTimeMS;	// Target time in milliseconds

	/**
	 * Reads five fields in wire order: status, conditions, temperature, target speed and target
	 * spin-down time. Every field is read even when its value is dropped, so the reads must stay
	 * in this order.
	 */
	protected FECCalibrationInProgressPacket(@NonNull final Decoder d) {
		super(Packet.Type.FECCalibrationInProgressPacket);
		
		final int calibrationStatus = d.uint8();	
		if ((calibrationStatus & 0x40)==0x40){
			mZeroOffsetCalibration=true;
		}
		if ((calibrationStatus & 0x80)==0x80){
			mSpinDownCalibration=true;
		}
		
		final int calibrationConditions = d.uint8();					
		// Temperature condition is bits 4-5 and speed condition is bits 6-7. The byte cast
		// sign-extends, but the 0x3 mask removes that: 0x90 gives 1 (TOO_LOW) and 2 (OK).
		final int tempCond = ((byte)(calibrationConditions&0xF0) >>4) & 0x3;		
		final int speedCond= ((byte)(calibrationConditions&0xF0) >>6) & 0x3;
		
		// A speed code of 3 has no enum entry, so mSpeedCondition can be null. All four
		// temperature codes map.
		mTempCondition = FECCalibrationTemperatureCondition.fromCode(tempCond);
		mSpeedCondition = FECCalibrationSpeedCondition.fromCode(speedCond);


		// 3rd Byte: Temperature as (degrees + 25) * 2. Ie. 50 = 0 degrees Celcius
		{
			double temperature = (double) d.uint8();
			// 255 means unknown and leaves mTemperature null; 80 gives 80 / 2 - 25 = 15.0 degrees.
			if (temperature != 255) {
				temperature /= 2.0;
				temperature -= 25.0;
				mTemperature = (temperature);
			}
		}
		
		// Target speed in 0.001 m/s, 0xFFFF if not set
		{
			double targetSpeed = (double) d.uint16();
			// 65535 leaves the speed null; 5000 gives 5.0 m/s.
			if (targetSpeed != 65535) {
				targetSpeed /= 1000.;
				mTargetSpeed = (targetSpeed);
			}
		}
		
		// Target spin down time in milliseconds, only used during spin down calibration
		{
			double targetSpinDownTime = d.uint16();
			// Always read, but kept only when the spin-down bit is set and the raw value is not
			// 65535.
			if (mSpinDownCalibration && targetSpinDownTime != 65535) {
				mTargetSpinDownTimeMS = (targetSpinDownTime);
			}
		}
	}
	
	
	
	@Nullable
	public FECCalibrationSpeedCondition getSpeedCondition() {
		return mSpeedCondition;
	}
	
	@Nullable
	public Double getTargetSpeed() {
		return mTargetSpeed;
	}
	
	@Nullable
	public Double getTargetSpinDownTime() {
		return mTargetSpinDownTimeMS;
	}
	
	@Nullable
	public Double getTemperature() {
		return mTemperature;
	}
	
	@Nullable
	public FECCalibrationTemperatureCondition getTemperatureCondition() {
		return mTempCondition;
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
				
		sb.append("FECCalibrationInProgressPacket ");
		sb.append("[");
		sb.append("Zero Offset Calib: "  ).append(mZeroOffsetCalibration ).append(", ");
		sb.append("Spin Down Calib: "    ).append(mSpinDownCalibration    ).append(", ");
		sb.append("Temp (degC): "        ).append(mTemperature            ).append(", ");
		sb.append("Temp Condition: "     ).append(mTempCondition          ).append(", ");
		sb.append("Speed ").append("Condition: "        ).append(mSpeedCondition         ).append(", ");
		sb.append("Target Speed (m/s): " ).append(mTargetSpeed            ).append(", ");
		sb.append("Target Spin Down Time (ms): " ).append(mTargetSpinDownTimeMS );
		sb.append("]");
		
		return sb.toString();	
	}
		

}
