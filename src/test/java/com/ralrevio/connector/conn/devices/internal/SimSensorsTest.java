/*
 * Runs simulated SIM sensors through a real HardwareConnector on Robolectric's looper and clock.
 * startConnector builds the connector, idles it up and records it in a static field that the
 * @After shuts down; GpsTest reuses both. Recorder keeps one connection's state changes and new
 * capabilities in arrival order. Tests request SIMConnectionParams constants, advance the looper
 * clock so the generators tick, then check values, capability sets, and that discovery stays
 * behind the connector's feature gate while SIMStack alone announces its sensors.
 */
package com.ralrevio.connector.conn.devices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simulated sensors feed generated packets to the real helpers. The generators read the
 * time through common.datatypes; instrumenting it puts them on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.ralrevio.common.datatypes", "com.ralrevio.common.test"})
public class SimSensorsTest {

    /** The connector a test started; shut down after it, since the ANT binder it binds is static. */
    static HardwareConnector started;

    // Runs after each test here and after each GpsTest test; clearing the field keeps the next
    // call from shutting the same connector down twice.
    @After
    public void shutdownConnector() {
        if (started != null) started.shutdown();
        started = null;
    }

    // Idles the main looper once, so the work the connector posts while starting up has run before
    // it is returned.
    public static HardwareConnector startConnector() {
        Context app = RuntimeEnvironment.getApplication();
        HardwareConnector hc = new HardwareConnector(app, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState hardwareState) {
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        started = hc;
        return hc;
    }

    // Records every state change and every new capability of the connection it listens to, in
    // arrival order; errors are ignored.
    public static class Recorder implements SensorConnection.Listener {
        public final List<SensorConnectionState> states = new ArrayList<>();
        public final List<CapabilityType> caps = new ArrayList<>();

        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionState connectionState) {
            states.add(connectionState);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType capabilityType) {
            caps.add(capabilityType);
        }

        @Override
        public void onSensorConnectionError(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionError e) {
        }
    }

    @Test
    public void simulatedHeartRateStrapReportsTheGeneratedRate() {
        HardwareConnector hc = startConnector();
        Recorder rec = new Recorder();
        SensorConnection sc = hc.requestSensorConnection(SIMConnectionParams.HRM, rec);

        // The data poller ticks every 100 ms and feeds the heart rate once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(rec.caps.toString(), rec.caps.contains(CapabilityType.Heartrate));
        // Exactly two states so far: CONNECTING then CONNECTED, with no repeats.
        assertEquals(Arrays.asList(SensorConnectionState.CONNECTING, SensorConnectionState.CONNECTED), rec.states);

        // The generator swings 100..200 bpm over 60 s from its midpoint: 150 + 50 sin(2 pi t / 60 s).
        Heartrate hr = (Heartrate) sc.getCurrentCapability(CapabilityType.Heartrate);
        // At t = 1 s the rate is 150 + 50 sin(2π/60) = 150 + 50 × 0.1045 ≈ 155.2, which is read
        // back as 155.
        assertEquals(155, hr.getHeartrateData().getHeartrateBpm());
        // Another 14 s brings t to 15 s, a quarter period, where sin is 1 and the rate peaks at
        // 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        assertEquals(200, hr.getHeartrateData().getHeartrateBpm());

        sc.disconnect();
        // 200 ms of looper time lets the disconnect finish; both the connection and the recorder
        // must then end on DISCONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SensorConnectionState.DISCONNECTED, sc.getConnectionState());
        assertEquals(SensorConnectionState.DISCONNECTED, rec.states.get(rec.states.size() - 1));
    }

    @Test
    public void eachSimulatedProductFeedsItsOwnHelpers() {
        HardwareConnector hc = startConnector();
        // For each product, the capabilities it must offer at least; extra ones are allowed
        // because containsAll is used below.
        Map<ConnectionParams, List<CapabilityType>> expected = new HashMap<>();
        expected.put(SIMConnectionParams.FOOTPOD, Arrays.asList(CapabilityType.RunSpeed, CapabilityType.RunDistance,
                CapabilityType.RunStepRate, CapabilityType.RunStride, CapabilityType.Battery));
        expected.put(SIMConnectionParams.RPM, Arrays.asList(CapabilityType.CrankRevs, CapabilityType.Battery));
        expected.put(SIMConnectionParams.BLUESC, Arrays.asList(CapabilityType.CrankRevs, CapabilityType.WheelRevs));
        expected.put(SIMConnectionParams.PWR, Arrays.asList(CapabilityType.BikePower, CapabilityType.BikePedalPowerBalance));
        // Only a power sim named PWR-SPD-CAD adds speed and cadence.
        expected.put(SIMConnectionParams.PWR_SPD_CAD, Arrays.asList(CapabilityType.BikePower, CapabilityType.CrankRevs, CapabilityType.WheelRevs));
        expected.put(SIMConnectionParams.RFLKT, Arrays.asList(CapabilityType.Environment, CapabilityType.Elevation));
        // Gear products report their battery as a percentage.
        expected.put(SIMConnectionParams.DI2, Arrays.asList(CapabilityType.GearSelection, CapabilityType.BatteryPercent));
        for (ConnectionParams cp : expected.keySet()) {
            // No listener is passed; capabilities are read back from each connection afterwards.
            hc.requestSensorConnection(cp, null);
        }
        // One 3-second idle serves all seven connections at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        for (Map.Entry<ConnectionParams, List<CapabilityType>> e : expected.entrySet()) {
            Collection<CapabilityType> caps = hc.getSensorConnection(e.getKey()).getCurrentCapabilities();
            assertTrue(e.getKey().getName() + " " + caps, caps.containsAll(e.getValue()));
        }
        // Neither the plain power sim nor the cadence sensor may report wheel revolutions.
        assertFalse(hc.getSensorConnection(SIMConnectionParams.PWR).getCurrentCapabilities().contains(CapabilityType.WheelRevs));
        assertFalse(hc.getSensorConnection(SIMConnectionParams.RPM).getCurrentCapabilities().contains(CapabilityType.WheelRevs));
    }

    @Test
    public void simDiscoveryStaysBehindItsFeatureGateWhileTheStackAnnouncesAllEight() {
        HardwareConnector hc = startConnector();
        final List<ConnectionParams> seen = new ArrayList<>();
        // One proxy serves as both the connector's DiscoveryListener and the stack's Observer. It
        // records the params of each onDeviceDiscovered call and returns null for everything else.
        DiscoveryListener listener = (DiscoveryListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Stack.Observer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceDiscovered")) seen.add((ConnectionParams) args[0]);
                    return null;
                });
        // Feature 14 is not enabled, so the connector asks no stack to discover SIM sensors.
        assertEquals(DiscoveryResultCode.HARDWARE_NOT_SUPPORTED, hc.startDiscovery(listener, NetworkType.SIM).getResult(NetworkType.SIM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2 s of idling nothing was announced, because no stack was started for SIM.
        assertTrue(seen.isEmpty());

        // Behind the gate the SIM stack itself announces its eight sensors once a second.
        SIMStack stack = new SIMStack(RuntimeEnvironment.getApplication(), (Stack.Observer) listener);
        Map<NetworkType, DiscoveryResultCode> results = new HashMap<>();
        stack.refreshDiscoveryState(EnumSet.of(NetworkType.SIM), results);
        assertEquals(DiscoveryResultCode.SUCCESS, results.get(NetworkType.SIM));
        // One second of looper time covers the stack's once-a-second announcement.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Set<ConnectionParams> cps = new HashSet<>();
        stack.getDiscoveredConnectionParams(cps);
        assertEquals(8, cps.size());
        // Announcements may repeat, so the observed params are compared as a set with those the
        // stack reports as discovered.
        assertEquals(cps, new HashSet<>(seen));
    }
}
