/*
 * Summary of power meter readings plus display helpers that turn wheel counts, RPM, power and
 * cadence into strings. They use getSettings() for units, wheel circumference, coast timeout and
 * the stale text. Staleness is judged by comparing System.currentTimeMillis() with the wheel or
 * cadence receive times given at construction, so those times must be wall-clock milliseconds.
 */
package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

public class BikePowerData extends SensorData {
	
    private static final Logger log = new Logger(BikePowerData.class);
	
	public HardwareConnectorTypes.BikePowerType sensorType = HardwareConnectorTypes.BikePowerType.BIKE_POWER_TYPE_UNIDENTIFIED;
	
	// Standard fields
	public int instantPower;
	public int instantCadence;
	public int instantWheelRPM;
	
	public double accumulatedTorque;
	public double accumulatedPower;
	
	// When we last received data for the wheel and cadence
	public final long lastWheelDataTime;
	public final long lastCadenceDataTime;
	
	public BikePowerData(long  dataTime, long last_wheel_datatime, long last_cadence_datatime) {
		super(dataTime);
		this.lastWheelDataTime = last_wheel_datatime;
		this.lastCadenceDataTime = last_cadence_datatime;
	}
	
	// Cumulative Fields
	public long accumulatedEventCount;
	public long accumulatedTime;
    public long accumulatedTimestamp;
    public long crankTime;
    public long crankRevolutions;
    public long wheelTime;
    public long wheelRevolutions;
    public long wheelTimestamp;
    public long crankTimestamp;
    
    public boolean crankRevolutionSupported;
    public boolean wheelRevolutionSupported;
    public boolean crankTimestampOverflow;
    public boolean accumulatedTimestampOverflow;
    public boolean wheelTimestampOverflow;
   
	
	public String formattedDistance(boolean showUnits) {
		
	    boolean useMetricUnits = getSettings().useMetricUnits();
	    
		// Dividing by 1000 yields kilometres when the circumference is in metres. For example,
		// 1000 revolutions at 2.1 gives 2.10.
		double kilometers = (this.wheelRevolutions * getSettings().getBikeWheelCircumference()) / 1000.0;
		
		if (!useMetricUnits) kilometers = WFUtility.kilometersToMiles(kilometers);

		DecimalFormat formatter = new DecimalFormat("0.00");
		String ret = formatter.format(kilometers);
		
		if (showUnits) {
		    ret += (" " + (useMetricUnits ? "km" : "mi"));
		}
		
		return ret;
		
	}
	
	public String formattedSpeed(boolean showUnits) {
        
        float coastTimeout = getSettings().getBikeCoastingTimeoutSec();
        long current_time = System.currentTimeMillis();
        
        // Elapsed time is in seconds. For example, data received 4500 ms ago with a 3 s timeout
        // gives 4.5 > 3, so the stale string is returned.
        if ((current_time - lastWheelDataTime) / 1000.0f > coastTimeout) {
            return getSettings().getStaleDataString();
        }
        
	    // RPM times circumference gives distance per minute, and 0.06 converts metres per minute
	    // to km/h. For example, 90 RPM at 2.1 gives 11.34.
	    double ret = (0.06 * instantWheelRPM * getSettings().getBikeWheelCircumference()); // kph
        
        if (!getSettings().useMetricUnits()) ret = WFUtility.kilometersToMiles(ret);
        
        DecimalFormat formatter = new DecimalFormat("0.0");
        String formatted = formatter.format(ret);
        
        return formatted + (showUnits ? " " + (getSettings().useMetricUnits() ? "km/h" : "MPH") : "");
    }
    
    /**
     * Unlike formattedSpeed, this applies no staleness check and no unit setting.
     */
    public double getSpeedKph() {
        return 0.06 * instantWheelRPM * getSettings().getBikeWheelCircumference(); // kph
    }
    
    public double getSpeedMph() {
        return WFUtility.kilometersToMiles(getSpeedKph());
    }
	
	public String formattedPower(boolean showUnits) {
		return isDataStale() ? getSettings().getStaleDataString()
		                     : instantPower + (showUnits ? " watts" : "");
	}
	
	/**
	 * Cadence is hidden when either the crank data is older than the coast timeout or the packet
	 * as a whole is stale.
	 */
	public String formattedCadence(boolean showUnits) {
	    boolean isCoasting = isCoasting();
	    boolean isDataStale = isDataStale();
	    
	    String ret;
	    
	    if (isCoasting || isDataStale) {
	        log.v("formattedCadence coasting", isCoasting, "stale", isDataStale);
	        ret = getSettings().getStaleDataString();
	    } else {
	        ret = instantCadence + (showUnits ? " RPM" : "");
	        log.v("formattedCadence", ret);
	    }
	    
        return ret;
    }
	
	/**
	 * Return true if the rider is stopped (i.e. not spinning the cranks)
	 * 
	 * @return true if coasting
	 */
	public boolean isCoasting() {  

        float coastTimeout = getSettings().getBikeCoastingTimeoutSec();
        long current_time = System.currentTimeMillis();
        float elapsedTime = (current_time - lastCadenceDataTime) / 1000.0f;
        
        // Backup algorithm requires that we add a specific wait time that
        // is the minimum coasting time based on the current rotational
        // speed of the cranks.
        if (crankRevolutionSupported && !wheelRevolutionSupported) {
        	// With crank data but no wheel data, the timeout is stretched to one crank period plus
        	// a second, then clamped between the setting and 7 s. For example, 30 RPM gives 60/30
        	// + 1 = 3 s. A cadence of 0 divides to infinity, so the timeout becomes 7 s.
        	final double crankTiming = 60.0 / instantCadence;
        	final double coastingTime = 1 + crankTiming;
        	coastTimeout = (float) Math.min(7.0, Math.max(getSettings().getBikeCoastingTimeoutSec(), coastingTime));
        	log.v("isCoasting using special coasting timeout", coastTimeout);
        }
        
        boolean isCoasting = elapsedTime > coastTimeout;
        
        log.v("isCoasting", isCoasting, current_time, lastCadenceDataTime, elapsedTime, coastTimeout);
        
        return isCoasting;
	}
}
