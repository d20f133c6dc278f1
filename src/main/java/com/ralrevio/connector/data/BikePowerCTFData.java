/*
 * Plain holder of crank torque frequency power fields with public mutable members; the constructor
 * only passes the data time to SensorData.
 */
package com.ralrevio.connector.data;

public class BikePowerCTFData extends SensorData {
	
	public short eventCount;
	public float accumulatedTorque;
	public int timestamp;
	public long torqueFrequency;
	public long accumulatedCrankTicks;
	public long averageCadence;
	public long averagePower;
	public long averageTorque;
	public int slope;
	public int torqueTickStamp;
	public int calibrationOffset;
	
	public BikePowerCTFData(long  dataTime) {
		super(dataTime);
	}
}
