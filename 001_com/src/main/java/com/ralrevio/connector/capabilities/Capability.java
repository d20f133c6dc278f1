/*
 * Forms the base of the capability interfaces: CapabilityType names the kinds a device can offer,
 * and the abstract Data gives each reading a fixed TimeInstant that subclasses set through
 * super(time).
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

public interface Capability {
	
	public enum CapabilityType {
		
		CrankRevs,
		
		Heartrate,
		
		WheelRevs,
		
		FirmwareUpgrade,
		
		Battery,
		
		Rflkt,
		
		FirmwareDebug,
		
		BikeTrainer,
		
		CyclePowerMeterControl,
		
		BikeTorque,
		
		BikePower,
		
		BikeDeadSpotAngles,
		
		BikeEnergy,
		
		BikeExtremeMagnitudes,
		
		BikePedalPowerBalance,
		
		BikePedalPowerContribution,
		
		DeviceInfo,
		
		ConfirmConnection,
		
		RunStepRate,
		
		RunSpeed,
		
		RunDistance,
		
		RunStride,
		
		RunSteps,
		
		RunMotion,
		
		ActivityDownload,
		
		RunSmoothness,
		
		DeviceTap,
		
		ActivityControl,
		
		Connection,
		
		RunCalibration,
		
		FirmwareVersion,
		
		Environment,
		
		Elevation,
		
		XMotion
	}
	
	abstract class Data {

		private final TimeInstant time;
		
		public Data(TimeInstant time) {
			this.time = time;
		}

		public TimeInstant getTime() {
			return time;
		}
		
		/**
		 * One DecimalFormat shared by all subclasses; the pattern gives two decimals, so 3.14159
		 * formats as 3.14 and 0.5 as .50. DecimalFormat is not synchronized.
		 */
		protected final static DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
	}
	
}
