/*
 * Turns successive speed/cadence pages of cumulative counters and event times into accumulated
 * revolutions, elapsed time and instantaneous RPM for wheel and crank. calculateRawValues compares
 * stCBSCPage0Data with stPrevCBSCPage0Data, adds the differences to stCalculatedData and stamps
 * wall-clock times. getBikeSpeedCadenceData then converts those totals into a snapshot, while
 * getBikeSpeedCadenceRawData copies the raw page counters instead. reset restores both pages, the
 * totals and the timestamp helpers, whereas setDefaultValues clears only the totals.
 */
package com.ralrevio.connector.data;

import com.ralrevio.connector.util.WFTimestamp3;
import com.ralrevio.connector.util.WFUtility;

@Deprecated
public class BikeSpeedCadenceRawData extends SensorRawData { 

	/**
	 * Running totals built from page deltas; the time fields hold 1/1024-second units until
	 * getBikeSpeedCadenceData divides them by 1024.
	 */
	public static class CBSCCalculatedData {
		public long  accumWheelRevolutions;
		public float accumSpeedTime;
		public int   instantWheelRPM;
		public long  accumCrankRevolutions;
		public float accumCadenceTime;
		public char  instantCrankRPM;
		public long  accumPower;
		
		public void reset() {
			accumWheelRevolutions = 0;
			accumSpeedTime = 0f;
			instantWheelRPM = 0;
			accumCrankRevolutions = 0;
			accumCadenceTime = 0f;			
			instantCrankRPM = 0;
			accumPower = 0;
		}
	}
	
	/**
	 * One received page: cumulative revolution counts and last-event times for the cadence and
	 * speed channels, masked to 16 bits when copied out.
	 */
	public static class CBSCPage0_Data {
	    public int usLastCadence1024;
	    public int usCumCadenceRevCount;
	    public int usLastTime1024;
	    public int usCumSpeedRevCount;
	    public void copyFrom(CBSCPage0_Data in) {
	    	usLastCadence1024 = in.usLastCadence1024;
	    	usCumCadenceRevCount = in.usCumCadenceRevCount;
	    	usLastTime1024 = in.usLastTime1024;
	    	usCumSpeedRevCount = in.usCumSpeedRevCount;
	    }
	    public void reset() {
	    	usLastCadence1024 = 0;
	    	usCumCadenceRevCount = 0;
	    	usLastTime1024 = 0;
	    	usCumSpeedRevCount = 0;	    	
	    }
	}

	public CBSCPage0_Data stCBSCPage0Data;
	public boolean dataInitialized;
	
    /**
     * Plain copies of the page counters, filled on the object returned by
     * getBikeSpeedCadenceRawData.
     */
    public int lastCadenceTime;
    public int totalCrankRevolutions;
    public int lastSpeedTime;
    public int totalWheelRevolutions;
	/**
	 * Baseline page; calculateRawValues reads it but never writes it, and reset sets it equal to
	 * the zeroed current page.
	 */
	public CBSCPage0_Data stPrevCBSCPage0Data;
	public CBSCCalculatedData stCalculatedData;
	
	private long speedDataTime;
	private long cadenceDataTime;
	private WFTimestamp3 speedTimestamp   = new WFTimestamp3 (64000, 1024, "");
	private WFTimestamp3 cadenceTimestamp = new WFTimestamp3 (64000, 1024, "");
	
	public BikeSpeedCadenceRawData(long dataTime) {
		super(dataTime);
		stCBSCPage0Data = new CBSCPage0_Data();
		stPrevCBSCPage0Data = new CBSCPage0_Data();
		stCalculatedData = new CBSCCalculatedData();
	}

	public void calculateRawValues() {
		// new speed event?
		if (stCBSCPage0Data.usLastTime1024 != stPrevCBSCPage0Data.usLastTime1024) {
			mDataTime = System.currentTimeMillis();
			speedDataTime = mDataTime;
			int revolutions = WFUtility.USHORT(stCBSCPage0Data.usCumSpeedRevCount - stPrevCBSCPage0Data.usCumSpeedRevCount);
			int time = WFUtility.USHORT(stCBSCPage0Data.usLastTime1024 - stPrevCBSCPage0Data.usLastTime1024);			
			// only allow up to a max RPM
			if ((revolutions / (time/1024.0f)) < 10.0f) {
				stCalculatedData.accumWheelRevolutions += revolutions;
				stCalculatedData.accumSpeedTime += time;
				stCalculatedData.instantWheelRPM = (60 * 1024 * revolutions) / time;											
			}
		}
				
		// new cadence event?
		if (stCBSCPage0Data.usLastCadence1024 != stPrevCBSCPage0Data.usLastCadence1024){
			mDataTime = System.currentTimeMillis();
			cadenceDataTime = mDataTime;
			int revolutions = WFUtility.USHORT(stCBSCPage0Data.usCumCadenceRevCount- stPrevCBSCPage0Data.usCumCadenceRevCount);
			int time = WFUtility.USHORT(stCBSCPage0Data.usLastCadence1024 - stPrevCBSCPage0Data.usLastCadence1024);
			// only allow up to a max RPM
			if ((revolutions / (time/1024.0f)) < 10.0f) {
				stCalculatedData.accumCrankRevolutions += revolutions;
				stCalculatedData.accumCadenceTime += time;
				stCalculatedData.instantCrankRPM = (char)((60 * 1024 * revolutions) / time);
			}			
		}
		dataInitialized = true;
	}

	public BikeSpeedCadenceData getBikeSpeedCadenceData()
	{
		// Times become seconds by dividing by 1024; instantCrankRPM is masked to its low byte and
		// instantWheelRPM to 16 bits.
		BikeSpeedCadenceData data = new BikeSpeedCadenceData(mDataTime, speedDataTime, cadenceDataTime);
		data.accumCrankRevolutions = stCalculatedData.accumCrankRevolutions & ~0L;
		data.accumCadenceTime      = stCalculatedData.accumCadenceTime / 1024f;
		data.instantCrankRPM       = stCalculatedData.instantCrankRPM & 0x00ff;
		data.cadenceTimestamp      = cadenceTimestamp.getCurrentDeviceTimeMs();
		data.cadenceTimestampOverflow = cadenceTimestamp.hasRolloverOverflow();
		data.accumWheelRevolutions = stCalculatedData.accumWheelRevolutions & ~0L;
		data.accumSpeedTime        = stCalculatedData.accumSpeedTime / 1024f;
		data.instantWheelRPM       = stCalculatedData.instantWheelRPM & 0x0000ffff;
		data.speedTimestamp        = speedTimestamp.getCurrentDeviceTimeMs();
		data.speedTimestampOverflow = speedTimestamp.hasRolloverOverflow();
		return data;
	}

	public BikeSpeedCadenceRawData getBikeSpeedCadenceRawData()
	{
		BikeSpeedCadenceRawData data = new BikeSpeedCadenceRawData(mDataTime);
		// Only the current page is copied; the calculated totals, baseline page and event times
		// stay at constructor defaults in the copy.
		data.lastCadenceTime       = stCBSCPage0Data.usLastCadence1024 & 0x0000ffff;
		data.totalCrankRevolutions = stCBSCPage0Data.usCumCadenceRevCount & 0x0000ffff;
		data.lastSpeedTime         = stCBSCPage0Data.usLastTime1024 & 0x0000ffff;
		data.totalWheelRevolutions = stCBSCPage0Data.usCumSpeedRevCount & 0x0000ffff;
		return data;
	}
	
	
	public void reset() {
		dataInitialized = false;
		
		lastCadenceTime       = 0;
		totalCrankRevolutions = 0;
		lastSpeedTime         = 0;
		totalWheelRevolutions = 0;
		stCBSCPage0Data.usLastTime1024 = 0;
		stCBSCPage0Data.usCumSpeedRevCount = 0;
		stCBSCPage0Data.usLastCadence1024 = 0;
		stCBSCPage0Data.usCumCadenceRevCount = 0;
		// With both pages zeroed, the next page's event times are compared against 0, so its first
		// nonzero times count as events.
		stPrevCBSCPage0Data.copyFrom(stCBSCPage0Data);
		stCalculatedData.accumWheelRevolutions = 0;
		stCalculatedData.accumSpeedTime = 0f;
		stCalculatedData.instantWheelRPM = 0;
		stCalculatedData.accumCrankRevolutions = 0;
		stCalculatedData.accumCadenceTime = 0f;			
		stCalculatedData.instantCrankRPM = 0;

		speedDataTime = 0;
		cadenceDataTime = 0;
		// The timestamp helpers are replaced rather than cleared, dropping any state they held.
		speedTimestamp   = new WFTimestamp3 (64000, 1024, "");
		cadenceTimestamp = new WFTimestamp3 (64000, 1024, "");
	}

	public void setDefaultValues() {
		// Unlike reset, the page data, baseline and event times are kept, so later deltas continue
		// from the current pages.
		stCalculatedData.accumWheelRevolutions = 0;
		stCalculatedData.accumSpeedTime = 0f;
		stCalculatedData.instantWheelRPM = 0;
		stCalculatedData.accumCrankRevolutions = 0;
		stCalculatedData.accumCadenceTime = 0f;			
		stCalculatedData.instantCrankRPM = 0;
		dataInitialized = true;		
	}

}
