/*
 * Runs a multi-step connection-confirmation handshake over the connection control point
 * characteristic and reports its state to listeners. requestConfirmation takes exclusive mode on
 * the characteristic, stores the role and names, and writes an init request. processPacket then
 * answers each good device reply with the next write (app UUID, device name, app name, confirm),
 * checking it against the connection id the device assigned. A device notification then moves the
 * state to ACCEPTED or REJECTED, and errors move it to FAILED. A watchdog fails the procedure when
 * a setup step goes unanswered too long. All shared fields live in ML and are accessed under its
 * lock.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {

    @NonNull
    private static final Logger L = new Logger("WCCP_Helper");

    /**
     * Owner key used both when requesting exclusive mode and when releasing it in doStateChange.
     */
    @NonNull
    private static final String EXCLUSIVE_MODE_ID = "WCCP_Helper";

    /**
     * Consider the confirmation procedure as failed if the device does not respond
     * to a setup message within this long.
     */
    private static final int MESSAGE_TIMEOUT_MS = 30 * 1000;

    /**
     * How often the watchdog runs its timeout check against MESSAGE_TIMEOUT_MS (30 * 1000 = 30000
     * ms).
     */
    private static final int WATCHDOG_POLL_PERIOD_MS = 1000;

    /**
     * Procedure state guarded by the ML lock: the request parameters, the last error, the
     * connection id the device assigned, and the current State.
     */
    private static class MustLock {
        ConfirmConnection.Role role;
        String deviceName;
        UUID appUuid;
        String appName;
        ConfirmConnection.Error error;

        /**
         * Stays -1 until the device's init reply supplies an id. Later replies and the final
         * notification are compared against it.
         */
        int connectionId = -1;

        @NonNull
        State state = State.READY;

        /**
         * Whether a procedure is in progress, as decided by the State enum's isBusy. It gates new
         * requests, device replies and the watchdog.
         */
        boolean running() {
            return state.isBusy();
        }
    }

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final MustLock ML = new MustLock();

    // Fails the procedure when the device stops responding during setup
    @NonNull
    private final RunPoller mWatchDog = RunPoller.main(WATCHDOG_POLL_PERIOD_MS, "WCCP_Helper", new Runnable() {
        @Override
        public void run() {
            // Holding ML keeps the running check and the FAILED transition from interleaving with
            // processPacket handling a reply.
            synchronized (ML) {
                if (ML.running()) {
                    // Each successful setup step calls resetPollCount, so the limit applies to one
                    // unanswered message rather than to the whole procedure.
                    long pollTimeMs = mWatchDog.getPollCountMs();
                    if (pollTimeMs > MESSAGE_TIMEOUT_MS) {
                        L.e("onPoll TIMEOUT");
                        doStateChange(State.FAILED, Error.TIMEOUT);
                    }
                } else {
                    // Reached when the state stopped being busy without the poller being stopped,
                    // for example after onDeviceNotConnected resets it to READY. The poller then
                    // stops itself.
                    L.e("onPoll unexpected poll while not running");
                    mWatchDog.stop();
                }
            }
        }
    });

    public WCCP_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
        // Only the connection control point is accepted. Any other type fails at construction.
        if (!characteristic.equals(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic type " + characteristic);
        }
    }

    // /////////////////////////////////////////////////////
    // ConfirmConnection
    // /////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public String getAppName() {
        synchronized (ML) {
            return ML.appName;
        }
    }

    @Override
    public UUID getAppUuid() {
        synchronized (ML) {
            return ML.appUuid;
        }
    }

    @Override
    public String getDeviceName() {
        synchronized (ML) {
            return ML.deviceName;
        }
    }

    @Override
    public Error getLastError() {
        synchronized (ML) {
            return ML.error;
        }
    }

    @Override
    public Role getRole() {
        synchronized (ML) {
            return ML.role;
        }
    }

    @NonNull
    @Override
    public State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean requestConfirmation(@NonNull Role role, @NonNull String appName, @NonNull UUID appUuid, @NonNull String deviceName) {
        L.d("requestConfirmation", role, deviceName, appUuid, appName);

        // An ADMIN request that fails this feature check throws rather than returning false.
        if (role == Role.ADMIN && !Features.isEnabled(0)) {
            throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
        }

        L.i("requestConfirmation requesting exclusive mode...");
        // Requested before anything is stored. If it is refused, no state changes and false is
        // returned.
        boolean exclusiveModeOk = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);

        if (exclusiveModeOk) {
            synchronized (ML) {
                // Only one procedure runs at a time. A call made during an active one returns
                // false and keeps the stored parameters.
                if (ML.running()) {
                    L.e("requestConfirmation procedure already running");
                    return false;
                }

                ML.role = role;
                ML.deviceName = deviceName;
                ML.appUuid = appUuid;
                ML.appName = appName;
                // Clears the previous failure so that getLastError reflects only this attempt.
                ML.error = null;
            }

            // The state becomes WAITING_SETUP before the init write goes out, so a fast reply
            // already sees running() as true and is not discarded as unexpected.
            doStateChange(State.WAITING_SETUP, null);

            mWatchDog.start();

            byte[] encodedPacket = WCCPR_ConnectionInitPacket.encodeRequest(role);
            // The device's reply comes back through processPacket as WCCPR_ConnectionInitPacket,
            // which starts the chain of setup writes.
            executeWriteCommand(encodedPacket, Packet.Type.WCCPR_ConnectionInitPacket);

            // True means the procedure started, not that the user accepted. The outcome arrives
            // through listeners.
            return true;
        } else {
            L.e("requestConfirmation failed to obtain exclusive mode");
            return false;
        }
    }

    @Override
    public boolean requestReconfirmation() {
        L.d("requestReconfirmation");

        // Reuses the parameters of the last requestConfirmation call that passed the
        // exclusive-mode and running checks, since only such a call stores them.
        synchronized (ML) {
            if (ML.role != null &&
                    ML.deviceName != null &&
                    ML.appUuid != null &&
                    ML.appName != null) {
                // Called while holding ML. Java monitors are reentrant, so the nested synchronized
                // blocks in requestConfirmation do not block.
                return requestConfirmation(ML.role, ML.appName, ML.appUuid, ML.deviceName);
            } else {
                L.e("requestReconfirmation insufficient data", ML.role, ML.deviceName, ML.appUuid, ML.appName);
                return false;
            }
        }
    }

    // /////////////////////////////////////////////////////
    // WCCP_Helper Public Internal Stuff
    // /////////////////////////////////////////////////////

    /**
     * Request Shutdown.
     *
     * @return true if shutdown command was sent
     */
    public boolean sendShutdown() {
        L.d("sendShutdown");

        byte encodedPacket = WCCP_ShutdownPacket.encodeRequest();
        return executeWriteCommand(encodedPacket, Packet.Type.WCCP_ShutdownPacket).success();
    }

    // /////////////////////////////////////////////////////
    // WCCP_Helper Internal Stuff
    // /////////////////////////////////////////////////////

    private void doStateChange(final State state, final ConfirmConnection.Error error) {
        L.i("doStateChange", state, error);

        // Error and state are written together, so a transition passed a null error also clears
        // the previous one.
        synchronized (ML) {
            ML.error = error;
            ML.state = state;
            switch (state) {
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                // Terminal states end the procedure. Stopping the watchdog and releasing exclusive
                // mode lets a later requestConfirmation start again.
                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    mWatchDog.stop();
                    L.i("doStateChange releasing exclusive mode...");
                    releaseExclusiveMode(EXCLUSIVE_MODE_ID);
                    break;
                default:
                    // Reached only if State has a constant not listed above.
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        // Listeners run on the callback handler, outside the ML lock. Because state and error are
        // final captures, each listener sees this transition's values even if ML has changed by
        // the time the post runs.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onConfirmationProcedureStateChange(state, error);
                        // ACCEPTED gives each listener two callbacks: the state change first, then
                        // onUserAccept.
                        if (state == State.ACCEPTED) {
                            listener.onUserAccept();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (ML) {
            L.i("onDeviceNotConnected resetting confirmed state due to connection loss");
            // Only the state is reset. The stored parameters remain, so requestReconfirmation can
            // restart the procedure after a reconnect, and a watchdog that is still running stops
            // itself on its next poll.
            ML.state = State.READY;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Advertises the capability on every connect.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    /**
     * Each send helper encodes a request tagged with the connection id and returns true whatever
     * the write result. The device's reply drives the next step in processPacket.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        L.d("sendConnectionConfirm");
        byte[] encodedPacket = WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId);
        executeWriteCommand(encodedPacket, Packet.Type.WCCPR_ConnectionConfirmPacket);
        return true;
    }

    private boolean sendSetConnectionAppName(int connectionId, String appName) {
        L.d("sendSetConnectionAppName", appName);
        byte[] encodedPacket = WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName);
        executeWriteCommand(encodedPacket, Packet.Type.WCCPR_ConnectionAppNamePacket);
        return true;
    }

    private boolean sendSetConnectionAppUuid(int connectionId, UUID uuid) {
        L.d("sendSetConnectionAppUuid", uuid);
        byte[] encodedPacket = WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, uuid);
        executeWriteCommand(encodedPacket, Packet.Type.WCCPR_ConnectionAppUuidPacket);
        return true;
    }

    private boolean sendSetConnectionDeviceName(int connectionId, String deviceName) {
        L.d("sendSetConnectionDeviceName", deviceName);
        byte[] encodedPacket = WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName);
        executeWriteCommand(encodedPacket, Packet.Type.WCCPR_ConnectionDeviceNamePacket);
        return true;
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        // The whole dispatch holds ML, so state checks, the next step's write and transitions are
        // atomic with respect to the watchdog and the public getters.
        synchronized (ML) {
            switch (type) {

                case WCCPR_ConnectionInitPacket:
                    // Replies that arrive while no procedure is running are logged and ignored.
                    if (ML.running()) {
                        WCCPR_ConnectionInitPacket resp = (WCCPR_ConnectionInitPacket) packet;

                        if (resp.getRspCode().success()) {
                            // The device assigns the id here, and each later step compares against
                            // it. Example: an init reply with id 5 stores 5, and an app-UUID reply
                            // then carrying id 6 fails with CONNECTION_ID_MISMATCH.
                            ML.connectionId = resp.getConnectionId();
                            L.i("processPacket saving connectionId", ML.connectionId);
                            sendSetConnectionAppUuid(ML.connectionId, ML.appUuid);
                            // Restarts the timeout count for the next setup step.
                            mWatchDog.resetPollCount();
                        } else {
                            L.e("processPacket", type, "FAILED", resp.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCPR_ConnectionAppUuidPacket:
                    if (ML.running()) {
                        WCCPR_ConnectionAppUuidPacket resp = (WCCPR_ConnectionAppUuidPacket) packet;

                        if (resp.getRspCode().success()) {
                            if (resp.getConnectionId() == ML.connectionId) {
                                sendSetConnectionDeviceName(ML.connectionId, ML.deviceName);
                                mWatchDog.resetPollCount();
                            } else {
                                L.e("processPacket", type, "MISMATCH", ML.connectionId, resp.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            L.e("processPacket", type, "FAILED", resp.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCPR_ConnectionDeviceNamePacket:
                    if (ML.running()) {
                        WCCPR_ConnectionDeviceNamePacket resp = (WCCPR_ConnectionDeviceNamePacket) packet;

                        if (resp.getConnectionId() == ML.connectionId) {
                            // A matching id moves on to the app-name write.
                            sendSetConnectionAppName(ML.connectionId, ML.appName);
                            mWatchDog.resetPollCount();
                        } else {
                            L.e("processPacket", type, "MISMATCH", ML.connectionId, resp.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCPR_ConnectionAppNamePacket:
                    if (ML.running()) {
                        WCCPR_ConnectionAppNamePacket resp = (WCCPR_ConnectionAppNamePacket) packet;

                        if (resp.getConnectionId() == ML.connectionId) {
                            // This is the last setup write. Its reply decides whether the
                            // procedure moves on to waiting for the user.
                            sendConnectionConfirm(ML.connectionId);
                            mWatchDog.resetPollCount();
                        } else {
                            L.e("processPacket", type, "MISMATCH", ML.connectionId, resp.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCPR_ConnectionConfirmPacket:
                    if (ML.running()) {
                        WCCPR_ConnectionConfirmPacket resp = (WCCPR_ConnectionConfirmPacket) packet;

                        if (resp.getRspCode().success()) {
                            if (resp.getConnectionId() == ML.connectionId) {
                                L.i("processPacket", type, "waiting for user confirmation");
                                // The watchdog stops here, so waiting for the user has no time
                                // limit. Only the setup messages are timed.
                                mWatchDog.stop();
                                doStateChange(State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                L.e("processPacket", type, "MISMATCH", ML.connectionId, resp.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCP_ConnectionConfirmPacket:
                    // Handled without the running check. Only the connection id is compared.
                    WCCP_ConnectionConfirmPacket ntf = (WCCP_ConnectionConfirmPacket) packet;
                    if (ntf.getConnectionId() == ML.connectionId) {
                        WCCP_ConnectionConfirmPacket.Result result = ntf.getResult();
                        L.i("processPacket", type, result);
                        // SUCCESS accepts, APP_CONNECTED leaves the state unchanged, and any other
                        // result rejects.
                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            doStateChange(State.ACCEPTED, null);
                        } else if (result != WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                            doStateChange(State.REJECTED, null);
                        }
                    } else {
                        L.e("processPacket", type, "MISMATCH", ML.connectionId, ntf.getConnectionId());
                        doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                    }
                    break;

                case WCCP_PingPacket:
                    // Pings are answered in every state with an encoded ping response.
                    byte[] data = WCCP_PingPacket.encodePingRsp();
                    executeWriteCommand(data, Packet.Type.WCCP_PingPacket);
                    break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        // Clears only the confirmation listeners. The procedure state and the watchdog are left as
        // they are.
        mListeners.clear();
    }
}
