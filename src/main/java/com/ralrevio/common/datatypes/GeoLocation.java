package com.ralrevio.common.datatypes;

import android.location.Location;
import android.util.Pair;

import androidx.annotation.NonNull;

/**
 * Latitude, longitude, elevation and time are fixed at construction. Distances computed here use
 * only latitude and longitude.
 */
public class GeoLocation {

    /**
     * Calculates initial bearing (forward azimuth) to destination point.
     *
     * @param a first location
     * @param b second location
     * @return bearing from north, in the range 0..2Pi
     */
    @NonNull
    public static Angle bearingBetween(@NonNull GeoLocation a, @NonNull GeoLocation b) {
        final double lat1 = a.getLatRad(); // lat1, lon1 in radians
        final double lat2 = b.getLatRad(); // lat2, lon2 in radians
        final double lon1 = a.getLonRad(); // lat1, lon1 in radians
        final double lon2 = b.getLonRad(); // lat2, lon2 in radians

        final double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        double bearingRad = Math.atan2(y, x);
        bearingRad %= 2 * Math.PI; // (θ+2π) % 2π;
        // atan2 yields -π..π and negatives shift up by 2π, so -π/2 becomes 3π/2 (270°).
        bearingRad = bearingRad < 0 ? bearingRad + 2 * Math.PI : bearingRad;
        // A tiny negative angle plus 2π can round to exactly 2π; this maps it back to 0 so the
        // result stays below 2π.
        bearingRad %= 2 * Math.PI; // Covers rare case of -0
        return Angle.fromRadians(bearingRad);
    }

    /**
     * Calculates initial bearing (forward azimuth) to destination point.
     *
     * @return bearing from north
     */
    @NonNull
    public Angle bearingTo(@NonNull GeoLocation destination) {
        return GeoLocation.bearingBetween(this, destination);
    }

    /**
     * @param bearing  bearing from north
     * @param distance distance along bearing
     * @return destination point along great circle
     */
    @NonNull
    public GeoLocation destinationFromLocation(@NonNull Angle bearing, @NonNull Distance distance) {
        return destinationFromLocation(mLatDeg, mLonDeg, bearing.asDegrees(), distance.asM());
    }

    /**
     * @param bearingDeg bearing from north in decimal degrees
     * @param distanceM  distance along bearing in meters
     * @return destination point along great circle
     */
    @NonNull
    public GeoLocation destinationFromLocation(double bearingDeg, double distanceM) {
        return destinationFromLocation(mLatDeg, mLonDeg, bearingDeg, distanceM);
    }

    /**
     * @return {distM} distance from this point to destination in meters
     */
    public double distanceTo(double lat, double lon) {
        return GeoLocation.distanceBetweenM(this.getLatDeg(), this.getLonDeg(), lat, lon);
    }

    /**
     * @return {distM} distance from this point to destination in meters
     */
    public double distanceToM(@NonNull GeoLocation l2) {
        return GeoLocation.distanceBetweenM(this, l2);
    }

    /**
     * @return {distM} distance from this point to destination in meters
     */
    public double distanceToM(@NonNull Location l2) {
        // Only the latitude and longitude of l2 are used; its altitude does not affect the result.
        return GeoLocation.distanceBetweenM(
                this.getLatDeg(),
                this.getLonDeg(),
                l2.getLatitude(),
                l2.getLongitude()
        );
    }

    public double getElevM() {
        return mElevM;
    }

    public double getLatDeg() {
        return mLatDeg;
    }

    public double getLatRad() {
        return Angle.convertDegreesToRadians(mLatDeg);
    }

    public double getLonDeg() {
        return mLonDeg;
    }

    public double getLonRad() {
        return Angle.convertDegreesToRadians(mLonDeg);
    }

    /**
     * The time (in milliseconds) for the {@code location}, 0 if not given.
     */
    public long getTimeMs() {
        return mTimeMs;
    }

    @Override
    public String toString() {
        return "GeoLocation [lat=" + mLatDeg + ", lon=" + mLonDeg + ", elevM=" + mElevM + "]";
    }

    /**
     * Time defaults to 0, meaning none was given.
     */
    public GeoLocation(double latDeg, double lonDeg, double elevM) {
        this.mLatDeg = latDeg;
        this.mLonDeg = lonDeg;
        this.mElevM = elevM;
        this.mTimeMs = 0;
    }

    public GeoLocation(double latDeg, double lonDeg) {
        this.mLatDeg = latDeg;
        this.mLonDeg = lonDeg;
        this.mElevM = 0;
        this.mTimeMs = 0;
    }

    public GeoLocation(long timeMs, double latDeg, double lonDeg, double elevM) {
        this.mLatDeg = latDeg;
        this.mLonDeg = lonDeg;
        this.mElevM = elevM;
        this.mTimeMs = timeMs;
    }

    private final double mLatDeg;
    private final double mLonDeg;
    private final double mElevM;
    private final long mTimeMs;

    @NonNull
    public static GeoLocation destinationFromLocation(double lat, double lon, double bearingDeg, double distM) {
        // A 6371 km radius makes one degree of arc about 111.19 km, close to the per-degree factor
        // GeoDataSource uses for distances.
        final double R = 6371e3; // earth radius in meters
        final double distRad = distM / R;
        final double bearingRad = Angle.deg_to_rad(bearingDeg);
        final double latRad = Angle.deg_to_rad(lat);
        final double lonRad = Angle.deg_to_rad(lon);

        final double latRad2 =
                Math.asin(Math.sin(latRad) * Math.cos(distRad)
                        + Math.cos(latRad) * Math.sin(distRad) * Math.cos(bearingRad)
                );

        double lonRad2 =
                lonRad
                        + Math.atan2(
                        Math.sin(bearingRad) * Math.sin(distRad) * Math.cos(latRad),
                        Math.cos(distRad) - Math.sin(latRad) * Math.sin(latRad2));

        // For inputs in -180..180 the sum stays positive, so Java's sign-keeping % works. For
        // example, 190° gives (190 + 540) % 360 - 180 = -170°.
        lonRad2 = (lonRad2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;  // normalise to -180..+180º

        // The result carries no elevation or time; both are 0.
        return new GeoLocation(Angle.rad_to_deg(latRad2), Angle.rad_to_deg(lonRad2));
    }

    public static double distanceBetweenM(@NonNull GeoLocation a, @NonNull GeoLocation b) {
        return GeoDataSource.distanceBetweenM(a, b);
    }

    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {
        return GeoDataSource.distanceBetweenM(lat1, lon1, lat2, lon2);
    }

    public static GeoLocation fromAndroidLocation(@NonNull Location location) {
        // The Location's time is not passed on, so getTimeMs() returns 0 for the result.
        return new GeoLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    @NonNull
    public static GeoLocation geoLocationBetweenLocations(@NonNull GeoLocation start, @NonNull GeoLocation end, double ratio) {
        // Interpolates raw degrees: ratio 0 gives start, 1 gives end, and values outside 0..1
        // extrapolate. Longitudes 179 and -179 at 0.5 give 0. Time is not carried.
        final double lat = ratio * end.mLatDeg + (1 - ratio) * start.mLatDeg;
        final double lon = ratio * end.mLonDeg + (1 - ratio) * start.mLonDeg;
        final double alt = ratio * end.getElevM() + (1 - ratio) * start.getElevM();
        return new GeoLocation(lat, lon, alt);
    }

    /**
     * Finds the point on the segment start..end closest to point, and the distance to it in meters.
     */
    @NonNull
    public static Pair<GeoLocation, Double> shortestDistance(@NonNull GeoLocation point, @NonNull GeoLocation start,
                                                             @NonNull GeoLocation end) {

        // Projects onto the segment in a flat plane, with unscaled longitude as x and latitude as
        // y. Only the returned distance is spherical.
        double x = point.getLonDeg();
        double y = point.getLatDeg();
        double x1 = start.getLonDeg();
        double y1 = start.getLatDeg();
        double x2 = end.getLonDeg();
        double y2 = end.getLatDeg();

        final double A = x - x1;
        final double B = y - y1;
        final double C = x2 - x1;
        final double D = y2 - y1;

        final double dot = A * C + B * D;
        final double len_sq = C * C + D * D;
        // Starting at -1 sends a zero-length segment into the param <= 0 branch, which returns
        // start.
        double param = -1.0;
        if (len_sq != 0) {
            // in case of 0 length line
            param = dot / len_sq;
        }

        final GeoLocation closestPoint;
        if (param <= 0) {
            // Returns the start instance itself, not a new one.
            closestPoint = start;
        } else if (len_sq < dot) {
            closestPoint = end;
        } else {
            // Example: start at (0, 0), end at lon 2 lat 0 and point at lon 1 lat 1 give dot 2,
            // len_sq 4 and param 0.5, so the closest point is lat 0 lon 1.
            x = x1 + param * C;
            y = y1 + param * D;
            double z = start.getElevM() + param * (end.getElevM() - start.getElevM());
            closestPoint = new GeoLocation(y, x, z);
        }

        return new Pair<GeoLocation, Double>(closestPoint, distanceBetweenM(point, closestPoint));
    }
}
