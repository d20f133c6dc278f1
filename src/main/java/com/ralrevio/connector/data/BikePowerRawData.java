package com.ralrevio.connector.data;

import com.ralrevio.connector.HardwareConnectorTypes;

/** @deprecated Raw fields for power meter depending on the power type hinted at by sensorType.
    Only the set corresponding to the sensorType should have meaningful fields set;
    other data structures are unused.
*/
@Deprecated
public class BikePowerRawData extends SensorRawData {
	
	public HardwareConnectorTypes.BikePowerType sensorType;
	public BikePowerCalibrationData calibrationData;
	// Different power data packet types as specified for each sensor type
	public BikePowerPowerOnlyData powerOnlyData;
	public BikePowerWheelTorqueData wheelTorqueData;
	public BikePowerCrankTorqueData crankTorqueData;
	public BikePowerCTFData crankTorqueFreqData;
	/**
	 * Only calibrationData is created here, with its -1 reserved defaults. The four packet fields
	 * stay null until filled, so readers must check them.
	 */
	public BikePowerRawData(long  dataTime) {
		super(dataTime);
		calibrationData = new BikePowerCalibrationData();
	}
}
