package com.ralrevio.common.datatypes;

public class ElevationHelper {
    
	/**
	 * Standard sea-level pressure, 101325 Pa.
	 */
	public final static Pressure DEFAULT_STD_PRESSURE = Pressure.fromNewtonPerMeterSquared(101325);
	
	/**
	 * Calculates a suggested elevation of a location with the given pressure measurement. 
	 * Note that different resources may use different calculations to estimate the
	 * elevation, so the answers may also be different.
	 * The calculation assumes that the standard pressure (e.g. at sea level) applies
	 * to the location where this pressure measurement is taken.
	 * @param pressure
	 * @return the elevation
	 */
	public static Distance calcElevationFromPresure(Pressure pressure) {
		return calcElevationFromPresure(pressure, DEFAULT_STD_PRESSURE);
	}
	
	/**
	 * Calculates a suggested elevation of a location with the given pressure measurement. 
	 * Note that different resources may use different calculations to estimate the
	 * elevation, so the answers may also be different.
	 * @param pressure
	 * @param stdPressure
	 * @return User's elevation.
	 */
	public static Distance calcElevationFromPresure(Pressure pressure, Pressure stdPressure) {
		// Barometric formula approximation
		double pressurePa = pressure.asNewtonPerMeterSquared();
		double roSta = stdPressure.asNewtonPerMeterSquared();
		
		// Equal pressures give 0 m; lower measured pressure gives a positive elevation. Zero
		// measured pressure gives infinity.
		double elevation = 45100 * (Math.pow((roSta / pressurePa), 0.19022) - 1);
		return Distance.fromMeters(elevation);
	}
	
	/**
	 * Calculates the standard (sea level) pressure from a pressure measurement
	 * taken at the given elevation.
	 * Falls back to the default standard pressure if the result is not above 1.
	 * @param pressure
	 * @param elevation
	 * @return the standard pressure
	 */
	public static Pressure calcStandardPressure(Pressure pressure, Distance elevation) {
		double stdPressurePa;
		double deviceRawPa = pressure.asNewtonPerMeterSquared();
		double baseElevation = elevation.asMeters();
		// At elevation 0 the pressure is returned unchanged. Above about 45106 m the base turns
		// negative and pow returns NaN.
		stdPressurePa = deviceRawPa / (Math.pow(1 - 0.00002217 * baseElevation, 5.2514));
		// NaN, zero and negative results fail this check and fall back to 101325 Pa.
		if (stdPressurePa > 1) {
			return Pressure.fromNewtonPerMeterSquared(stdPressurePa);
		} else {
			return DEFAULT_STD_PRESSURE;
		}
	}

}
