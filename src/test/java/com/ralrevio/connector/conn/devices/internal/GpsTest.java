/*
 * Tests the phone's location as a sensor connection and as GpsConnector under Robolectric. The
 * first two tests connect through HardwareConnector: one feeds fixes straight into
 * ShadowLocationManager and checks the speed and distance of the Gps capability, and the other
 * checks that a disconnect unregisters the GpsStatus listener. The mock-provider tests start
 * MockLocationProvider, whose test-provider fixes reach the shadow through TestProviderShadow, and
 * read them back from GpsConnector. Each step idles the main looper so posted work has run before
 * assertions.
 */
package com.ralrevio.connector.conn.devices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrevio.common.test.MockLocationProvider;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

/** The phone's GPS as a sensor (cap Gps), GpsConnector and the mock provider. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralrevio.common.datatypes", "com.ralrevio.common.test"})
public class GpsTest {

    @After
    public void shutdownConnector() {
        // startConnector keeps its connector in a static field, so a fresh SimSensorsTest can shut
        // down the one a test in this class started.
        new SimSensorsTest().shutdownConnector();
    }

    /** A fix {@code step} seconds in, heading north at 5 m/s (5 m of latitude a second), 3 m accurate. */
    static Location fix(int step) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m per degree of latitude, so each step moves 5 m north.
        loc.setLatitude(51.5 + step * 5 / 111195.0);
        loc.setLongitude(-0.12);
        loc.setSpeed(5f);
        loc.setAccuracy(3f);
        // Wall time and elapsed realtime both advance by 1 s per step, so consecutive fixes are
        // exactly one second apart.
        loc.setTime(1_700_000_000_000L + step * 1000L);
        loc.setElapsedRealtimeNanos(step * 1_000_000_000L);
        return loc;
    }

    @Test
    public void phoneFixesGiveSpeedAndDistanceOnceMotionIsSure() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location permission is granted and the GPS provider enabled before the connector
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HardwareConnector hc = SimSensorsTest.startConnector();

        GPSConnectionParams cp = GPSConnectionParams.create(app, 0, 0, 20, 0, false);
        SimSensorsTest.Recorder rec = new SimSensorsTest.Recorder();
        SensorConnection sc = hc.requestSensorConnection(cp, rec);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.caps.contains(CapabilityType.Gps));
        // The connection must have reached CONNECTED by the last recorded state change.
        assertEquals(SensorConnectionState.CONNECTED, rec.states.get(rec.states.size() - 1));

        Gps cap = (Gps) sc.getCurrentCapability(CapabilityType.Gps);
        // The first fix only sets the origin; the motion detector wants six moving fixes on one
        // bearing before it counts distance, and reports no speed until then.
        for (int step = 0; step <= 5; step++) {
            gps.simulateLocation(fix(step));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fixes 0 to 5 are the origin plus five moving fixes, one short of six, so speed and
        // distance are still zero.
        assertEquals(0, cap.getGpsData().getSpeed().asMps(), 0);
        assertEquals(0, cap.getGpsData().getAccumulatedDistance().asMeters(), 0);
        // Fix 6 is the sixth moving fix; from then on distance counts the 5 m intervals up to fix
        // 8.
        for (int step = 6; step <= 8; step++) {
            gps.simulateLocation(fix(step));
            shadowOf(Looper.getMainLooper()).idle();
        }
        Gps.Data data = cap.getGpsData();
        assertEquals(5, data.getSpeed().asMps(), 1e-6);
        // Three counted intervals of 5 m give 15 m, within 5 cm.
        assertEquals(15, data.getAccumulatedDistance().asMeters(), 0.05);
        // The period spans from 0 s to 8 s across all nine fixes, even though distance covers only
        // the last three intervals.
        assertEquals(8, data.getAccumulationPeriod().asSeconds(), 1e-9);
        // At step 8 the fix is 8 × 5 = 40 m north of 51.5.
        assertEquals(51.5 + 40 / 111195.0, data.getLatitude(), 1e-9);
    }

    /** Robolectric keeps no test providers: hand a test provider's fixes to the simulated GPS. */
    @Implements(LocationManager.class)
    public static class TestProviderShadow extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            // Forwarding to simulateLocation delivers each test-provider fix to the listeners
            // registered on this LocationManager.
            simulateLocation(location);
        }
    }

    /** A phone before Android S, which still takes GpsStatus listeners. */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        /**
         * Being a set, a listener added twice counts once; its size is what the disconnect test
         * checks.
         */
        final Set<GpsStatus.Listener> statusListeners = new HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            statusListeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            statusListeners.remove(listener);
        }
    }

    @Test
    @Config(shadows = GpsStatusShadow.class)
    public void disconnectRemovesTheGpsStatusListener() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Shadow.extract yields a GpsStatusShadow because this test's config installs it for
        // LocationManager.
        GpsStatusShadow gps = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorConnection sc = SimSensorsTest.startConnector().requestSensorConnection(
                GPSConnectionParams.create(app, 0, 0, 20, 0, false), new SimSensorsTest.Recorder());
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting registers exactly one GpsStatus listener.
        assertEquals(1, gps.statusListeners.size());
        sc.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gps.statusListeners.size());
    }

    @Test
    @Config(shadows = TestProviderShadow.class)
    public void mockProviderDrivesGpsConnector() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsConnector gc = new GpsConnector();
        assertTrue(gc.start(app));
        MockLocationProvider mock = new MockLocationProvider();
        mock.start(app, LocationManager.GPS_PROVIDER);
        // Three seconds of looper time let the provider produce fixes; the assertions below assume
        // 3 s of travel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The provider heads east at 10 km/h with its flat 0.00000898 degrees per metre, which at
        // 27.5 degrees south is about 2.47 m/s, climbing at 5 degrees.
        Location fix = gc.getGpsData().getLocation();
        // 10 / 3.6 ≈ 2.778 m/s for 3 s is about 8.33 m, turned into degrees with the flat factor.
        assertEquals(153.030163 + 3 * 10 / 3.6 * 0.00000898, fix.getLongitude(), 1e-9);
        // 2.778 × cos 27.5° ≈ 2.778 × 0.887 ≈ 2.465 m/s, the true ground speed of that longitude
        // change.
        assertEquals(2.465, gc.getSpeedData().getSpeed().asMps(), 0.001);
        // 3 s at 2.465 m/s is 7.395 m along the ground; times tan 5° ≈ 0.0875, that gives about
        // 0.647 m of climb.
        assertEquals(3 * 2.465 * Math.tan(Math.toRadians(5)), fix.getAltitude(), 0.001);
        mock.stop();
        gc.stop();
    }

    @Test
    @Config(shadows = TestProviderShadow.class)
    public void mockProviderTakesFixesFromItsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsConnector gc = new GpsConnector();
        assertTrue(gc.start(app));
        MockLocationProvider mock = new MockLocationProvider();
        mock.start(app, LocationManager.GPS_PROVIDER);
        // The coordinates travel as float extras on the MOCK_LOCATION broadcast.
        app.sendBroadcast(new Intent("MOCK_LOCATION").putExtra("lat", 51.5f).putExtra("lon", -0.12f));
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = gc.getGpsData().getLocation();
        // The expected values are the same float literals, so the float rounding of the extras
        // cancels out and 1e-6 is ample.
        assertEquals(51.5f, fix.getLatitude(), 1e-6);
        assertEquals(-0.12f, fix.getLongitude(), 1e-6);
        mock.stop();
        gc.stop();
    }
}
