/*
 * Connects an ANT+ heart-rate strap end to end. The test installs a simulated ANT radio, waits for
 * HardwareConnector to report ANT ready, and requests a connection for device number 4321. The
 * simulated plugin service is told about the same device. The test then alternates radio
 * broadcasts with looper idling until the plugin accepts a 72 bpm sample, waits for the connection
 * to report CONNECTED, and reads the rate back through the Heartrate capability.
 */
package com.ralrevio.connector.conn.devices.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.dsi.ant.AntRadioServiceStandIn;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginServiceStandIn;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.EnumSet;

/** An ANT+ heart-rate strap connected through HardwareConnector and the ANT+ plugin. */
@RunWith(RobolectricTestRunner.class)
public class ANTPlusHeartRateTest {

    @Test
    public void connectsStrapAndReadsHeartRateFromPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The simulated radio service is installed before the connector is built, so the connector
        // finds it when starting the ANT stack.
        AntRadioServiceStandIn radio = ANTTestHost.install();
        // The listener does nothing; the test polls connector and connection state instead.
        HardwareConnector hc = new HardwareConnector(app, new HardwareConnector.Listener() {
            @Override
            public void onHardwareConnectorStateChanged(@NonNull NetworkType networkType, @NonNull HardwareConnectorState state) {
            }

            @Override
            public void onFirmwareUpdateRequired(@NonNull SensorConnection connection, @NonNull String current, @NonNull String recommended) {
            }
        });
        // One wall-clock deadline, 20 s from here, covers all three wait loops below together, not
        // each loop on its own.
        long end = System.currentTimeMillis() + 20000;
        while (hc.getHardwareConnectorState(NetworkType.ANT) != HardwareConnectorState.HARDWARE_READY) {
            assertTrue("ANT not ready", System.currentTimeMillis() < end);
            idleMain();
        }

        // No connection listener is passed; progress is read by polling getConnectionState.
        SensorConnection connection = hc.requestSensorConnection(new ANTSensorConnectionParams(4321, 1, "HRM",
                ANTSensorType.ANTPLUS_HEART_RATE, SensorType.HEARTRATE), null);
        // The device number matches the 4321 in the params, so the plugin's device and the
        // requested sensor are the same.
        AntPluginServiceStandIn.get().addDevice(DeviceType.HEARTRATE, 4321);

        // The strap broadcasts until the connection has found it and holds its heart-rate plugin;
        // then the plugin reports 72 bpm.
        ChannelId strap = new ChannelId(4321, 120, 1);
        byte[] page = {0x04, 0x00, 0x10, 0x20, 0x00, 0x40, 0x21, 0x48};
        // The loop repeats while deliver returns 0, that is, until the sample reaches a registered
        // heart-rate receiver; each pass broadcasts once more and idles.
        while (AntPluginServiceStandIn.get().deliver(DeviceType.HEARTRATE, 4321,
                AntPlusHeartRatePcc.IHeartRateDataReceiver.class, receiver -> receiver.onNewHeartRateData(0,
                        EnumSet.noneOf(EventFlag.class), 72, 33, new BigDecimal("12.5"),
                        AntPlusHeartRatePcc.DataState.LIVE_DATA)) == 0) {
            assertTrue("not connected: " + connection.getConnectionState(), System.currentTimeMillis() < end);
            radio.broadcast(strap, -58, page);
            idleMain();
        }
        // The connection reports CONNECTED once its poll has seen the plugin tracking.
        while (connection.getConnectionState() != SensorConnectionState.CONNECTED) {
            assertTrue("not connected: " + connection.getConnectionState(), System.currentTimeMillis() < end);
            idleMain();
        }
        // Read only after CONNECTED, by which point the 72 bpm sample delivered above has reached
        // the capability.
        Heartrate heartrate = (Heartrate) connection.getCurrentCapability(Capability.CapabilityType.Heartrate);
        assertEquals(72, heartrate.getHeartrateData().getHeartrateBpm());
        hc.shutdown();
    }

    /** Lets 100 ms of (Robolectric's) time pass, so that the devices' pollers run too. */
    private static void idleMain() throws InterruptedException {
        // idleFor advances the looper's simulated clock and runs whatever falls due; the short
        // real sleep gives threads outside the main looper time to run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }
}
