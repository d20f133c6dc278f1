/*
 * Starts a HardwareConnector under Robolectric, collects the state that its listener reports for
 * each network type, and then shuts it down. The package version name is set before construction
 * so that getApiVersion can be checked against it. The main looper is idled before any assertion,
 * so work that the start leaves queued there has run. After shutdown, the connector reports that
 * it is not initialized and refuses a sensor connection with IllegalStateException.
 */
package com.ralrevio.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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
        // Robolectric's settings hold no ANDROID_ID, as on a phone without one; the start still succeeds.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2.1";
        // An EnumMap keeps only the latest state for each network, so the loop below compares the
        // last callback with the connector's own answer.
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
        // Runs whatever the start left on the main looper before the collected states are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The sizes are equal only if every network type was reported at least once.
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
            // The listener is null; the call must throw before it gets to use it.
            hc.requestSensorConnection(SIMConnectionParams.HRM, null);
            fail("a shut-down connector accepted a connection");
        } catch (IllegalStateException expected) {
        }
    }
}
