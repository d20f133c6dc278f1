/*
 * Builds a HardwareConnector, asks it for a connection to the simulated heart-rate sensor, and
 * prints each network state, sensor state, error and heart-rate reading that its listeners
 * receive. The heart-rate listener is attached only from inside onNewCapabilityDetected, once the
 * connection reports the Heartrate type. The test then advances time in steps and finally shuts
 * the connector down. It asserts nothing; its output is the printed lines.
 */
package example;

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
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's example: an app's part. Robolectric plays Android. Run it with
 * {@code mvn -B test -Dtest=HeartRateExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The connector reports a state per network type; the firmware-update callback is left
        // empty because this example does not act on it.
        HardwareConnector hardwareConnector = new HardwareConnector(context, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState hardwareState) {
                System.out.println(networkType + ": " + hardwareState);
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String recommendedVersion) {
            }
        });

        // Connection state, new capabilities and errors for this one sensor all arrive through
        // this listener.
        hardwareConnector.requestSensorConnection(SIMConnectionParams.HRM, new SensorConnection.Listener() {
            @Override
            public void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionState connectionState) {
                System.out.println(sensorConnection.getDeviceName() + ": " + connectionState);
            }

            @Override
            public void onNewCapabilityDetected(@NonNull SensorConnection sensorConnection, @NonNull CapabilityType capabilityType) {
                if (capabilityType == CapabilityType.Heartrate) {
                    // This lookup runs only after the Heartrate type has been reported, so the
                    // cast matches the type that was checked.
                    Heartrate heartrate = (Heartrate) sensorConnection.getCurrentCapability(CapabilityType.Heartrate);
                    heartrate.addListener(new Heartrate.Listener() {
                        @Override
                        public void onHeartrateData(@NonNull Heartrate.Data data) {
                            System.out.println("heart rate: " + data.getHeartrateBpm() + " bpm");
                        }

                        @Override
                        public void onHeartrateDataReset() {
                        }
                    });
                }
            }

            @Override
            public void onSensorConnectionError(@NonNull SensorConnection sensorConnection, @NonNull SensorConnectionError e) {
                System.out.println(sensorConnection.getDeviceName() + ": error " + e);
            }
        });

        // Let five seconds of the app's life pass: the looper's clock and the real one that the
        // simulated sensor's waveforms follow.
        for (int i = 0; i < 50; i++) {
            // Each of the 50 passes moves the looper's clock by 100 ms, and the sleep below moves
            // real time by the same amount, for 5 seconds in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Shutting down comes after the loop, so readings can print during all 5 seconds.
        hardwareConnector.shutdown();
    }
}
