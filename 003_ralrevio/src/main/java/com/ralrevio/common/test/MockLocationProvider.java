/*
 * Simulates a moving device for a named test location provider. start registers and enables the
 * provider with LocationManager, registers a receiver for MOCK_LOCATION broadcasts and schedules
 * the runnable on mHandler every POLL. Each run moves east from a fixed origin at APPROX_SPEED,
 * derives speed from the distance over the time since the previous run, adds elevation from a
 * grade that cycles up, down and flat, and pushes the fix. A broadcast can push any fix between
 * runs. Whether mContext is set guards start and stop against repeated calls.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.lang.reflect.Method;

public class MockLocationProvider {

    private static final Logger L = new Logger("MockLocationProvider");

    /**
     * Origin of the simulated path; latitude stays at LAT0 for every run.
     */
    private static final double LAT0 = -27.474680;
    private static final double LON0 = 153.030163;
    
    // CONSTANTS
    protected static final Speed APPROX_SPEED = Speed.fromKilometersPerHour(10);
    protected static final TimePeriod POLL = TimePeriod.fromMilliseconds(1000);
    private static final String MOCK_LOCATION = "MOCK_LOCATION";

    private Context mContext = null;
    private String providerName;

    /**
     * startTimeMs, lastTimeMs and lastLocation are shared between start and the runnable; start
     * sets them before the first run is posted, and each run reads lastLocation for distanceTo.
     */
    long startTimeMs;
    long lastTimeMs;
    Location lastLocation = null;

    boolean elevationUp = false;
    /**
     * Accumulated across runs and not reset by start or stop, so a restarted provider continues
     * from the last elevation.
     */
    double elevationMeters = 0;

    /**
     * Converts ground speed to a longitude change using an approximate degrees-per-metre factor;
     * 10 km/h is about 2.778 m/s, times 8.98e-06, giving about 2.49e-05 degrees per second.
     */
    private double deltaLonDegPerSec(Speed speed) {
        double degPerMetre = 8.98e-06; // approx
        double deltaLonDegPerSec = speed.asMetersPerSecond() * degPerMetre;
        return deltaLonDegPerSec;
    }

    /**
     * Builds a Location whose provider string is the two origin constants concatenated; only
     * latitude and longitude are set, as distanceTo needs.
     */
    static Location newLocation(double lat, double lon) {
        Location loc = new Location("" + LAT0 + LON0);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    private final Handler mHandler = new Handler();

    /**
     * Position comes from total time since start, not from summing steps, so a late run still
     * lands where elapsed time says; after 10 s longitude is LON0 plus about 0.000249.
     */
    private final Runnable runnable = new Runnable() {
        long pollCount = 0;

        public void run() {
            double latDeg = LAT0;
            double accumTimeSec = (System.currentTimeMillis() - startTimeMs) / 1000d;
            double lonDeg = LON0 + (accumTimeSec * deltaLonDegPerSec(APPROX_SPEED));
            Location newLocation = newLocation(latDeg, lonDeg);

            // Speed is this step's distance over this step's time: about 2.78 m in about 1 s gives
            // about 2.78 m/s.
            Distance deltaDistance = Distance.fromMeters(Math.abs(newLocation.distanceTo(lastLocation)));
            long timeNowMs = System.currentTimeMillis();
            TimePeriod deltaTime = TimePeriod.fromMilliseconds(timeNowMs - lastTimeMs);

            Speed speed = Speed.fromDistance(deltaDistance, deltaTime);

            // Cycles through 0 to 179, so with one-second polls there are 60 runs at +5 degrees,
            // 60 at -5 degrees and 60 flat.
            long polls30 = pollCount % 180;

            Angle grade;
            if (polls30 < 60) {
                grade = Angle.fromDegrees(5.0);
            } else if (polls30 < 120) {
                grade = Angle.fromDegrees(-5.0);
            } else {
                grade = Angle.fromDegrees(0);
            }

            // Rise is tan(grade) times horizontal distance: tan(5°) ≈ 0.0875, so a 2.78 m step
            // adds about 0.24 m.
            double oppositeMeters = Math.tan(grade.asRadians()) * deltaDistance.asMeters();
            elevationMeters += oppositeMeters;

            pushLocation(latDeg, lonDeg, elevationMeters, speed.asMps());

            // The next run is posted before lastLocation and lastTimeMs are updated; both updates
            // finish first because the runnable runs on mHandler's thread.
            mHandler.postDelayed(runnable, POLL.asMilliseconds());
            pollCount += 1;

            lastLocation = newLocation;
            lastTimeMs = timeNowMs;
        }
    };

    /**
     * Returns early if already started. mContext and providerName are stored before release
     * because release dereferences both.
     */
    public void start(Context context, String providerName) {
        if (mContext != null) {
            L.e("start already started");
            return;
        }
        this.providerName = providerName;

        L.i("start");
        mContext = context;
        
        // Clears any provider or receiver left registered under this name; errors from ones that
        // are absent are swallowed inside release.
        release();

        // Bind the testing provider
        LocationManager lm = (LocationManager) context.getSystemService (Context.LOCATION_SERVICE);

        // Declares speed and bearing support but not altitude, even though pushLocation sets an
        // altitude.
        lm.addTestProvider (providerName,
                /*requiresNetwork*/         false,
                /*requiresSatellite*/       false,
                /*requiresCell*/            false,
                /*hasMonetaryCost*/         false,
                /*supportsAltitude*/        false,
                /*supportsSpeed*/           true,
                /*supportsBearing*/         true,
                /*powerRequirement*/        0,
                /*accuracy*/                5);

        lm.setTestProviderEnabled (providerName, true);

        // MOCK_LOCATION broadcasts come from outside the app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver (mBroadcastReceiver, new IntentFilter(MOCK_LOCATION), Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver (mBroadcastReceiver, new IntentFilter(MOCK_LOCATION));
        }

        // Timing baseline for the runnable; the first run happens one POLL after start.
        startTimeMs = System.currentTimeMillis();
        lastTimeMs = startTimeMs;
        lastLocation = newLocation(LAT0, LON0);

        mHandler.postDelayed(runnable, POLL.asMilliseconds());
    }

    /**
     * Does nothing but log an error unless started. Each fix carries the current wall-clock time
     * and a fixed 30 m accuracy.
     */
    private void pushLocation(double latDegrees, double lonDegrees, double elevationMeters, double speedMps) {
        if (mContext == null) {
            L.e("pushLocation not started", latDegrees, lonDegrees);
            return;
        }
        L.i("pushLocation", latDegrees, lonDegrees, elevationMeters, speedMps);
        LocationManager lm = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
        Location mockLocation = new Location(providerName);
        mockLocation.setLatitude(latDegrees);
        mockLocation.setLongitude(lonDegrees);
        mockLocation.setAltitude(elevationMeters);
        mockLocation.setTime(System.currentTimeMillis());
        mockLocation.setAccuracy(30.0f);
        mockLocation.setSpeed((float) speedMps);

        // Calls makeComplete through reflection when the method exists; any failure is printed and
        // ignored, so the location is still set on the provider.
        try {
            Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
            if (locationJellyBeanFixMethod != null) {
                locationJellyBeanFixMethod.invoke(mockLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        lm.setTestProviderLocation(providerName, mockLocation);
    }
    
    /**
     * Requires mContext to be non-null. IllegalArgumentException from removing a provider or
     * unregistering a receiver that is not present is ignored, so this can run before anything is
     * registered.
     */
    private void release() {
        
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService (Context.LOCATION_SERVICE);
            lm.removeTestProvider (providerName);
        } catch (IllegalArgumentException e) {
            
        }
        
        try {
            mContext.unregisterReceiver (mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            
        }
    }
    
    /**
     * release runs before mContext is cleared because it needs the context; removeCallbacks then
     * cancels the pending run so the loop ends.
     */
    public void stop() {
        if (mContext == null) {
            L.i("stop already stopped");
            return;
        }
        
        L.i("stop");
        
        release();
        mContext = null;

        mHandler.removeCallbacks(runnable);
    }

    /**
     * Missing extras default to 0, and values arrive as floats, so coordinates are limited to
     * float precision.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String   action   = intent.getAction();

            if (action.equals(MOCK_LOCATION)) {
                final float lon = intent.getFloatExtra("lon", 0);
                final float lat = intent.getFloatExtra("lat", 0);
                final float speed = intent.getFloatExtra("speed", 0);
                final float elevation = intent.getFloatExtra("elevation", 0);

                L.i("onReceive", MOCK_LOCATION, lat, lon, elevation, speed);
                pushLocation(lat, lon, elevation, speed);
            }
        }
    };
}
