/*
 * Computes the great-circle distance in meters between two latitude/longitude points given in
 * degrees, using the spherical law of cosines. The GeoLocation overload unpacks the coordinates
 * into the numeric overload, which asks the private distance routine for kilometers and scales the
 * result to meters.
 */
package com.ralrevio.common.datatypes;

import androidx.annotation.NonNull;

class GeoDataSource {

    public static double distanceBetweenM(@NonNull GeoLocation a, @NonNull GeoLocation b) {
        final double lat1 = a.getLatDeg();
        final double lon1 = a.getLonDeg();
        final double lat2 = b.getLatDeg();
        final double lon2 = b.getLonDeg();
        return GeoDataSource.distanceBetweenM(lat1, lon1, lat2, lon2);
    }

    public static double distanceBetweenM(double lat1, double lon1, double lat2, double lon2) {
        // Always requests unit 'K', so the result is in kilometers; for example, 1.5 km becomes
        // 1500 m.
        final double km = distance(lat1, lon1, lat2, lon2, 'K');
        return km * 1e3;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double delta = lat1 - lat2;
        // Identical points return exactly 0 instead of going through acos, where rounding could
        // leave a tiny nonzero distance.
        if ((theta == 0) && (delta == 0)) {
            return 0;
        }
        final double sinLat1 = Math.sin(deg2rad(lat1));
        final double sinLat2 = Math.sin(deg2rad(lat2));
        final double cosLat1 = Math.cos(deg2rad(lat1));
        final double cosLat2 = Math.cos(deg2rad(lat2));
        final double cosTheta = Math.cos(deg2rad(theta));
        double dist = sinLat1 * sinLat2 + cosLat1 * cosLat2 * cosTheta;
        dist = Math.max(-1, Math.min(1, dist)); // avoid numerical errors causing acos(1.0000000000000002)->NAN
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Converts degrees of arc to miles at 60 × 1.1515 per degree. The 'K' branch then applies
        // 1.609344 km per mile, and a letter other than 'K' or 'N' leaves the value in miles.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist *= 1.609344;
        } else if (unit == 'N') {
            dist *= 0.8684;
        }
        return dist;
    }

    /* ::::::::::::::::::::::::::::::::::::::: */
    /* convert decimal degrees to radians */
    /* ::::::::::::::::::::::::::::::::::::::: */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /* ::::::::::::::::::::::::::::::::::::::: */
    /* convert radians to decimal degrees */
    /* ::::::::::::::::::::::::::::::::::::::: */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

}
