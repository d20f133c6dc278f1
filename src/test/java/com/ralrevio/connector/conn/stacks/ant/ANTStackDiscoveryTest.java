package com.ralrevio.connector.conn.stacks.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.dsi.ant.AntRadioServiceStandIn;
import com.dsi.ant.message.ChannelId;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/** ANT+ discovery through ANTStack, the ANT radio played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ANTStackDiscoveryTest {

    /**
     * Filled by Observer.onDeviceDiscovered in the order the stack reports devices.
     */
    private final List<ConnectionParams> discovered = new ArrayList<>();
    private ANTStack stack;

    @After
    public void tearDown() {
        // stack stays null when install or the constructor throws, leaving nothing to shut down.
        if (stack != null) {
            stack.shutdown();
        }
    }

    @Test
    public void discoversHeartRateSensorFromItsChannelId() throws Exception {
        AntRadioServiceStandIn radio = ANTTestHost.install();
        stack = new ANTStack(RuntimeEnvironment.getApplication(), new Observer());
        // Discovery is requested only once the stack reports HARDWARE_READY.
        awaitMain(() -> stack.getHardwareState() == HardwareConnectorState.HARDWARE_READY);

        Map<NetworkType, DiscoveryResult.DiscoveryResultCode> results = new EnumMap<>(NetworkType.class);
        stack.refreshDiscoveryState(EnumSet.of(NetworkType.ANT), results);
        assertEquals(DiscoveryResult.DiscoveryResultCode.SUCCESS, results.get(NetworkType.ANT));

        // An ANT+ heart-rate strap (device type 120), device number 4321, transmission type 1,
        // sending heart-rate page 4 at -58 dBm.
        ChannelId strap = new ChannelId(4321, 120, 1);
        byte[] page = {0x04, 0x00, 0x10, 0x20, 0x00, 0x40, 0x21, 0x48};
        // Because of &&, every poll broadcasts the page again until a discovery is seen; a
        // broadcast returning 0 keeps the condition false without reading the list.
        awaitMain(() -> radio.broadcast(strap, -58, page) > 0 && !discovered.isEmpty());

        ANTSensorConnectionParams cp = (ANTSensorConnectionParams) discovered.get(0);
        assertEquals(ANTSensorType.ANTPLUS_HEART_RATE, cp.getAntSensorType());
        assertEquals(4321, cp.getDeviceNumber());
        assertEquals(1, cp.getTransmissionType());
        assertEquals(-58, cp.getRssi());
        // Repeated broadcasts from the same channel id still give one discovery, not one per poll.
        assertEquals(1, discovered.size());
        // Discovery stays on after the first device is found.
        assertTrue(stack.isDiscovering());
    }

    /** Runs the main looper until the condition holds; the ANT threads run on their own. */
    private static void awaitMain(Condition condition) throws Exception {
        // The ten second limit is wall-clock time because the ANT threads run in real time; each
        // pass idles the looper and sleeps 20 ms, so there are at most about 500 passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Only onDeviceDiscovered records anything and the other callbacks are ignored; startDiscovery
     * throws, so any call to it from the stack fails the test.
     */
    private class Observer implements Stack.Observer {
        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
            discovered.add(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi) {
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
        }

        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            return false;
        }

        @Override
        public void onHardwareStateChanged(@NonNull Stack stack, @NonNull HardwareConnectorState hardwareState) {
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull Stack stack, @NonNull SensorConnection sensorConnection,
                @NonNull String currentVersionString, @NonNull String requiredVersionString) {
        }
    }
}
