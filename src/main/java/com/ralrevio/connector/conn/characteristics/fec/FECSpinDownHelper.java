/*
 * Runs a trainer spin-down calibration as a four-state machine, driven by incoming packets, public
 * calls and a once-a-second poll. processPacket stores the latest speed, the target speed and the
 * result in the shared ML object, and turns calibration packets into events and listener
 * notifications. Every state event goes through handleEvent, which runs the current state's
 * handler under the ML lock. Handlers notify listeners and call setState, which runs the poller
 * for the three active states and stops it for READY. Subclasses supply the transport for the
 * start request through sendAcknowledgedData.
 */
package com.ralrevio.connector.conn.characteristics.fec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.fec.FECCalibrationInProgressPacket;
import com.ralrevio.connector.packets.fec.FECCalibrationRequestResponsePacket;
import com.ralrevio.connector.packets.fec.FECGeneralDataPacket;
import com.ralrevio.connector.packets.fec.FECSpecificTrainerDataPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract, so a subclass must provide sendAcknowledgedData. CharacteristicHelper supplies
 * registerCapability and takes the Observer passed to the constructor.
 */
public abstract class FECSpinDownHelper extends CharacteristicHelper implements SpinDown {

    /**
     * Inputs to the state machine. Only poll carries an argument that handlers read: the poll
     * count. top_speed_received is passed the target speed, but no handler reads it.
     */
    private enum Event {
        start,
        top_speed_received,
        response_received,
        abort,
        poll,
    }

    /**
     * Each state decides, event by event, whether to move on. It is an inner class so it can reach
     * ML, setState and the notify methods of the enclosing helper.
     */
    private abstract class State {

        @Override
        public abstract String toString();

        /**
         * @return true if the event was handled and did not result in error or unknown state.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... arg);

        /**
         * True for every state except READY. setState uses it to run or stop the poller, and
         * isSpindownInProgress uses it as the in-progress test.
         */
        abstract boolean polls();

        /**
         * Returns true, so an event that has no effect in this state still counts as handled for
         * callers such as abortSpindown.
         */
        boolean ignore(@NonNull Event event) {
            L.e("handleEvent ignore", event);
            return true;
        }

        /**
         * Returns false and leaves the state as it was; the event is only logged.
         */
        boolean unexpected(@NonNull Event event) {
            L.e("handleEvent unexpected", event);
            return false;
        }
    }

    /**
     * READY - spin down NOT in progress
     */
    private class State_1_READY extends State {

        @Override
        @NonNull
        public String toString() {
            return "STATE 1: READY";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... arg) {
            switch (event) {
                // From READY only start moves on, and the poller starts because the next state
                // polls.
                case start:
                    return setState(new State_2_WAIT_GET_TOP_SPEED());
                case top_speed_received:
                case response_received:
                    return unexpected(event);
                case abort:
                case poll:
                    return ignore(event);
            }
            // Every current constant is listed and returns inside the switch, so these lines are
            // reached only for a constant the switch does not list.
            Logger.assert_(event);
            return false;
        }

        @Override
        boolean polls() {
            return false;
        }
    }

    /**
     * Sent start request - waiting to get calibration packet with target speed.
     */
    private class State_2_WAIT_GET_TOP_SPEED extends State {

        @Override
        @NonNull
        public String toString() {
            return "STATE 2: WAIT GET TOP SPEED";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... arg) {
            switch (event) {
                case start:
                    return unexpected(event);
                // The target speed has arrived, so listeners hear started and the wait for the
                // wheel to reach that speed begins.
                case top_speed_received:
                    notifySpindownStarted();
                    return setState(new State_3_SPIN_UP());
                case response_received:
                    notifySpindownFailed(ErrorCode.CONNECTION_ERROR);
                    return setState(new State_1_READY());
                case abort:
                    return setState(new State_1_READY());
                case poll:
                    // The poller's count, treated as seconds by the multiply below. Sixty polls
                    // give exactly 60000 ms and do not yet time out; 61 give 61000 ms, past the
                    // limit.
                    Long pollTime = (Long) arg[0];
                    if (pollTime != null && pollTime * 1000 > MAX_TIME_WAIT_GET_TARGET_SPEED_MS) {
                        notifySpindownFailed(ErrorCode.WAIT_TARGET_SPEED_TIMEOUT);
                        return setState(new State_1_READY());
                    }
                    return ignore(event);
            }
            Logger.assert_(event);
            return false;
        }

        @Override
        boolean polls() {
            return true;
        }
    }

    /**
     * Spinning up - waiting for speed to reach target speed
     */
    private class State_3_SPIN_UP extends State {

        @Override
        @NonNull
        public String toString() {
            return "STATE 3: SPIN UP";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... arg) {
            switch (event) {
                // processPacket fires top_speed_received for every in-progress packet with a
                // target speed, so repeats land here and are only logged, leaving the state
                // unchanged.
                case start:
                case top_speed_received:
                    return unexpected(event);
                case response_received:
                    // BAD !
                    notifySpindownFailed(ErrorCode.CONNECTION_ERROR);
                    return setState(new State_1_READY());
                case abort:
                    // Clearing speed and target makes getSpindownSpeed and getSpindownTargetSpeed
                    // return null after an abort, while the last result is kept.
                    synchronized (ML) {
                        ML.calibrationInfo = null;
                        ML.lastKnownData = null;
                    }
                    return setState(new State_1_READY());
                case poll:
                    Long pollTime = (Long) arg[0];

                    if (pollTime != null && pollTime * 1000 > MAX_TIME_SPINUP_MS) {
                        // Timeout waiting to reach the target speed
                        notifySpindownFailed(ErrorCode.SPIN_UP_TIMEOUT);
                        return setState(new State_1_READY());
                    }

                    synchronized (ML) {

                        // SPIN_UP is entered only through top_speed_received, which processPacket
                        // fires right after storing calibrationInfo. Only transitions that leave
                        // this state clear it, so it is expected to be set here.
                        assert (ML.calibrationInfo != null);

                        // Until a general data packet arrives there is no speed to compare, and
                        // the poll just waits. With target 10.0, a speed of 10.5 moves to
                        // SPIN_DOWN, while 9.8 keeps polling.
                        if (ML.lastKnownData != null) {
                            Double speedMps = ML.lastKnownData.getSpeedMps();

                            Double targetSpeed = ML.calibrationInfo.getTargetSpeed();

                            if (speedMps != null && targetSpeed != null && speedMps >= targetSpeed) {
                                notifySpindownStateChanged();
                                return setState(new State_4_SPIN_DOWN());
                            }
                        }
                    }

                    // Target not yet reached, or a value is missing; only the timeout above ends
                    // this state without a transition.
                    return ignore(event);
            }
            Logger.assert_(event);
            return false;
        }

        @Override
        boolean polls() {
            return true;
        }
    }

    /**
     * Spinning down - result should arrive now
     */
    private class State_4_SPIN_DOWN extends State {

        @Override
        @NonNull
        public String toString() {
            return "STATE 4: SPIN DOWN";
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... arg) {
            switch (event) {
                case start:
                case top_speed_received:
                    return unexpected(event);
                // Hands the stored result to listeners, then clears speed and target before
                // returning to READY.
                case response_received:
                    synchronized (ML) {

                        SpinDownResult lastResult = ML.lastResult;
                        assert (lastResult != null);
                        notifySpindownComplete(lastResult);
                        ML.calibrationInfo = null;
                        ML.lastKnownData = null;
                    }
                    return setState(new State_1_READY());
                case abort:
                    synchronized (ML) {
                        ML.calibrationInfo = null;
                        ML.lastKnownData = null;
                    }
                    return setState(new State_1_READY());
                case poll:
                    // Same check as the other polling states, against a 180000 ms limit, so the
                    // 181st poll ends it.
                    Long pollTime = (Long) arg[0];

                    if (pollTime != null && pollTime * 1000 > MAX_TIME_SPINDOWN_MS) {
                        // Timeout waiting for the result
                        notifySpindownFailed(ErrorCode.SPIN_DOWN_TIMEOUT);
                        return setState(new State_1_READY());
                    }

                    return ignore(event);
            }
            Logger.assert_(event);
            return false;
        }

        @Override
        boolean polls() {
            return true;
        }
    }

    @NonNull
    private static final Logger L = new Logger("FECSpinDownHelper");

    /**
     * Immutable result built from a calibration response. This helper always passes null for
     * version and serial, so getFirmwareVersion and getSerialNumber return null.
     */
    private static class FECSpinDownResult implements SpinDown.SpinDownResult {

        final int offset;

        final float temp, time;

        @Nullable
        final String version, serial;

        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + " temp=" + temp + " time=" + time + " version=" + version + " serial=" + serial + "]";
        }

        private FECSpinDownResult(int offset, float temp, float time, @Nullable String version, @Nullable String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }
    }

    // MUST LOCK when using the fields below
    private class MustLock {
        /**
         * Starts in READY, so a new helper neither polls nor reports a spin-down in progress.
         */
        @NonNull
        private State state = new State_1_READY();

        @Nullable
        FECGeneralDataPacket lastKnownData; // This could contain the spindown speed

        @Nullable
        FECCalibrationInProgressPacket calibrationInfo; // This contains the target speed

        @Nullable
        SpinDownResult lastResult; // This contains the final result
    }

    // MUST LOCK
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * 60000 ms is one minute for the target speed to arrive after start.
     */
    private final static long MAX_TIME_WAIT_GET_TARGET_SPEED_MS = 60000;

    /**
     * 360000 ms is six minutes for the wheel to reach the target speed.
     */
    private final static long MAX_TIME_SPINUP_MS = 360000;

    /**
     * 180000 ms is three minutes to wait for a result once the target is reached.
     */
    private final static long MAX_TIME_SPINDOWN_MS = 180000;

    /**
     * Iteration runs over a snapshot, so a listener may add or remove listeners during a notify
     * without a ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Runs only while the current state polls, because setState restarts or stops it. Each tick
     * feeds the count that the states compare against their timeouts.
     */
    @NonNull
    private final Poller mPoller = new Poller(1000, "FECSpinDownHelper") {

        @Override
        protected void onPoll() {
            handleEvent(Event.poll, mPoller.getPollCountSec());
        }
    };

    public FECSpinDownHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    public boolean abortSpindown() {
        // In READY abort is ignored with true, and every other state moves to READY with true, so
        // this returns true whatever the current state.
        return handleEvent(Event.abort);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @Nullable
    public SpinDownResult getLastSpinDownResult() {
        SpinDownResult lastResult;
        // The value survives aborts and the return to READY, so it may come from an earlier
        // spin-down.
        synchronized (ML) {
            lastResult = ML.lastResult;
        }
        return lastResult;
    }

    @Override
    @Nullable
    public Speed getSpindownSpeed() {
        synchronized (ML) {
            // Null until a general data packet with a speed is stored, and again after an abort or
            // completion clears it. Otherwise the last speed stays visible even in READY.
            if (ML.lastKnownData != null && ML.lastKnownData.getSpeedMps() != null)
                return Speed.fromMetersPerSecond(ML.lastKnownData.getSpeedMps());
            return null;
        }
    }

    @Override
    @Nullable
    public Speed getSpindownTargetSpeed() {
        // Null until an in-progress packet with a target speed arrives, and again after an abort
        // or completion clears calibrationInfo.
        Speed retVal = null;
        synchronized (ML) {
            if (ML.calibrationInfo != null && ML.calibrationInfo.getTargetSpeed() != null) {
                retVal = Speed.fromMetersPerSecond(ML.calibrationInfo.getTargetSpeed());
            }
        }
        return retVal;
    }

    @Override
    public boolean isSpindownInProgress() {
        synchronized (ML) {
            return ML.state.polls(); // Only non-READY states poll
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        // Packet types not listed here pass through unhandled.
        switch (packet.getType()) {

            // Stored for every general data packet in any state; the SPIN_UP poll reads the latest
            // one.
            case FECGeneralDataPacket:
                FECGeneralDataPacket p = (FECGeneralDataPacket) packet;
                synchronized (ML) {
                    ML.lastKnownData = p;
                }
                break;
            case FECSpecificTrainerDataPacket:
                FECSpecificTrainerDataPacket trainerData = (FECSpecificTrainerDataPacket) packet;
                // Registration depends only on this flag from the trainer, not on the state, and
                // is called for each packet that sets it.
                if (trainerData.isResistanceCalibrationRequired()) {
                    registerCapability(Capability.CapabilityType.SpinDown);
                }
                break;
            // Stored before the event fires so that SPIN_UP finds calibrationInfo set. The event
            // runs while this lock is held, which works because Java monitors are reentrant.
            case FECCalibrationInProgressPacket:
                FECCalibrationInProgressPacket progressPacket = (FECCalibrationInProgressPacket) packet;
                synchronized (ML) {
                    ML.calibrationInfo = progressPacket;

                    if (progressPacket.getTargetSpeed() != null && ML.calibrationInfo != null) {
                        handleEvent(Event.top_speed_received, progressPacket.getTargetSpeed());
                    }
                }
                break;
            case FECCalibrationRequestResponsePacket:
                FECCalibrationRequestResponsePacket responsePacket = (FECCalibrationRequestResponsePacket) packet;

                // Responses for other kinds of calibration are ignored.
                if (responsePacket.isSpinDownCalibration()) {

                    // Capture result
                    int zeroOffset = responsePacket.getZeroOffset() != null ? responsePacket.getZeroOffset().intValue() : 0;
                    // A missing field becomes zero, so a response with neither temperature nor
                    // time falls into the failure case below.
                    float temperature = responsePacket.getTemperature() != null ? responsePacket.getTemperature().floatValue() : 0.0f;
                    // The raw time is divided by 1000, so a raw 12500 gives 12.5.
                    float spinDownTime = responsePacket.getSpinDownTime() != null ? (responsePacket.getSpinDownTime().floatValue() / 1000.0f) : 0.0f;

                    synchronized (ML) {
                        // The result is stored here before the listeners below are notified. It is
                        // never cleared on abort, so getLastSpinDownResult keeps returning it
                        // until the next spin-down response replaces it.
                        ML.lastResult = new FECSpinDownResult(zeroOffset, temperature, spinDownTime, null, null);
                        L.e("processPacket", ML.lastResult);
                    }

                    // Failure needs both values to be zero. If either is nonzero, for example
                    // temperature 21.0 with time 0, it counts as complete.
                    if ((spinDownTime == 0) && (temperature == 0)) {
                        // Spin Down was not performed meaning the distance has again increased.
                        // This occurs when the user continues to speed up and allows the wheel to spin too quickly before starting the spin down.
                        notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(ML.lastResult);
                    }

                    // Listeners have already been told complete or failed above, whatever the
                    // current state. This event then returns the state to READY without notifying
                    // them again, and READY only logs it.
                    handleEvent(Event.abort);
                }
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendStartSpinDown() {
        // From READY this moves to WAIT_GET_TOP_SPEED and starts the poller before the request
        // goes out. In any other state start is only logged, and the request is still sent. The
        // method returns the send result, not the event result.
        handleEvent(Event.start);
        return sendStartSpinDownRequest();
    }

    /**
     * Subclass transport. source tags the sender; here it is always a method-name string.
     */
    protected abstract boolean sendAcknowledgedData(@NonNull Object source, @NonNull byte[] data);

    /**
     * Single entry point for every event. The lock serialises events from the poller, packet
     * processing and public calls, and handlers, including their listener notifications, run while
     * it is held.
     */
    private boolean handleEvent(@NonNull Event event, @NonNull Object... arg) {
        synchronized (ML) {
            return ML.state.handleEvent(event, arg);
        }
    }

    /**
     * Notify listeners that spin down has successfully completed, and return the results.
     */
    private void notifySpindownComplete(@NonNull SpinDownResult spinDownResult) {
        // Listeners run on the caller's thread, and when called from a state handler, while ML is
        // locked.
        L.e("notifySpindownComplete", spinDownResult);
        for (Listener listener : mListeners) {
            listener.onSpindownComplete(spinDownResult);
        }
    }

    /**
     * Notify listeners of an error
     */
    private void notifySpindownFailed(@NonNull ErrorCode errorCode) {
        L.e("notifySpindownFailed", errorCode);
        for (Listener listener : mListeners) {
            listener.onSpindownFailed(errorCode);
        }
    }

    /**
     * Notify listeners that Wahoo Trainer has started calibration
     */
    private void notifySpindownStarted() {
        L.e("notifySpindownStarted");
        for (Listener listener : mListeners) {
            listener.onSpindownStarted();
        }
    }

    /**
     * Notify that calibration target speed reached
     */
    private void notifySpindownStateChanged() {
        L.e("notifySpindownStateChanged");
        for (Listener listener : mListeners) {
            listener.onSpindownStateChanged();
        }
    }

    /**
     * @return true if the message could be send
     */
    private boolean sendStartSpinDownRequest() {
        // Builds the request bytes with the packet class and hands them to the subclass transport,
        // returning whether they could be sent.
        final byte[] data = FECCalibrationRequestResponsePacket.encode(false, true);
        return sendAcknowledgedData("sendStartSpinDownRequest", data);
    }

    /**
     * Always returns true, which is the value handlers return on a transition.
     */
    private boolean setState(@NonNull State state) {
        synchronized (ML) {
            L.e("setState", ML.state, "to", state);
            ML.state = state;
            L.setPrefix(state.toString());
            // Polling states restart the poller on entry, and READY stops it, so no poll events
            // arrive while idle.
            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
            return true;
        }
    }
}
