/*
 * Runs a multi-step trainer calibration as a state machine: an optional warmup, a brake-off
 * spin-up and spin-down, a brake-on spin-up and spin-down, a read of the device's model brake
 * strength, and finally a write of the computed brake strength factor. The public methods (start,
 * abort, reset) and the response packets arriving in processPacket are turned into Event values
 * and handed to the current BaseState while the mustLock monitor is held. The same happens with
 * periodic poll events from mPoller, which carry its poll count and the current bike speed. Each
 * state decides whether an event is expected, queues the next write through executeWriteCommand
 * and moves on with gotoState. gotoState restarts or stops the poller and tells listeners when the
 * public State value changes. Every failure, timeout or abort reports onSpindownFailed and returns
 * to READY, while the last brake-off and brake-on results and the last computed factor stay
 * readable.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownBrakeOnPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModelBrakeStrengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {
    /**
     * Holds the result of one spin-down. It pairs the offset, temperature and time from the result
     * packet with the firmware revision and serial number that DeviceInfo reported when the packet
     * arrived. Either string is null when no DeviceInfo capability was present at that moment. All
     * fields are final. The spin-down states treat a time and a temperature that are both 0 as a
     * failed run rather than a result.
     */
    private static class SpinDownAdvancedResultImplem implements  SpinDownResult{
        final int offset;
        final float temp;
        final float time;

        @Nullable
        final String version;
        @Nullable
        final String serial;

        private SpinDownAdvancedResultImplem(int offset, float temp, float time, @Nullable String version, @Nullable String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }

        @Override public int getResultOffset() {
            return offset;
        }

        @Override public float getResultTemp() {
            return temp;
        }

        @Override public float getResultTime() {
            return time;
        }

        @Override
        @Nullable
        public String getFirmwareVersion(){
            return version;
        }

        @Override
        @Nullable
        public String getSerialNumber(){
            return serial;
        }

        @SuppressWarnings({ "NullableProblems", "StringConcatenationMissingWhitespace" })
        @Override public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version=" + version + ", serial=" + serial + ']';
        }
    }

    /**
     * Internal inputs of the state machine. start, abort and reset_brake_strength come from the
     * public methods. The ok/failed pairs and spindown_result come from processPacket, and poll
     * comes from mPoller. on_speed is raised by a spin-up state on itself once the target speed is
     * reached. Every state's switch names every value and throws AssertionError in default, so a
     * new value needs a case in each state.
     */
    private enum Event {
        start,

        start_warmup_mode_set,

        start_warmup_mode_failed,

        start_spindown_rsp_ok,

        start_spindown_rsp_failed,

        on_speed,

        spindown_result,

        set_brake_strength_factor_result_ok,

        set_brake_strength_factor_result_failed,

        read_brake_model_strength_ok,

        read_brake_model_strength_failed,

        abort,

        reset_brake_strength,

        poll
    }
    /**
     * CopyOnWriteArraySet ignores duplicate adds, and the notify loops iterate over a snapshot. A
     * listener can therefore add or remove listeners from inside a callback without a
     * ConcurrentModificationException.
     */
    @NonNull private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    public SpinDownAdvancedHelper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type characteristic) { super(observer, characteristic); }

    @Override public void addListener(@NonNull Listener listener) { mListeners.add(listener);}

    @Override public void removeListener(@NonNull Listener listener) { mListeners.remove(listener); }

    /**
     * Base of every state. By default a state has no warmup time remaining and counts as spindown
     * in progress. Only State_1_Ready overrides isSpindownInProgress to false, and gotoState uses
     * that flag to choose between restarting and stopping the poller. handleEvent returns whether
     * the event was accepted; rejected events are logged and return false.
     */
    private abstract class BaseState {

        @Nullable TimePeriod getWarmupTimeRemaining(){
            return null;
        }

        @NonNull
        abstract State getSpinDownState();

        @Override
        public abstract String toString();

        boolean isSpindownInProgress() {
            return true;
        }

        abstract boolean handleEvent(Event event, Object... args);

        /**
         * Notifies every listener of the failure before switching to READY, so when a run is in
         * progress listeners see onSpindownFailed ahead of the READY state change. It returns
         * false so a handler can return its result directly. All handleEvent calls are made inside
         * synchronized(mustLock), so these callbacks run with the lock held. From READY itself no
         * state change is reported, because the public State does not change.
         */
        boolean handleFailureGoToReady(@NonNull ErrorCode errorCode) {
            logger.e("handleFailureGoToReady", errorCode);
            for (Listener listener : mListeners) {
                listener.onSpindownFailed(errorCode);
            }
            gotoState(new State_1_Ready());
            return false;
        }
    }

    /**
     * The last results survive a return to READY and back the public getters. The current results
     * belong to the run in progress and are the pair State_10 combines into the factor. gotoState
     * clears them whenever READY is entered, so a run can never mix values from an earlier one.
     */
    @Nullable private SpinDownAdvancedResultImplem lastBrakeOffResult;
    @Nullable private SpinDownAdvancedResultImplem currentBrakeOffResult;
    @Nullable private SpinDownAdvancedResultImplem lastBrakeOnResult;
    @Nullable private SpinDownAdvancedResultImplem currentBrakeOnResult;
    /**
     * Most recent computed brake strength factor. It stays 0 until State_10 computes one and is
     * not reset by reset_brake_strength.
     */
    private double lastBrakeFactor = 0;

    /**
     * Written under mustLock from a successful calibration capabilities response in processPacket.
     */
    @Nullable private CalibrationStatus.Data calibrationStatusData;

    /**
     * These getters read under mustLock so they see the value stored by the state handlers, which
     * also run under that monitor.
     */
    @Override
    @Nullable
    public SpinDownResult getLastBrakeOffSpinDownResult() {
        synchronized (mustLock) {
            return lastBrakeOffResult;
        }
    }

    @Override
    @Nullable
    public SpinDownResult getLastBrakeOnSpinDownResult() {
        logger.i("getLastSpinDownResult_BrakeOn");
        synchronized (mustLock) {
            return lastBrakeOnResult;
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        logger.i("isSpindownInProgress");
        synchronized (mustLock) {
            return mustLock.state.isSpindownInProgress();
        }
    }

    /**
     * Forwards abort to the current state. Any in-progress state reports ABORTED through
     * onSpindownFailed and returns to READY. READY logs the abort as unexpected.
     */
    @Override
    public boolean abortSpindown() {
        logger.i("abortSpindown");
        synchronized (mustLock) {
            return mustLock.state.handleEvent(Event.abort);
        }
    }

    /**
     * Several internal states share one public value: WAIT_START_BRAKE_OFF_RESPONSE and
     * BRAKE_OFF_SPIN_UP both report BRAKE_OFF_SPINUP, so callers cannot tell those two apart.
     */
    @Override
    @NonNull
    public State getSpindownState() {
        synchronized (mustLock) {
            return mustLock.state.getSpinDownState();
        }
    }

    @Override
    public double getLastBrakeFactor() {
        synchronized (mustLock) {
            return lastBrakeFactor;
        }
    }

    /**
     * Only State_3_WarmingUp returns a value. State_2_WaitStartWarmUp reports WARMING_UP yet
     * returns null through the BaseState default, as every other state does.
     */
    @Override
    @Nullable
    public TimePeriod getWarmupTimeRemaining() {
        synchronized (mustLock) {
           return mustLock.state.getWarmupTimeRemaining();
        }
    }

    /**
     * Reads the WheelRevs capability's wheel speed and converts it to linear speed with WHEEL, a
     * circle of 2.096 m circumference. Returns null when the capability or its data is absent. It
     * takes no lock of its own; mPoller calls it while holding mustLock.
     */
    @Override @Nullable public Speed getCurrentBikeSpeed() {
        final WheelRevs wheelRevs = (WheelRevs) getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);
        if (wheelRevs != null) {
            final WheelRevs.Data wheelRevsData = wheelRevs.getWheelRevsData();
            if (wheelRevsData != null) {
                return Speed.fromAngularSpeed(wheelRevsData.getWheelSpeed(), WHEEL);
            }
        }
        return null;
    }

    /**
     * Only READY acts on this. It writes a factor of 1.0 and returns whether the write was queued,
     * without changing state or lastBrakeFactor. Every other state rejects it with false.
     */
    @Override
    public boolean resetBreakStrengthToDefault(){
        synchronized (mustLock) {
            return mustLock.state.handleEvent(Event.reset_brake_strength);
        }
    }


    /**
     * includeWarmup travels as args[0], and READY unboxes it to choose between the warmup mode
     * request and going straight to the brake-off request. Every other state rejects start with
     * false, so calling it again during a run leaves the run untouched.
     */
    @Override
    public boolean startSpindown(boolean includeWarmup) {
        logger.i("startSpindown includeWarmup=" + includeWarmup);

        synchronized (mustLock) {
            return mustLock.state.handleEvent(Event.start, includeWarmup);
        }
    }


    /**
     * Translates each response packet into a state event under mustLock, and the current state
     * decides whether that event is expected. Packet types not listed in the switch are ignored.
     * Both spin-down init packet types map to the same start_spindown_rsp events. This works
     * because only State_4 (after the brake-off request) and State_7 (after the brake-on request)
     * accept them.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case CPMCPWR_InitSpindownBrakeOnPacket: {
                final CPMCPWR_InitSpindownBrakeOnPacket rsp = (CPMCPWR_InitSpindownBrakeOnPacket) packet;
                synchronized (mustLock) {
                    if (rsp.success()) {
                        mustLock.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        mustLock.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
            }
            case CPMCPWR_InitSpindownPacket: {
                final CPMCPWR_InitSpindownPacket rsp = (CPMCPWR_InitSpindownPacket) packet;
                synchronized (mustLock) {
                    if (rsp.success()) {
                        mustLock.state.handleEvent(Event.start_spindown_rsp_ok);
                    } else {
                        mustLock.state.handleEvent(Event.start_spindown_rsp_failed);
                    }
                }
                break;
            }
            // Builds the result with the device's current firmware revision and serial number,
            // then hands it to the state. Only State_6 and State_9 accept spindown_result, so one
            // packet type serves both the brake-off and the brake-on run.
            case CPMCPW_SpindownResultPacket: {
                final CPMCPW_SpindownResultPacket rsp = (CPMCPW_SpindownResultPacket) packet;

                synchronized (mustLock) {
                    String serialNumber = null;
                    String firmwareRevision = null;

                    final DeviceInfo deviceInfo = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);

                    if (deviceInfo !=null){
                        serialNumber = deviceInfo.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                        firmwareRevision = deviceInfo.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                    }

                    final SpinDownAdvancedResultImplem result = new SpinDownAdvancedResultImplem(rsp.getResultOffset(), rsp.getResultTemp(), rsp.getResultTime(), firmwareRevision, serialNumber);
                    mustLock.state.handleEvent(Event.spindown_result, result);
                }
                break;
            }
            // Stores the capabilities and registers SpinDownAdvanced when the device reports the
            // brake-strength spin-down calibration as required. With feature 21 enabled, it also
            // registers when the calibration is only supported. An unsuccessful response changes
            // nothing. The registration happens outside mustLock.
            case CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket: {
                final CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket rsp = (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) packet;

                if (rsp.success()) {
                    synchronized (mustLock) {
                        calibrationStatusData = rsp;
                    }
                    if(rsp.isRequired(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)){
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    }
                   else if (Features.isEnabled(21) && rsp.isSupported(CalibrationStatus.CalibrationType.BRAKE_STRENGTH_SPINDOWN)) {
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    }

                }
                break;
            }
            // Answer to the resistance mode write from sendStartWarmupReq. Only
            // State_2_WaitStartWarmUp acts on it.
            case CPMCPWR_SetModeResPacket: {
                final CPMCPWR_SetModeResPacket setResModePacket = (CPMCPWR_SetModeResPacket) packet;
                synchronized (mustLock) {
                    if (setResModePacket.success()) {
                        mustLock.state.handleEvent(Event.start_warmup_mode_set);
                    } else {
                        mustLock.state.handleEvent(Event.start_warmup_mode_failed);
                    }
                }
                break;
            }
            // Answer to a brake strength factor write. Only State_11_Finalizing acts on it and
            // finishes the run on success. After a reset_brake_strength write from READY, the
            // answer is logged as unexpected.
            case CPMCPWR_SetBrakeStrengthFactorPacket:
                final CPMCPWR_SetBrakeStrengthFactorPacket rsp = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;

                synchronized (mustLock) {
                    if (rsp.success()) {
                        mustLock.state.handleEvent(Event.set_brake_strength_factor_result_ok);
                    } else {
                        mustLock.state.handleEvent(Event.set_brake_strength_factor_result_failed);
                    }
                }
                break;

            // The reported model brake strength goes in args[0], and State_10 unboxes it with a
            // (double) cast. The value must therefore arrive boxed as a Double, or the cast throws
            // ClassCastException.
            case CPMCPWR_ReadModelBrakeStrengthPacket:
                final CPMCPWR_ReadModelBrakeStrengthPacket p = (CPMCPWR_ReadModelBrakeStrengthPacket) packet;
                synchronized (mustLock){
                    if(p.success()){
                        mustLock.state.handleEvent(Event.read_brake_model_strength_ok, p.getReportedModelBrakeStrength());
                    } else{
                        mustLock.state.handleEvent(Event.read_brake_model_strength_failed);
                    }
                }
                break;
        }
    }

    @Override protected void clearListeners() {
        logger.i("clearListeners");
        mListeners.clear();
    }

    /**
     * Holds the current state, and its instance is the monitor guarding the state and every result
     * field. It starts in READY. Java monitors are reentrant, so the nested synchronized blocks
     * inside the state handlers take it again without blocking.
     */
    private class MustLock{
        @NonNull private BaseState state = new State_1_Ready();
    }

    @NonNull private final MustLock mustLock = new MustLock ();

    /**
     * Compares the public State of the old and new state, swaps the state, and then either
     * restarts the poller or stops it and clears the current results. For example, State_4 to
     * State_5 are both BRAKE_OFF_SPINUP, so no notification is sent. State_3 to State_4 goes from
     * WARMING_UP to BRAKE_OFF_SPINUP, so listeners are told. The notification is sent after this
     * block, but callers inside handleEvent still hold mustLock. It returns true, so a handler
     * that ends in a transition reports success.
     */
    private boolean gotoState(@NonNull BaseState state) {
        final boolean notifyStateChange;
        synchronized (mustLock) {
            notifyStateChange = mustLock.state.getSpinDownState() != state.getSpinDownState();

            logger.i("gotoState from", mustLock.state, "to", state);
            logger.setPrefix(state.toString() + "");

            mustLock.state = state;

            // The restart happens on every in-progress entry, even between two in-progress states.
            // This is what lets each state compare getPollCountMs with its own limit.
            if (state.isSpindownInProgress())
                mPoller.restart();
            else {
                // Entering READY stops polling and drops the current results. The last results
                // stay for the getters.
                mPoller.stop();

                currentBrakeOffResult = null;
                currentBrakeOnResult = null;
            }
        }

        if (notifyStateChange)
        notifySpinDownStateChanged(state.getSpinDownState());

        return true;
    }

    /**
     * Called by gotoState only when the public State value changes.
     */
    private void notifySpinDownStateChanged(@NonNull State spindownState) {
        logger.i("notifySpinDownStateChanged", spindownState);
        for (Listener listener : mListeners) {
            listener.onSpinDownStateChanged(spindownState);
        }
    }

    /**
     * State_6 calls this before it sends the brake-on request, so listeners get the brake-off
     * result even if that request then fails.
     */
    private void notifyBrakeOffSpindownResult(@NonNull SpinDownResult result) {
        logger.i("sendBrakeOffSpindownResult", result);
        for (Listener listener : mListeners) {
            listener.onBrakeOffSpindownComplete(result);
        }
    }

    /**
     * Called only for a brake-on result that passed State_9's zero check, and before the model
     * brake strength read is sent.
     */
    private void notifyBrakeOnSpindownResult(@NonNull SpinDownResult result) {
        logger.i("sendBrakeOnSpindownResult", result);
        for (Listener listener : mListeners) {
            listener.onBrakeOnSpindownComplete(result);
        }
    }

    /**
     * Called only after the factor write was queued. The device's confirmation arrives later, in
     * State_11.
     */
    private void notifyDeterminedBrakeFactor(double brakeFactor) {
        logger.i("sendDeterminedBrakeFactor", brakeFactor);
        for (Listener listener : mListeners) {
            listener.onBrakeFactorCalculated(brakeFactor);
        }
    }

    @NonNull private static final Logger logger = new Logger("SpinDownAdvancedHelper");

    /**
     * Each tick reads the bike speed and passes getPollCountMs and that speed to the current state
     * as a poll event, all under mustLock. An unknown speed is replaced with Speed.ZERO. A missing
     * wheel reading therefore looks like a stopped wheel, and the spin-up states keep waiting
     * until their timeout.
     */
    @NonNull private final Poller mPoller = new Poller(1000, "SpinDownAdvancedHelper") {
        @Override  protected void onPoll() {
            synchronized (mustLock) {
                Speed currSpeed = getCurrentBikeSpeed();
                if(currSpeed == null){
                    logger.w("onPoll KICKR speed unknown");
                    currSpeed = Speed.ZERO;
                }

                mustLock.state.handleEvent(Event.poll, mPoller.getPollCountMs(), currSpeed);
            }
        }
    };

    /**
     * Registers SpinDownAdvanced on connect for this one product type only. For other devices the
     * capability can still be registered later from the calibration capabilities packet in
     * processPacket.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        final ProductType productType = getObserver().getProductType();

        if (productType == ProductType.WAHOO_KICKR_SNAP) {
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        }
        else {
            logger.i("onDeviceConnected", productType, "does not support SpinDownAdvanced");

        }
    }

    /**
     * Per-state poll limits in milliseconds. WAIT_WARMUP is used by State_2, and WAIT_SPINUP by
     * both response waits (State_4 and State_7). SPINUP is used by State_5 and State_8, and
     * SPINDOWN by State_6 and State_9. COMPLETED is used by State_11 and READ_BRAKE_MODEL_STRENGTH
     * by State_10. Every check against these uses >, so a poll at exactly 60000 ms is still within
     * a 60 s limit.
     */
    private static final int MAX_TIME_WAIT_WARMUP_MS        =  60 * 1000;
    private static final int MAX_TIME_WAIT_SPINUP_MS        =  60 * 1000;
    private static final int MAX_TIME_SPINUP_MS             = 360 * 1000;
    private static final int MAX_TIME_SPINDOWN_MS           = 180 * 1000;
    private static final int MAX_TIME_COMPLETED_MS          = 120 * 1000;
    private static final int MAX_TIME_READ_BRAKE_MODEL_STRENGTH_MS = 45 * 1000;

    /**
     * Used only by State_10's fallback: expected strength = offset + slope × brake-on temperature.
     * For a temperature of 25 that is 0.0819 + (-0.0006676 × 25) = 0.0819 - 0.01669 = 0.06521.
     */
    private static final double SNAP_LEGACY_EXPECTED_BRAKE_STRENGTH_OFFSET = 0.0819;
    private static final double EXPECTED_BRAKE_STRENGHT_SLOPE = -0.0006676;
    /**
     * Brake level for the brake-on spin-down, sent as the fraction 30 / 100 = 0.3 by
     * sendStartBrakeOnReq.
     */
    private static final double BRAKE_ON_SPINDOWN_BRAKE_PERCENT = 30.0;

    @NonNull private static final Circle WHEEL = Circle.fromCircumference(Distance.fromMeters(2.096));


    /**
     * The idle state and the only one that is not in progress, so entering it stops the poller. It
     * accepts only start and reset_brake_strength.
     */
    private class State_1_Ready extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.READY;
        }
        @Override public String toString() {
            return "READY";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            logger.d("handleEvent", event);
            switch (event) {
                // With warmup, the resistance mode write is queued and the machine waits in
                // State_2 for its answer. Without warmup, it goes straight to the brake-off
                // request and State_4. A failed send stays in READY through
                // handleFailureGoToReady, which reports the error to listeners without any state
                // change notification.
                case start: {
                    final boolean includeWarmUp = (boolean) args[0];
                    logger.i("handleEvent", event, "includeWarmup="+includeWarmUp);

                    if (includeWarmUp) {
                        final boolean startedWarmup = sendStartWarmupReq();
                        if (startedWarmup) {
                            logger.i("handleEvent", event, "sendStartWarmupReq OK");
                            return gotoState(new State_2_WaitStartWarmUp());
                        } else {
                            logger.i("handleEvent", event, "sendStartWarmupReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_REQUEST_FAILED);
                        }
                    } else {
                        final boolean sentOk = sendStartBrakeOffReq();
                        if (sentOk) {
                            logger.i("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        } else {
                            logger.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                }

                case reset_brake_strength: {
                    final byte[] data = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(1.0);

                    final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket);

                    return result.success();
                }

                // Every other event is logged and rejected. Default is reached only by an Event
                // value missing from this list.
                case start_warmup_mode_set:
                case start_warmup_mode_failed:

                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:

                case on_speed:
                case spindown_result:

                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:

                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                case abort:

                case poll:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                default:
                    throw new AssertionError(event.name());
            }
        }

        @Override boolean isSpindownInProgress() {
            return false;
        }
    }
    /**
     * Waits for the answer to the resistance mode write. It reports WARMING_UP like State_3, so
     * moving on to State_3 sends no state change notification. It gives up after
     * MAX_TIME_WAIT_WARMUP_MS.
     */
    private class State_2_WaitStartWarmUp extends BaseState {
        @Override@NonNull
        State getSpinDownState(){
            return State.WARMING_UP;
        }

        @Override public String toString() {
            return "WAIT_START_WARM_UP";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case start_warmup_mode_set: {
                    logger.i("handleEvent", event);
                    return gotoState(new State_3_WarmingUp());
                }

                case start_warmup_mode_failed: {
                    return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_FAILED);
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                // args[0] is the long poll count from onPoll. The % 5000 test only throttles the
                // still-waiting log: a count of 10000 logs, 10500 does not, and both branches
                // return true.
                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_WARMUP_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_WARMUP_RSP_TIMEOUT);
                        } else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * The warmup itself, measured only by poll time; speed is ignored here. The first poll whose
     * count reaches WARM_UP_DURATION sends the brake-off request. This is the only state with a
     * warmup time remaining.
     */
    private class State_3_WarmingUp extends BaseState {
        @Override@NonNull
        State getSpinDownState(){
            return State.WARMING_UP;
        }

        @Override public String toString() {
            return "WARMING_UP";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:

                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    final long pollTimeMs = (long) args[0];
                    // Reaching WARM_UP_DURATION is the normal way out of this state. The poll
                    // handler has no timeout or failure of its own; only abort or a failed
                    // brake-off send ends the warmup early.
                    if (pollTimeMs >= SpinDownAdvanced.WARM_UP_DURATION.asMs()) {
                        logger.e("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + pollTimeMs);
                        final boolean sentOk = sendStartBrakeOffReq();
                        if (sentOk) {
                            logger.i("handleEvent", event, "sendStartBreakOffReq OK");
                            return gotoState(new State_4_WaitStartBrakeOffRsp());
                        } else {
                            logger.e("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    } else if (pollTimeMs % 5000 == 0) {
                        logger.d("handleEvent", event, "still waiting");
                        return true;
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

         /**
          * Computes the warmup duration minus the seconds counted since this state was entered,
          * clamped at zero. With a 600 s duration and 240 s elapsed this gives 360 s, and after
          * 650 s it gives 0 instead of -50.
          */
         @Nullable @Override TimePeriod getWarmupTimeRemaining() {
            final long elapsedSec = mPoller.getPollCountSec();

            long remainingSec = (long) (SpinDownAdvanced.WARM_UP_DURATION.asSeconds() - elapsedSec);

            remainingSec = Math.max(remainingSec, 0);

            return TimePeriod.fromSeconds(remainingSec);
        }
    }

    /**
     * Waits for the device's answer to the brake-off init request. It shares BRAKE_OFF_SPINUP with
     * State_5, so the move to State_5 is not reported to listeners.
     */
    private class State_4_WaitStartBrakeOffRsp extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_OFF_SPINUP;
        }

        @Override public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case start_spindown_rsp_ok: {
                    return gotoState(new State_5_BrakeOffSpinUp());
                }

                case start_spindown_rsp_failed: {
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_FAILED);
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_SPINUP_MS) {
                            logger.e("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + pollTimeMs);
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_OFF_RSP_TIMEOUT);
                        } else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waits for the bike to reach SPINUP_TARGET_SPEED with the brake off, or fails after
     * MAX_TIME_SPINUP_MS. on_speed is raised from this state's own poll handler.
     */
    private  class State_5_BrakeOffSpinUp extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_OFF_SPINUP;
        }

        @Override public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case on_speed:
                    return gotoState(new State_6_BrakeOffSpinDown());

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINUP_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINUP_TIMEOUT);
                        } else {
                            // The speed comes from onPoll as args[1]. Because of the >= test, with
                            // a target of 10 m/s a poll at 9.8 m/s keeps waiting and a poll at
                            // 10.0 m/s moves on.
                            final Speed currSpeed = (Speed) args[1];
                            if(currSpeed == null) {
                                return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                            }
                            else if (currSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                                // mustLock.state is still this state here, so the nested on_speed
                                // call moves to State_6 before this poll returns true.
                                mustLock.state.handleEvent(Event.on_speed);
                                return true;
                            }
                            else if (pollTimeMs % 5000 == 0) {
                                logger.d("handleEvent", event, "still waiting");
                                return true;
                            }
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waits for the brake-off spin-down result packet. Polls only watch MAX_TIME_SPINDOWN_MS.
     */
    private class State_6_BrakeOffSpinDown extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_OFF_SPINDOWN;
        }

        @Override public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case spindown_result: {
                    final SpinDownAdvancedResultImplem result = (SpinDownAdvancedResultImplem) args[0];
                    // A result whose time and temperature are both 0 fails the run with the
                    // continued-speedup error instead of being stored.
                    if ((result.getResultTime() == 0) && (result.getResultTemp() == 0)) {
                        return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        synchronized (mustLock) {
                            // Stored before the brake-on request is sent, because State_10 later
                            // needs currentBrakeOffResult to compute the factor.
                            lastBrakeOffResult = result;
                            currentBrakeOffResult = result;
                        }
                        notifyBrakeOffSpindownResult(result);

                        final boolean sentOk = sendStartBrakeOnReq();
                        if (sentOk) {
                            logger.i("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new State_7_WaitStartBrakeOnRsp());
                        } else {
                            logger.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_REQUEST_FAILED);
                        }
                    }
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINDOWN_MS) {
                            logger.e("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: "+pollTimeMs);
                            return handleFailureGoToReady(ErrorCode.BRAKE_OFF_SPINDOWN_TIMEOUT);
                        } else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waits for the device's answer to the brake-on init request. It shares BRAKE_ON_SPINUP with
     * State_8, so the move to State_8 sends no notification.
     */
    private class State_7_WaitStartBrakeOnRsp extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_ON_SPINUP;
        }

        @Override public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case start_spindown_rsp_ok: {
                    return gotoState(new State_8_BrakeOnSpinUp());
                }

                case start_spindown_rsp_failed: {
                    return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_FAILED);
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_WAIT_SPINUP_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.START_BRAKE_ON_RSP_TIMEOUT);
                        } else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Does what State_5 does, but for the brake-on run: it waits for SPINUP_TARGET_SPEED or fails
     * after MAX_TIME_SPINUP_MS. It returns the outcome of the nested on_speed call, which is
     * gotoState's true.
     */
    private class State_8_BrakeOnSpinUp extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_ON_SPINUP;
        }

        @Override public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case on_speed: {
                    return gotoState(new State_9_BrakeOnSpinDown());
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINUP_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINUP_TIMEOUT);
                        }
                        else {
                            final Speed currSpeed = (Speed) args[1];
                            if(currSpeed == null) {
                                return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                            }
                            else if (currSpeed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                                return mustLock.state.handleEvent(Event.on_speed);
                            }
                            else if (pollTimeMs % 5000 == 0) {
                                logger.d("handleEvent", event, "still waiting");
                                return true;
                            }
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waits for the brake-on spin-down result, then starts the model brake strength read.
     */
    private class State_9_BrakeOnSpinDown extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.BRAKE_ON_SPINDOWN;
        }

        @Override public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case spindown_result: {
                    synchronized (mustLock) {
                        final SpinDownAdvancedResultImplem result = (SpinDownAdvancedResultImplem) args[0];
                        // A non-null result passing the zero check becomes both the last and
                        // current brake-on result, and listeners are notified before the read
                        // request is queued.
                        if(result!=null){
                            if ((result.getResultTime() == 0) && (result.getResultTemp() == 0)) {
                                return handleFailureGoToReady(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            } else {
                                lastBrakeOnResult = result;
                                currentBrakeOnResult = result;
                                notifyBrakeOnSpindownResult(result);
                            }
                        }
                            // The read is queued right after the result is handled, and State_10
                            // then waits for its answer.
                            final boolean sentOk = sendReadBrakeModelStrengthReq();
                            if(sentOk){
                                logger.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                return gotoState(new State_10_WaitDetermineDeviceModelValues());
                            }
                            else{
                                logger.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                            }

                    }
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_SPINDOWN_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.BRAKE_ON_SPINDOWN_TIMEOUT);
                        } else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Waits for the model brake strength and turns both spin-down times into a brake strength
     * factor. A new instance is created on each entry, so retries starts at 0 for every run.
     */
    private class State_10_WaitDetermineDeviceModelValues extends BaseState {
        @Override@NonNull
        State getSpinDownState(){
            return State.FINALIZING;
        }

        @Override public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }

        private int retries = 0;

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case read_brake_model_strength_ok:{
                    synchronized (mustLock) {
                        // Both current results must exist. They are cleared on each READY entry,
                        // so when present they come from this run.
                        if (currentBrakeOffResult == null || currentBrakeOnResult == null) {
                            logger.e("handleEvent", event, "");
                            return handleFailureGoToReady(ErrorCode.ABORTED);
                        }

                        // 1 / float is float division, widened to double. For example, a brake-on
                        // time of 10 and a brake-off time of 20 give 0.1 - 0.05 = 0.05. A reported
                        // expected strength of 0.05 then gives a factor of 1.0, and 0.04 gives
                        // 1.25.
                        final double inverseBrakeOnTime = 1 / currentBrakeOnResult.getResultTime();
                        final double inverseBrakeOffTime = 1 / currentBrakeOffResult.getResultTime();

                        final double brakeStrength = inverseBrakeOnTime - inverseBrakeOffTime;
                        final double expectedBrakeStrength = (double) args[0];
                        final double brakeStrengthFactor = brakeStrength / expectedBrakeStrength;
                        // Stored before the write is queued, so lastBrakeFactor holds the computed
                        // value even if sending fails.
                        lastBrakeFactor = brakeStrengthFactor;

                        final boolean sentOk = sendSetBrakeFactor(brakeStrengthFactor);

                        if(sentOk){
                            logger.i("handleEvent", event, "sendSetBrakeFactor OK");
                            notifyDeterminedBrakeFactor(brakeStrengthFactor);
                            return gotoState(new State_11_Finalizing());
                        }
                        else{
                            logger.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        }
                    }
                }

                case read_brake_model_strength_failed:{
                    return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
                }

                case abort: {
                    return handleFailureGoToReady(ErrorCode.ABORTED);
                }

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        // Past the limit, this product type falls back to computing the expected
                        // strength locally from the legacy formula. Other product types re-send
                        // the read request.
                        if (pollTimeMs > MAX_TIME_READ_BRAKE_MODEL_STRENGTH_MS) {
                            if(getObserver().getProductType() == ProductType.WAHOO_KICKR_SNAP) {
                                logger.i("using legacy default values for SNAP");
                                final double inverseBrakeOnTime = 1 / currentBrakeOnResult.getResultTime();
                                final double inverseBrakeOffTime = 1 / currentBrakeOffResult.getResultTime();

                                final double brakeStrength = inverseBrakeOnTime - inverseBrakeOffTime;
                                // -1 marks that no expected strength is known. It is replaced only
                                // when the hardware revision is "DX", "1" or "2"; otherwise the
                                // run fails with the no-data error code.
                                double expectedBrakeStrength = -1;
                                final DeviceInfo deviceInfo = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                                if(deviceInfo != null) {
                                    final String hwRevision = deviceInfo.getDeviceInfo(DeviceInfo.Type.HARDWARE_REVISION);
                                    if (hwRevision.equals("DX") || hwRevision.equals("1") || hwRevision.equals("2")) {
                                        expectedBrakeStrength = SNAP_LEGACY_EXPECTED_BRAKE_STRENGTH_OFFSET + EXPECTED_BRAKE_STRENGHT_SLOPE * currentBrakeOnResult.getResultTemp();
                                    }
                                }
                                if(expectedBrakeStrength  == -1) {
                                    return handleFailureGoToReady(ErrorCode.KICKR_NOT_PROVIDING_DATA);
                                }

                                final double brakeStrengthFactor = brakeStrength / expectedBrakeStrength;
                                lastBrakeFactor = brakeStrengthFactor;

                                final boolean sentOk = sendSetBrakeFactor(brakeStrengthFactor);
                                if(sentOk){
                                    logger.i("handleEvent", event, "sendSetBrakeFactor OK");
                                    notifyDeterminedBrakeFactor(brakeStrengthFactor);
                                    return gotoState(new State_11_Finalizing());
                                }
                                else{
                                    logger.i("handleEvent", event, "sendSetBrakeFactor FAILED");
                                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }
                            } else{
                                // Each poll past the limit re-sends the request while fewer than
                                // two re-sends have been made on this instance. Once two have been
                                // made, the next such poll fails the run.
                                if(retries < 2) {
                                    final boolean sentOk = sendReadBrakeModelStrengthReq();
                                    if (sentOk) {
                                        logger.i("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                        retries++;
                                        return true;
                                    } else {
                                        logger.e("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                        return handleFailureGoToReady(ErrorCode.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                                    }
                                } else{
                                    logger.e("retrying sendReadModelBrakeStrengthReq timed out twice");
                                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }
                            }
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }

    }

    /**
     * Waits for the device to confirm the factor write. Success returns to READY without calling
     * onSpindownFailed, so listeners learn the run finished from the READY state change. The
     * factor itself was already reported in State_10.
     */
    private class State_11_Finalizing extends BaseState {
        @Override@NonNull
        public State getSpinDownState(){
            return State.FINALIZING;
        }

        @Override public String toString() {
            return "FINALIZING";
        }

        @Override
        boolean handleEvent(@NonNull Event event, Object... args) {

            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    logger.e("handleEvent", event, "unexpected");
                    return false;

                case set_brake_strength_factor_result_ok:{
                    return gotoState(new State_1_Ready());
                }

                case set_brake_strength_factor_result_failed:{
                    return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
                }

                case abort:
                    return handleFailureGoToReady(ErrorCode.ABORTED);

                case poll: {
                    synchronized (mustLock) {
                        final long pollTimeMs = (long) args[0];
                        if (pollTimeMs > MAX_TIME_COMPLETED_MS) {
                            logger.e("handleEvent", event, "TIMEOUT");
                            return handleFailureGoToReady(ErrorCode.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        }
                        else if (pollTimeMs % 5000 == 0) {
                            logger.d("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    throw new AssertionError(event.name());
            }
        }
    }

    /**
     * Sets resistance mode with 30 / 100 = 0.3. Like every sender here, it returns only whether
     * executeWriteCommand reported success. The device's answer arrives later through
     * processPacket as the matching packet type.
     */
    private boolean sendStartWarmupReq() {
        logger.i("sendStartWarmupReq");
        final byte[] data = CPMCPWR_SetModeResPacket.encodeRequest(30.0f / 100.0f);

        final BTLEQueueResult res = executeWriteCommand(data, Packet.Type.CPMCPWR_SetModeResPacket);

        return res.success();
    }

    /**
     * Unlike the other senders, this request encodes to a single byte rather than an array. Its
     * answer is handled in State_4.
     */
    private boolean sendStartBrakeOffReq() {
        logger.i("sendStartBreakOffReq");
        final byte data = CPMCPWR_InitSpindownPacket.encodeRequest();
        final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_InitSpindownPacket);
        return result.success();
    }

    /**
     * The brake level is BRAKE_ON_SPINDOWN_BRAKE_PERCENT converted to a fraction, 30.0 / 100 =
     * 0.3, then narrowed to float. The answer is handled in State_7.
     */
    private boolean sendStartBrakeOnReq() {
        logger.i("sendStartBrakeOnReq");
        final byte[] data = CPMCPWR_InitSpindownBrakeOnPacket.encodeRequest((float) (BRAKE_ON_SPINDOWN_BRAKE_PERCENT / 100));
        final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket);
        return result.success();
    }

    /**
     * Its answer, handled in State_10, carries the model brake strength used there as the expected
     * strength. State_10's retry path sends the same request again.
     */
    private boolean sendReadBrakeModelStrengthReq(){
        logger.i("sendReadBrakeModelStrengthReq");
        final byte[] data = CPMCPWR_ReadModelBrakeStrengthPacket.encodeRequest(30);
        final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_ReadModelBrakeStrengthPacket);
        return result.success();
    }

    /**
     * Encodes the computed factor with the same packet type READY uses for its reset to 1.0. After
     * a run, State_11 handles the answer.
     */
    private boolean sendSetBrakeFactor(double brakeFactor){
        logger.i("sendSetBrakeFactor");
        final byte[] data = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(brakeFactor);

        final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket);
        return result.success();
    }
}
