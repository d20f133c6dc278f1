package com.ralrevio.connector.conn.devices.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.dsi.ant.AntRadioServiceStandIn;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromhost.DataMessageFromHost;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginServiceStandIn;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.capabilities.TyrePressure;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.ant.ANTTestHost;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ANT sensors connected through ANTStack, which creates their devices with ANTDeviceFactory: the
 * ANT radio and the ANT+ plugins are played by their stand-ins, the test plays the sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class ANTSensorConnectionTest {

    private AntRadioServiceStandIn radio;
    private ANTStack stack;
    /**
     * Observer reads this set while discovery adds and removes entries, which a copy-on-write set
     * allows without a ConcurrentModificationException.
     */
    private final Set<DiscoveryListener> discoveryListeners = new CopyOnWriteArraySet<>();

    @Before
    public void setUp() throws Exception {
        // The radio is installed first, and then the stack is built and awaited until its hardware
        // is ready, so every test starts with a usable stack.
        radio = ANTTestHost.install();
        stack = new ANTStack(RuntimeEnvironment.getApplication(), new Observer());
        awaitMain(() -> stack.getHardwareState() == HardwareConnectorState.HARDWARE_READY);
    }

    @After
    public void tearDown() {
        // A fresh stack is built for each test, so each one is shut down here to stop its channels
        // and threads.
        stack.shutdown();
    }

    /** Wheel and crank revolutions of a speed-and-cadence sensor, a tyre's pressure. */
    @Test
    public void speedCadenceAndTyrePressureSensors() throws Exception {
        // Tyre pressure (device type 48): found by discovery, then its own channel gets the main page
        SensorConnection tyre = connect(ANTSensorType.ANTPLUS_TYRE_PRESSURE, 777);
        // Device type 48 with transmission type 1. connect passes transmission type 0, which ANT
        // uses as a wildcard, so type 1 still matches.
        ChannelId tyreId = new ChannelId(777, 48, 1);
        // page 1: location 1 / alarm 0, 4 reserved bytes, 6500 mbar little-endian
        byte[] pressurePage = {0x01, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x64, 0x19};
        // The broadcast repeats on each pass. Because of the &&, the capability is only looked at
        // once a broadcast has been taken.
        awaitMain(() -> radio.broadcast(tyreId, -60, pressurePage) > 0
                && tyre.getCurrentCapability(CapabilityType.TyrePressure) != null
                && ((TyrePressure) tyre.getCurrentCapability(CapabilityType.TyrePressure)).getTyrePressureData() != null);
        // 6500 mbar times 100 gives 650000 Pa, the value the capability reports.
        assertEquals(650000.0, ((TyrePressure) tyre.getCurrentCapability(CapabilityType.TyrePressure))
                .getTyrePressureData().getPressure(), 1e-6);

        // Combined speed and cadence (device type 121): the ANT+ plugins decode its pages
        AntPluginServiceStandIn plugins = AntPluginServiceStandIn.get();
        plugins.addDevice(DeviceType.BIKE_SPDCAD, 555);
        SensorConnection spdCad = connect(ANTSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE, 555);
        ChannelId spdCadId = new ChannelId(555, 121, 1);
        byte[] spdCadPage = {0x00, 0x04, 0x10, 0x00, 0x00, 0x08, 0x20, 0x00};
        // The broadcast count is only required to be at least 0, so it never blocks. What the wait
        // depends on is revs reaching both receivers, which sets the first counts: crank 16 at 2.0
        // s and wheel 32 at 2.5 s.
        awaitMain(() -> radio.broadcast(spdCadId, -55, spdCadPage) >= 0 && revs(plugins, "2.0", 16, "2.5", 32));
        // One more crank and two more wheel revolutions: both now turn, so both capabilities appear
        revs(plugins, "2.5", 17, "3.0", 34);
        awaitMain(() -> spdCad.getCurrentCapability(CapabilityType.WheelRevs) != null
                && spdCad.getCurrentCapability(CapabilityType.CrankRevs) != null);
        // The latest counts are reported, not the differences: 34 wheel revolutions and 17 crank
        // revolutions.
        assertEquals(34, ((WheelRevs) spdCad.getCurrentCapability(CapabilityType.WheelRevs)).getWheelRevsData().getWheelRevs());
        assertEquals(17, ((CrankRevs) spdCad.getCurrentCapability(CapabilityType.CrankRevs)).getCrankRevsData().getCrankRevs());
    }

    /**
     * Muscle oxygen over its own channel. A valid reading while no session was started
     * makes the device stop the sensor's session; the SessionStateControlPoint sends a start.
     */
    @Test
    public void muscleOxygenSensor() throws Exception {
        SensorConnection moxy = connect(ANTSensorType.ANTPLUS_MUSCLE_OXYGEN, 999);
        // Device type 31, the muscle-oxygen sensor's own channel, not a plugin.
        ChannelId moxyId = new ChannelId(999, 31, 1);
        // total hemoglobin 12.34 g/dl (12 bits), previous 60.0 % and current 65.5 % SmO2 (10 bits each)
        long bits = 1234 | (600L << 12) | (655L << 22);
        // The 32-bit value is split into bytes 4 to 7, lowest byte first. The shifts by 8, 16 and
        // 24 take out each byte in turn.
        byte[] measurement = {0x01, 0x07, 0x00, 0x00, (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24)};
        awaitMain(() -> radio.broadcast(moxyId, -62, measurement) > 0
                && moxy.getCurrentCapability(CapabilityType.SaturatedHemoglobin) != null);
        SaturatedHemoglobin smo2 = (SaturatedHemoglobin) moxy.getCurrentCapability(CapabilityType.SaturatedHemoglobin);
        // 655 in the top ten bits at 0.1 % a step gives 65.5 %.
        assertEquals(65.5, smo2.getSaturatedHemoglobinData().getSaturatedHemoglobinPercent(), 1e-9);

        awaitMain(() -> sentCommands(moxyId).contains(2)); // STOP_SESSION
        SessionStateControl control = (SessionStateControl) moxy.getCurrentCapability(CapabilityType.SessionStateControlPoint);
        // Returns true once the start command has been handed over. The check on the next line
        // waits for it to show up among the pages actually sent.
        assertTrue(control.sendSessionStateCommand(SessionStateControl.SessionStateCommandType.START));
        awaitMain(() -> sentCommands(moxyId).contains(1)); // START_SESSION
        assertFalse(sentCommands(moxyId).contains(0)); // the sensor has its time: no SET_TIME

        measurement[2] = 0x01; // bit 0: the sensor asks for the time
        // The same measurement, now with the time request bit set, is rebroadcast until a SET_TIME
        // command page appears.
        awaitMain(() -> radio.broadcast(moxyId, -62, measurement) > 0 && sentCommands(moxyId).contains(0)); // SET_TIME
    }

    /** A Shimano Di2 system on the Shimano network (ANT_SHIMANO), its gears from page 0. */
    @Test
    public void shimanoDi2GearSelection() throws Exception {
        SensorConnection di2 = connect(ANTSensorType.SHIMANO_DI2, 888);
        NetworkKey shimano = new NetworkKey(new byte[16]);
        // Device number 888, device type 1 and transmission type 1.
        ChannelId di2Id = new ChannelId(888, 1, 1);
        // page 0: no switch input, front gear code 2, rear gear code 9, battery 75 %, system normal
        byte[] battSpeeds = {0x00, 0x00, 0x02, 0x09, 75, 0x00, (byte) 0xFF, (byte) 0xFF};
        awaitMain(() -> radio.broadcast(shimano, di2Id, -50, battSpeeds) > 0
                && di2.getCurrentCapability(CapabilityType.GearSelection) != null);
        GearSelection.Data gears = ((GearSelection) di2.getCurrentCapability(CapabilityType.GearSelection)).getGearSelectionData();
        assertEquals(1, gears.getStatus(GearSelection.GearType.FRONT).getGearIndex());
        assertEquals(8, gears.getStatus(GearSelection.GearType.REAR).getGearIndex());
    }

    /** Each Di2 button press is reported, also when the switch's 4-bit sequence number wraps to 0. */
    @Test
    public void shimanoDi2ButtonPressAfterSequenceWrap() throws Exception {
        SensorConnection di2 = connect(ANTSensorType.SHIMANO_DI2, 888);
        NetworkKey shimano = new NetworkKey(new byte[16]);
        ChannelId di2Id = new ChannelId(888, 1, 1);
        // The listener is added only after ButtonInput exists. Any press broadcast before that
        // point would be missed.
        awaitMain(() -> di2.getCurrentCapability(CapabilityType.ButtonInput) != null);
        // The listener writes to this list and the test's conditions read it, possibly from
        // different threads, so it is copy-on-write.
        List<ButtonInput.ButtonAction> presses = new CopyOnWriteArrayList<>();
        ((ButtonInput) di2.getCurrentCapability(CapabilityType.ButtonInput)).addListener(data -> presses.add(data.getAction()));
        // page 4: right switch 1 single click (0x10) with sequence 15, then with sequence 0; the other switches idle
        byte[] seq15 = {0x04, 0x1F, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // Only byte 1 differs from seq15: its low nibble, the sequence number, goes from 0xF to
        // 0x0.
        byte[] seq0 = {0x04, 0x10, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // later() moves time forward 100 ms on each pass, so the press can reach the listener
        // before the second page is sent.
        awaitMain(() -> radio.broadcast(shimano, di2Id, -50, seq15) > 0 && later() && !presses.isEmpty());
        radio.broadcast(shimano, di2Id, -50, seq0);
        awaitMain(() -> later() && presses.size() >= 2);
        // Two PRESS actions prove the wrap from 15 to 0 was taken as a new press, not a repeat of
        // the old one.
        assertEquals(List.of(ButtonInput.ButtonAction.PRESS, ButtonInput.ButtonAction.PRESS), presses);
    }

    /**
     * An ANT+ power meter of a model with a known crank length: the library reads it once
     * connected; a set the meter refuses reports no length, as CrankLength.Listener documents.
     */
    @Test
    public void powerMeterCrankLengthSetRefused() throws Exception {
        AntPluginServiceStandIn plugins = AntPluginServiceStandIn.get();
        plugins.addDevice(DeviceType.BIKE_POWER, 444);
        SensorConnection pwr = connect(ANTSensorType.ANTPLUS_BIKE_POWER, 444);
        // Device type 11, the ANT+ bike power type.
        ChannelId pwrId = new ChannelId(444, 11, 1);
        byte[] powerPage = {0x10, 0x01, (byte) 0xFF, 0x5A, 0x10, 0x00, (byte) 0xC8, 0x00}; // power only, 200 W
        awaitMain(() -> radio.broadcast(pwrId, -55, powerPage) >= 0 && plugins.deliver(DeviceType.BIKE_POWER, 444,
                AntPlusCommonPcc.IManufacturerIdentificationReceiver.class, r -> r.onNewManufacturerIdentification(0,
                        EnumSet.noneOf(EventFlag.class), 1, 1, 2161)) > 0); // Garmin, model 2161
        // Waits for the connection to ask the plugin for the crank parameters. later() advances
        // the clock because that request is a delayed one.
        awaitMain(() -> later() && plugins.getRequests().contains("BIKE_POWER:444 requestCrankParameters"));
        // The meter reports 172.5 mm, set manually, as the connection's answer.
        plugins.deliver(DeviceType.BIKE_POWER, 444, AntPlusBikePowerPcc.ICrankParametersReceiver.class, r -> r.onNewCrankParameters(0,
                EnumSet.noneOf(EventFlag.class), new AntPlusBikePowerPcc.CrankParameters(
                        AntPlusBikePowerPcc.CrankLengthStatus.SET_MANUALLY, new BigDecimal("172.5"), false)));
        // Ends the pending request successfully. The CrankLength capability is awaited only after
        // this.
        requestFinished(plugins, RequestStatus.SUCCESS);
        awaitMain(() -> later() && pwr.getCurrentCapability(CapabilityType.CrankLength) != null);
        CrankLength crank = (CrankLength) pwr.getCurrentCapability(CapabilityType.CrankLength);
        assertEquals(172.5, crank.getCrankLength().asMillimeters(), 1e-9);

        // Records each set response as "ok length", so a single string compares both values.
        List<String> heard = new CopyOnWriteArrayList<>();
        crank.addListener(new CrankLength.Listener() {
            public void onGetCrankLengthResponse(boolean ok, Distance length) {
            }

            public void onSetCrankLengthResponse(boolean ok, Distance length) {
                heard.add(ok + " " + length);
            }

            public void onSetCrankLengthSupported(boolean supported) {
            }
        });
        // true here only means the set request went out. The meter's answer comes back through the
        // listener.
        assertTrue(crank.sendSetCrankLength(Distance.fromMillimeters(170)));
        // Reports the failure on each pass until the listener has heard something. The expected
        // "false null" is a refused set with no length.
        awaitMain(() -> requestFinished(plugins, RequestStatus.FAIL_DEVICE_COMMUNICATION_FAILURE) && later() && !heard.isEmpty());
        assertEquals(List.of("false null"), heard);
    }

    /** The power meter's plugin reports the end of the request it is working on. */
    private static boolean requestFinished(AntPluginServiceStandIn plugins, RequestStatus status) {
        // Returns true only when some receiver of power meter 444 took the report.
        return plugins.deliver(DeviceType.BIKE_POWER, 444, AntPlusCommonPcc.IRequestFinishedReceiver.class,
                r -> r.onNewRequestFinished(status)) > 0;
    }

    /** Lets 100 ms of (Robolectric's) time pass, for the devices' pollers and delayed requests. */
    private static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Always returns true, so it can sit inside an && condition and move time forward on each
        // pass of awaitMain.
        return true;
    }

    /** Command ids of the muscle-oxygen command pages (0x10) the host sent to the sensor. */
    private List<Integer> sentCommands(ChannelId deviceId) {
        List<Integer> commands = new ArrayList<>();
        for (DataMessageFromHost message : radio.getSentData(deviceId)) {
            byte[] payload = message.getPayload();
            if (payload[0] == 0x10) {
                commands.add(payload[1] & 0xFF);
            }
        }
        return commands;
    }

    /** The plugins' decoded cadence and speed events: event time (s) and revolution count of each. */
    private static boolean revs(AntPluginServiceStandIn plugins, String crankTime, long crankRevs, String wheelTime, long wheelRevs) {
        // Both deliveries must reach a receiver. The && skips the speed delivery whenever the
        // cadence one reached nobody.
        return plugins.deliver(DeviceType.BIKE_SPDCAD, 555, AntPlusBikeCadencePcc.IRawCadenceDataReceiver.class,
                r -> r.onNewRawCadenceData(0, EnumSet.noneOf(EventFlag.class), new BigDecimal(crankTime), crankRevs)) > 0
                && plugins.deliver(DeviceType.BIKE_SPDCAD, 555, AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver.class,
                r -> r.onNewRawSpeedAndDistanceData(0, EnumSet.noneOf(EventFlag.class), new BigDecimal(wheelTime), wheelRevs)) > 0;
    }

    /**
     * Transmission type 0 is used for every sensor, and the name is built from the type and the
     * device number. No connection listener is given.
     */
    private SensorConnection connect(ANTSensorType type, int deviceNumber) {
        ANTSensorConnectionParams cp = new ANTSensorConnectionParams(deviceNumber, 0, type + ":" + deviceNumber,
                type, type.getSensorType());
        return stack.requestSensorConnection(cp, null);
    }

    /** Runs the main looper until the condition holds; the ANT threads run on their own. */
    private static void awaitMain(Condition condition) throws Exception {
        // A 10-second deadline for each wait. idle() runs only the main-looper tasks due now,
        // without moving the clock as later() does. The sleep gives the ANT threads real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private interface Condition {
        /**
         * Allowed to throw, so conditions can call code with checked exceptions, and awaitMain
         * passes them on.
         */
        boolean holds() throws Exception;
    }

    /** Plays HardwareConnector's part: discovery requests go to the ANT stack, results back to them. */
    private class Observer implements Stack.Observer {
        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
            for (DiscoveryListener listener : discoveryListeners) {
                listener.onDeviceDiscovered(connectionParams);
            }
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi) {
            for (DiscoveryListener listener : discoveryListeners) {
                listener.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
            }
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {
            discoveryListeners.add(discoveryListener);
            Map<NetworkType, DiscoveryResult.DiscoveryResultCode> results = new EnumMap<>(NetworkType.class);
            // EnumSet.of(first, rest) needs at least one network type. Repeating the first type in
            // rest does no harm, because the set drops duplicates.
            stack.refreshDiscoveryState(EnumSet.of(networkTypes[0], networkTypes), results);
            return new DiscoveryResult(results);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            discoveryListeners.remove(discoveryListener);
            // Discovery is refreshed with no network types only when the last listener has left.
            if (discoveryListeners.isEmpty()) {
                stack.refreshDiscoveryState(EnumSet.noneOf(NetworkType.class), new EnumMap<>(NetworkType.class));
            }
        }

        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            // Reports discovery for every network type whenever any listener is registered.
            return !discoveryListeners.isEmpty();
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
