package com.ralrevio.connector.conn.devices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 27: simulated sensors feed generated packets to the real helpers. The generators read the
 * time through common.datatypes; instrumenting it puts them on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralrevio.common.datatypes")
public class SimSensorsTest {

    static HardwareConnector startConnector() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        HardwareConnector hc = new HardwareConnector(app, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState hardwareState) {
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return hc;
    }

    static class Recorder implements SensorConnection.Listener {
        final List<SensorConnectionState> states = new ArrayList<>();
        final List<CapabilityType> caps = new ArrayList<>();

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
        assertEquals(SensorConnectionState.CONNECTED, sc.getConnectionState());
        assertEquals(rec.states.toString(), SensorConnectionState.CONNECTED, rec.states.get(rec.states.size() - 1));

        // The generator swings 100..200 bpm over 60 s from its midpoint: 150 + 50 sin(2 pi t / 60 s).
        Heartrate hr = (Heartrate) sc.getCurrentCapability(CapabilityType.Heartrate);
        assertEquals(155, hr.getHeartrateData().getHeartrateBpm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14000));
        assertEquals(200, hr.getHeartrateData().getHeartrateBpm());

        sc.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SensorConnectionState.DISCONNECTED, sc.getConnectionState());
        assertEquals(SensorConnectionState.DISCONNECTED, rec.states.get(rec.states.size() - 1));
    }
}
