/*
 * Drives the GymConn user data control point as a lock-guarded state machine that runs one
 * operation at a time: sending user data, querying supported workouts, fetching upload issues, or
 * uploading an item in chunks. Each public request or cancel, each packet routed by processPacket,
 * each poller tick and each disconnect becomes an Event passed to the current State while holding
 * ML. A request's return value only says whether the first write went out or the helper is busy.
 * The final outcome, progress and issue counts reach listeners through runnables posted on
 * mCallbackHandler. Each busy state returns to Ready on completion, failure, timeout, cancel or
 * disconnect, and entering Ready stops the poller.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.BUSY;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.DEVICE_CONNECTION_LOST;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.FAILED;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.REJECTED;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.SUCCESS;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.TIMEOUT;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.UNABLE_TO_SEND;
import static com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEResult.USER_CANCELED;

/**
 * Implementation of the GymConn User Data Control Point.
 * <p>
 * Clients of this class rely on callbacks to report the status of an operation.
 */
public class FEUserDataControlPointHelper extends ControlPointHelper implements FEUserDataControlPoint {

    /**
     * Return value for polls, packet responses and disconnects, whose callers (onPoll,
     * processPacket, onDeviceNotConnected) discard the result; SUCCESS is used only because a
     * non-null FEResult is required.
     */
    @NonNull
    private static final FEResult DONTCARE = SUCCESS;

    @NonNull
    private final Logger L = new Logger("FEUserDataControlPointHelper");

    /**
     * Monitor for all state machine access; state and packetId sit inside it, and every read or
     * write of them in this class happens inside synchronized (ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and posted callbacks can
     * iterate it while other threads add or remove listeners, without locking.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Declared after ML, and both are initialised before the constructor body runs, so the
     * constructor's setState call can already stop this poller. setState stops it on entering
     * Ready and restarts it on entering any other state. Busy states read its poll count as the
     * seconds spent in the state to enforce their timeouts.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "FEUserDataControlPointHelper") {
        @Override
        protected void onPoll() {
            synchronized (ML) {
                // Passed to the state as its elapsed time; for example State_SendingUserData times
                // out once this exceeds 3.
                long pollCountSec = mPoller.getPollCountSec();

                // Logs only every fifth tick to keep the verbose log short.
                if ((pollCountSec % 5) == 0) {
                    L.v("onPoll");
                }

                // Ticks take the same lock as API calls and packets, so a timeout cannot
                // interleave with a response that is being handled.
                ML.state.handleEvent(Event.poll, pollCountSec);
            }
        }
    };

    public FEUserDataControlPointHelper(@NonNull Observer observer,
                                        @NonNull BTLECharacteristic.Type type) {
        super(observer, type);
        // MustLock already starts in Ready, so this call matters for its side effects: it stops
        // the poller and sets the logger prefix to the state name.
        setState(new State_Ready());
    }

    //
    // FEUserDataControlPoint
    //

    @Override
    public void addListener(@NonNull Listener listener) {
        // Each posted runnable delivers to whoever is in the set when it runs; a notify made while
        // the set is empty posts nothing at all.
        mListeners.add(listener);
    }

    @Override
    public void cancelGetIssues() {
        // Only GettingIssues acts on this event, by sending a cancel request to the device; Ready,
        // SendingUserData, GettingSupportedWorkouts and UploadingItem ignore it.
        L.i("cancelGetAllIssues");
        synchronized (ML) {
            ML.state.handleEvent(Event.get_issues_cancel);
        }
    }

    @Override
    public void cancelSendUploadItem() {
        // UploadingItem sends a cancel request and reports USER_CANCELED; Ready, SendingUserData
        // and GettingSupportedWorkouts ignore it.
        L.i("cancelUploadItem");
        synchronized (ML) {
            ML.state.handleEvent(Event.send_item_cancel);
        }
    }

    @Override
    public void cancelSendUserData() {
        // In SendingUserData this returns to Ready without writing anything to the device and
        // without a result callback; the other states ignore it.
        L.i("cancelUserDataUpload");
        synchronized (ML) {
            ML.state.handleEvent(Event.send_user_data_cancel);
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    @NonNull
    public FEResult sendGetIssues() {
        // Returns SUCCESS once the request is written and GettingIssues is entered, UNABLE_TO_SEND
        // if the write fails, or BUSY while user data, supported workouts or an upload is in
        // progress. The issues arrive later through onGetIssuesProgress and onGetIssuesResult.
        L.i("sendGetIssues");
        synchronized (ML) {
            return ML.state.handleEvent(Event.get_issues_req);
        }
    }

    @Override
    @NonNull
    public FEResult sendGetSupportedWorkouts() {
        // SUCCESS here means only that the request was written. The vendor and workout list come
        // through onGetSupportedWorkoutsResult, or that callback reports TIMEOUT once the poll
        // count exceeds 12.
        L.i("sendGetSupportedWorkouts");
        synchronized (ML) {
            return ML.state.handleEvent(Event.get_supported_workouts_req);
        }
    }

    @Override
    @NonNull
    public FEResult sendUserData(@Nullable Weight weight,
                                 @Nullable Integer age,
                                 @Nullable GymConnUserData.FEGender gender,
                                 @Nullable String name) {
        // All four values are optional. They travel through the event's params in this order and
        // State_Ready casts them back by position, so both places must keep the same order.
        L.i("sendUserData", weight, age, gender, name);

        synchronized (ML) {
            return ML.state.handleEvent(Event.send_user_data_req, weight, age, gender, name);
        }
    }

    @Override
    @NonNull
    public FEResult sendUploadItem(@NonNull FEUploadItem uploadItem) {

        L.i("sendUploadItem", uploadItem);

        synchronized (ML) {
            // The item is held by State_UploadingItem for the whole transfer and is handed back in
            // every upload result callback.
            return ML.state.handleEvent(Event.send_item_req, uploadItem);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Maps each known control point packet type to its event, and the current state decides
        // whether that event is expected; packet types not listed here are dropped silently.
        Packet.Type type = packet.getType();

        switch (type) {

            case GCUDCPR_UserDataInputPacket:
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_user_data_rsp, packet);
                }

                break;

            case GCUDCPR_RequestSupportedWorkoutPacket:
                synchronized (ML) {
                    ML.state.handleEvent(Event.get_supported_workouts_rsp, packet);
                }
                break;

            case GCUDCPE_UserInfoInEffectPacket:
                // User-info-in-effect notifications go straight to listeners in any state, without
                // taking the lock or changing state.
                notifyUserDataInEffect();
                break;

            case GCUDCPE_UploadIssuesPacket:
                synchronized (ML) {
                    ML.state.handleEvent(Event.get_issues_rsp, packet);
                }
                break;

            case GCUDCPR_ItemUploadPacket:
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_item_rsp, packet);
                }
                break;

            case GCUDCPE_ItemUploadPacket:
                // This packet type becomes send_item_event, which UploadingItem handles by event
                // code rather than through the opcode switch used for send_item_rsp.
                synchronized (ML) {
                    ML.state.handleEvent(Event.send_item_event, packet);
                }
                break;

        }
    }

    //
    // CALLBACKS
    //

    private void notifyGetIssuesProgress(final int issueCount) {
        // Reports the running count of issues collected so far, e.g. 3 after the third issue
        // packet.
        L.i("notifyGetIssuesProgress", issueCount);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetIssuesProgress(issueCount);
                }
            }
        });
    }

    private void notifyGetIssuesResult(@NonNull final FEResult result, @NonNull final Collection<FEUploadItemIssue> issues) {
        // The collected issues are delivered with every outcome, so TIMEOUT, FAILED, USER_CANCELED
        // and DEVICE_CONNECTION_LOST can carry a partial list.
        L.i("notifyGetIssuesResult", result, issues.size());

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetIssuesResult(result, issues);
                }
            }
        });
    }

    private void notifyGetSupportedWorkouts(@NonNull final FEResult result, @Nullable final FEVendor vendor, @Nullable final List<Integer> supportedWorkouts) {
        // vendor and supportedWorkouts are passed as null for every result except SUCCESS.
        L.i("notifyGetSupportedWorkouts", result, vendor);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetSupportedWorkoutsResult(result, vendor, supportedWorkouts);
                }
            }
        });
    }

    private void notifySendUploadItemResult(@NonNull final FEResult result, @NonNull final FEUploadItem uploadItem) {
        // Each upload outcome carries the item, so listeners can tell which upload it belongs to.
        L.i("notifySendUploadItemResult", result, uploadItem);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUploadItemResult(result, uploadItem);
                }
            }
        });
    }

    private void notifySendUploadItemProgress(final int progressPercent) {

        // Values outside 0..100, whether computed from acknowledged bytes or read from a device
        // packet, are logged and dropped instead of being passed to listeners.
        if (progressPercent < 0 || progressPercent > 100) {
            L.e("notifySendUploadItemProgress invalid progressPercent", progressPercent);
            return;
        }

        L.v("notifySendUploadItemProgress", progressPercent);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUploadItemProgress(progressPercent);
                }
            }
        });
    }

    private void notifySendUserDataResult(@NonNull final FEResult result) {
        // Called from SendingUserData for finish codes 0 to 3, on timeout and on disconnect;
        // cancelling does not call it.
        L.i("notifySendUserDataResult", result);

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSendUserDataResult(result);
                }
            }
        });
    }

    private void notifyUserDataInEffect() {
        // Runs outside the state machine, so it can fire while another operation is in flight.
        L.i("notifyUserDataInEffect");

        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onUserDataInEffect();
                }
            }
        });

    }

    //
    // PRIVATE
    //

    private boolean sendBeginUploadReq(@NonNull FEUploadItem uploadItem) {
        // First step of an upload; the device's answer arrives as a send_item_rsp with opcode 31,
        // which State_UploadingItem handles.
        L.i("sendBeginUploadReq", uploadItem);

        byte[] data = GCUDCPR_ItemUploadPacket.encodeBeginUploadReq(uploadItem);

        return executeWriteCommand(data, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendCancelGetAllIssuesReq() {
        L.i("sendCancelGetAllIssuesReq");

        // The cancel is a single-byte command, written through the byte overload of
        // executeWriteCommand.
        byte data = GCUDCPR_UploadIssuesPacket.encodeCancelReq();
        return executeWriteCommand(data, Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }

    private boolean sendCancelUploadItemReq() {
        L.i("sendCancelUploadItemReq");

        byte data = GCUDCPR_ItemUploadPacket.encodeCancelReq();
        return executeWriteCommand(data, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendFinishMessage(@NonNull FEUploadItem uploadItem) {
        L.i("sendFinishMessage");

        // Sent by sendNextUploadChunk once every data byte has been acknowledged; the device
        // confirms it with opcode 33.
        byte[] data = GCUDCPR_ItemUploadPacket.encodeFinishUploadReq(uploadItem);
        return executeWriteCommand(data, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendGetAllIssuesReq() {
        L.i("sendGetAllIssuesReq");
        // Issues then come back one per GCUDCPE_UploadIssuesPacket until an end packet or an error
        // packet arrives.
        byte[] msg = GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq();
        return executeWriteCommand(msg, Packet.Type.GCUDCPR_UploadIssuesPacket, nextPacketId()).success();
    }

    private boolean sendGetSupportedWorkoutsReq() {
        L.i("sendGetSupportedWorkoutsReq");
        byte msg = GCUDCPR_RequestSupportedWorkoutPacket.encodeReq();
        // Unlike most of the other commands, this write carries no packet id.
        return executeWriteCommand(msg, Packet.Type.GCUDCPR_RequestSupportedWorkoutPacket).success();
    }

    private boolean sendGetUploadProcessingStatus() {
        L.i("sendGetUploadProcessingStatus");
        // Sent from State_UploadingItem's poll every third poll second; the poll does not check
        // the result.
        byte data = GCUDCPR_ItemUploadPacket.encodeGetUploadProcessingStatusReq();
        return executeWriteCommand(data, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
    }

    private boolean sendUserDataReq(@Nullable Weight weight,
                                    @Nullable Integer age,
                                    @Nullable GymConnUserData.FEGender gender,
                                    @Nullable String name) {

        // The encoder may spread the fields over several packets; an empty result means nothing
        // was encoded, and it is reported as a send failure.
        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(weight, age, gender, name);

        if (packets.isEmpty()) {
            L.e("sendUserDataReq no packets");
            return false;
        }

        // Packets are written in order and the loop stops at the first failed write, so earlier
        // packets may already have been sent when false is returned.
        for (byte[] packet : packets) {
            boolean success = executeWriteCommand(packet, Packet.Type.GCUDCPR_UserDataInputPacket).success();
            if (!success) {
                return false;
            }
        }

        return true;
    }

    private void setState(@NonNull State state) {
        // Takes the lock itself but is called from handleEvent methods that already hold it; Java
        // monitors are reentrant, so this does not deadlock.
        synchronized (ML) {
            L.i("setState", ML.state, "to", state);
            ML.state = state;
            // Tags all following log lines with the new state's name.
            L.setPrefix(state.toString());

            // Ready has nothing to time out, so the poller stops there; any other state restarts
            // it.
            if (state.isReady()) {
                mPoller.stop();
            } else {
                mPoller.restart();
            }
        }
    }

    private int nextPacketId() {
        synchronized (ML) {
            // Ids cycle through 0..1000: after 1000 is returned the counter holds 1001, and the
            // next call resets it to 0 before returning.
            if (ML.packetId > 1000) ML.packetId = 0;
            return ML.packetId++;
        }
    }

    //
    // INTERNAL CLASSES
    //

    private enum Event {
        /**
         * poll carries the poll count as its only param. The _req events carry the API arguments
         * or nothing, _cancel and on_app_disconnect carry nothing, and _rsp and send_item_event
         * carry the decoded packet.
         */
        poll,
        send_user_data_cancel,
        send_user_data_rsp,
        get_supported_workouts_req,
        get_supported_workouts_rsp,
        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,
        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,
        send_user_data_req,
        on_app_disconnect,
    }

    /**
     * Base of the state machine: each subclass maps Events to writes, callbacks and transitions,
     * and its handleEvent runs under ML and returns the FEResult given to the caller.
     */
    private abstract class State {

        /**
         * Only State_Ready overrides this to true; setState uses it to decide whether to stop or
         * restart the poller.
         */
        boolean isReady() {
            return false;
        }

        @Override
        @NonNull
        public abstract String toString();

        @NonNull
        abstract FEResult handleEvent(@NonNull Event event, @NonNull Object... params);

        @NonNull
        protected FEResult busy(@NonNull Event event) {
            // Used for requests that arrive while another operation is in flight; the caller gets
            // BUSY and the current operation continues.
            L.w("handleEvent", event, "busy");
            return BUSY;
        }

        @NonNull
        protected FEResult ignore(@NonNull Event event) {
            // Events with nothing to act on, such as a cancel when nothing is running, are logged
            // and return SUCCESS.
            L.v("handleEvent", event, "ignored");
            return SUCCESS;
        }

        @NonNull
        protected FEResult unexpected(@NonNull Event event) {
            // Events that should not occur in the current state are logged as errors and return
            // FAILED; the state does not change.
            L.e("handleEvent", event, "unexpected");
            return FAILED;
        }
    }

    /**
     * Idle state and the only one that starts operations. It moves to the matching busy state
     * after the first write succeeds and stays in Ready when that write fails.
     */
    private class State_Ready extends State {

        boolean isReady() {
            return true;
        }

        @NonNull
        public String toString() {
            return "Ready";
        }

        @NonNull
        FEResult handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {

                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);

                // The poller is stopped in Ready and responses belong to an operation in flight,
                // so these are logged as unexpected and the packet is dropped.
                case poll:
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);

                case get_supported_workouts_req:
                    // GettingSupportedWorkouts is entered only after the write succeeds; on
                    // failure the machine stays in Ready and nothing is posted to listeners.
                    if (sendGetSupportedWorkoutsReq()) {
                        L.i("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                        setState(new State_GettingSupportedWorkouts());
                        return SUCCESS;
                    } else {
                        L.e("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                        return UNABLE_TO_SEND;
                    }

                case send_user_data_req: {
                    // These positional casts mirror the argument order used by sendUserData.
                    Weight weight = (Weight) params[0];
                    Integer age = (Integer) params[1];
                    GymConnUserData.FEGender gender = (GymConnUserData.FEGender) params[2];
                    String name = (String) params[3];
                    if (sendUserDataReq(weight, age, gender, name)) {
                        setState(new State_SendingUserData());
                        return SUCCESS;
                    } else {
                        return UNABLE_TO_SEND;
                    }
                }

                case get_issues_req:

                    if (sendGetAllIssuesReq()) {
                        L.i("handleEvent", event, "sendGetAllIssuesReq OK");
                        setState(new State_GettingIssues());
                        return SUCCESS;
                    } else {
                        L.e("handleEvent", event, "sendGetAllIssuesReq FAILED");
                        return UNABLE_TO_SEND;
                    }

                case send_item_req: {
                    FEUploadItem uploadItem = (FEUploadItem) params[0];
                    assert uploadItem != null;

                    // The begin request is the only write here; chunks are sent only after the
                    // device answers with opcode 31.
                    if (sendBeginUploadReq(uploadItem)) {
                        L.i("sendUploadItem sendItemUploadPacket OK");
                        setState(new State_UploadingItem(uploadItem));
                        return SUCCESS;
                    } else {
                        L.e("sendUploadItem sendItemUploadPacket FAILED");
                        return UNABLE_TO_SEND;
                    }
                }

                case on_app_disconnect:
                    // A disconnect while idle has nothing to report.
                    return ignore(event);

                default:
                    // Every current Event has a case above, so this branch only catches constants
                    // added later.
                    Logger.assert_(event.name());
                    return unexpected(event);
            }
        }
    }

    /**
     * Waits for the device's user data response after all input packets were written, and times
     * out once the poll count exceeds 3.
     */
    private class State_SendingUserData extends State {

        @NonNull
        public String toString() {
            return "SendingUserData";
        }

        @NonNull
        FEResult handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {

                case send_user_data_cancel:
                    L.w("handleEvent", event, "go to ready");
                    setState(new State_Ready());
                    return SUCCESS;

                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);

                case poll:
                    long stateTimeSec = (long) params[0];

                    // E.g. at poll count 4 the listener gets TIMEOUT and the state returns to
                    // Ready; counts up to 3 do nothing.
                    if (stateTimeSec > 3) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUserDataResult(TIMEOUT);
                        setState(new State_Ready());
                    }
                    return DONTCARE;

                case send_user_data_rsp: {
                    GCUDCPR_UserDataInputPacket packet = (GCUDCPR_UserDataInputPacket) params[0];
                    assert packet != null;

                    // Finish code 1 is SUCCESS, 0 and 2 are FAILED and 3 is REJECTED; any other
                    // code posts no result but still returns to Ready.
                    switch (packet.getFinishCode().getCode()) {
                        case 0:
                            notifySendUserDataResult(FAILED);
                            break;

                        case 1:
                            notifySendUserDataResult(SUCCESS);
                            break;

                        case 2:
                            notifySendUserDataResult(FAILED);
                            break;

                        case 3:
                            notifySendUserDataResult(REJECTED);
                            break;

                    }


                    setState(new State_Ready());

                    return DONTCARE;
                }

                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);

                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);

                case on_app_disconnect:
                    // A lost connection ends the attempt with DEVICE_CONNECTION_LOST.
                    notifySendUserDataResult(DEVICE_CONNECTION_LOST);
                    setState(new State_Ready());
                    break;
            }
            // Reached only when the switch above does not return; the event is logged through
            // Logger.assert_ and FAILED is returned.
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }

    /**
     * Waits for one response to the supported workouts request, and times out once the poll count
     * exceeds 12.
     */
    private class State_GettingSupportedWorkouts extends State {

        @NonNull
        public String toString() {
            return "GettingSupportedWorkouts";
        }

        @NonNull
        FEResult handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {

                case send_user_data_cancel:
                case get_issues_cancel:
                case send_item_cancel:
                    return ignore(event);

                case poll:
                    long stateTimeSec = (long) params[0];

                    if (stateTimeSec > 12) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetSupportedWorkouts(TIMEOUT, null, null);
                        setState(new State_Ready());
                    }
                    return DONTCARE;

                case send_user_data_rsp:
                case get_issues_rsp:
                case send_item_rsp:
                case send_item_event:
                    return unexpected(event);

                case get_supported_workouts_rsp: {
                    GCUDCPR_RequestSupportedWorkoutPacket packet = (GCUDCPR_RequestSupportedWorkoutPacket) params[0];
                    assert packet != null;

                    // A failed response code still ends the operation, but the vendor and the list
                    // are withheld.
                    if (packet.getRspCode().success()) {
                        notifyGetSupportedWorkouts(SUCCESS, packet.getVendor(), packet.getSupportedWorkouts());
                    } else {
                        notifyGetSupportedWorkouts(FAILED, null, null);
                    }
                    setState(new State_Ready());

                    return DONTCARE;
                }

                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);

                case on_app_disconnect:
                    notifyGetSupportedWorkouts(DEVICE_CONNECTION_LOST, null, null);
                    setState(new State_Ready());
                    break;
            }
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }

    /**
     * Collects issue packets one at a time until the device sends an end packet or an error
     * packet. The timeout is not reset as issues arrive, so the whole fetch must finish before the
     * poll count exceeds 16.
     */
    private class State_GettingIssues extends State {

        @NonNull
        public String toString() {
            return "GettingIssues";
        }

        /**
         * Accumulated across packets and passed to the final result callback in every outcome.
         */
        @NonNull
        final Array<FEUploadItemIssue> issues = new Array<>();

        @NonNull
        FEResult handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {

                case send_user_data_cancel:
                    return ignore(event);

                case get_issues_cancel: {
                    // The listener gets USER_CANCELED and the state returns to Ready whether or
                    // not the cancel write succeeded; only the log records the write's outcome.
                    boolean ok = sendCancelGetAllIssuesReq();

                    L.ie(ok, "handleEvent", event, "sendCancelGetAllIssuesReq", ToString.ok(ok));

                    notifyGetIssuesResult(USER_CANCELED, issues);
                    setState(new State_Ready());
                    return SUCCESS;
                }

                case poll:
                    long stateTimeSec = (long) params[0];

                    if (stateTimeSec > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifyGetIssuesResult(TIMEOUT, issues);
                        setState(new State_Ready());
                    }
                    return DONTCARE;

                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                    return unexpected(event);

                case get_issues_rsp: {
                    GCUDCPE_UploadIssuesPacket packet = (GCUDCPE_UploadIssuesPacket) params[0];
                    assert packet != null;

                    // Packet type 2 carries one issue, 1 ends the fetch with FAILED and 0 ends it
                    // with SUCCESS; other types are ignored and the fetch continues.
                    int packetType = packet.getUploadIssuesPacketType();

                    switch (packetType) {

                        case 2: {
                            FEUploadItemIssue issue = packet.getUploadItemIssue();
                            // A type 2 packet without an issue is neither counted nor reported as
                            // progress.
                            if (issue != null) {
                                issues.add(issue);
                                notifyGetIssuesProgress(issues.size());
                            } else {
                                Logger.assert_("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                        }

                        case 1:
                            L.e("handleEvent", event, packetType);
                            notifyGetIssuesResult(FAILED, issues);
                            setState(new State_Ready());
                            break;

                        case 0:
                            L.i("handleEvent", event, packetType);
                            notifyGetIssuesResult(SUCCESS, issues);
                            setState(new State_Ready());
                            break;

                        default:
                    }

                    return DONTCARE;
                }

                case send_user_data_req:
                    return busy(event);

                case on_app_disconnect:
                    notifyGetIssuesResult(DEVICE_CONNECTION_LOST, issues);
                    setState(new State_Ready());
                    break;
            }
            Logger.assert_(event.name());
            return unexpected(event);
        }
    }

    /**
     * Runs the upload as a begin request answered by opcode 31, then numbered chunks of at most 18
     * bytes, each acknowledged by opcode 32, then a finish request confirmed by opcode 33.
     * Unsolicited send_item_event packets can also end the upload or report progress.
     */
    private class State_UploadingItem extends State {

        @NonNull
        private final FEUploadItem uploadItem;

        /**
         * Sequence number that the next chunk acknowledgement must carry; it advances only when
         * that acknowledgement arrives.
         */
        private int chunkSequenceNumber = 0;
        /**
         * Size of the chunk awaiting acknowledgement, added to bytesSent when the ack arrives.
         */
        private int bytesSentInLastChunk = 0;
        /**
         * Bytes the device has acknowledged, which is also the offset of the next chunk to send.
         */
        private int bytesSent = 0;

        public State_UploadingItem(@NonNull FEUploadItem uploadItem) {
            this.uploadItem = uploadItem;
        }

        @NonNull
        public String toString() {
            return "UploadingItem";
        }

        @NonNull
        FEResult handleEvent(@NonNull Event event, @NonNull Object... params) {

            switch (event) {

                case send_user_data_cancel:
                case get_issues_cancel:
                    return ignore(event);

                case send_item_cancel: {
                    // As with issue fetching, USER_CANCELED is reported whatever the outcome of
                    // the cancel write.
                    boolean ok = sendCancelUploadItemReq();
                    L.ie(ok, "handleEvent", event, "sendCancelUploadItemReq", ToString.ok(ok));
                    notifySendUploadItemResult(USER_CANCELED, uploadItem);
                    setState(new State_Ready());
                    return SUCCESS;
                }

                case poll:
                    long stateTimeSec = (long) params[0];

                    // The timeout counts from the last accepted begin or chunk acknowledgement,
                    // because those reset the poll count. E.g. with no reset, counts 3, 6, 9, 12
                    // and 15 request the processing status and count 17 times out.
                    if (stateTimeSec > 16) {
                        L.e("handleEvent", event, "TIMEOUT");
                        notifySendUploadItemResult(TIMEOUT, uploadItem);
                        setState(new State_Ready());
                    } else if ((stateTimeSec % 3) == 0) {
                        // Request the upload processing status every few seconds
                        sendGetUploadProcessingStatus();
                    }

                    return DONTCARE;

                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                    return unexpected(event);

                case send_item_rsp: {
                    GCUDCPR_ItemUploadPacket packet = (GCUDCPR_ItemUploadPacket) params[0];
                    assert packet != null;

                    int rspCode = packet.getRspCode().getCode();
                    int opCode = packet.getOpCode().getCode();
                    int seqNumber;

                    // Opcode 31 answers the begin request, 32 a chunk, 33 the finish request, and
                    // 36 carries processing progress. The other listed codes are logged and
                    // ignored, and any unlisted opcode is dropped without a log.
                    switch (opCode) {

                        case 31:
                            // The checks run in order: response code, error code, then item type.
                            // The first check that fails reports FAILED and returns to Ready.
                            if (!packet.success()) {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            int errorCode = packet.getError().getCode();
                            if (errorCode != 0) {
                                L.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            FEItemType actualItemType = packet.getItemType();
                            FEItemType expectedItemType = uploadItem.getItemType();
                            if (actualItemType != expectedItemType) {
                                L.e("handleEvent", errorCode, "itemType mismatch actual=" + actualItemType,
                                        "expected=" + expectedItemType);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            // With bytesSent still 0 this sends chunk 0, or sends the finish
                            // request at once if the item has no data.
                            if (!sendNextUploadChunk()) {
                                L.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            L.i("handleEvent", event, "OK");
                            // Restarts the poll count so the 16 second limit applies to each step
                            // rather than to the whole upload.
                            mPoller.resetPollCount();
                            break;

                        case 32:
                            if (!packet.success()) {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            errorCode = packet.getError().getCode();
                            if (errorCode != 0) {
                                L.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            seqNumber = packet.getSeqNumber();
                            // Rejects an ack for any chunk other than the one last sent, e.g. an
                            // ack numbered 2 while chunk 3 is awaited.
                            if (seqNumber != chunkSequenceNumber) {
                                L.e("handleEvent", errorCode, "sequence number mismatch actual=" + seqNumber,
                                        "expected=" + chunkSequenceNumber);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            // Only now is the acknowledged chunk counted: for 50 bytes, acks for
                            // chunks 0, 1 and 2 move bytesSent to 18, 36 and 50.
                            chunkSequenceNumber++;
                            bytesSent += bytesSentInLastChunk;
                            bytesSentInLastChunk = 0;

                            if (!sendNextUploadChunk()) {
                                L.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            L.i("handleEvent", event, "OK");
                            mPoller.resetPollCount();

                            // E.g. 36 of 50 bytes gives 72. Computing in double keeps bytesSent *
                            // 100 from overflowing int, and the cast truncates toward zero.
                            int progressPercent = (int) ((double) bytesSent * 100 / (double) uploadItem.getUploadData().length);
                            notifySendUploadItemProgress(progressPercent);

                            break;

                        case 33:
                            if (!packet.success()) {
                                L.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            errorCode = packet.getError().getCode();
                            if (errorCode != 0) {
                                L.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            actualItemType = packet.getItemType();
                            expectedItemType = uploadItem.getItemType();
                            if (actualItemType != expectedItemType) {
                                L.e("handleEvent", errorCode, "itemType mismatch actual=" + actualItemType,
                                        "expected=" + expectedItemType);
                                notifySendUploadItemResult(FAILED, uploadItem);
                                setState(new State_Ready());
                                break;
                            }

                            // SUCCESS is reported only after the finish request is confirmed with
                            // a matching item type.
                            notifySendUploadItemResult(SUCCESS, uploadItem);
                            L.i("handleEvent", event, "SUCCESS");
                            setState(new State_Ready());
                            break;

                        case 36: {
                            // Device-reported progress passes through the same 0..100 check as the
                            // byte-based progress.
                            progressPercent = packet.getProcessingProgress();
                            notifySendUploadItemProgress(progressPercent);
                            break;
                        }

                        case 0:
                        case 1:
                        case 11:
                        case 35:
                        case 51:
                        case 52:
                            L.v("handleEvent", event, "ignoring", opCode);
                            break;

                    }
                    return DONTCARE;
                }

                case send_item_event: {
                    GCUDCPE_ItemUploadPacket packet = (GCUDCPE_ItemUploadPacket) params[0];
                    assert packet != null;

                    // Event code 11 fails the upload, 12 completes it and 13 reports progress;
                    // other codes are logged and the upload continues.
                    int eventCode = packet.getEventCode();

                    switch (eventCode) {
                        case 11:
                            notifySendUploadItemResult(FAILED, uploadItem);
                            setState(new State_Ready());
                            break;

                        case 12:
                            notifySendUploadItemResult(SUCCESS, uploadItem);
                            setState(new State_Ready());
                            break;

                        case 13:
                            int progressPercent = packet.getUploadProgress();
                            notifySendUploadItemProgress(progressPercent);
                            break;

                        default:
                            L.e("handleEvent", event, "unexpected eventCode", eventCode);
                    }
                    return DONTCARE;
                }

                case get_supported_workouts_req:
                case send_user_data_req:
                case get_issues_req:
                case send_item_req:
                    return busy(event);

                case on_app_disconnect:
                    notifySendUploadItemResult(DEVICE_CONNECTION_LOST, uploadItem);
                    setState(new State_Ready());
                    return DONTCARE;
            }
            // Every Event has a returning case in this state, so this point is reached only by
            // constants added later.
            Logger.assert_(event.name());
            return unexpected(event);
        }

        /**
         * Sends the chunk starting at bytesSent, or the finish request when nothing remains, and
         * returns whether the write succeeded. Callers send the next chunk only after the previous
         * one has been acknowledged.
         */
        private boolean sendNextUploadChunk() {

            // Chunk payload cap: 50 bytes go out as chunks of 18, 18 and 14.
            final int GCUDPR_MAX_PAYLOAD_LENGTH = 18;

            int bytesRemaining = uploadItem.getUploadData().length - bytesSent;
            // A negative remainder fails the upload instead of producing a bad slice.
            if (bytesRemaining < 0) {
                L.e("sendNextUploadChunk invalid bytesRemaining", bytesRemaining);
                return false;
            } else if (bytesRemaining == 0) {
                if (sendFinishMessage(uploadItem)) {
                    L.i("sendNextUploadChunk sendFinishMessage OK");
                    return true;
                } else {
                    L.e("sendNextUploadChunk sendFinishMessage FAILED");
                    return false;
                }
            }

            int bytesToSendNow = Math.min(bytesRemaining, GCUDPR_MAX_PAYLOAD_LENGTH);

            // Do not increment bytesSent here, we only increment bytesSent when a send chunk packet is
            // acked by the remote device. This ensures we do not try to skip ahead assuming we will get
            // an ack.

            bytesSentInLastChunk = bytesToSendNow;

            // Copies only the unacknowledged slice from bytesSent up to bytesSent +
            // bytesToSendNow.
            byte[] bytes = Arrays.copyOfRange(uploadItem.getUploadData(), bytesSent, bytesSent + bytesToSendNow);

            // The chunk carries chunkSequenceNumber, which the matching opcode 32 ack must echo.
            byte[] data = GCUDCPR_ItemUploadPacket.encodeSendChunkReq(chunkSequenceNumber, bytes);

            return executeWriteCommand(data, Packet.Type.GCUDCPR_ItemUploadPacket, nextPacketId()).success();
        }

    }

    /**
     * Holds the mutable machine state; its fields are read and written only inside synchronized
     * (ML).
     */
    @SuppressWarnings("FieldCanBeLocal")
    private class MustLock {
        /**
         * Starts in Ready, and only setState replaces it.
         */
        @NonNull
        State state = new State_Ready();

        /**
         * Counter behind nextPacketId, kept within 0..1001 by the reset there.
         */
        int packetId = 0;
    }

    @Override
    protected void clearListeners() {
        // Runnables posted before this call iterate the set when they run, so they may find it
        // empty and deliver nothing.
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The control point capability is registered only after the base class has handled the
        // connection.
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }

    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        // Lets a busy state report DEVICE_CONNECTION_LOST and return to Ready; Ready ignores it.
        synchronized (ML) {
            ML.state.handleEvent(Event.on_app_disconnect);
        }
    }

}
