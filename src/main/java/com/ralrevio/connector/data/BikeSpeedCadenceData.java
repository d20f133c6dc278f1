package com.ralrevio.connector.data;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

import java.text.DecimalFormat;

/**
 * This is the data packet as defined for the Bike Speed/Cadence sensor
 * 
 * Cadence definitions:
 *    accumCrankRevolutions - Indicated the crank revolutions that have taken place since the sensor was turned on
 *    accumCadenceTime      - Time interval for the most recent crank revolution event that occurred, used to calculate instant cadence
 *    instantCrankRPM       - Number of instantaneous revolutions per minute
 *    cadenceTimestampOverflow - Indicates whether the event time has overflowed since the last transfer,
 *                               This requires the user to keep track of the last time each event time transfer occurred
 *    
 * Speed definitions:
 *    accumWheelRevolutions - Indicated the speed related wheel revolutions that have taken place since the sensor turn on. To populate speed, the wheel circumference must be specified
 *    accumSpeedTime - Time interval for the most recent wheel revolution event that occurred, used to calculate speed
 *    instantWheelRPM - Number of instantaneous wheel revolutions per minute
 *    speedTimestampOverflow   - Indicates whether the event time has overflowed since the last transfer,
 *                               This requires that the user keep track of the last time each event time transfer occurred
 */

public class BikeSpeedCadenceData extends SensorData {
    
    private static final Logger log = new Logger(BikeSpeedCadenceData.class);
	
	/** Indicates whether the speed field is supported by this sensor */
	public boolean speedSupported;
	
	/** Time when the most recent cadence data was received */
	private final long cadenceDataTime;

	/** Time when the most recent speed data was received */
	private final long wheelDataTime;
	
	// Cadence Fields
	public long accumCrankRevolutions;
	public float accumCadenceTime;
	public int instantCrankRPM;
    public long cadenceTimestamp;
	public boolean cadenceTimestampOverflow;

	// Speed Fields
	public long accumWheelRevolutions;
	public float accumSpeedTime;
	public int instantWheelRPM;
    public long speedTimestamp;
	public boolean speedTimestampOverflow;
	
	/**
	 * The wheel time comes before the cadence time here, the reverse of the field order. Swapping
	 * them mixes up the speed and cadence staleness checks. Both must be in
	 * System.currentTimeMillis milliseconds.
	 */
	public BikeSpeedCadenceData(long dataTime, long wheelDataTime, long cadDataTime) {
		
	    super(dataTime);
		
		this.wheelDataTime        = wheelDataTime;
        this.cadenceDataTime      = cadDataTime;
	}
	
	/**
	 * Returns the formatted cadence data value
	 * 
	 * @param showUnits - if true then the text has "RPM" appended to the cadence string
	 * @return formatted string for the cadence
	 */
	public String getFormattedCadence(boolean showUnits) {
        
        final String ret;
        final float coastTimeout = getSettings().getBikeCoastingTimeoutSec();
        final long current_time = System.currentTimeMillis();
        // Seconds since the last cadence data. Past the configured coasting timeout the stale
        // string is shown; there is no adjustment based on the current cadence.
        final float elapsedTime = (current_time - cadenceDataTime) / 1000.0f;
        
        if (elapsedTime > coastTimeout) {
           log.v("getFormattedCadence coasting", current_time, cadenceDataTime, elapsedTime, getSettings().getBikeCoastingTimeoutSec());
           ret = getSettings().getStaleDataString();
        } else {
            ret = Integer.toString(this.instantCrankRPM) + (showUnits ? " RPM" : "");
            log.v("getFormattedCadence", ret);
        }
        
        return ret;
    }
	
	 /**
    *
    * Returns the formatted distance data value
    *
    * @param showUnits - if true then the text has "km" or "mi" appended to the distance string
    * @return formatted string for the distance
    */
	public String getFormattedDistance(boolean showUnits) {
	    
	    boolean useMetricUnits = getSettings().useMetricUnits();
	    
	    // The circumference is in meters. For example, 500 revolutions of 2.0 m is 1.00 km, shown
	    // with two decimals. Distance is shown even when the data is old.
	    double kilometers = (accumWheelRevolutions * getSettings().getBikeWheelCircumference()) / 1000.0;
		
		if (!useMetricUnits) kilometers = WFUtility.kilometersToMiles(kilometers);

		DecimalFormat formatter = new DecimalFormat("0.00");
		String ret = formatter.format(kilometers);
		
		if (showUnits) {
			ret = ret + (useMetricUnits ? " km" : " mi");
		}
		
		return ret;
	}
    
    /**
     *
     * Returns the formatted speed data value
     *
     * @param showUnits - if true then the text has "MPH" or "km/h" appended to the speed string
     * @return formatted string for the speed
     */
    public String getFormattedSpeed(boolean showUnits) {
        
        String ret = null;

        float coastTimeout = getSettings().getBikeCoastingTimeoutSec();
        // Same staleness rule as cadence, but measured from the last wheel data.
        float elapsedTime = (System.currentTimeMillis() - wheelDataTime) / 1000.0f;

        if (elapsedTime > coastTimeout) {
            ret = getSettings().getStaleDataString();
        } else {
            boolean useMetricUnits = getSettings().useMetricUnits();
            
            // For example, 60 RPM on a 2.0 m wheel is 0.06 × 60 × 2.0 = 7.2 km/h, formatted as
            // "7.2".
            double value = 0.06 * instantWheelRPM * getSettings().getBikeWheelCircumference(); // kph
            
            if (!useMetricUnits) value = WFUtility.kilometersToMiles(value);
            
            DecimalFormat formatter = new DecimalFormat("0.0");
            ret = formatter.format(value);
            
            if (showUnits) {
                ret = ret + (useMetricUnits ? " km/h" : " MPH");
            }
        }

        return ret;
    }
	
    /**
     * Initializes the packet to its default values.
     * <br>Note: It leaves the local variables un-modified.
     */
	public void reset() {
		// speedSupported and the two data times keep their values. The times are final and cannot
		// be reset.
		accumCrankRevolutions    = 0;
		accumCadenceTime         = 0.0f;
		instantCrankRPM          = 0;
        cadenceTimestamp         = 0;
        cadenceTimestampOverflow = false;

		accumWheelRevolutions    = 0;
		accumSpeedTime           = 0.0f;
		instantWheelRPM          = 0;
        speedTimestamp           = 0;
        speedTimestampOverflow   = false;	  
	}    
	
	/**
	 * Returns true if the speed fields are supported by this sensor
	 */
    public boolean isSpeedSupported() {
        return speedSupported;
    }
}
