/*
 * Holds heartbeat timing, a beat count and a computed heart rate on top of SensorRawData.
 */
package com.ralrevio.connector.data;

@Deprecated
public class HeartrateRawData extends SensorRawData {

	public int beatTime;
	public short beatCount;
	public int previousBeatTime;
	public int computedHeartrate;
	
	public HeartrateRawData(long dataTime) {
		super(dataTime);
	}

}
