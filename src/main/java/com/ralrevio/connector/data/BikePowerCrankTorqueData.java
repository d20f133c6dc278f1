/*
 * Plain holder of crank torque power fields with public mutable members; the constructor only
 * forwards the data time to SensorData.
 */
package com.ralrevio.connector.data;

public class BikePowerCrankTorqueData extends SensorData {
	
	public short eventCount;
	public short crankTicks;
	public float accumulatedTorque;
	public short instantCadence;
	public long accumulatedCrankPeriod;
	public long accumulatedCrankTicks;
	public long averageCadence;
	public long averagePower;
	public long averageTorque;
	public long angularVelocity;
	
	public BikePowerCrankTorqueData(long  dataTime) {
		super(dataTime);
	}
}
