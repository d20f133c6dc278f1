/*
 * Static conversions between food Calories, metabolic joules and watts, and mechanical joules and
 * watts. They use a fixed body efficiency of 0.24 and 4184 joules per Calorie. The composite
 * methods chain the single-step ones, so each constant is applied in only one place.
 */
package com.ralrevio.common.datatypes;

public class EnergyConverter {
	
	public final static double BODY_EFFICIENCY = 0.24; 	// 24% from mechanical to metabolic
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ENERGY
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static double Cal_to_mechJoules(double Cal) {
		// For example, 1 Cal becomes 4184 metabolic joules, which gives 1004.16 mechanical joules.
		return metabolicJoules_to_mechJoules(Cal_to_metabolicJoules(Cal));
	}

	public static double mechJoules_to_Cal(double mechJoules) {
		return metabolicJoules_to_Cal(mechJoules_to_metabolicJoules(mechJoules));
	}

	public static double mechJoules_to_metabolicJoules(double mechJoules) {
		// Dividing by the efficiency means mechanical work needs more metabolic energy: 240
		// mechanical joules need 1000 metabolic joules.
		return (mechJoules / BODY_EFFICIENCY);
	}
	
	public static double Cal_to_metabolicJoules(double Cal) {
		return Cal * 4184.0;
	}
	
	public static double metabolicJoules_to_Cal(double joules) {
		return joules / 4184.0;
	}
	
	public static double metabolicJoules_to_mechJoules(double metabolicJoules) {
		return (metabolicJoules * BODY_EFFICIENCY);
	}

	public static double mechWatts_to_metabolicWatts(double mechWatts) {
		return ( mechWatts / BODY_EFFICIENCY );
	}
	
	public static double metabolicWatts_to_mechWatts(double metabolicWatts) {
		return ( metabolicWatts * BODY_EFFICIENCY );
	}

	public static double metabolicWatts_to_metabolicJoulesPerHr(double metabolicWatts) {
		// A watt is one joule per second, so multiplying by 3600 seconds gives joules per hour.
		return ( metabolicWatts * 3600.0);
	}
	
	public static double metabolicWatts_to_CalPerHr(double metabolicWatts) {
		return metabolicJoules_to_Cal(metabolicWatts_to_metabolicJoulesPerHr(metabolicWatts));
	}
	
	public static double mechWatts_to_CalPerHr(double mechWatts) {
		// For example, 100 mechanical watts becomes about 416.67 metabolic watts, which is
		// 1,500,000 joules per hour, or about 358.5 Cal per hour.
		return metabolicWatts_to_CalPerHr(mechWatts_to_metabolicWatts(mechWatts));
	}
	
	public static double mechWatts_to_metabolicKjoulesPerHr(double mechWatts) {
		// This step converts to metabolic watts and passes the per-hour kilojoule step to Power.
		return Power.watts_to_kjPerHr(mechWatts_to_metabolicWatts(mechWatts));
	}

}
