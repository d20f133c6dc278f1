/*
 * Runs a running-speed auto-calibration over the control point as a three-state machine (READY,
 * SENDING, CALIBRATING) whose shared state sits in ML and is changed only under its lock. A start
 * writes the default curve and the running activity type, then SENDING waits for the device's
 * set-calibration reply. In CALIBRATING, each RSCM speed is paired with a fresh reference speed
 * and the error is binned by reference km/h; after 50 accepted samples a curve with an adjusted C
 * term is written and the machine returns to SENDING. Once two computed curves are acknowledged,
 * it ends with SUCCESS. MAM/TXMAC packets turn ground contact time per step into a calibrated
 * speed through the predicted curve, and listeners are told of each step through posts to
 * mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.QuadraticCurveFitter;
import com.ralrevio.connector.util.ValueList;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Wrapper for the Running Specific section of the Control Point service.
 */
public class RunCalib_Helper extends ControlPointHelper implements RunCalibration {

    /**
     * Per-calibration working data, created on a user start in READY and dropped by goto_READY;
     * every access goes through ML.helper under the ML lock.
     */
    private static class CalibHelper {

        /**
         * Keyed by rounded reference km/h; a TreeMap keeps the buckets in ascending speed order.
         */
        final Map<Integer, Bucket> speedBuckets = new TreeMap<Integer, Bucket>();

        /**
         * Source of reference speeds that each RSCM speed is compared against.
         */
        final SpeedProvider speedProvider;

        /**
         * True only when the helper created its own GpsConnector, so goto_READY knows it must stop
         * that connector.
         */
        final boolean speedProviderInternal;

        /**
         * Curve last written to the device, and the base whose A and B terms the next predicted
         * curve keeps.
         */
        QuadraticCurveFitter.CurveParams currentCurve;

        /**
         * Recomputed after every accepted sample; null while no bucket yields a filtered mean.
         */
        QuadraticCurveFitter.CurveParams predictedCurve;

        /**
         * Samples accepted in the current phase, reset by phaseComplete; reaching
         * SPEED_SAMPLES_PER_SEND triggers a send.
         */
        int speedSampleCount = 0;

        /**
         * Number of computed curves written; SENDING compares it with NUMBER_CALIBRATION_PHASES on
         * each acknowledgement.
         */
        int phaseCount = 0;

        /**
         * Speed estimated from ground contact time in process_MAM_Packet; null until two usable
         * MAM/TXMAC readings arrive while a predicted curve exists.
         */
        Speed lastCalibratedSpeed;

        Speed lastRefSpeed;

        Speed lastRscmSpeed;

        public CalibHelper(SpeedProvider speedProvider, boolean speedProviderInternal) {
            this.speedProvider = speedProvider;
            this.speedProviderInternal = speedProviderInternal;
        }

        /**
         * Bins one reference/RSCM speed pair; the caller has already limited the reference to
         * 7..20 km/h, so at most 14 bucket keys exist.
         */
        public void addSample(Speed refSpeed, Speed rscmSpeed) {
            final double refSpeedKph = refSpeed.asKilometersPerHour();
            // Rounding picks the bucket, e.g. 9.6 km/h goes to 10 and 9.4 km/h to 9.
            final int refSpeedKphInt = (int) Math.round(refSpeedKph);

            Bucket bucket = speedBuckets.get(refSpeedKphInt);
            if (bucket == null) {
                bucket = new Bucket(refSpeedKphInt);
                speedBuckets.put(refSpeedKphInt, bucket);
            }

            final double rscmSpeedMps = rscmSpeed.asMetersPerSecond();
            // Positive when the sensor reads fast, e.g. RSCM 3.0 m/s against reference 2.8 m/s
            // gives +0.2.
            final double speedDeltaMps = rscmSpeedMps - refSpeed.asMetersPerSecond();

            bucket.addSpeedDeltaSample(speedDeltaMps);

            speedSampleCount++;

            lastRefSpeed = refSpeed;
            lastRscmSpeed = rscmSpeed;
        }

        /**
         * Clearing the buckets makes each phase measure error only against the curve just sent, so
         * successive phases refine C step by step.
         */
        public void phaseComplete(QuadraticCurveFitter.CurveParams curve) {
            speedSampleCount = 0;
            speedBuckets.clear();
            currentCurve = curve;
            phaseCount++;
        }

        /**
         * With two phases each phase is worth 50 percent, and the within-phase share is capped at
         * 100 so extra samples past 50 do not overshoot.
         */
        public int progress() {
            final int percentOfPhase = Math.min(100, (speedSampleCount * 100) / SPEED_SAMPLES_PER_SEND);
            final int percentPerPhase = 100 / NUMBER_CALIBRATION_PHASES;
            // Example: phaseCount 1 with 25 samples gives percentOfPhase 50 and a total of 50 +
            // 50*50/100 = 75; after the second send, phaseCount 2 with 0 samples gives 100.
            final int totalPercent = (percentPerPhase * phaseCount) + (percentPerPhase * percentOfPhase) / 100;
            return totalPercent;
        }

    }

    /**
     * Inputs to the state machine: packet replies, RSCM speeds, user calls, disconnection and
     * poller ticks.
     */
    private enum Event {

        device_disconnected, rscm_speed, user_start, user_stop, user_reset, send_calib_success, send_calib_failed, timer_tick,

    }

    /**
     * Lock object and holder of all mutable machine state; the state, the helper, the last result
     * and the accumulators are read and written only while synchronized on it.
     */
    private static class MustLock {

        State state = State.READY;

        CalibHelper helper;

        RunCalibration.Result lastResult;

        CodedValueAccumulator accumGctMs;

        CodedValueAccumulator accumMotionCount;

    }

    /**
     * READY means no calibration; SENDING waits for a set-calibration reply; CALIBRATING collects
     * speed samples.
     */
    private enum State {

        READY, SENDING, CALIBRATING,

    }

    private final static int REF_SPEED_MAX_KPH = 20;

    /**
     * Reference speeds outside 7..20 km/h are discarded both for sampling and for the MAM speed
     * estimate.
     */
    private final static int REF_SPEED_MIN_KPH = 7;

    /**
     * Accepted samples per phase before a predicted curve is written, and the divisor for progress
     * within a phase.
     */
    private final static int SPEED_SAMPLES_PER_SEND = 50;

    /**
     * The minimum and trim values are passed to ValueList.getMean when a bucket's filtered mean is
     * taken.
     */
    private final static int VALID_BUCKET_MIN_COUNT = 20;

    private final static int VALID_BUCKET_TRIM_SMALLEST = 5;

    private final static int VALID_BUCKET_TRIM_LARGEST = 5;

    /**
     * SENDING ends with TIMEOUT once the poller count passes this value without a reply.
     */
    private final static long TIMEOUT_SEND_CALIB_MS = 10000;

    private final static int NUMBER_CALIBRATION_PHASES = 2; // Minimum number of phases before sending RESULT_SUCCESS

    /**
     * A reference reading whose time differs from the current clock by more than this, in either
     * direction, counts as stale and is skipped.
     */
    private static final long MAX_SPEED_DELTA_DIFFERENCE_MS = 3000;

    /**
     * Default curve - sent when a calibration is started
     */
    private static final QuadraticCurveFitter.CurveParams DEFAULT_CURVE = new QuadraticCurveFitter.CurveParams(310.3,
            -196.1, 33.3, 0.0);

    private final Logger L = new Logger("RunCalib_Helper");

    /**
     * Copy-on-write lets listeners be added or removed while a posted callback is iterating, and a
     * set ignores a listener added twice.
     */
    private final CopyOnWriteArraySet<RunCalibration.Listener> mListeners = new CopyOnWriteArraySet<RunCalibration.Listener>();

    /**
     * Single instance used both as the lock and as the state holder.
     */
    private final MustLock ML = new MustLock();

    private final Context mContext;

    /**
     * Every tick feeds timer_tick into the machine; setState stops the poller in READY and
     * restarts it on entering any other state.
     */
    private final RunPoller mPoller = RunPoller.main(1000, "RunCalib_Helper", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Used to construct a new RunCalib_Helper.
     * 
     * @param context the {@link Context}.
     * @param observer the {@link ControlPointHelper.Observer}.
     * @param characteristic the {@link com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type}
     *            associated with this helper.
     */
    public RunCalib_Helper(Context context, ControlPointHelper.Observer observer,
            BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
        // Only the TICKRX control point carries these running calibration commands, so any other
        // characteristic is rejected at construction.
        if (characteristic != BTLECharacteristic.Type.TICKRX_CONTROL_POINT) {
            throw new AssertionError("Unexpected characteristic " + characteristic);
        }
        this.mContext = context;
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns the live predicted curve, which is null both when no calibration runs and before any
     * bucket yields a filtered mean.
     */
    public QuadraticCurveFitter.CurveParams getCurrentCalibrationCurve() {
        synchronized (ML) {
            if (ML.helper != null) {
                return ML.helper.predictedCurve;
            } else {
                return null;
            }
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // The RunCalibration capability is offered only when this feature flag is on.
        if (Features.isEnabled(3)) {
            registerCapability(Capability.CapabilityType.RunCalibration);
        }
    }

    @Override
    public RunCalibration.Result getLastCalibrationResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    /**
     * Returns -1 when no calibration runs, otherwise 0..100 from CalibHelper.progress.
     */
    @Override
    public int getProgress() {
        synchronized (ML) {
            if (ML.helper != null) {
                return ML.helper.progress();
            } else {
                return -1;
            }
        }
    }

    @Override
    public boolean isCalibrating() {
        synchronized (ML) {
            return ML.helper != null;
        }
    }

    /**
     * Routes device packets into the machine: set-calibration replies become success or failure
     * events, speeds become rscm_speed, MAM/TXMAC go to the speed estimate, and reset and get
     * replies go straight to listeners.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case MAM_Packet:
            case TXMAC_Packet:
                process_MAM_Packet(packet);
                break;
            case TXCPR_SetActivityCalibrationPacket:
                final TXCPR_SetActivityCalibrationPacket setActivityCalibrationPacket = (TXCPR_SetActivityCalibrationPacket) packet;
                if (setActivityCalibrationPacket.success()) {
                    handleEvent(Event.send_calib_success);
                } else {
                    handleEvent(Event.send_calib_failed);
                }
                break;
            case RSCM_Packet:
                final RSCM_Packet rscmPacket = (RSCM_Packet) packet;

                if (rscmPacket.hasSpeed()) {
                    final double rscmSpeedMps = rscmPacket.getSpeedMps();
                    // A zero or negative speed is dropped, so a standing sensor adds no samples.
                    if (rscmSpeedMps > 0) {
                        final Speed rscmSpeed = Speed.fromMetersPerSecond(rscmSpeedMps);
                        handleEvent(Event.rscm_speed, rscmSpeed);
                    }
                } else {
                    L.w("processPacket rscmPacket has no speed");
                }
                break;
            case TXCPR_ResetActivityCalibrationPacket:
                TXCPR_ResetActivityCalibrationPacket resetActivityCalibrationPacket = (TXCPR_ResetActivityCalibrationPacket) packet;
                // Replies for other activity types are left to other helpers.
                if (resetActivityCalibrationPacket.getActivityType() == ActivityType.RUNNING) {
                    notifyResetCalibration(resetActivityCalibrationPacket.success());
                }
                break;
            case TXCPR_GetActivityCalibrationPacket:
                TXCPR_GetActivityCalibrationPacket getActivityCalibrationPacket = (TXCPR_GetActivityCalibrationPacket) packet;
                if (getActivityCalibrationPacket.getActivityType() == ActivityType.RUNNING) {
                    CalibrationDataRun calibration = CalibrationDataRun.fromData(getActivityCalibrationPacket.getData());
                    notifyGetCalibration(getActivityCalibrationPacket.success(), calibration);
                }
            default:
                break;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Only READY performs the reset; SENDING and CALIBRATING answer BUSY.
     */
    @Override
    public Result sendResetCalibration() {
        L.i("sendResetCalibration");
        return handleEvent(Event.user_reset);
    }

    /**
     * Works outside the state machine: it requests the running calibration at index 0, and the
     * reply reaches listeners through processPacket.
     */
    @Override
    public Result sendGetCalibration() {
        // SUCCESS here means only that the write was queued; the calibration data arrives later as
        // a packet.
        byte[] data = TXCPR_GetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, 0);
        final BTLEQueueResult result = executeWriteCommand(data, Packet.Type.TXCPR_GetActivityCalibrationPacket);
        L.ie(result.success(), "sendGetCalibration executeWriteCommand", result);
        return result.success() ? Result.SUCCESS : Result.CONNECTION_ERROR;
    }

    /**
     * A null provider makes the READY handler create and start its own GpsConnector.
     */
    @Override
    public RunCalibration.Result startAutoCalibration() {
        L.i("startAutoCalibration internal GPS speedProvider");
        return handleEvent(Event.user_start, (SpeedProvider) null);
    }

    @Override
    public RunCalibration.Result startAutoCalibration(SpeedProvider speedProvider) {
        L.i("startAutoCalibration custom speedProvider");
        return handleEvent(Event.user_start, speedProvider);
    }

    @Override
    public void stopAutoCalibration() {
        L.i("stopAutoCalibration");
        handleEvent(Event.user_stop);
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Ends a running calibration with CONNECTION_ERROR; in READY the event is only logged.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        handleEvent(Event.device_disconnected);
    }

    private void error(Event event) {
        L.e("Unexpected event", event, "in state", getState());
    }

    private State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }

    /**
     * Listener and analytics calls are made before the lock is taken; the helper is then cleared,
     * an internally created GPS connector is stopped, and the poller is stopped through setState.
     */
    private void goto_READY(RunCalibration.Result result) {
        L.d("goto_READY", result.name());
        notifyCalibrationStopped(result);
        GoogleAnalytics.runCalibrationResult(mContext, result);
        synchronized (ML) {
            ML.lastResult = result;
            if (ML.helper != null && ML.helper.speedProviderInternal) {
                final GpsConnector gpsConnector = (GpsConnector) ML.helper.speedProvider;
                gpsConnector.stop();
            }
            ML.helper = null;
            setState(State.READY);
        }
    }

    /**
     * The state is read under the lock and the matching handler runs; user calls get a Result
     * back, while internal events return null.
     */
    private RunCalibration.Result handleEvent(Event event, Object... args) {
        final State state = getState();

        switch (state) {
            case CALIBRATING:
                return handleEvent_CALIBRATING(event, args);
            case READY:
                return handleEvent_READY(event, args);
            case SENDING:
                return handleEvent_SENDING(event, args);
            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    /**
     * Unlike the other handlers, this one takes ML only for rscm_speed, which therefore rechecks
     * the state after locking.
     */
    private RunCalibration.Result handleEvent_CALIBRATING(Event event, Object[] args) {
        switch (event) {
            case device_disconnected:
                goto_READY(Result.CONNECTION_ERROR);
                return null;

            case send_calib_success:
                error(event);
                return null;

            case send_calib_failed:
                error(event);
                return null;

            case user_start:
                return Result.BUSY;

            case user_stop:
                goto_READY(Result.USER_CANCELLED);
                return null;

            case timer_tick:
                // Logs a heartbeat only when the poll count is an exact multiple of 5000 ms;
                // CALIBRATING has no timeout.
                final long stateTimeMs = mPoller.getPollCountMs();

                if (stateTimeMs % 5000 == 0) {
                    L.i("Still", getState());
                }

                return null;

            case rscm_speed:
                synchronized (ML) {
                    if (ML.state != State.CALIBRATING) {
                        return null;
                    }
                    final CalibHelper h = ML.helper;

                    // A sample is accepted only if the reference is present, recent and within
                    // 7..20 km/h; any rejected sample leaves the count unchanged.
                    final SpeedProvider.Data refSpeedData = h.speedProvider.getSpeedData();
                    if (refSpeedData != null) {
                        long refSpeedTimeMs = refSpeedData.getTimeMs();
                        // Compares the reference's own timestamp with the current clock, not with
                        // the RSCM packet time.
                        final long refSpeedAgeMs = Math.abs(System.currentTimeMillis() - refSpeedTimeMs);
                        if (refSpeedAgeMs > MAX_SPEED_DELTA_DIFFERENCE_MS) {
                            L.e("rscm_speed refSpeedData is stale ", refSpeedAgeMs, "ms");
                            return null;
                        }
                        final Speed refSpeed = refSpeedData.getSpeed();
                        final double refSpeedKph = refSpeed.asKilometersPerHour();

                        if (refSpeedKph < REF_SPEED_MIN_KPH) {
                            L.e("rscm_speed refSpeedKph too slow", refSpeedKph);
                            return null;
                        } else if (refSpeedKph > REF_SPEED_MAX_KPH) {
                            L.e("rscm_speed refSpeedKph too fast", refSpeedKph);
                            return null;
                        }

                        final Speed rscmSpeed = (Speed) args[0];

                        // Samples are counted only after all reference checks pass, so progress
                        // reflects usable pairs.
                        h.addSample(refSpeed, rscmSpeed);

                        // Also reports the latest MAM-based calibrated speed, which may still be
                        // null.
                        notifyCalibrationProgress(h.progress(), refSpeed, rscmSpeed, h.lastCalibratedSpeed);

                        // Derived from the curve last sent, so each phase corrects the previous
                        // one rather than the default.
                        h.predictedCurve = createCurveParams(h.currentCurve, h.speedBuckets.values());

                        // If no bucket is usable yet, the phase stays open and every further
                        // sample retries the send.
                        if (h.speedSampleCount >= SPEED_SAMPLES_PER_SEND) {
                            if (h.predictedCurve != null) {
                                if (sendCalibration(h.predictedCurve)) {
                                    L.i("rscm_speed sendCalibration OK", h.predictedCurve);
                                    // Resets the sample count before the state changes, so
                                    // progress shows the completed phase as a whole.
                                    h.phaseComplete(h.predictedCurve);
                                    GoogleAnalytics.runCalibrationValue(mContext, h.predictedCurve.getC());
                                    notifyAutoCalibrationSent(CalibrationDataRun.fromCurveParams(h.predictedCurve));
                                    setState(State.SENDING);
                                } else {
                                    L.e("rscm_speed sendCalibration FAILED");
                                    // A write that cannot be queued ends the calibration instead
                                    // of retrying.
                                    goto_READY(Result.CONNECTION_ERROR);
                                }
                            } else {
                                L.e("rscm_speed insufficient data to create curve");
                            }
                        }
                    } else {
                        L.w("rscm_speed refSpeedData is null");
                    }

                    return null;
                }

            case user_reset:
                error(event);
                return Result.BUSY;

            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Holds ML for the whole event, so starting, creating the helper and changing state happen
     * together.
     */
    private RunCalibration.Result handleEvent_READY(Event event, Object[] args) {
        synchronized (ML) {
            switch (event) {
                case device_disconnected:
                    ignore(event);
                    return null;

                case send_calib_success:
                    ignore(event);
                    return null;

                case send_calib_failed:
                    error(event);
                    return null;

                case user_start:
                    // The default curve is written first and the activity type second; the helper
                    // is created only after both writes queue, so a failure leaves nothing to
                    // undo.
                    if (sendCalibration(DEFAULT_CURVE)) {
                        if (sendSetActivityTypeRunning()) {
                            L.i("user_start sendCalibration(DEFAULT_CURVE) OK");
                            // The argument comes from startAutoCalibration and may be null.
                            final SpeedProvider speedProvider = (SpeedProvider) args[0];
                            if (speedProvider == null) {
                                final GpsConnector gpsConnector = new GpsConnector();
                                gpsConnector.start(mContext);
                                ML.helper = new CalibHelper(gpsConnector, true);
                            } else {
                                ML.helper = new CalibHelper(speedProvider, false);
                            }
                            // Clears the result of any earlier run so getLastCalibrationResult
                            // reports nothing while this run is active.
                            notifyCalibrationStarted();
                            ML.lastResult = null;
                            ML.helper.currentCurve = DEFAULT_CURVE;
                            // Waits in SENDING for the device to confirm the default curve before
                            // any samples are taken.
                            setState(State.SENDING);
                            return Result.SUCCESS;
                        } else {
                            L.e("user_start sendSetActivityTypeRunning() FAILED");
                            return Result.CONNECTION_ERROR;
                        }
                    } else {
                        L.e("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return Result.CONNECTION_ERROR;
                    }
                case user_stop:
                    ignore(event);
                    return null;

                case timer_tick:
                    error(event);
                    return null;

                case rscm_speed:
                    // Speed samples are not used while no calibration is running
                    return null;

                // The device's reply later reaches listeners through processPacket.
                case user_reset:
                    final byte[] data = TXCPR_ResetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING);
                    final boolean ok = executeWriteCommand(data, Packet.Type.TXCPR_ResetActivityCalibrationPacket)
                            .success();
                    if (ok) {
                        L.i("user_reset executeWriteCommand OK");
                        return Result.SUCCESS;
                    } else {
                        L.e("user_reset executeWriteCommand FAILED");
                        return Result.CONNECTION_ERROR;
                    }
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /**
     * Holds ML for the whole event; the nested goto_READY and setState calls lock ML again, which
     * Java's reentrant monitors allow.
     */
    private RunCalibration.Result handleEvent_SENDING(Event event, Object[] args) {

        synchronized (ML) {
            switch (event) {
                case device_disconnected:
                    goto_READY(Result.CONNECTION_ERROR);
                    return null;

                case send_calib_success:
                    // Counts only computed curves, so the acknowledgement for the default curve
                    // (phaseCount 0) starts the first sampling phase, and the acknowledgement
                    // after the second computed curve finishes.
                    if (ML.helper.phaseCount >= NUMBER_CALIBRATION_PHASES) {
                        goto_READY(Result.SUCCESS);
                    } else {
                        setState(State.CALIBRATING);
                    }
                    return null;

                case send_calib_failed:
                    goto_READY(Result.DEVICE_ERROR);
                    return null;

                case user_start:
                    return Result.BUSY;

                case user_stop:
                    goto_READY(Result.USER_CANCELLED);
                    return null;

                case timer_tick:
                    final long stateTimeMs = mPoller.getPollCountMs();

                    if (stateTimeMs % 5000 == 0) {
                        L.i("Still", getState());
                    }

                    // Because the poller restarts on each state change, this measures the time
                    // spent waiting for the current reply.
                    if (stateTimeMs > TIMEOUT_SEND_CALIB_MS) {
                        goto_READY(Result.TIMEOUT);
                    }
                    return null;

                case rscm_speed:
                    ignore(event);
                    return null;

                case user_reset:
                    error(event);
                    return Result.BUSY;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    private void ignore(Event event) {
        L.d("Ignoring event", event, "in state", getState());
    }

    /**
     * Each notify method skips the post when there are no listeners and otherwise calls every
     * listener on mCallbackHandler's thread, outside the ML lock.
     */
    private void notifyAutoCalibrationSent(final ActivityControl.CalibrationData calibData) {
        L.v("notifyAutoCalibrationSent", calibData);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationSent(calibData);
                }
            };
        });
    }

    private void notifyCalibrationProgress(final int progress, final Speed referenceSpeed, final Speed currentSpeed,
            final Speed calibratedSpeed) {
        L.v("notifyCalibrationProgress", progress, referenceSpeed, currentSpeed, calibratedSpeed);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationProgress(progress, referenceSpeed, currentSpeed, calibratedSpeed);
                }
            }
        });
    }

    private void notifyResetCalibration(final boolean success) {
        L.v("notifyResetCalibration", success);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onResetCalibration(success);
                }
            }
        });
    }

    private void notifyCalibrationStarted() {
        L.v("notifyCalibrationStarted");
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationStarted();
                }
            }
        });
    }

    private void notifyGetCalibration(final boolean success, final CalibrationDataRun calibration) {
        L.v("notifyGetCalibration", success, calibration);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onGetCalibration(success, calibration);
                }
            }
        });
    }

    private void notifyCalibrationStopped(final RunCalibration.Result result) {
        L.v("notifyCalibrationStopped", result);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onCalibrationStopped(result);
                }
            }
        });
    }

    /**
     * Estimates a calibrated speed from ground contact time per step while a calibration runs in
     * any state; the reference checks mirror those for RSCM samples, so estimates are taken only
     * at usable speeds.
     */
    private void process_MAM_Packet(Packet packet) {
        synchronized (ML) {
            if (ML.helper == null) {
                return;
            }

            int accumGctMs;
            int accumMotionCount;
            long recepTimeMs;

            // TXMAC packets carry the counters directly; MAM packets are used only when they
            // report running.
            if (packet.getType().equals(Packet.Type.TXMAC_Packet)) {
                final TXMAC_Packet txmacPacket = (TXMAC_Packet) packet;
                recepTimeMs = txmacPacket.getTimeMs();
                accumGctMs = txmacPacket.getGctMs();
                accumMotionCount = txmacPacket.getMotionCount();
            } else {
                final MAM_Packet mamPacket = (MAM_Packet) packet;

                if (mamPacket.getActivityType() != ActivityType.RUNNING) {
                    L.i("process_MAM_Packet MAM not in running mode", mamPacket.getActivityType());
                    return;
                }

                final MAM_RunningInfo runInfo = (MAM_RunningInfo) mamPacket.getActivityInfo();
                recepTimeMs = mamPacket.getTimeMs();
                accumGctMs = runInfo.getAccumGroundContactTimeMs();
                // A MAM count may take two bytes; like MAM_Helper, only its low byte is counted.
                accumMotionCount = mamPacket.getMotionCount() & 0xFF;
            }

            final SpeedProvider.Data refSpeedData = ML.helper.speedProvider.getSpeedData();
            if (refSpeedData == null) {
                L.w("process_MAM_Packet refSpeedData is null");
                return;
            }

            final Speed refSpeed = refSpeedData.getSpeed();
            final double refSpeedKph = refSpeed.asKilometersPerHour();
            if (refSpeedKph < REF_SPEED_MIN_KPH) {
                L.e("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            }

            if (refSpeedKph > REF_SPEED_MAX_KPH) {
                L.e("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }

            long refSpeedTimeMs = refSpeedData.getTimeMs();
            final long refSpeedAgeMs = Math.abs(System.currentTimeMillis() - refSpeedTimeMs);
            if (refSpeedAgeMs > MAX_SPEED_DELTA_DIFFERENCE_MS) {
                L.e("process_MAM_Packet refSpeedData is stale ", refSpeedAgeMs, "ms");
                return;
            }

            // The first usable reading only seeds both accumulators with its value and time;
            // deltas exist from the second reading on.
            if (ML.accumGctMs == null) {
                // The third arguments, 65535 and 255, are the largest raw values for the 16-bit
                // GCT counter and the byte-masked motion count.
                ML.accumGctMs = new CodedValueAccumulator(accumGctMs, recepTimeMs, 65535L);
                ML.accumMotionCount = new CodedValueAccumulator(accumMotionCount, recepTimeMs, 255L);
            } else {
                ML.accumGctMs.registerValue(accumGctMs, recepTimeMs);
                ML.accumMotionCount.registerValue(accumMotionCount, recepTimeMs);

                final double deltaGctMs = ML.accumGctMs.getLastDelta();
                final double deltaMotions = ML.accumMotionCount.getLastDelta();

                // Requiring a positive motion delta avoids dividing by zero, and a curve must
                // exist to map the result.
                if (deltaMotions > 0 && ML.helper.predictedCurve != null) {
                    // Example: 600 ms of ground contact over 2 motions gives 0.3 s per step, which
                    // is then fed to predictedCurve.getY.
                    final double gctPerStepSec = (deltaGctMs / deltaMotions) / 1000;

                    final double estimatedRscmSpeedMps = ML.helper.predictedCurve.getY(gctPerStepSec);
                    ML.helper.lastCalibratedSpeed = Speed.fromMetersPerSecond(estimatedRscmSpeedMps);
                }
            }
        }
    }

    /**
     * Converts the curve to running calibration data and writes it to index 0; true means only
     * that the write was queued, with the device's answer coming as a packet.
     */
    private boolean sendCalibration(QuadraticCurveFitter.CurveParams curveParams) {
        L.i("sendCalibration", curveParams);
        final CalibrationDataRun runningCalibration = CalibrationDataRun.fromCurveParams(curveParams);
        final byte[] data = TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.RUNNING, 0,
                runningCalibration.getData(0));
        return executeWriteCommand(data, Packet.Type.TXCPR_SetActivityCalibrationPacket).success();
    }

    private boolean sendSetActivityTypeRunning() {
        L.i("sendSetActivityTypeRunning");
        final byte[] data = TXCPR_SetActivityTypePacket.encodeReq(ActivityType.RUNNING);
        return executeWriteCommand(data, Packet.Type.TXCPR_SetActivityTypePacket).success();
    }

    /**
     * Acts only on a real change, so repeating the current state neither logs nor restarts the
     * poller, and it returns the previous state.
     */
    private State setState(State state) {
        synchronized (ML) {
            final State oldState = ML.state;
            if (ML.state != state) {
                ML.state = state;
                L.i("setState", oldState, ">>", state);
                L.setPrefix(state.toString());

                if (state == State.READY) {
                    mPoller.stop();
                } else {
                    mPoller.restart();
                }
            }
            return oldState;
        }
    }

    /**
     * Keeps A and B of the reference curve, shifts C by the mean error over the usable buckets and
     * sets the last term to 0; it returns null when no bucket is usable.
     */
    private static QuadraticCurveFitter.CurveParams createCurveParams(QuadraticCurveFitter.CurveParams referenceCurve,
            Collection<Bucket> speedBuckets) {

        final List<Bucket> validBuckets = getValidSpeedDeltaBuckets(speedBuckets);
        if (!validBuckets.isEmpty()) {
            double avgSpeedError = 0;

            for (Bucket bucket : validBuckets) {
                avgSpeedError += bucket.getAvgSpeedDeltaFiltered();
            }

            // Each bucket counts once whatever its sample count, so the speeds covered weigh
            // equally; e.g. bucket means of +0.3 and +0.1 m/s give 0.2, and C drops by 0.2.
            avgSpeedError /= (double) validBuckets.size();

            return new QuadraticCurveFitter.CurveParams(referenceCurve.getA(), referenceCurve.getB(),
                    referenceCurve.getC() - avgSpeedError, 0);
        } else {
            return null;
        }
    }

    /**
     * Keeps only buckets whose filtered mean is non-null, in the map's ascending speed order.
     */
    private static List<Bucket> getValidSpeedDeltaBuckets(Collection<Bucket> speedBuckets) {
        final List<Bucket> validBuckets = new ArrayList<RunCalib_Helper.Bucket>();

        for (Bucket bucket : speedBuckets) {
            final Double avgSpeedDelta = bucket.getAvgSpeedDeltaFiltered();

            if (avgSpeedDelta != null) {
                validBuckets.add(bucket);
            }
        }

        return validBuckets;
    }

    /**
     * Holds the speed errors, in m/s, measured for one rounded reference speed.
     */
    private static class Bucket {

        final ValueList speedDeltaMpsSamples = new ValueList(50);
        final int speedKph;
        final double speedMps;

        Bucket(int speedKph) {
            this.speedKph = speedKph;
            this.speedMps = Speed.kph_to_mps(speedKph);
        }

        void addSpeedDeltaSample(double speedDeltaMps) {
            speedDeltaMpsSamples.add(speedDeltaMps);
        }

        /**
         * The mean is taken with a minimum count of 20 and 5 values trimmed at each end; a null
         * result leaves the bucket out of the fit.
         */
        Double getAvgSpeedDeltaFiltered() {
            return speedDeltaMpsSamples.getMean(VALID_BUCKET_MIN_COUNT, VALID_BUCKET_TRIM_SMALLEST,
                    VALID_BUCKET_TRIM_LARGEST);
        }
    }

    /**
     * These three getters return null when no calibration runs, and each value stays at its last
     * setting while one does.
     */
    @Override
    public Speed getLastReferenceSpeed() {
        synchronized (ML) {
            return ML.helper != null ? ML.helper.lastRefSpeed : null;
        }
    }

    @Override
    public Speed getLastCurrentSpeed() {
        synchronized (ML) {
            return ML.helper != null ? ML.helper.lastRscmSpeed : null;
        }
    }

    @Override
    public Speed getLastCalibratedSpeed() {
        synchronized (ML) {
            return ML.helper != null ? ML.helper.lastCalibratedSpeed : null;
        }
    }

}
