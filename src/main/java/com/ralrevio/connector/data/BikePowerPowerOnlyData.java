package com.ralrevio.connector.data;

/**
 * Plain data holder. pedalPowerContributionPercent means something only when pedalPowerSupported
 * is true.
 */
public class BikePowerPowerOnlyData extends SensorData {
	
	public short eventCount;
	public short instantCadence;
	public int accumulatedPower;
	public int instantPower;
	public long averagePower;
	
	/** True if the pedal calculation % has a valid value */
	public boolean pedalPowerSupported;
	
    /** True if the pedal calculation element is left or right pedal */
	public boolean pedalDifferentiation;
	
	/** The percentage that the 2 pedals contribute to the overall instant power. 
	 * The first pedal power percentage is reported
	 */
	public float pedalPowerContributionPercent;

	public BikePowerPowerOnlyData(long  dataTime) {
		super(dataTime);
	}
}
