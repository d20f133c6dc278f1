package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

/**
 * package private class used to encapsulate the calculation of the distance between two GeoLocations.
 */
class GeoDistance {

	@NonNull
	public static Distance distance(@NonNull GeoLocation lockFrom, @NonNull GeoLocation lockTo) {
		return Distance.fromM(metersBetween(lockFrom, lockTo));
	}
	
	/**
	 * Returns the great-circle distance between the lockFrom and lockTo points in meters,
	 * using the spherical law of cosines.
	 * 
	 * @throws NullPointerException if any of the given geolocations are null.
	 */
	public static double metersBetween(@NonNull GeoLocation lockFrom, @NonNull GeoLocation lockTo) {
		return distanceMeters(lockFrom.getLatDeg(), lockFrom.getLonDeg(), lockTo.getLatDeg(), lockTo.getLonDeg());
	}
	
	/**
	 * Returns the great-circle distance between the two given points in meters,
	 * using the spherical law of cosines.
	 */
	public static double distanceMeters(double la1Deg, double lo1Deg, double la2Deg, double lo2Deg) {
		
		double km = haversine(la1Deg, lo1Deg, la2Deg, lo2Deg, 'K');
		
		return km * 1000;
	}
	
	private static double haversine(double la1Deg, double lo1Deg, double la2Deg, double lo2Deg, char unit) {
		double theta = lo1Deg - lo2Deg;
		
		// Identical points return exactly 0 without going through acos.
		if (theta == 0 && la1Deg - la2Deg == 0) {
			return 0;
		}
		
		double dist = Math.sin(toRadians(la1Deg)) * Math.sin(toRadians(la2Deg)) 
			+ Math.cos(toRadians(la1Deg)) * Math.cos(toRadians(la2Deg)) * Math.cos(toRadians(theta));
		//Just in case we get an out of bounds input to acos we normalise the value between -1 and 1
		dist = Math.max(-1 , Math.min(1, dist));
		// Central angle in radians between the two points.
		dist = Math.acos(dist);

		dist = toDegrees(dist);
		// One degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles. For
		// example, 1 degree gives about 69.09 miles.
		dist = dist * 60 * 1.1515;
		
		// Statute miles to km, so 1 degree gives about 111.19 km. Any unit other than 'K' or 'N'
		// leaves the value in miles.
		if (unit == 'K') {
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			dist = dist * 0.8684;
		}
		
		return dist;
	}
	
	private static double toRadians(double degrees) {
		return (degrees * Math.PI) / 180;
	}
	
	private static double toDegrees(double radians) {
		return (radians * 180) / Math.PI;
	}
}
