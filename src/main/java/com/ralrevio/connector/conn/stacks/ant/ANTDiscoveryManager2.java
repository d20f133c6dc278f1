/*
 * Runs discovery of ANT sensors on one handler thread, switching between the ANT+ and Shimano
 * networks as a small state machine (Ready, AntPlus, Shimano, Recovering). Public calls and radio
 * callbacks never change state directly; they post Events through handleEvent, and the current
 * State reacts by calling setState, which runs the old state's exit and the new state's entry and
 * starts or stops a poller. Each poller tick expires sensors not heard for 20 s and posts a poll
 * event that drives the timed switching. Found sensors live in a map under mustLock and are
 * reported to the subclass callbacks on a separate handler.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The ANTDiscoveryManager instantiates, starts and stops the {@link ANTChannelManagerDiscovery} objects.
 */
abstract class ANTDiscoveryManager2 {

    // ----------------------------------------------------------
    // private - events and states
    // ----------------------------------------------------------

    private enum Event {
        /**
         * Events fed to the current State: networks_changed after the wanted set changes, poll
         * once per poller tick, discoveredCp with a sensor id as args[0], and state_entry and
         * state_exit sent only by setState.
         */
        networks_changed,
        poll,
        state_entry,
        discoveredCp,
        state_exit,
    }

    /**
     * Chooses which subclass callback notifyDiscoveryResult invokes.
     */
    private enum NotifyType {
        DISCOVERED,
        RSSI_CHANGED,
        LOST,
    }

    /**
     * Holds the data shared between the discovery thread, the poller and the radio callbacks;
     * every read or write of it is done inside synchronized (mustLock).
     */
    private class MustLock {
        /**
         * Keyed by createDeviceName, so one sensor seen on many callbacks keeps a single entry.
         */
        @NonNull
        final Map<String, ANTSensorConnectionParams> discoveredCps = new HashMap<>(); // the currently discovered sensors
        /**
         * Per-network proximity passed to each new discoverer; increaseSensitivity and
         * decreaseSensitivity step it within 0..10 after each discovery run.
         */
        @NonNull
        final Map<ANTNetworkType, Integer> proximities = new EnumMap<>(ANTNetworkType.class);
        /**
         * Created directly rather than through setState, so the initial Ready gets no state_entry
         * and the poller is not started.
         */
        @NonNull
        State state = new State_Ready();

        /**
         * Both networks begin at proximity 0.
         */
        MustLock() {
            proximities.put(ANTNetworkType.ANT_PLUS, 0);
            proximities.put(ANTNetworkType.SHIMANO, 0);
        }
    }

    /**
     * A state's handleEvent runs on the discovery thread; the shown callers discard its boolean
     * result.
     */
    private abstract class State {
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        @NonNull
        @Override
        public abstract String toString();

        abstract boolean polls();

        /**
         * ignore logs at verbose and returns true; unexpected logs at info and returns false.
         */
        boolean ignore(@NonNull Event event) {
            logger.v("handleEvent ignore", event);
            return true;
        }

        boolean unexpected(@NonNull Event event) {
            logger.i("handleEvent unexpected", event);
            return false;
        }

        /**
         * Creates a discoverer for the network with its current proximity and enters that
         * network's state if channel access is granted. If access is refused it enters Recovering
         * for 10 s on the same network, so a refused network is retried rather than dropped.
         * Returns false only when the thread has no handler.
         */
        boolean gotoNetworkNow(@NonNull ANTNetworkType networkType) {
            // Switch immediately to discovery on provided network.
            android.os.Handler handler = mThread.getHandler();
            if (handler == null) {
                Logger.assert_("gotoNetworkNow no thread handler");
                return false;
            }
            switch (networkType) {
                case ANT_PLUS: {
                    logger.i(">> DISC start AntPlus");
                    int proximity = getProximity(ANTNetworkType.ANT_PLUS);
                    ANTChannelManagerDiscovery discoverer =
                            ANTChannelManagerDiscovery.createAntPlus(mContext, mANTDiscovererParent,
                                    proximity, handler);
                    // On success, the new state's exit later releases this access.
                    if (discoverer.requestAccess()) {
                        setState(new State_AntPlus(discoverer));
                    } else {
                        logger.e("gotoAntPlus start AntPlus FAILED");
                        setState(new State_Recovering(10, ANTNetworkType.ANT_PLUS));
                    }
                    break;
                }
                case SHIMANO: {
                    logger.i(">> DISC start Shim");
                    int proximity = getProximity(ANTNetworkType.SHIMANO);
                    ANTChannelManagerDiscovery discoverer =
                            ANTChannelManagerDiscovery.createShimano(mContext, mANTDiscovererParent,
                                    proximity, handler);
                    if (discoverer.requestAccess()) {
                        setState(new State_Shimano(discoverer));
                    } else {
                        logger.e("gotoShim start Shim FAILED");
                        setState(new State_Recovering(10, ANTNetworkType.SHIMANO));
                    }
                    break;
                }
                default:
                    Logger.assert_("Unexpected network type", networkType);

            }
            return true;
        }

        /**
         * Unlike gotoNetworkNow, waits 2 s in Recovering before the named network is started.
         */
        void gotoNetworkWithRest(@NonNull ANTNetworkType networkType) {
            switch (networkType) {
                case ANT_PLUS:
                    setState(new State_Recovering(2, ANTNetworkType.ANT_PLUS));
                    break;
                case SHIMANO:
                    setState(new State_Recovering(2, ANTNetworkType.SHIMANO));
                    break;
                default:
                    Logger.assert_("Unexpected network type", networkType);
            }
        }

        boolean gotoReady() {
            return setState(new State_Ready());
        }
    }

    /**
     * Idle state: no channel held and no polling.
     */
    private class State_Ready extends State {

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // Clearing here drops found sensors without sending LOST callbacks for them.
                case state_entry:
                    logger.i("handleEvent", event, "cleaning up");
                    synchronized (mustLock) {
                        mustLock.discoveredCps.clear();
                    }
                    return true;
                case state_exit:
                    return ignore(event);
                case poll:
                    return unexpected(event);
                // ANT+ is started first when both networks are wanted; Shimano gets its turn after
                // ANT+ runs its full time.
                case networks_changed:
                    if (isWanted(ANTNetworkType.ANT_PLUS)) {
                        logger.i("handleEvent", event, "ant wanted");
                        return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                    } else if (isWanted(ANTNetworkType.SHIMANO)) {
                        logger.i("handleEvent", event, "shim wanted");
                        return gotoNetworkNow(ANTNetworkType.SHIMANO);
                    } else {
                        return ignore(event);
                    }
                case discoveredCp:
                    return unexpected(event);
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return false;
        }
    }

    /**
     * One active discovery run on a single network; the instance lives from entry to exit, so cps
     * counts distinct sensor ids reported during this run only.
     */
    private abstract class State_Discovering extends State {
        @NonNull
        final ANTChannelManagerDiscovery discoverer;
        @NonNull
        final Set<String> cps = new HashSet<>();

        State_Discovering(@NonNull ANTChannelManagerDiscovery discoverer) {
            this.discoverer = discoverer;
        }

        @NonNull
        protected abstract ANTNetworkType getNetworkType();

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case state_entry:
                    return true;
                // Releasing access before adjusting proximity; the adjusted value is read by the
                // next gotoNetworkNow, not by this run.
                case state_exit: {
                    logger.i("handleEvent", event, "stopping channel");
                    discoverer.releaseAccess();
                    int cpCount = cps.size();
                    // For example, a run that reported 3 ids raises proximity from 4 to 7, while
                    // one that reported 12 lowers it from 4 to 1.
                    if (cpCount < 10) {
                        logger.i("handleEvent", event, "cpCount", cpCount, "increaseSensitivity");
                        increaseSensitivity(getNetworkType());
                    } else {
                        logger.i("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity");
                        decreaseSensitivity(getNetworkType());
                    }
                    return true;
                }
                // Both events re-evaluate the same table, so a change to the wanted networks takes
                // effect at once instead of at the next tick.
                case networks_changed:
                case poll: {
                    // Polling restarts on entry, so this compares the poller's seconds count
                    // against the state's limit of 10 s or 4 s.
                    boolean longEnough = mPoller.getPollCountSec() >= getMaxTimeSec();
                    ANTNetworkType thisNetworkType = getNetworkType();
                    boolean thisWanted = isWanted(thisNetworkType);
                    ANTNetworkType otherNetworkType = getNextNetworkType(thisNetworkType);
                    boolean otherWanted = otherNetworkType != null;
                    logger.v("handleEvent", event,
                            "longEnough=" + longEnough,
                            "thisWanted=" + thisWanted,
                            "otherNetworkType=" + otherNetworkType
                    );
                    // Once the time is up the run ends: with another network wanted it rests 2 s
                    // and switches, with only this one wanted it rests and restarts here with new
                    // proximity, and with nothing wanted it goes to Ready.
                    if (longEnough && otherWanted && thisWanted) {
                        gotoNetworkWithRest(otherNetworkType);
                    } else if (longEnough && otherWanted && !thisWanted) {
                        gotoNetworkWithRest(otherNetworkType);
                    } else if (longEnough && !otherWanted && thisWanted) {
                        gotoNetworkWithRest(thisNetworkType);
                    } else if (longEnough && !otherWanted && !thisWanted) {
                        gotoReady();
                    } else if (!longEnough && otherWanted && thisWanted) {
                        // .. keep
                    } else if (!longEnough && otherWanted && !thisWanted) {
                        // Before the time is up the run continues while this network is still
                        // wanted; if it was dropped it leaves early for the other one, or for
                        // Ready when neither is wanted.
                        gotoNetworkWithRest(otherNetworkType);
                    } else if (!longEnough && !otherWanted && thisWanted) {
                        // .. keep
                    } else if (!longEnough && !otherWanted && !thisWanted) {
                        gotoReady();
                    } else {
                        Logger.assert_("Unexpected state combination", longEnough, thisWanted, otherWanted);
                    }
                    return true;
                }
                case discoveredCp: {
                    // args[0] is the id posted by handleResult; the Set counts a sensor seen many
                    // times once.
                    cps.add((String) args[0]);
                    return true;
                }
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }

        protected abstract long getMaxTimeSec();
    }

    /**
     * ANT+ runs last 10 s each before the switching table lets them end.
     */
    private class State_AntPlus extends State_Discovering {

        State_AntPlus(@NonNull ANTChannelManagerDiscovery discoverer) {
            super(discoverer);
        }

        @Override
        protected long getMaxTimeSec() {
            return 10;
        }

        @Override
        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.ANT_PLUS;
        }

        @NonNull
        @Override
        public String toString() {
            return "AntPlus";
        }
    }

    /**
     * Shimano runs last 4 s each.
     */
    private class State_Shimano extends State_Discovering {

        State_Shimano(@NonNull ANTChannelManagerDiscovery discoverer) {
            super(discoverer);
        }

        @Override
        protected long getMaxTimeSec() {
            return 4;
        }

        @Override
        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.SHIMANO;
        }

        @NonNull
        @Override
        public String toString() {
            return "Shimano";
        }
    }

    /**
     * Pause between runs, after a refused access (10 s) or before a switch or restart (2 s); it
     * polls to count the pause.
     */
    private class State_Recovering extends State {
        final int restTimeSec;
        @Nullable
        final ANTNetworkType networkType; // if null pick next in line

        private State_Recovering(int restTimeSec, @Nullable ANTNetworkType networkType) {
            this.restTimeSec = restTimeSec;
            this.networkType = networkType;
        }

        @NonNull
        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case state_entry:
                    logger.i("handleEvent", event, "cleaning up");
                    return true;
                case state_exit:
                    return ignore(event);
                case poll: {
                    // For example, with restTimeSec 2 the pause ends on the first tick whose count
                    // reaches 2; earlier ticks just return true.
                    if (mPoller.getPollCountSec() >= restTimeSec) {
                        if (networkType != null) {
                            logger.i("handleEvent", event, "networkType specified", networkType);
                            return gotoNetworkNow(networkType);
                        } else {
                            if (isWanted(ANTNetworkType.ANT_PLUS)) {
                                logger.i("handleEvent", event, "networkType not specified - ant wanted");
                                return gotoNetworkNow(ANTNetworkType.ANT_PLUS);
                            } else if (isWanted(ANTNetworkType.SHIMANO)) {
                                logger.i("handleEvent", event, "networkType not specified - shim wanted");
                                return gotoNetworkNow(ANTNetworkType.SHIMANO);
                            } else {
                                logger.i("handleEvent", event, "networkType not specified - nothing wanted");
                                return setState(new State_Ready());
                            }
                        }
                    } else {
                        return true;
                    }
                }
                // Only an empty wanted set ends the pause early; other changes wait until the rest
                // time passes and are checked then.
                case networks_changed: {
                    if (mNetworkTypes.isEmpty()) {
                        logger.i("handleEvent", event, "no networks got to ready");
                        return gotoReady();
                    } else {
                        return ignore(event);
                    }
                }
                case discoveredCp:
                    return unexpected(event);
                default:
                    Logger.assert_("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

        @Override
        boolean polls() {
            return true;
        }
    }

    // ----------------------------------------------------------

    @NonNull
    private static String createDeviceName(@NonNull ANTSensorType antSensorType, int deviceNumber) {
        // For example, a type key K and device number 123 give "K:123"; the same number under
        // another sensor type gives a different key.
        return antSensorType.getKey() + ":" + deviceNumber;
    }

    @NonNull
    private static String toString(@NonNull CopyOnWriteArraySet<ANTNetworkType> networkTypes) {
        // Joins the entries with spaces inside brackets; trim removes the trailing space, and an
        // empty set gives "[]".
        String str = "[";
        for (ANTNetworkType networkType : networkTypes) {
            str += networkType + " ";
        }
        return str.trim() + "]";
    }

    /**
     * The networks currently wanted for discovery.
     */
    @NonNull
    final CopyOnWriteArraySet<ANTNetworkType> mNetworkTypes = new CopyOnWriteArraySet<>();

    /**
     * Thread on which every Event and every State.handleEvent runs.
     */
    @NonNull
    private final HandlerThreadPoster mThread = new HandlerThreadPoster("ANTDiscoveryManager2", 10);
    @NonNull
    private final Logger logger = new Logger("ANTDiscoveryManager2");
    @NonNull
    private final MustLock mustLock = new MustLock();

    @NonNull
    private final Context mContext;
    @NonNull
    private final Handler mCallbackHandler = new Handler("ANTDiscoveryManager2");

    /**
     * Constructed with 1000 and runs only while a polling state is current, since setState starts
     * and stops it.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "ANTDiscoveryManager2") {

        @Override
        protected void onPoll() {
            synchronized (mustLock) {
                Iterator<Map.Entry<String, ANTSensorConnectionParams>> itr = mustLock.discoveredCps.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, ANTSensorConnectionParams> entry = itr.next();
                    assert entry != null;
                    ANTSensorConnectionParams cp = entry.getValue();
                    assert cp != null;
                    long age = cp.getRssiTime().getAgeMs();
                    // A sensor whose RSSI time is at least 20000 ms old is removed through the
                    // iterator, which avoids breaking the loop, and reported LOST.
                    if (age >= 20000) {
                        logger.w("onPoll lost", cp);
                        itr.remove();
                        notifyDiscoveryResult(NotifyType.LOST, cp);
                    }
                }
                // Dumps the found sensors only on ticks whose seconds count is a multiple of 10.
                if (mPoller.getPollCountSec() % 10 == 0) {
                    for (ANTSensorConnectionParams cp : mustLock.discoveredCps.values()) {
                        logger.d("onPoll DISC", cp);
                    }
                }
            }
            // Posted after the lock is released so the state logic runs on the discovery thread.
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    /**
     * Receives discoverer callbacks; both kinds funnel into handleResult, the first without an
     * RSSI.
     */
    @NonNull
    private final ANTChannelManagerDiscovery.Parent mANTDiscovererParent = new ANTChannelManagerDiscovery.Parent() {

        @Override
        public void onDeviceDiscovered(@NonNull ANTSensorType antSensorType, int deviceNumber,
                                       int transmissionType, boolean isConnected) {
            handleResult(antSensorType, deviceNumber, transmissionType, null);
        }

        @Override
        public void onRssiUpdate(@NonNull ANTSensorType antSensorType, int deviceNumber, int transmissionType, int rssi) {
            handleResult(antSensorType, deviceNumber, transmissionType, rssi);
        }

        void handleResult(@NonNull ANTSensorType antSensorType, int deviceNumber,
                          int transmissionType, @Nullable Integer rssi) {

            // Sensor types with no matching connector type are skipped and never listed.
            HardwareConnectorTypes.SensorType sensorType = antSensorType.getSensorType();
            if (sensorType == null) {
                logger.v("handleResult unsupported antSensorType", antSensorType);
                return;
            }

            String deviceName = createDeviceName(antSensorType, deviceNumber);

            synchronized (mustLock) {

                ANTSensorConnectionParams cp = mustLock.discoveredCps.get(deviceName);
                // A known sensor only reports RSSI_CHANGED, and only when setRssi says the value
                // changed; a repeat discovery with no RSSI sends nothing.
                if (cp != null) {
                    // Already seen this sensor
                    if (rssi != null) {
                        boolean changed = cp.setRssi(ANTServiceBinder.fixRssi(rssi));
                        if (changed) {
                            notifyDiscoveryResult(NotifyType.RSSI_CHANGED, cp);
                        }
                    }
                } else {
                    // A new sensor is stored and reported DISCOVERED, with an RSSI if this
                    // callback carried one.
                    cp = new ANTSensorConnectionParams(deviceNumber, transmissionType,
                            deviceName, antSensorType, sensorType);
                    if (rssi != null) {
                        cp.setRssi(ANTServiceBinder.fixRssi(rssi));
                    }
                    logger.i("handleResult new", cp);
                    mustLock.discoveredCps.put(deviceName, cp);
                    notifyDiscoveryResult(NotifyType.DISCOVERED, cp);
                }

                // Posted for both new and known sensors so the current run's cps count sees every
                // sensor it heard.
                handleEvent(Event.discoveredCp, cp.getId());
            }
        }
    };

    /**
     * Starting the thread here lets events be posted as soon as the object exists.
     */
    ANTDiscoveryManager2(@NonNull Context context) {
        mContext = context;
        mThread.start();
    }

    protected abstract void onDeviceDiscovered(@NonNull ConnectionParams discoveryResult);

    protected abstract void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams discoveryResult,
                                                          int rssi);

    protected abstract void onDiscoveredDeviceLost(@NonNull ConnectionParams discoveryResult);

    /**
     * Adds into the caller's set under the lock rather than exposing the map.
     */
    void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> result) {
        synchronized (mustLock) {
            result.addAll(mustLock.discoveredCps.values());
        }
    }

    /**
     * Reports whether any network is wanted, not whether a channel is open.
     */
    boolean isDiscovering() {
        return !mNetworkTypes.isEmpty();
    }

    /**
     * Reads the copy-on-write set, so state code can call it without mustLock.
     */
    boolean isWanted(@NonNull ANTNetworkType networkType) {
        return mNetworkTypes.contains(networkType);
    }

    /**
     * Refresh the discovery state to be in the ready state or not depending on the hardware state.
     *
     * @param hardwareState  the hardware state
     * @param discoveryTypes the desired connection types
     * @param results        receives the discovery result code for each handled network type
     */
    void refreshDiscoveryState(@NonNull HardwareConnectorEnums.HardwareConnectorState hardwareState,
                               @NonNull Set<HardwareConnectorTypes.NetworkType> discoveryTypes,
                               @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {
        // The wanted set is rebuilt from scratch; only HARDWARE_READY adds a network, so any other
        // state leaves discovery with nothing wanted.
        mNetworkTypes.clear();
        for (HardwareConnectorTypes.NetworkType networkType : discoveryTypes) {
            ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);
            // Types with no ANT network are skipped and get no entry in results.
            if (antNetworkType == null) {
                continue;
            }
            switch (hardwareState) {
                case HARDWARE_READY:
                    mNetworkTypes.add(antNetworkType);
                    results.put(networkType, DiscoveryResult.DiscoveryResultCode.SUCCESS);
                    break;
                case HARDWARE_NOT_SUPPORTED:
                    results.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                    break;
                case HARDWARE_NOT_ENABLED:
                    results.put(networkType, DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                    break;
                // Other hardware states leave results without an entry for that type.
                default:
                    break;
            }
        }
        String currentNws = toString(mNetworkTypes);
        logger.i("refreshDiscoveryState", hardwareState, currentNws);
        // The state machine reacts on the discovery thread after this method returns.
        handleEvent(Event.networks_changed);
    }

    /**
     * Stop discovery
     */
    void shutdown() {
        logger.i("shutdown");
        mNetworkTypes.clear();
        handleEvent(Event.networks_changed);
        // The stop is posted with a 3000 ms delay, so the networks_changed just posted, which
        // moves any active state toward Ready, runs on the thread first.
        mThread.postDelayed(new Runnable() {

            @Override
            public void run() {
                mThread.stop();
            }
        }, 3000);
    }

    /**
     * Called when a discovery run on the given network found 10 or more sensors. Adjusts the
     * proximity setting of that network so that fewer devices are discovered.
     */
    private void decreaseSensitivity(@NonNull ANTNetworkType networkType) {
        // Steps from 0 to 10, then down by 3 with a floor of 1: 0 to 10, 10 to 7, 7 to 4, 4 to 1,
        // and 1 stays 1.
        synchronized (mustLock) {
            Integer oldProximity = mustLock.proximities.get(networkType);
            int newProximity;
            if ((oldProximity == null) || (oldProximity == 0)) {
                newProximity = 10;
            } else if (oldProximity == 1) {
                newProximity = 1;
            } else {
                newProximity = Math.max(oldProximity - 3, 1);
            }
            mustLock.proximities.put(networkType, newProximity);
            logger.i("decreaseSensitivity", oldProximity, "to", newProximity);
        }
    }

    /**
     * If the 'other' network is wanted, return it, otherwise null.
     */
    @Nullable
    private ANTNetworkType getNextNetworkType(@NonNull ANTNetworkType networkType) {
        // Used by State_Discovering as both the candidate network and its wanted flag: non-null
        // means the other network is wanted.
        switch (networkType) {
            case ANT_PLUS:
                return (isWanted(ANTNetworkType.SHIMANO) ? ANTNetworkType.SHIMANO : null);
            case SHIMANO:
                return (isWanted(ANTNetworkType.ANT_PLUS) ? ANTNetworkType.ANT_PLUS : null);
            default:
                // skip this network type
                return null;
        }
    }

    /**
     * A missing entry reads as 0.
     */
    private int getProximity(@NonNull ANTNetworkType networkType) {
        synchronized (mustLock) {
            Integer proximity = mustLock.proximities.get(networkType);
            return (proximity != null ? proximity : 0);
        }
    }

    /**
     * Post an event on the discovery thread.
     *
     * @param event event
     * @param args  optional args
     */
    private void handleEvent(@NonNull final Event event, @NonNull final Object... args) {
        // Every event, from any caller, goes through the discovery thread in posting order. The
        // state is read under the lock but handled outside it, and setState takes the lock again
        // when a state changes.
        mThread.post(new Runnable() {

            @Override
            public void run() {
                State state;
                synchronized (mustLock) {
                    state = mustLock.state;
                }
                state.handleEvent(event, args);
            }
        });
    }

    /**
     * Called when a discovery run on the given network found fewer than 10 sensors. Adjusts the
     * proximity setting of that network so that more devices are discovered.
     */
    private void increaseSensitivity(@NonNull ANTNetworkType networkType) {
        // Steps up by 3 with a cap of 10 and wraps from 10 back to 0, while 0 stays 0: 1 to 4, 4
        // to 7, 7 to 10, 10 to 0.
        synchronized (mustLock) {
            Integer oldProximity = mustLock.proximities.get(networkType);
            int newProximity;
            if ((oldProximity == null) || (oldProximity == 0)) {
                newProximity = 0;
            } else if (oldProximity == 10) {
                newProximity = 0;
            } else {
                newProximity = Math.min(oldProximity + 3, 10);
            }
            mustLock.proximities.put(networkType, newProximity);
            logger.i("increaseSensitivity", oldProximity, "to", newProximity);
        }
    }

    private void notifyDiscoveryResult(@NonNull final NotifyType notifyType,
                                       @NonNull final ANTSensorConnectionParams cp) {
        // Callbacks run on mCallbackHandler, not inside mustLock or on the discovery thread.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                switch (notifyType) {
                    case DISCOVERED:
                        onDeviceDiscovered(cp);
                        break;
                    case RSSI_CHANGED:
                        // The RSSI is read when the callback runs, so it may be newer than the
                        // value that caused the post.
                        onDiscoveredDeviceRssiChanged(cp, cp.getRssi());
                        break;
                    case LOST:
                        onDiscoveredDeviceLost(cp);
                        break;
                }
            }
        });
    }

    private boolean setState(@NonNull State state) {
        synchronized (mustLock) {
            // Exit and entry run here synchronously, not posted, so the old state's teardown (such
            // as releasing its channel) finishes before the new state starts.
            mustLock.state.handleEvent(Event.state_exit);
            logger.i("setState", mustLock.state, "to", state);
            mustLock.state = state;
            logger.setPrefix(state.toString());
            // Polling states restart the poller on each entry, so ticks are counted from the
            // switch.
            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
            mustLock.state.handleEvent(Event.state_entry);
        }
        return true;
    }
}
