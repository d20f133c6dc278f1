/*
 * Plain holder of wheel torque power fields such as ticks, periods, averages, distance and wheel
 * RPM; the constructor just forwards the data time to SensorData.
 */
package com.ralrevio.connector.data;

public class BikePowerWheelTorqueData extends SensorData {
	
	public short eventCount;
	public short wheelTicks;
	public float accumulatedTorque;
	public short instantCadence;
	public long accumulatedWheelPeriod;
	public long accumulatedWheelTicks;
	public long averageSpeed;
	public long averagePower;
	public long averageTorque;
	public long distance;
	public long angularVelocity;
	public int wheelRPM;
	public long calculatedCrankTicks;
	

	public BikePowerWheelTorqueData(long  dataTime) {
		super(dataTime);
	}
}
