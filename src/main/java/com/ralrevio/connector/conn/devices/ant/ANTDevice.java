/*
 * Drives the connection life cycle of one ANT+ sensor through a small state machine: Ready,
 * Discovering, Requesting, Connected, Recovering and Disconnected. Outside inputs (discovery hits,
 * access-request results, plugin device-state changes, poller ticks and processed packets) become
 * Event values. Most are posted onto the device's own handler thread, or for the poller run on it,
 * before reaching handleEvent, which dispatches to the current state while holding mustLock.
 * States change only through setState, which sends state_exit to the old state, starts or stops
 * polling, sets the wake lock and reports any change of SensorConnectionState to helpers and the
 * observer. Subclasses supply requestAccess and feed grants back through onRequestAccessResult,
 * and init must run to send the first connect.
 */
package com.ralrevio.connector.conn.devices.ant;

import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.CONNECTED;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.CONNECTING;
import static com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FirmwareVersionHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.util.PowerPartialWakeLock;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses add only the sensor-specific access request; discovery, timeouts, recovery and handle
 * release are all handled here.
 */
public abstract class ANTDevice extends BaseDevice {

    /**
     * Inputs to the state machine. poll carries the poller's count as a long in args[0], and
     * request_result_ok carries the granted AntPluginPcc in args[0]; the other events carry no
     * arguments. state_exit is sent only by setState, to the state being left.
     */
    private enum Event {
        poll,
        request_result_ok, request_result_failed,
        disconnect,
        pcc_closed_dead, pcc_searching_tracking,
        packet_processed, discovered, state_exit, connect
    }

    /**
     * One granted plugin handle plus whether its last known device state was TRACKING; the flag
     * starts false and is changed only by refreshTrackingStates while antPluginPccItems is locked.
     */
    private static class AntPluginItem {
        @NonNull
        final AntPluginPcc antPluginPcc;

        boolean tracking = false;

        AntPluginItem(@NonNull AntPluginPcc antPluginPcc) {
            this.antPluginPcc = antPluginPcc;
        }
    }

    /**
     * Holds the current state and is also the monitor for it: handleEvent, setState and
     * getConnectionState all synchronize on this object, so a state's handler never runs while
     * another thread swaps the state. Starts in Ready.
     */
    private class MustLock {
        @NonNull
        State state;

        public MustLock() {
            this.state = new State_Ready();
        }
    }

    /**
     * Each state reports the SensorConnectionState shown to clients, whether the poller should run
     * and whether a partial wake lock is held while it is current; setState reads these on entry.
     */
    private abstract class State {
        abstract HardwareConnectorEnums.SensorConnectionState getSensorConnectionState();

        abstract boolean polls();

        abstract boolean hasWakeLock();

        @NonNull
        @Override
        public abstract String toString();

        /**
         * Handles one event; by convention true means handled or deliberately ignored and false
         * means the event was not expected in this state. Handlers that leave the state do so
         * through setState, which always returns true.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        boolean ignore(Event event) {
            L().i("handleEvent ignore", event);
            return true;
        }

        boolean unexpected(Event event) {
            L().e("handleEvent unexpected", event);
            return false;
        }

        /**
         * Asks the observer to start discovery on this device's network type with
         * mDiscoveryListener receiving hits, and returns whether that network's result was a
         * success. Called on connect, every tenth poll while Discovering and after the Recovering
         * wait.
         */
        boolean startDiscovery() {
            L().i(">> DISCOVERER startDiscovery");
            final ANTDevice.Observer observer = getObserver();
            final HardwareConnectorTypes.NetworkType networkType = getConnectionParams().getNetworkType();
            final DiscoveryResult discoveryResult = observer.startDiscovery(mDiscoveryListener, networkType);
            return discoveryResult.getResult(networkType).success();
        }
    }

    /**
     * Initial state; only connect, sent by init, moves it on. A failed discovery start goes to
     * Recovering rather than staying here, so a retry follows from the Recovering poll.
     */
    private class State_Ready extends State {
        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return DISCONNECTED;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                    L().i("handleEvent", event, "go to discovering");
                    if (startDiscovery())
                        return setState(new State_Discovering());
                    else {
                        L().e("handleEvent", event, "startDiscovery FAILED");
                        return setState(new State_Recovering());
                    }
                case disconnect:
                case discovered:
                case poll:
                case request_result_failed:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpected(event);

                // A grant with no request outstanding is released at once so the handle is not
                // kept open.
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;

                case state_exit:
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Discovery is running and the state waits for a report with this device's number.
     */
    private class State_Discovering extends State {
        @NonNull
        @Override
        public String toString() {
            return "Discovering";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return CONNECTING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // A grant that arrives after a timed-out request belongs to no one and is released
                // here.
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;

                case connect:
                case request_result_failed:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpected(event);

                // Leaving sends state_exit, which stops discovery on the way to Disconnected.
                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new State_Disconnected());

                case discovered:
                    L().i("handleEvent", event);

                    // requestAccess runs before the switch, but because onRequestAccessResult
                    // posts its result to mThread, where this event is being handled, the result
                    // is handled only after setState below has made Requesting current. Leaving
                    // Discovering also stops discovery through state_exit.
                    L().i(">> PCC requestAccess");
                    requestAccess(getContext());
                    setState(new State_Requesting());
                    return true;

                case poll:
                    long pollCountSec = (long) args[0];
                    // Every tenth poll restarts discovery, for example at counts 10, 20 and 30; a
                    // failed restart falls back to Recovering.
                    if (pollCountSec % 10 == 0) {
                        L().v("handleEvent still", this);
                        if (!startDiscovery()) {
                            L().e("handleEvent", event, "restartDiscovery FAILED");
                            return setState(new State_Recovering());
                        }
                    }
                    return true;

                case state_exit:
                    // Runs whenever this state is left, whether for Requesting, Recovering or
                    // Disconnected.
                    L().i("handleEvent", event, "stop discovery");
                    getObserver().stopDiscovery(mDiscoveryListener);
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Access has been requested from the plugin and the state waits for onRequestAccessResult.
     */
    private class State_Requesting extends State {
        @NonNull
        @Override
        public String toString() {
            return "Requesting";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return CONNECTING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpected(event);

                // Discovery reports posted before discovery was stopped can still arrive here and
                // need no action.
                case discovered:
                    return ignore(event);

                case request_result_failed:
                    L().e("handleEvent", event);
                    return setState(new State_Recovering());

                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().i("handleEvent", event, className(antPluginPcc));
                    return setState(new State_Connected(antPluginPcc));

                // The pending request is abandoned; if its grant arrives later, Disconnected
                // releases it.
                case disconnect:
                    L().i("handleEvent", event);
                    setState(new State_Disconnected());
                    return true;

                case state_exit:
                    return true;

                case poll:
                    long pollCountSec = (long) args[0];
                    // Counts above 60 give up on the request, so the 61st poll moves to
                    // Recovering; at 5, 10, 15 and so on up to 60 the state only logs that it is
                    // still waiting.
                    if (pollCountSec > 60) {
                        L().e("handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if (pollCountSec % 5 == 0) {
                        L().i("handleEvent", event, "still", this.toString());
                    }
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Holds every granted plugin handle, keyed by its concrete class, and reports CONNECTED only
     * when all of them are tracking.
     */
    private class State_Connected extends State {

        /**
         * Every access synchronizes on the map itself, nested inside mustLock when reached through
         * handleEvent or getConnectionState.
         */
        @NonNull
        final Map<Class<? extends AntPluginPcc>, AntPluginItem> antPluginPccItems = new HashMap<>();

        /**
         * Uptime of the last processed packet, starting at construction so a new connection gets a
         * full 60 000 ms before the packet timeout in poll.
         */
        long lastPacketTimeMs = TimePeriod.upTimeMs();

        /**
         * Entered with the handle that completed Requesting; that handle is registered for RSSI,
         * device-info and battery updates. Its tracking flag starts false, so the state reads
         * CONNECTING until refreshTrackingStates sees TRACKING.
         */
        public State_Connected(@NonNull AntPluginPcc antPluginPcc) {
            antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));
            mANTReceiverRssi.registerForRssiUpdates(antPluginPcc);
            mANTReceiverDeviceInfo.registerForDeviceInfoUpdates(antPluginPcc);
            mANTReceiverBatteryStatus.registerForBatteryUpdates(antPluginPcc);
        }

        @NonNull
        @Override
        public String toString() {
            return "Connected";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            // An empty map would read CONNECTED, but the constructor always adds one handle; any
            // handle that is not tracking keeps the whole device CONNECTING.
            synchronized (antPluginPccItems) {
                for (AntPluginItem item : antPluginPccItems.values()) {
                    if (!item.tracking) return CONNECTING;
                }
                return CONNECTED;
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                case discovered:
                    return unexpected(event);

                case request_result_failed:
                    return ignore(event);

                case disconnect:
                    L().i("handleEvent", event);
                    // Releases are posted, so they run on mThread after this event and the switch
                    // to Disconnected finish.
                    releaseAccessAllPccs();
                    setState(new State_Disconnected());
                    return true;

                case request_result_ok:
                    synchronized (antPluginPccItems) {
                        AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                        assert antPluginPcc != null;
                        // Grants are keyed by class, so a second grant of the same class replaces
                        // the first, whose handle is released; a grant of a new class adds another
                        // handle that must also track before the state reads CONNECTED.
                        AntPluginItem existing = antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));
                        if (existing == null) {
                            L().i("handleEvent", event, "adding", className(antPluginPcc));
                        } else {
                            L().w("handleEvent", event, "replacing existing", className(antPluginPcc));
                            releaseAccess(existing.antPluginPcc);
                        }
                        refreshTrackingStates();
                    }
                    return true;

                case pcc_searching_tracking:
                    L().i("handleEvent", event);
                    refreshTrackingStates();
                    return true;

                // A closed or dead handle ends the connection: all handles are released and the
                // device goes to Recovering, which later restarts discovery.
                case pcc_closed_dead:
                    L().e("handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Recovering());
                    return true;

                case packet_processed:
                    lastPacketTimeMs = TimePeriod.upTimeMs();
                    return true;

                case poll:
                    // No packet for 60 000 ms, as judged by TimePeriod.upTimeHasElapsed, is
                    // treated as a lost link; for example, with the last packet at uptime 100 000
                    // ms the timeout is reached at about 160 000 ms. Otherwise each poll re-reads
                    // every handle's device state.
                    if (TimePeriod.upTimeHasElapsed(lastPacketTimeMs, 60 * 1000)) {
                        L().i("handleEvent packet timeout");
                        releaseAccessAllPccs();
                        setState(new State_Recovering());
                    } else {
                        refreshTrackingStates();
                    }
                    return true;

                case state_exit:
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }

        /**
         * Re-reads each handle's current device state from the plugin, updates its tracking flag
         * and, if that changes the overall CONNECTING or CONNECTED value, notifies helpers and the
         * observer directly, since no setState happens within Connected. A null device state
         * leaves that handle's flag unchanged, as does any value not listed in the switch.
         */
        void refreshTrackingStates() {
            synchronized (antPluginPccItems) {
                final SensorConnectionState prevState = getSensorConnectionState();

                for (AntPluginItem item : antPluginPccItems.values()) {
                    final DeviceState currentDeviceState = item.antPluginPcc.getCurrentDeviceState();
                    if (currentDeviceState == null) {
                        L().e("refreshTrackingStates getCurrentDeviceState returned null", className(item.antPluginPcc));
                        continue;
                    }
                    switch (currentDeviceState) {
                        case TRACKING:
                            item.tracking = true;
                            break;

                        case SEARCHING:
                            item.tracking = false;
                            break;

                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            L().e("refreshTrackingStates", className(item.antPluginPcc), currentDeviceState);
                            item.tracking = false;
                            break;
                    }
                }

                final SensorConnectionState newState = getSensorConnectionState();
                if (prevState != newState) {
                    L().i("refreshTrackingStates", prevState, "to", newState);
                    notifySensorConnectionStateChanged(newState);
                }
            }
        }

        /**
         * Only queues a release per handle and leaves the map as it is; every caller switches to
         * another state right afterwards, so the map is not read again.
         */
        void releaseAccessAllPccs() {
            L().i("releaseAccessAllPccs");
            synchronized (antPluginPccItems) {
                for (AntPluginItem item : antPluginPccItems.values()) {
                    releaseAccess(item.antPluginPcc);
                }
            }
        }
    }

    /**
     * Waiting state entered after any failure; after a few polls it tries discovery again.
     */
    private class State_Recovering extends State {
        @NonNull
        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return CONNECTING;
        }

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                case discovered:
                case packet_processed:
                case request_result_failed:
                case pcc_searching_tracking:
                    return unexpected(event);

                case state_exit:
                    return true;

                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;

                // Closed or dead reports for handles released on the way here can still arrive and
                // need no action.
                case pcc_closed_dead:
                    return ignore(event);

                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new State_Disconnected());

                case poll:
                    long pollCountSec = (long) args[0];
                    // From the fifth poll on, discovery is restarted; if that fails, a fresh
                    // Recovering is entered through setState, which calls mPoller.restart() again
                    // so the next attempt gets its own wait.
                    if (pollCountSec >= 5) {
                        L().i("handleEvent", event, "timeout, go to discovering");
                        if (startDiscovery())
                            return setState(new State_Discovering());
                        else {
                            L().e("handleEvent", event, "startDiscovery FAILED");
                            return setState(new State_Recovering());
                        }
                    }
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Final state after disconnect; no event leads out of it, the poller is stopped and the wake
     * lock is not held.
     */
    private class State_Disconnected extends State {
        @NonNull
        @Override
        public String toString() {
            return "Disconnected";
        }

        @Override
        HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
            return DISCONNECTED;
        }

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpected(event);

                // Late grants are still released, so a request issued before disconnect does not
                // leave a handle held.
                case request_result_ok:
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return true;

                case pcc_closed_dead:
                    return ignore(event);

                case state_exit:
                    return true;

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Built in the constructor because they need the sensor type from the connection parameters;
     * both forward their packets into processPacket, so they also refresh the Connected packet
     * timer.
     */
    @NonNull
    private final ANTReceiverBatteryStatus mANTReceiverBatteryStatus;

    @NonNull
    private final ANTReceiverDeviceInfo mANTReceiverDeviceInfo;

    /**
     * Registered for the first handle of each Connected state; every reading is written into the
     * connection parameters.
     */
    @NonNull
    private final ANTReceiverRssi mANTReceiverRssi = new ANTReceiverRssi() {
        @NonNull
        @Override
        protected Logger L() {
            return ANTDevice.this.L();
        }

        @Override
        protected void onRssi(int rssi) {
            getConnectionParams().setRssi(rssi);
        }
    };

    public final int getDeviceNumber() {
        return getANTSensorConnectionParams().getDeviceNumber();
    }

    /**
     * The constructor takes ANTSensorConnectionParams and hands them to BaseDevice, which is what
     * this cast expects getConnectionParams to return.
     */
    @NonNull
    public ANTSensorConnectionParams getANTSensorConnectionParams() {
        return (ANTSensorConnectionParams) getConnectionParams();
    }

    /**
     * Gives the registered characteristic helpers access to this device's capabilities and product
     * type, and forwards newly detected capabilities to the device observer. isConnected is true
     * only in Connected with every handle tracking.
     */
    @NonNull
    private final CharacteristicHelper.Observer mHelperObserver = new CharacteristicHelper.Observer() {
        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return ANTDevice.this.getCurrentCapability(capabilityType);
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return ANTDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return getConnectionState() == SensorConnectionState.CONNECTED;
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(ANTDevice.this, capabilityType);
        }
    };

    @NonNull
    protected CharacteristicHelper.Observer getHelperObserver() {
        return mHelperObserver;
    }

    /**
     * Created in the constructor on mThread's looper, so onPoll runs on the same thread as posted
     * events; setState restarts it for polling states and stops it otherwise.
     */
    @NonNull
    private final Poller mPoller;

    /**
     * Single handler thread on which posted events, plugin releases and polls run; disconnect
     * stops it.
     */
    @NonNull
    protected final HandlerThreadPoster mThread;

    /**
     * Discovery reports nearby devices; only those with this device's number become a discovered
     * event. New discoveries and RSSI changes both count, so repeated reports can reach the state
     * machine.
     */
    @NonNull
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
        }

        @Override
        public String toString() {
            return getConnectionParams().toString();
        }

        private void handleDiscoveryResult(@NonNull final ConnectionParams connectionParams) {
            if (connectionParams instanceof ANTSensorConnectionParams) {
                ANTSensorConnectionParams discoveredCp = (ANTSensorConnectionParams) connectionParams;
                ANTSensorConnectionParams myCp = (ANTSensorConnectionParams) getConnectionParams();

                // For example, with this device's number 12345, a report for 12345 is posted as
                // discovered and one for 54321 is dropped.
                if (discoveredCp.getDeviceNumber() == myCp.getDeviceNumber()) {
                    L().v(">> Thread post in handleDiscoveryResult", connectionParams);
                    // Posting moves the event off the discovery callback's thread onto mThread,
                    // like the other external events.
                    getThread().post(new Runnable() {
                        @Override
                        public void run() {
                            L().v("<< Thread run in handleDiscoveryResult");
                            handleEvent(Event.discovered);
                        }
                    });
                }
            } else {
                L().e("handleDiscoveryResult unexpected class", connectionParams);
            }
        }
    };

    /**
     * The disconnect event runs on mThread; the thread is stopped 3000 ms later, leaving time for
     * releaseAccess work that the event posted to the same thread.
     */
    @Override
    public void disconnect() {
        L().i(">> Thread handleEvent in disconnect");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L().i("<< Thread handleEvent in disconnect");
                handleEvent(Event.disconnect);

                L().i(">> Thread stop thread in disconnect - 3s delay");
                mThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        L().i("<< Thread stop thread in disconnect");
                        mThread.stop();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Reads under mustLock so the value comes from a state that is not mid-swap; in Connected it
     * also depends on the tracking flags.
     */
    @NonNull
    @Override
    public SensorConnectionState getConnectionState() {
        synchronized (mustLock) {
            return mustLock.state.getSensorConnectionState();
        }
    }

    /**
     * Registers the device-info, battery and firmware helpers, then posts connect; Ready moves on
     * only with this event, so the state machine starts here.
     */
    @Override
    public void init() {
        L().i("init");

        final ANTSensorConnectionParams cp = getANTSensorConnectionParams();
        registerHelper(new DeviceInfo_Helper(getContext(), cp.getId(), mHelperObserver));
        registerHelper(new Batt_Helper(mHelperObserver));
        registerHelper(new FirmwareVersionHelper(getContext(), mHelperObserver));

        L().i(">> Thread handleEvent in init");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L().i("<< Thread handleEvent in init");
                handleEvent(Event.connect);
            }
        });
    }

    /**
     * Acquired or released by setState according to the new state's hasWakeLock: held in every
     * state except Ready and Disconnected.
     */
    @NonNull
    private final PowerPartialWakeLock mWakeLock;

    /**
     * Implemented for each sensor type to ask the plugin for access; the resulting handle or
     * failure has to come back through onRequestAccessResult, the only source of request_result
     * events.
     */
    protected abstract void requestAccess(@NonNull Context context);

    /**
     * Turns plugin device-state callbacks into events on mThread: SEARCHING and TRACKING become
     * pcc_searching_tracking, DEAD and CLOSED become pcc_closed_dead, and any other value, or
     * null, produces no event. Connected then re-reads the states itself rather than using the
     * value passed here.
     */
    @NonNull
    protected final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(@Nullable final DeviceState deviceState) {
            if (deviceState == null) {
                L().e("<< PCC onDeviceStateChange deviceState null");
                return;
            }
            L().i("<< PCC onDeviceStateChange", deviceState);
            L().i(">> Thread handleEvent in onDeviceStateChange", deviceState);
            mThread.post(new Runnable() {
                @Override
                public void run() {
                    L().i("<< Thread handleEvent in onDeviceStateChange", deviceState);
                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            handleEvent(Event.pcc_searching_tracking);
                            break;

                        case DEAD:
                        case CLOSED:
                            handleEvent(Event.pcc_closed_dead);
                            break;
                    }
                }
            });
        }
    };

    /**
     * Unlike most events this one is handled on the caller's thread, under mustLock; outside
     * Connected it is logged as unexpected.
     */
    protected void onPacketReceived() {
        handleEvent(Event.packet_processed);
    }

    /**
     * Only whether a handle was supplied decides between request_result_ok and
     * request_result_failed. The event is posted, so even a result delivered synchronously inside
     * requestAccess is handled after the current event.
     */
    protected final void onRequestAccessResult(@Nullable final AntPluginPcc antPluginPcc, @NonNull final RequestAccessResult requestAccessResult, @Nullable final DeviceState deviceState) {
        L().i(">> Thread handleEvent in onRequestAccessResult");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                if (antPluginPcc != null) {
                    L().i("<< Thread handleEvent in onRequestAccessResult");
                    handleEvent(Event.request_result_ok, antPluginPcc);
                } else {
                    L().e("<< Thread handleEvent in onRequestAccessResult no pcc");
                    handleEvent(Event.request_result_failed);
                }
            }
        });
    }

    /**
     * Every packet, including those from the battery and device-info receivers, is passed to
     * BaseDevice first and then resets the Connected packet timeout.
     */
    @Override
    protected void processPacket(@NonNull Packet packet) {
        super.processPacket(packet);
        handleEvent(Event.packet_processed);
    }

    /**
     * Central dispatch that every entry point reaches. Java monitors are reentrant, so a handler
     * may call setState, which calls handleEvent again for state_exit, on the same thread.
     */
    private void handleEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (mustLock) {
            mustLock.state.handleEvent(event, args);
        }
    }

    /**
     * Order matters: the thread is started before its looper is read for the Poller, and the
     * Poller has to exist before any setState. The log tag, for example ANTDevice-12345 for device
     * 12345, names both the thread and the wake lock.
     */
    protected ANTDevice(@NonNull Context context, @NonNull ANTSensorConnectionParams cp, @NonNull Observer observer) {
        super(context, cp, observer);
        final ANTSensorType antSensorType = cp.getANTSensorType();

        mANTReceiverBatteryStatus = new ANTReceiverBatteryStatus(antSensorType) {

            @NonNull
            @Override
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void processPacket(@NonNull BatteryStatePacket batteryStatePacket) {
                ANTDevice.this.processPacket(batteryStatePacket);
            }
        };

        mANTReceiverDeviceInfo = new ANTReceiverDeviceInfo(antSensorType) {

            @NonNull
            @Override
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void processPacket(@NonNull Packet packet) {
                ANTDevice.this.processPacket(packet);
            }
        };

        final int deviceNumber = cp.getDeviceNumber();
        final String logTag = "ANTDevice-" + deviceNumber;

        mThread = new HandlerThreadPoster(logTag);
        mThread.start();
        Looper looper = mThread.getLooper();
        assert looper != null;
        // Each tick sends poll with the poller's current count; the states compare it with 5, 10
        // and 60.
        mPoller = new Poller(1000, looper, "ANTDevice") {
            @Override
            protected void onPoll() {
                ANTDevice.this.handleEvent(Event.poll, ANTDevice.this.mPoller.getPollCountSec());
            }
        };
        mWakeLock = new PowerPartialWakeLock(logTag);
    }

    /**
     * After stop the thread has no handler; a fresh Handler is then returned, bound to the calling
     * thread's Looper, which Android requires that thread to have.
     */
    @NonNull
    protected Handler getThread() {
        final Handler handler = mThread.getHandler();
        if (handler != null) {
            return handler;
        } else {
            L().e("getHandler called while thread stopped");
            return new Handler();
        }
    }

    /**
     * The old state gets state_exit while still current, before the swap. The connection state is
     * compared between the old and new state objects, so Connected, which starts CONNECTING,
     * reports no change when entered from Requesting. Always returns true so handlers can return
     * its result.
     */
    private boolean setState(@NonNull State state) {
        synchronized (mustLock) {
            handleEvent(Event.state_exit);
            final SensorConnectionState prevSensorConnectionState = mustLock.state.getSensorConnectionState();
            final SensorConnectionState newSensorConnectionState = state.getSensorConnectionState();
            L().i("setState", mustLock.state, "to", state);
            mustLock.state = state;
            L().setPrefix(state.toString());
            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
            final Context context = getContext();
            mWakeLock.acquire(context, state.hasWakeLock());
            if (prevSensorConnectionState != newSensorConnectionState) {
                notifySensorConnectionStateChanged(newSensorConnectionState);
            }
        }
        return true;
    }

    /**
     * Helpers are told before the device observer.
     */
    private void notifySensorConnectionStateChanged(@NonNull SensorConnectionState sensorConnectionState) {
        for (CharacteristicHelper helper : mHelpers.values()) {
            helper.onDeviceConnectionStateChanged(sensorConnectionState);
        }
        getObserver().onDeviceConnectionStateChanged(this, sensorConnectionState);
    }

    /**
     * The release is posted, so the library call runs later on mThread, outside the caller's hold
     * on mustLock; its duration is logged.
     */
    private void releaseAccess(@NonNull final AntPluginPcc antPluginPcc) {
        final String className = className(antPluginPcc);
        L().i(">> Thread releaseAccess in releaseAccess", className);
        mThread.post(new Runnable() {
            @Override
            public void run() {
                L().i("<< Thread releaseAccess in releaseAccess", className);
                L().i(">> PCC releaseAccess", className);
                final long funcMs = TimePeriod.upTimeMs();
                antPluginPcc.releaseAccess();
                L().v("releaseAccess took", TimePeriod.upTimeMs() - funcMs, "ms");
            }
        });
    }

    @NonNull
    private static String className(@Nullable AntPluginPcc antPluginPcc) {
        if (antPluginPcc != null) {
            return antPluginPcc.getClass().toString();
        } else {
            return "null";
        }
    }
}
