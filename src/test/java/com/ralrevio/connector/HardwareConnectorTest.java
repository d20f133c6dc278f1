package com.ralrevio.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;
import java.util.Map;

/** Start, radio state, API version, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class HardwareConnectorTest {

    @Test
    public void startReportsEachNetworkAndShutdownRefusesConnections() {
        // A phone has an ANDROID_ID; Robolectric's settings start without one.
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2.1";
        final Map<NetworkType, HardwareConnectorState> states = new EnumMap<>(NetworkType.class);
        HardwareConnector hc = new HardwareConnector(app, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState hardwareState) {
                states.put(networkType, hardwareState);
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(NetworkType.values().length, states.size());
        for (NetworkType networkType : NetworkType.values()) {
            assertEquals(networkType.toString(), hc.getHardwareConnectorState(networkType), states.get(networkType));
        }
        assertEquals(HardwareConnectorState.HARDWARE_READY, states.get(NetworkType.SIM));
        assertEquals("3.2.1", hc.getApiVersion());
        assertTrue(hc.isInitialized());

        hc.shutdown();
        assertFalse(hc.isInitialized());
        try {
            hc.requestSensorConnection(SIMConnectionParams.HRM, null);
            fail("a shut-down connector accepted a connection");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void startsOnAPhoneWithoutAnAndroidId() {
        HardwareConnector hc = new HardwareConnector(RuntimeEnvironment.getApplication(), new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState hardwareState) {
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            }
        });
        assertTrue(hc.isInitialized());
        hc.shutdown();
    }
}
