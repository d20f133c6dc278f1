/*
 * Feeds simulated fixes into a test location provider. start registers the provider and a receiver
 * for MOCK_LOCATION broadcasts, then posts pollRunnable. Each second, pollRunnable moves a fixed
 * start point east at a steady speed, following a repeating climb, descent and level stretch. The
 * timer and the receiver both pass their values to pushLocation, which sets them on the provider.
 * A non-null context marks the provider as started, and stop undoes all of it.
 */
package com.ralrevio.common.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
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

    private static final Logger log = new Logger("MockLocationProvider");

    private String providerName;
    private Context context;
    boolean mockEnabled = false;

    /**
     * Altitude is built up across polls from each step's climb or descent, and start does not
     * reset it.
     */
    double altitude = 0.0;

    protected final static Speed APPROX_SPEED = Speed.fromKilometersPerHour(10);
    protected final static TimePeriod POLL = TimePeriod.fromMilliseconds(1000);

    private final Handler handler = new Handler();

    /**
     * Scales metres per second by a fixed factor. For APPROX_SPEED, 10 km/h is about 2.78 m/s,
     * which gives roughly 0.0000249 degrees of longitude per second.
     */
    private double speedToDegrees(Speed speed) {
        return speed.asMetersPerSecond() * 0.00000898;
    }

    long startTimeMs;
    long lastTimeMs;
    Location lastLocation = null;

    static Location createLocation(double lat, double lon) {
        Location loc = new Location(-27.47468 + "" + 153.030163);

        loc.setLatitude(lat);
        loc.setLongitude(lon);

        return loc;
    }

    private final Runnable pollRunnable = new Runnable() {
        long tick = 0; // second "bucket" for simulating gentle climbs

        @Override
        public void run() {
            final double lat = -27.47468;
            // The offset grows with wall-clock time since start, not with the number of polls, so
            // a late poll still lands where a steady speed would put it.
            final double longAsMeters = speedToDegrees(APPROX_SPEED) * ((System.currentTimeMillis() - startTimeMs) / 1000.0);

            final double lon = 153.030163 + longAsMeters;

            final Location location = createLocation(lat, lon);

            // TODO: use haversine or vincenty for greater accuracy? overkill? a maybe?
            final Distance dist = Distance.fromMeters(Math.abs(location.distanceTo(lastLocation)));
            final long curTimeMs = System.currentTimeMillis();
            // Speed is the measured distance over the real time since the previous fix, so it
            // follows the actual spacing between polls.
            final Speed speed = Speed.fromDistance(dist, TimePeriod.fromMilliseconds(curTimeMs - lastTimeMs));

            final Angle angle;
            // Each cycle is 180 polls: ticks 0–59 climb at 5 degrees, 60–119 descend at 5 degrees,
            // and 120–179 stay level. At one poll per second, each phase lasts about a minute.
            final long bucket = tick % 180;
            if (bucket < 60) {
                angle = Angle.fromDegrees(5);
            } else if (bucket < 120) {
                angle = Angle.fromDegrees(-5);
            } else {
                angle = Angle.fromDegrees(0);
            }

            // The height change is the horizontal step times the slope: tan(5°) ≈ 0.0875, so a 2 m
            // step climbs about 0.17 m.
            final double height_increment = Math.tan(angle.asRadians()) * dist.asMeters();
            altitude += height_increment;

            pushLocation(lat, lon, altitude, speed.asMps());

            handler.postDelayed(pollRunnable, POLL.asMilliseconds());

            tick++;
            lastLocation = location;
            lastTimeMs = curTimeMs;
        }
    };

    public void start(Context context, String providerName) {

        if (this.context != null) {
            log.e("start already started");
        } else {
            this.providerName = providerName;

            log.i("start");

            this.context = context;
            // Removes any provider or receiver left registered under this name, so the add below
            // starts from a clean state.
            removeProvider();

            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The provider needs no network, satellite or cell and has no cost. It does not
            // support altitude but supports speed and bearing, with low power and fine accuracy.
            manager.addTestProvider(this.providerName, false, false, false, false, false, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            manager.setTestProviderEnabled(this.providerName, true);

            // Fixes are also taken from MOCK_LOCATION broadcasts, which come from outside the app.
            final IntentFilter filter = new IntentFilter("MOCK_LOCATION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mockReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mockReceiver, filter);
            }

            this.startTimeMs = System.currentTimeMillis();
            this.lastTimeMs = this.startTimeMs;
            // Seeds the previous fix at the start point and start time, so the first poll measures
            // from there.
            this.lastLocation = createLocation(-27.47468, 153.030163);

            handler.postDelayed(pollRunnable, POLL.asMilliseconds());
        }
    }

    @SuppressWarnings("deprecation")
    private void pushLocation(double lat, double lon, double elevation, double speed) {

        // A null context means not started or already stopped, and in that case the fix is only
        // logged.
        if (context != null) {
            log.i("pushLocation", lat, lon, elevation, speed);
            // Set the values
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newLocation = new Location(this.providerName);
            newLocation.setLatitude(lat);
            newLocation.setLongitude(lon);
            newLocation.setAltitude(elevation);
            newLocation.setTime(System.currentTimeMillis());

            newLocation.setAccuracy(30);

            newLocation.setSpeed((float) speed);

            // If makeComplete cannot be found or invoked, the exception is printed and the fix is
            // still set on the provider.
            try {
                // Where available, makeComplete fills in the remaining fields a mock fix needs
                Method location_jb_mr1 = Location.class.getMethod("makeComplete");
                if (location_jb_mr1 != null) {
                    location_jb_mr1.invoke(newLocation);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            lm.setTestProviderLocation(this.providerName, newLocation);
        } else {
            log.e("pushLocation not started", lat, lon);
        }

    }

    private void removeProvider() {
        try {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            manager.removeTestProvider(this.providerName);
        } catch (IllegalArgumentException ignored) {
            // no provider
        }
        try {
            context.unregisterReceiver(mockReceiver);
        } catch (IllegalArgumentException ignored) {
            // no mockReceiver
        }
    }

    public void stop() {
        if (context != null) {
            log.i("stop");
            // removeProvider reads context, so it must run before context is cleared.
            removeProvider();
            context = null;
            handler.removeCallbacks(pollRunnable);
        } else {
            log.i("stop already stopped");
        }
    }

    private final BroadcastReceiver mockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Missing extras default to 0, and the values arrive as floats, so coordinates carry
            // float precision.
            if (intent.getAction().equals("MOCK_LOCATION")) {
                final float lon = intent.getFloatExtra("lon", 0f);
                final float lat = intent.getFloatExtra("lat", 0f);
                final float speed = intent.getFloatExtra("speed", 0f);
                final float elevation = intent.getFloatExtra("elevation", 0f);
                log.i("onReceive", "MOCK_LOCATION", lat, lon, elevation, speed);
                // Broadcast fixes take the same path as the timer, so they are ignored once
                // stopped, and they do not change lastLocation or altitude.
                pushLocation(lat, lon, elevation, speed);
            }
        }
    };

}
