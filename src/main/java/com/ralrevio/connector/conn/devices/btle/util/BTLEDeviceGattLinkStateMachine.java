/*
 * Drives the GATT link to one Bluetooth LE device through a state machine: it connects, discovers
 * services, recovers after errors and disconnects when the user asks. Events come from three
 * sources. The public API raises them through the constructor's connect, disconnect and interupt.
 * A one-second poll timer drives timeouts and connect attempts. GATT callbacks are re-posted to a
 * handler and then turned into events. handleEvent reads the current state and passes the event to
 * that state's handler, which may call gotoState; gotoState resets the poll count, restarts the
 * timer and queues the matching observer callback. State, poll count and the BluetoothGatt live
 * together in LinkData and are accessed under its lock.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class BTLEDeviceGattLinkStateMachine {

    /**
     * NULL exists only until the constructor's USER_CONNECT. USER_DISCONNECTED is terminal, since
     * every event there is only logged and polling stops on entering it. RECOVERING is entered
     * only through reportError and leads back to WAIT_CONNECT once its poll count reaches the
     * recovery time.
     */
    public enum State {
        NULL, WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED, USER_DISCONNECTING, USER_DISCONNECTED, RECOVERING
    }

    /**
     * USER_ events come from the public API. GATT_ events come from gattCallback after its status
     * and new state are sorted into OK and NOK. POLL comes from pollRunnable once per second.
     */
    private enum Event {
        USER_CONNECT,
        GATT_CONN_OK,
        GATT_CONN_NOK,
        GATT_DISCONN_OK,
        GATT_DISCONN_NOK,
        GATT_SERVICES_DISCOVERED,
        POLL,
        USER_DISCONNECT;
    }

    /**
     * Every method here is invoked from a Runnable posted to callbackHandler, never inside a
     * BluetoothGatt callback or inside a public call, so implementations run on the looper thread
     * that built the state machine.
     */
    public interface Observer {

        /**
         * Queued on entering WAIT_CONNECT and also on entering RECOVERING, so after an error the
         * observer sees connecting again just before onDeviceError.
         */
        public void onDeviceConnecting();

        /**
         * Queued on entering CONNECTED_DISCOVERED; it runs after the onServicesDiscovered call of
         * the same discovery.
         */
        public void onDeviceConnected();

        public void onDeviceDisconnecting();

        public void onDeviceDisconnected();

        /**
         * Only for characteristics that BTLECharacteristic.create accepts; the others are logged
         * and dropped.
         */
        public void onCharacteristicChanged(BTLECharacteristic characteristic);

        /**
         * Callback indicating the result of a characteristic read operation.
         * 
         * @param characteristic The characteristic that was read.
         * @param success true if the read operation was completed successfully.
         */
        public void onCharacteristicRead(BTLECharacteristic characteristic, boolean success);

        /**
         * Callback indicating the result of a characteristic write operation.
         * 
         * @param characteristic Characteristic that was written to the associated remote device.
         * @param success true if the write operation was completed successfully.
         */
        public void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success);

        /**
         * Callback indicating the result of a descriptor read operation.
         * 
         * @param descriptor Descriptor that was read from the associated remote device.
         * @param success true if the read operation was completed successfully.
         */
        public void onDescriptorRead(BTLEDescriptor descriptor, boolean success);

        /**
         * Callback indicating the result of a descriptor write operation.
         * 
         * @param descriptor Descriptor that was written to the associated remote device.
         * @param success true if the write operation was completed successfully.
         */
        public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success);

        /**
         * Callback reporting the RSSI for a remote device connection. This callback is triggered in response
         * to the {@link BluetoothGatt#readRemoteRssi} function.
         * 
         * @param rssi The RSSI value for the remote device
         */
        public void onReadRemoteRssi(int rssi);

        /**
         * Carries only the services that BTLEService.create accepted, and is also called when
         * discovery failed, with success false.
         */
        public void onServicesDiscovered(List<BTLEService> btleServices, boolean success);

        /**
         * Called on each poll while in the connected state.
         */
        public void onConnectedPoll(long pollCount);

        /**
         * Queued by reportError right after the move to RECOVERING, so the link is already
         * recovering when this runs.
         */
        public void onDeviceError(SensorConnectionError error);

    }

    private final Observer observer;

    private final BluetoothDevice device;

    private final Context context;

    private final Logger logger;

    /**
     * new Handler() binds to the looper of the thread that constructs this object, so the poll
     * timer runs on that thread. schedulePoll clears this handler before each post, so at most one
     * poll is pending.
     */
    private final Handler pollHandler = new Handler();

    /**
     * Also bound to the constructing thread's looper. Every observer call and every GATT callback
     * is posted here, so they run in post order off the Bluetooth callback thread. It is kept
     * apart from pollHandler so that clearing the poll queue never drops a pending observer call.
     */
    private final Handler callbackHandler = new Handler();

    // ---------------------------------------------------------------------------------------
    // The below must only be accessed when synchronized(linkData)
    // ---------------------------------------------------------------------------------------

    private static class LinkData {

        /**
         * The constructor moves this to WAIT_CONNECT at once.
         */
        State state = State.NULL;

        /**
         * Counts the polls handled since the current state was entered. gotoState sets it to 0 and
         * each POLL adds 1 before the timeout checks, so the first poll in a state sees 1.
         */
        long pollCount = 0;

        /**
         * Marks when the current state was entered; gotoState uses it to report how long the old
         * state lasted.
         */
        long stateEnteredMillis = System.currentTimeMillis();

        /**
         * Set only after a successful connectGatt and cleared on close; the callbacks compare
         * against it to drop reports from a closed connection.
         */
        BluetoothGatt gatt;

        /**
         * Number of polls spent in RECOVERING before the GATT is closed and a new connect is
         * tried. interupt lowers it, and each finished recovery puts it back to 10.
         */
        int recoveryTimeSec = 10;
    }

    /**
     * Serves as both the holder and the lock for all LinkData fields; getState,
     * incrementPollCount, gotoState and the gatt accessors each synchronize on it.
     */
    private final LinkData linkData = new LinkData();

    // CAUTION: Accessing (reading or writing) linkData.gatt should always be accompanied by
    // synchronized (linkData) otherwise there is a good chance of a race.

    // ---------------------------------------------------------------------------------------

    private static class ConnectGate { // GATT connect lock

        /**
         * Holds the gate's owner, or null when the gate is free. Ownership is checked with equals,
         * which this class does not override, so identity decides.
         */
        private BTLEDeviceGattLinkStateMachine owner;

        /**
         * Time of the last grant, used only to expire a holder after 30 s.
         */
        private long lockTimeMillis;

        /**
         * Grants the gate when it is free, when the requester already holds it, or when the holder
         * has had it for 30000 ms or more. Example: A takes it at t=0. B asks at t=12 s, gets
         * false and retries on its next poll. B asks again at t=31 s and takes it over. A's later
         * release then changes nothing, because A no longer owns the gate.
         */
        synchronized boolean tryAcquire(BTLEDeviceGattLinkStateMachine requester) {
            if (owner == null) {
                owner = requester;
                lockTimeMillis = System.currentTimeMillis();
                return true;
            } else if (owner.equals(requester)) {
                return true;
            } else {
                // The expiry keeps an instance that never reaches a releasing state from blocking
                // every other device.
                if (System.currentTimeMillis() - lockTimeMillis >= 30000) {
                    owner = requester;
                    lockTimeMillis = System.currentTimeMillis();
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Frees the gate only for its current owner, so a holder whose gate was taken over cannot
         * free it under the new owner.
         */
        synchronized void release(BTLEDeviceGattLinkStateMachine releaser) {
            if (releaser.equals(owner)) {
                owner = null;
                lockTimeMillis = 0;
            }
        }
    }

    /**
     * One gate is shared by every instance in the process. Unless the 30 s expiry hands it over,
     * only one device at a time is between connectGatt and a releasing state.
     */
    private final static ConnectGate sConnectLock = new ConnectGate();

    private final static Object workaroundLock = new Object();

    /**
     * Static, so one owner is shared across all links; stopWorkaroundScan compares itself with it
     * under workaroundLock.
     */
    private static BTLEDeviceGattLinkStateMachine workaroundScanOwner = null;

    /**
     * Logs finalization, pairing with the alloc-construct log so the lifetime of instances can be
     * traced.
     */
    @Override
    protected void finalize() throws Throwable {
        logger.i("alloc-finalize");
        super.finalize();
    }

    /**
     * Must be called on a thread that has a Looper, because both Handler fields are created during
     * construction.
     */
    public BTLEDeviceGattLinkStateMachine(Context context, BluetoothDevice device, Observer observer) {
        this.context = context;
        this.device = device;
        this.observer = observer;
        logger = new Logger(BTLEDeviceGattLinkStateMachine.class.getSimpleName() + " " + device.getName());
        logger.i("alloc-construct");
        // Runs synchronously: NULL moves to WAIT_CONNECT, the one-second poll starts and
        // onDeviceConnecting is queued. Field initializers, including pollRunnable and
        // gattCallback, have already run by this point.
        postEvent(Event.USER_CONNECT);
    }

    /**
     * Reads under the linkData lock so any thread sees the latest state.
     */
    public State getState() {
        synchronized (linkData) {
            return linkData.state;
        }
    }

    /**
     * Uses a recovery time of three polls before the next connect attempt.
     */
    public void interupt() {
        interupt(3);
    }

    /**
     * Forces the link into recovery with sleepTimeSec polls before reconnecting. Unlike a recovery
     * poll, this also closes the GATT at once, so the next connect starts with no stored GATT.
     */
    public void interupt(int sleepTimeSec) {
        logger.i("interupt");
        // After a user disconnect, recovering would reconnect against the user's request.
        if (getState() == State.USER_DISCONNECTING || getState() == State.USER_DISCONNECTED) {
            logger.w("interupt ignored in", getState());
            return;
        }
        // Set before reportError so the RECOVERING polls that follow already use it. With the
        // default of 3, polls 1 and 2 only disconnect, and poll 3 closes and returns to
        // WAIT_CONNECT.
        setRecoveryTime(sleepTimeSec);

        // Closing clears the stored GATT, so any later callback from this connection fails the
        // gatt check in gattCallback and is dropped.
        disconnectAndClose(true, true);
        reportError(HardwareConnectorEnums.SensorConnectionError.BTLE_DISABLED);
    }

    /**
     * @return true if the device is connected and its services have been discovered.
     */
    public boolean isConnected() {
        return getState() == State.CONNECTED_DISCOVERED;
    }

    public void disconnect() {
        logger.i(">> disconnect");
        // Runs on the caller's thread: postEvent calls handleEvent directly and does not post to a
        // handler.
        postEvent(Event.USER_DISCONNECT);
    }

    /**
     * Reads the new count inside the same lock as the increment, so the caller's timeout check
     * uses exactly its own poll. It also sets the log prefix to the state and count.
     */
    private long incrementPollCount() {
        final long pollCount;
        synchronized (linkData) {
            linkData.pollCount++;
            logger.setPrefix(getState().toString() + " " + Long.toString(linkData.pollCount));
            pollCount = linkData.pollCount;
        }
        return pollCount;
    }

    private long getRecoveryTime() {
        synchronized (linkData) {
            return linkData.recoveryTimeSec;
        }
    }

    private void setRecoveryTime(int sec) {
        logger.d("setRecoveryTime", sec);
        synchronized (linkData) {
            linkData.recoveryTimeSec = sec;
        }
    }

    /**
     * Despite the name, runs the event synchronously on the current thread with a null parameter.
     * Only GATT_CONN_NOK and GATT_SERVICES_DISCOVERED reach handleEvent with a status.
     */
    private void postEvent(final Event event) {
        handleEvent(event, null);
    }

    /**
     * Dispatches on the state read once at entry, and each handler decides any transition. The
     * switch has no default, so a State without a case here silently ignores every event.
     */
    private void handleEvent(final Event event, final Object param) {
        final State state = getState();

        // POLL arrives every second in every active state, so it is left out of the debug log.
        if (event != Event.POLL) { // CONSIDER handle the POLL logging centrally
            logger.d("handleEvent", event, "in", state);
        }

        switch (state) {
        case NULL:
            handleNullState(event, param);
            break;
        case WAIT_CONNECT:
            handleWaitConnect(event, param);
            break;
        case CONNECTING:
            handleConnecting(event, param);
            break;
        case DISCOVERING:
            handleDiscovering(event, param);
            break;
        case CONNECTED_DISCOVERED:
            handleConnected(event, param);
            break;
        case USER_DISCONNECTING:
            handleDisconnecting(event, param);
            break;
        case USER_DISCONNECTED:
            handleDisconnected(event, param);
            break;
        case RECOVERING:
            handleRecovering(event, param);
            break;
        }
    }

    /**
     * NULL exists only inside the constructor before its USER_CONNECT. Any event other than
     * USER_CONNECT or POLL therefore throws an AssertionError.
     */
    private void handleNullState(final Event event, @SuppressWarnings("unused") final Object param) {
        switch (event) {
        case USER_CONNECT: // Initial state
            gotoState(State.WAIT_CONNECT);
            break;

        case GATT_CONN_OK:
            throwUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            throwUnexpectedEvent(event);
            break;

        case GATT_DISCONN_OK:
            throwUnexpectedEvent(event);
            break;

        case GATT_DISCONN_NOK:
            throwUnexpectedEvent(event);
            break;

        case GATT_SERVICES_DISCOVERED:
            throwUnexpectedEvent(event);
            break;

        case POLL:
            incrementPollCount();
            break;

        case USER_DISCONNECT:
            throwUnexpectedEvent(event);
            break;
        }
    }

    /**
     * Only POLL and USER_DISCONNECT act here; a connect is retried on each poll until Bluetooth is
     * on and the gate is granted.
     */
    private void handleWaitConnect(final Event event, @SuppressWarnings("unused") final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_DISCONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            incrementPollCount();

            // With Bluetooth off, the attempt is skipped and retried a second later. No error is
            // reported, so the link stays in WAIT_CONNECT.
            if (!isBluetoothEnabled()) {
                logger.e("Bluetooth not enabled");
                break;
            }

            // The gate is held from here until the link reaches CONNECTED_DISCOVERED, RECOVERING
            // or USER_DISCONNECTING, so it covers both connect and discovery.
            if (sConnectLock.tryAcquire(this)) { // Prevents more than one GATT connect at a time
                logger.d("sConnectLock: Allowed to connect");
                try {
                    // autoConnect is false, which requests a direct connection; the outcome
                    // arrives later through gattCallback.onConnectionStateChange.
                    final BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);

                    if (gatt != null) {
                        logger.i(">> GATT connectGatt() OK");
                        // setBluetoothGatt asserts that no GATT is stored yet. The GATT is stored
                        // before the state changes so that incoming callbacks match it.
                        setBluetoothGatt(gatt);
                        gotoState(State.CONNECTING);
                    } else {
                        logger.e(">> GATT connectGatt() FAILED");
                        // Keeps the stored GATT null. reportError then moves to RECOVERING, which
                        // releases the gate, and recovery later returns here for another try.
                        setBluetoothGatt((BluetoothGatt) null);
                        reportError(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
                    }
                } catch (Exception e) {
                    logger.e(">> GATT connectGatt() THREW EXCEPTION");
                    e.printStackTrace();
                    setBluetoothGatt((BluetoothGatt) null);
                    reportError(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
                }

            } else {
                // Another device holds the gate, so this link tries again on its next poll; the
                // gate expires after 30 s if it is never released.
                logger.v("sConnectLock: Cannot connect at this time");
            }
            break;

        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    private void handleConnecting(final Event event, final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        // Service discovery starts only after the connect is confirmed; its result comes back as
        // GATT_SERVICES_DISCOVERED.
        case GATT_CONN_OK:
            if (getBluetoothGatt().discoverServices()) {
                logger.i(">> GATT discoverServices() OK");
                gotoState(State.DISCOVERING);
            } else {
                logger.e(">> GATT discoverServices() FAIL");
                reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
            }
            break;

        case GATT_CONN_NOK:
            // param is the GATT status Integer from onConnectionStateChange. Apart from
            // GATT_SERVICES_DISCOVERED, every other event passes null, so this cast is only valid
            // for GATT_CONN_NOK here.
            reportError(GattStatusErrorMapper.toSensorConnectionError((Integer) param));
            break;

        // Any disconnect before discovery is reported as unexpected, which sends the link into
        // recovery.
        case GATT_DISCONN_OK:
            reportError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;

        case GATT_DISCONN_NOK:
            reportError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            final long pollCount = incrementPollCount();
            // Allows about 20 s at one poll per second: polls 5, 10 and 15 log progress, and poll
            // 20 gives up.
            if (pollCount >= 20) { // CONSIDER changing timeouts ?
                logger.e(getState(), "TIMEOUT");
                reportError(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
            } else if (pollCount % 5 == 0) {
                logger.d("Still connecting...");
            }
            break;

        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    /**
     * Waits for onServicesDiscovered after discoverServices. A failed connect report or any
     * disconnect here counts as a lost connection.
     */
    private void handleDiscovering(final Event event, final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_DISCONN_OK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_DISCONN_NOK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_SERVICES_DISCOVERED:
            // param is the boxed status from gattCallback.onServicesDiscovered; any status other
            // than GATT_SUCCESS sends the link to recovery.
            if ((Integer) param == BluetoothGatt.GATT_SUCCESS) {
                gotoState(State.CONNECTED_DISCOVERED);
            } else {
                reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
            }
            break;

        case POLL:

            final long pollCount = incrementPollCount();

            // Uses the same 20-poll limit as CONNECTING, counted afresh from entering DISCOVERING.
            if (pollCount >= 20) { // CONSIDER changing timeouts ?
                logger.e(getState(), "TIMEOUT");
                reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
            } else if (pollCount % 5 == 0) {
                logger.d("Still discovering...");
            }
            break;

        case USER_DISCONNECT:
            startUserDisconnect();

            break;
        }
    }

    /**
     * The link stays in this steady state until a GATT connection report other than success, or a
     * user disconnect.
     */
    private void handleConnected(final Event event, final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_DISCONN_OK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_DISCONN_NOK:
            reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            final long pollCount = incrementPollCount();

            // The count is captured in a final local, so the queued callback reports this poll's
            // number even if more polls run before it.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onConnectedPoll(pollCount);
                }
            });
            break;

        case USER_DISCONNECT:
            startUserDisconnect();
            break;
        }
    }

    /**
     * Either disconnect report, or the timeout, finishes by closing the GATT and entering
     * USER_DISCONNECTED.
     */
    private void handleDisconnecting(final Event event, @SuppressWarnings("unused") final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_DISCONN_OK:
            finishDisconnect();
            break;

        case GATT_DISCONN_NOK:
            finishDisconnect();
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            final long pollCount = incrementPollCount();

            // Gives up after 10 polls, about 10 s, and closes anyway, so a missing disconnect
            // callback still ends in USER_DISCONNECTED.
            if (pollCount >= 10) { // CONSIDER changing timeouts ?
                logger.e(getState(), "TIMEOUT");
                finishDisconnect();
            } else if (pollCount % 5 == 0) {
                logger.d("Still disconnecting...");
            }
            break;

        case USER_DISCONNECT:
            logUnexpectedEvent(event);
            break;
        }
    }

    /**
     * All polling has stopped and every event is only logged; nothing leaves this state, so a new
     * connection needs a new instance.
     */
    private void handleDisconnected(final Event event, final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_DISCONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            logUnexpectedEvent(event);
            break;

        case USER_DISCONNECT:
            logUnexpectedEvent(event);
            break;
        }
    }

    private void handleRecovering(final Event event, @SuppressWarnings("unused") final Object param) {
        switch (event) {
        case USER_CONNECT:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_OK:
            logUnexpectedEvent(event);
            break;

        case GATT_CONN_NOK:
            logUnexpectedEvent(event);
            break;

        // Expected here, because each recovery poll asks for a disconnect, so it is ignored
        // without logging.
        case GATT_DISCONN_OK:
            break;

        case GATT_DISCONN_NOK:
            logUnexpectedEvent(event);
            break;

        case GATT_SERVICES_DISCOVERED:
            logUnexpectedEvent(event);
            break;

        case POLL:
            final long pollCount = incrementPollCount();

            // While the count is under the recovery time, each poll repeats disconnect without
            // close. Example with the default of 10: polls 1 to 9 disconnect. Poll 10 closes and
            // moves to WAIT_CONNECT, and the next poll there tries connectGatt again.
            if (pollCount < getRecoveryTime()) {
                disconnectAndClose(true, false);
            } else {
                logger.e(getState(), "TIMEOUT");

                // Closing clears the stored GATT, which setBluetoothGatt requires before the next
                // connectGatt result can be stored.
                disconnectAndClose(true, true);
                gotoState(State.WAIT_CONNECT);
                // Restored after the move, so a time shortened by interupt applies to one recovery
                // only.
                setRecoveryTime(10);
            }
            break;

        case USER_DISCONNECT:
            // Acts only when this instance is workaroundScanOwner.
            stopWorkaroundScan();
            startUserDisconnect();
            break;
        }
    }

    // --------------------------------------------------------------------------------------------
    // State transition
    // --------------------------------------------------------------------------------------------

    private void gotoState(final State newState) {
        // When newState differs, this resets the poll count, records the entry time and queues the
        // matching observer callback. Calling it with the current state only restarts the poll
        // timer.
        final long stateDurationMillis;
        final State oldState;
        final long nowMillis = System.currentTimeMillis();

        synchronized (linkData) {
            oldState = linkData.state;

            // A same-state call does not reset pollCount, so a repeated reportError in RECOVERING
            // keeps counting toward the recovery time.
            if (oldState != newState) {
                logger.i("gotoState", oldState, ">>", newState);
                linkData.state = newState;
                linkData.pollCount = 0;
                stateDurationMillis = nowMillis - linkData.stateEnteredMillis;
                linkData.stateEnteredMillis = nowMillis;

                logger.setPrefix(getState().toString() + " 0");
            } else {
                stateDurationMillis = 0;
            }
        }

        // Runs on every call, dropping any pending poll and starting a fresh one-second wait.
        schedulePoll();

        // These are the states that end a connect attempt, so the gate is handed back here;
        // release does nothing for an instance that does not hold it.
        if (newState.equals(State.CONNECTED_DISCOVERED) || newState.equals(State.RECOVERING)
                || newState.equals(State.USER_DISCONNECTING)) {
            logger.d("sConnectLock: release");
            sConnectLock.release(this);
        }

        // schedulePoll posted nothing in this state; clearing the handler once more ensures no
        // further POLL arrives.
        if (newState.equals(State.USER_DISCONNECTED)) {
            pollHandler.removeCallbacksAndMessages(null);

            // This is only a hint; the runtime is not forced to collect.
            System.gc(); // CONSIDER something better when this link state machine is fully throw away

            // TODO If disconnecting clean up the state machine to be reused again
        }

        // Observer callbacks and the timing report happen only on a real change, so a repeated
        // gotoState never notifies twice.
        if (oldState != newState) {
            callbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    switch (newState) {
                    case NULL:
                        break;
                    case WAIT_CONNECT:
                        observer.onDeviceConnecting();
                        break;
                    case CONNECTING:
                        break;
                    case DISCOVERING:
                        break;
                    case CONNECTED_DISCOVERED:
                        observer.onDeviceConnected();
                        break;
                    case USER_DISCONNECTING:
                        observer.onDeviceDisconnecting();
                        break;
                    case USER_DISCONNECTED:
                        observer.onDeviceDisconnected();
                        break;
                    case RECOVERING:

                        // RECOVERING is reported as connecting, because the machine will try to
                        // connect again by itself.
                        observer.onDeviceConnecting();
                        break;
                    }
                }
            });

            // Reports how long the old state lasted, from its stateEnteredMillis to now.
            GoogleAnalytics.btConnectionStateTimes(context, oldState.toString(), stateDurationMillis);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Poll timer
    // --------------------------------------------------------------------------------------------

    private final Runnable pollRunnable = new Runnable() {
        // Each run handles one POLL and then schedules the next, so the period is about one second
        // plus the handling time.
        @Override
        public void run() {
            postEvent(Event.POLL);
            schedulePoll();
        }
    };

    /**
     * Replaces any pending poll instead of adding one. In USER_DISCONNECTED nothing is posted,
     * which ends the loop.
     */
    private void schedulePoll() {
        pollHandler.removeCallbacksAndMessages(null);
        if (!getState().equals(State.USER_DISCONNECTED)) {
            pollHandler.postDelayed(pollRunnable, 1000);
        }
    }

    // --------------------------------------------------------------------------------------------
    // GATT
    // --------------------------------------------------------------------------------------------

    private void disconnectAndClose(boolean disconnect, boolean close) {
        // Works on the reference read once under the lock. Disconnect alone keeps the GATT stored,
        // so its disconnect callback still passes the gatt check; close also drops it, after which
        // its callbacks are ignored.
        final BluetoothGatt gatt = getBluetoothGatt();
        if (gatt != null) {
            if (disconnect) {
                logger.i(">> GATT disconnect()");
                gatt.disconnect();
            }
            // A closed GATT is not reused, so the field is cleared and a later connect stores a
            // new one.
            if (close) {
                logger.i(">> GATT close()");
                gatt.close();
                setBluetoothGatt(null);
            }
        } else {
            logger.w("doGattDisconnectClose: BluetoothGatt is null");
        }
    }

    private void finishDisconnect() {
        // Closes at once, so no further callbacks from this connection are handled, then enters
        // the terminal state.
        disconnectAndClose(true, true);
        gotoState(State.USER_DISCONNECTED);
    }

    private void startUserDisconnect() {
        // Disconnects without closing, so the GATT stays stored and the resulting disconnect
        // callback can reach handleDisconnecting and finish the job.
        disconnectAndClose(true, false);
        gotoState(State.USER_DISCONNECTING);
    }

    // --------------------------------------------------------------------------------------------
    // Observer
    // --------------------------------------------------------------------------------------------

    private void reportError(final SensorConnectionError error) {
        // The state change comes first and both callbacks go through callbackHandler, so the
        // observer sees onDeviceConnecting (when the state changed) before onDeviceError. Entering
        // RECOVERING also releases the connect gate.
        gotoState(State.RECOVERING);
        callbackHandler.post(new Runnable() {

            @Override
            public void run() {
                observer.onDeviceError(error);
            }
        });
    }

    // --------------------------------------------------------------------------------------------
    // Misc
    // --------------------------------------------------------------------------------------------

    private void stopWorkaroundScan() {
        // Claims and clears ownership under the lock, then stops the scan outside it. An instance
        // that is not the owner returns without touching the adapter.
        synchronized (workaroundLock) {
            if (equals(workaroundScanOwner)) {
                workaroundScanOwner = null;
            } else {
                return;
            }
        }
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();

        // stopLeScan identifies the scan by its callback object, so the same emptyScanCallback
        // instance is passed each time.
        if (adapter != null && adapter.isEnabled()) {
            logger.d("doStopWorkaroundScan stopping scan");
            adapter.stopLeScan(emptyScanCallback);
        } else {
            logger.e("doStopWorkaroundScan BT is not enabled");
        }
    }

    private boolean isBluetoothEnabled() {
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        // True only when the device has an adapter and that adapter is on.
        return adapter != null && adapter.isEnabled();
    }

    // --------------------------------------------------------------------------------------------
    // Error
    // --------------------------------------------------------------------------------------------

    private void logUnexpectedEvent(Event event) {
        // In every state except NULL, unexpected events are only logged, never thrown.
        logger.e("Unexpected event", event, "in state", getState());
    }

    private void throwUnexpectedEvent(Event event) {
        // Used only from NULL, where any such event means the constructor's event order was
        // broken.
        throw new AssertionError("Unexpected event " + event + " in state " + getState());
    }

    // --------------------------------------------------------------------------------------------
    // BluetoothGatt
    // --------------------------------------------------------------------------------------------

    public BluetoothGatt getBluetoothGatt() {
        synchronized (linkData) {
            // Null before the first successful connectGatt and after each close.
            return linkData.gatt;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    private void setBluetoothGatt(BluetoothGatt gatt) {
        synchronized (linkData) {
            if (gatt != null) {
                // A new non-null GATT may be stored only after the previous one was closed and
                // cleared; otherwise the JUnit assertion throws.
                Assert.assertNull(linkData.gatt);
            } // else is closed
            linkData.gatt = gatt;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter.LeScanCallback
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final LeScanCallback emptyScanCallback = new LeScanCallback() {

        // Does nothing; its only role is to identify the scan passed to stopLeScan.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // GATT CALLBACK
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override // BluetoothGattCallback
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Every callback below first drops reports from any BluetoothGatt other than the
            // stored one, which includes connections already closed, then posts its work to
            // callbackHandler.
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onCharacteristicChanged unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

                    // A null from create means there is no BTLECharacteristic type for this UUID,
                    // so the change is logged instead of forwarded.
                    if (btleCharacteristic != null) {
                        logger.v("<< GATT onCharacteristicChanged", btleCharacteristic);
                        observer.onCharacteristicChanged(btleCharacteristic);
                    } else {
                        logger.e("<< GATT onCharacteristicChanged characteristic not supported",
                                characteristic.getUuid());
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onCharacteristicRead unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

                    if (btleCharacteristic != null) {
                        // Any status other than GATT_SUCCESS reaches the observer as success
                        // false; the raw status goes only to the log.
                        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                        logger.ve(success, "<< GATT onCharacteristicRead", ToString.gattStatus(status),
                                btleCharacteristic);
                        observer.onCharacteristicRead(btleCharacteristic, success);
                    } else {
                        logger.e("<< GATT onCharacteristicRead characteristic not supported", characteristic.getUuid());
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onCharacteristicWrite unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(characteristic);

                    if (btleCharacteristic != null) {
                        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                        logger.ve(success, "<< GATT onCharacteristicWrite", ToString.gattStatus(status),
                                btleCharacteristic);
                        observer.onCharacteristicWrite(btleCharacteristic, success);
                    } else {
                        logger.e("<< GATT onCharacteristicWrite characteristic not supported", characteristic.getUuid());
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Dropped reports still log their status and connection state.
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onConnectionStateChange unexpected GATT", ToString.gattStatus(status),
                        ToString.gattConnectionState(newState));
                return;
            }

            logger.i("<< GATT onConnectionStateChange", ToString.gattStatus(status), ToString.gattConnectionState(newState));

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only CONNECTED and DISCONNECTED become events; intermediate states such as
                    // connecting are ignored.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            postEvent(Event.GATT_CONN_OK);
                        } else {
                            // The status is boxed into the event param. Of the connection events,
                            // only GATT_CONN_NOK carries one, and only handleConnecting reads it.
                            handleEvent(Event.GATT_CONN_NOK, status);
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // Every state handler except RECOVERING treats GATT_DISCONN_OK and
                        // GATT_DISCONN_NOK alike.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            postEvent(Event.GATT_DISCONN_OK);
                        } else {
                            postEvent(Event.GATT_DISCONN_NOK);
                        }
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onDescriptorRead unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTLEDescriptor moduleDescriptor = BTLEDescriptor.create(descriptor);

                    // Descriptors without a BTLEDescriptor type are logged and not forwarded;
                    // supported ones report success from the status.
                    if (moduleDescriptor != null) {
                        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                        logger.ve(success, "<< GATT onDescriptorRead", moduleDescriptor);
                        observer.onDescriptorRead(moduleDescriptor, success);
                    } else {
                        logger.e("<< GATT onDescriptorRead descriptor not supported", descriptor.getUuid());
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onDescriptorWrite unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    BTLEDescriptor moduleDescriptor = BTLEDescriptor.create(descriptor);

                    if (moduleDescriptor != null) {
                        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                        logger.ve(success, "<< GATT onDescriptorWrite", moduleDescriptor, status);
                        observer.onDescriptorWrite(moduleDescriptor, success);
                    } else {
                        logger.e("<< GATT onDescriptorWrite descriptor not supported", descriptor.getUuid());
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onReadRemoteRssi unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    logger.ve(success, "<< GATT onReadRemoteRssi", ToString.gattStatus(status), rssi);
                    // A failed RSSI read is only logged, and the observer hears nothing for it.
                    if (success) {
                        observer.onReadRemoteRssi(rssi);
                    }
                }
            });
        }

        @Override // BluetoothGattCallback
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (!gatt.equals(getBluetoothGatt())) {
                logger.e("<< GATT onServicesDiscovered unexpected GATT");
                return;
            }

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Handled first, so on success the state is CONNECTED_DISCOVERED before the
                    // services are built. The onDeviceConnected it queues runs after this runnable,
                    // so the observer sees onServicesDiscovered first.
                    handleEvent(Event.GATT_SERVICES_DISCOVERED, status);

                    List<BTLEService> btleServices = new ArrayList<BTLEService>();

                    // The list is built whatever the status, and services that create does not
                    // accept are skipped with a warning.
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        final BTLEService btleService = BTLEService.create(gattService);
                        logger.i("Service found ", btleService);
                        // The log line above prints the service even when create returned null.
                        if (btleService != null) {
                            btleServices.add(btleService);
                        } else {
                            logger.w("onServicesDiscovered unknown service", gattService.getUuid());
                        }
                    }

                    final boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    logger.ve(success, "<< GATT onServicesDiscovered", ToString.gattStatus(status),
                            btleServices.size(), "services");
                    // Called in every state, including when handleEvent above only logged the
                    // event as unexpected.
                    observer.onServicesDiscovered(btleServices, success);
                }
            });
        }
    };

    /**
     * Request the remote device to measure RSSI (link quality).
     */
    void requestRssiMeasurement() {
        // readRemoteRssi only starts the request, and the value arrives later in
        // gattCallback.onReadRemoteRssi. This expects a stored GATT, so it belongs to the
        // connected states.
        boolean rc = getBluetoothGatt().readRemoteRssi();
        logger.de(rc, "requestRssiMeasurement readRemoteRssi", rc ? "OK" : "FAILED");
    }

    public Context getContext() {
        return context;
    }
}
