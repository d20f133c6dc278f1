/*
 * Controls a bicycle power meter over ANT+ through the AntPlusBikePowerPcc given to
 * setAntPlusBikePowerPcc: it reads and sets the crank length and starts a manual zero calibration.
 * Each send method posts a task to handler. While holding state4, the task starts a PCC request
 * and waits on state4 until requestFinishedReceiver clears requestPending and calls notify; the
 * wait releases the lock so the receiver can get in. Data that arrives later through the crank
 * parameter and calibration receivers is stored in state4 and reported to listeners. A request
 * that does not finish with SUCCESS is reported as a failure by the task itself. All listener
 * callbacks are posted through mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.packets.Packet;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPA_Helper extends CharacteristicHelper implements CyclePowerMeterControl {

    private final static Logger log4 = new Logger("CPMCPA_Helper");

    /**
     * Crank length bounds in half-millimetre units, so the accepted range is 110.0 mm (220 / 2) to
     * 236.5 mm (473 / 2), both inclusive; isValidCrankLength checks against them.
     */
    public static final int CRANK_LENGTH_MIN_HALFMM = 220;

    public static final int CRANK_LENGTH_MAX_HALFMM = 473;

    /** Types of measurement output values. */
    public enum MeasurementValueType {

        /** Countdown progress in percent */
        COUNTDOWN_PERCENTAGE(0),

        /** Countdown time in seconds */
        COUNTDOWN_TIME_s(1),

        /** Whole torque in N·m */
        TORQUE_WHOLE_Nm(8),

        /** Left torque in N·m */
        TORQUE_LEFT_Nm(9),

        /** Right torque in N·m */
        TORQUE_RIGHT_Nm(10),

        /** Whole force in N */
        FORCE_WHOLE_N(16),

        /** Left force in N */
        FORCE_LEFT_N(17),

        /** Right force in N */
        FORCE_RIGHT_N(18),

        /** Measured offset value */
        ZERO_OFFSET(24),

        /** Temperature in °C */
        TEMPERATURE_DegC(25),

        /** Voltage in volt */
        VOLTAGE_V(26);

        /**
         * Numeric code of the type as delivered in the dataType argument of
         * onNewMeasurementOutputData; the codes are not contiguous (0, 1, 8 to 10, 16 to 18, 24 to
         * 26).
         */
        private final int rawValue;

        private MeasurementValueType(int rawValue) {
            this.rawValue = rawValue;
        }

        private boolean matches(int rawValue) {
            return rawValue == this.rawValue;
        }

        /**
         * Cached once, because values() returns a fresh array on every call and create would
         * otherwise allocate on each lookup.
         */
        private static final MeasurementValueType[] allValues = values();

        /**
         * Linear search over the cached constants. It returns null when no constant has the code,
         * e.g. create(2) gives null and the log line in onNewMeasurementOutputData then prints
         * "null".
         */
        public static MeasurementValueType create(int rawValue) {
            MeasurementValueType result = null;
            for (int i = 0; i < allValues.length; i++) {
                if (allValues[i].matches(rawValue)) {
                    result = allValues[i];
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Manual zero calibration result reported by an ANT+ calibration message.
     */
    public class AntPlusManualZeroCalibrationResult implements CyclePowerMeterControl.ManualZeroCalibrationResult {

        /**
         * Single value taken from the calibration message: the general calibration data or the CTF
         * zero offset, or 0 when neither is present.
         */
        private final int calibrationData;

        public AntPlusManualZeroCalibrationResult(int calibrationData) {
            this.calibrationData = calibrationData;
        }

        @Override
        public int getStrainTicks() {
            // This result holds only calibrationData, so strain ticks here and temperature below
            // are both reported as -1.
            return -1;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        @Override
        public int getCalibrationData() {
            return calibrationData;
        }

        @Override
        public String toString() {
            return "ANT+ Manual Zero Calibration result [Data=" + getCalibrationData() + "]";
        }
    }

    /**
     * Mutable state shared between the handler tasks and the PCC receivers. After construction
     * every read and write happens inside synchronized (state4), and the same object is the
     * monitor for wait and notify.
     */
    private static class CalibrationState {

        /**
         * Null until setAntPlusBikePowerPcc is called; each send task checks it and returns
         * without notifying any listener when it is null.
         */
        public AntPlusBikePowerPcc pcc = null;

        /** Length of the last set/read crank length. */
        public double crankLength;

        /** The result of the last manual configuration operation. */
        public ManualZeroCalibrationResult lastResult;

        /** Set while a request waits for its finished callback. */
        boolean requestPending;

        /**
         * Outcome of the last finished request. Tasks preset it to FAIL_OTHER, so that if the
         * request method returns false and the wait is skipped, the task still reports failure.
         */
        RequestStatus requestStatus;
    }

    private final CalibrationState state4 = new CalibrationState();

    /**
     * Copy-on-write set, so each notification loop iterates over a snapshot: listeners added or
     * removed during a callback do not disturb a running loop, and adding the same listener twice
     * has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this helper; every PCC request starts and blocks on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Gets called when a request has finished.
     */
    private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver =
        new AntPlusCommonPcc.IRequestFinishedReceiver() {

            /**
             * Indicates a request has finished.
             * 
             * @param requestAccessResult The outcome of the request.
             */
            @Override
            public void onNewRequestFinished(final RequestStatus requestAccessResult) {

                // Runs while the task sits in state4.wait(), which has released the monitor;
                // clearing requestPending before notify is what ends the task's while loop.
                synchronized (state4) {
                    log4.d("...request finished. Status=" + requestAccessResult);
                    state4.requestPending = false;
                    state4.requestStatus = requestAccessResult;
                    state4.notify();
                }
            }
        };

    /** Gets called when a new calibration message is received. */
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationMessageReceiver =
        new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {

            @Override
            public void onNewCalibrationMessage(final long estTimestamp,
                                                final EnumSet<EventFlag> eventFlags,
                                                final AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
                log4.d("onNewCalibrationMessage. ID=" + calibrationMessage.calibrationId);
                // Only GENERAL_CALIBRATION_SUCCESS and CTF_ZERO_OFFSET count as success. Any other
                // calibration ID is reported as failure with data 0 and is still stored as
                // lastResult.
                boolean success = false;
                int data = 0;
                if (AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS.equals(calibrationMessage.calibrationId)) {
                    success = true;

                    // The message fields are boxed; when the field is null, data stays 0.
                    if (null != calibrationMessage.calibrationData) {
                        data = calibrationMessage.calibrationData;
                    }
                } else if (AntPlusBikePowerPcc.CalibrationId.CTF_ZERO_OFFSET.equals(calibrationMessage.calibrationId)) {
                    success = true;

                    if (null != calibrationMessage.ctfOffset) {
                        data = calibrationMessage.ctfOffset;
                    }
                }

                ManualZeroCalibrationResult lastResultToUse = new AntPlusManualZeroCalibrationResult(data);

                // Only the assignment is locked; the result is built before the lock is taken, and
                // listeners are notified after it is released.
                synchronized (state4) {
                    state4.lastResult = lastResultToUse;
                }

                notifyManualZeroCalibrationResult(success, lastResultToUse);
            }
        };

    /** Gets called on newly available measurement output data. */
    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementOutputReceiver =
        new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {

            @Override
            public void onNewMeasurementOutputData(final long estTimestamp,
                                                   final EnumSet<EventFlag> eventFlags,
                                                   final int numOfDataTypes,
                                                   final int dataType,
                                                   final BigDecimal timeStamp,
                                                   final BigDecimal measurementValue) {
                // Measurement output is only logged; nothing is stored or passed to listeners.
                log4.v("onNewMeasurementOutputData " + MeasurementValueType.create(dataType) + ":" + measurementValue);
            }
        };

    /** Gets called when a new crank parameter message is received from ANT. */
    private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersReceiver =
        new AntPlusBikePowerPcc.ICrankParametersReceiver() {

            @Override
            public void onNewCrankParameters(final long estTimestamp,
                                             final EnumSet<EventFlag> eventFlags,
                                             final AntPlusBikePowerPcc.CrankParameters crankParameters) {

                final AntPlusBikePowerPcc.CrankLengthStatus status = crankParameters.getCrankLengthStatus();
                final double crankLengthMm;
                boolean success = false;

                crankLengthMm = crankParameters.getFullCrankLength().doubleValue();

                log4.d("onNewCrankParameters: " + status + " " + crankLengthMm + "mm");

                // Only the three listed valid statuses store the length. INVALID_CRANK_LENGTH, or
                // any status not listed, leaves crankLength unchanged and success false.
                switch (status) {
                case DEFAULT_USED:
                case SET_AUTOMATICALLY:
                case SET_MANUALLY:

                    synchronized (state4) {
                        state4.crankLength = crankLengthMm;
                        success = true;
                    }
                    break;

                case INVALID_CRANK_LENGTH:
                    log4.i("Crank length on sensor needs to be set to a valid value");
                    break;
                }

                // Listeners are told in both cases; on failure they still receive the length the
                // sensor reported, not -1.
                notifyGetCrankLengthResult(success, crankLengthMm);
            }
        };

    //
    // CharacteristicHelper
    // 

    public CPMCPA_Helper(Observer observer) {
        super(observer);

        // -1 marks the crank length as unknown until a crank parameter message with a valid status
        // arrives.
        state4.crankLength = -1;
        state4.requestPending = false;
        state4.requestStatus = RequestStatus.UNRECOGNIZED;

        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }

    public void setAntPlusBikePowerPcc(AntPlusBikePowerPcc pcc) {
        synchronized (state4) {
            state4.pcc = pcc;
        }
    }

    //
    // CharacteristicHelper overrides
    // 

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {}

    @Override
    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the last read or set crank length in mm, or -1 if none is known.
     */
    @Override
    public double getCrankLength() {
        synchronized (state4) {
            return state4.crankLength;
        }
    }

    @Override
    public ManualZeroCalibrationResult getLastManualZeroCalibrationResult() {
        synchronized (state4) {
            return state4.lastResult;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void sendGetCrankLength() {
        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (state4) {

                    if (null == state4.pcc) {
                        log4.d("sendGetCrankLength aborted. No PCC.");
                        return;
                    }

                    log4.d("sendGetCrankLength...");

                    state4.requestStatus = RequestStatus.FAIL_OTHER;

                    // The returned flag tells whether the request was started; if it is false the
                    // loop below is skipped and the preset FAIL_OTHER leads to the failure notice.
                    state4.requestPending = state4.pcc
                        .requestCrankParameters(requestFinishedReceiver, crankParametersReceiver);

                    // A loop rather than a single wait, so an interrupt or a spurious wakeup goes
                    // back to waiting; only requestFinishedReceiver ends it by clearing
                    // requestPending.
                    while (state4.requestPending) {
                        try {
                            state4.wait();

                        } catch (InterruptedException e) {
                            // Empty
                        }
                    }

                    log4.d("...sendGetCrankLength request status = " + state4.requestStatus);

                    // A successful read is reported by crankParametersReceiver when the data
                    // arrives, so this task reports only failures, with -1.
                    if (RequestStatus.SUCCESS != state4.requestStatus) {
                        notifyGetCrankLengthResult(false, -1);
                    }
                }
            }
        });
    }

    /**
     * Worked examples: 172.5 mm gives 345.0 % 1 == 0, and 345 lies within 220 to 473, so it is
     * valid. 172.3 gives a fractional half-mm count and is rejected. 237 gives 474, above the
     * maximum. NaN and infinity fail the remainder test.
     */
    public static boolean isValidCrankLength(double crankLengthMm) {
        boolean isMultipleOfHalf = 0 == (crankLengthMm * 2) % 1;

        if (!isMultipleOfHalf) {
            return false;
        }

        int crankLengthHalfMm = (int) (2 * crankLengthMm); // Crank length in [mm * 2]
        boolean isInRange = CPMCPA_Helper.CRANK_LENGTH_MIN_HALFMM <= crankLengthHalfMm
            && crankLengthHalfMm <= CPMCPA_Helper.CRANK_LENGTH_MAX_HALFMM;

        return isInRange;
    }

    @Override
    public void sendSetCrankLength(final double crankLengthMm) {

        // Invalid lengths are rejected at once, before any task is posted, and reported as failure
        // with -1.
        if (!isValidCrankLength(crankLengthMm)) {
            notifySetCrankLengthResult(false, -1);
            return;
        }

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (state4) {

                    if (null == state4.pcc) {
                        log4.d("sendSetCrankLength aborted. No PCC.");
                        return;
                    }

                    state4.requestStatus = RequestStatus.FAIL_OTHER;

                    // new BigDecimal(double) takes the exact binary value; a length that passed
                    // validation is a multiple of 0.5 and so converts exactly, e.g. 172.5.
                    state4.requestPending = state4.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH,
                        new BigDecimal(crankLengthMm),
                        requestFinishedReceiver);

                    while (state4.requestPending) {
                        try {
                            state4.wait();

                        } catch (InterruptedException e) {
                            // Empty
                        }
                    }

                    // The result comes from the request status alone, and on success the requested
                    // length is echoed back; state4.crankLength is changed only by crank parameter
                    // messages.
                    if (RequestStatus.SUCCESS != state4.requestStatus) {
                        notifySetCrankLengthResult(false, -1);
                    }
                    else {
                        notifySetCrankLengthResult(true, crankLengthMm);
                    }
                }
            }
        });
    }

    @Override
    public void sendStartManualZeroConfiguration() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (state4) {

                    if (null == state4.pcc) {
                        log4.d("sendStartManualZeroConfiguration aborted. No PCC.");
                        return;
                    }

                    state4.requestStatus = RequestStatus.FAIL_OTHER;

                    state4.requestPending = state4.pcc
                        .requestManualCalibration(requestFinishedReceiver,
                                                  calibrationMessageReceiver,
                                                  measurementOutputReceiver);

                    while (state4.requestPending) {
                        try {
                            state4.wait();

                        } catch (InterruptedException e) {
                            // Empty
                        }
                    }

                    // The calibration outcome itself arrives through calibrationMessageReceiver,
                    // which notifies listeners; this task reports only a failed request, with a
                    // null result.
                    if (RequestStatus.SUCCESS != state4.requestStatus) {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                }
            }
        });
    }

    //
    // Internals
    // 

    private void notifyGetCrankLengthResult(final boolean success, final double crankLengthMm) {
        log4.i("notifyGetCrankLengthResult", success, crankLengthMm);

        // With no listeners nothing is posted, and the result is not kept for listeners added
        // later; the stored state stays readable through the getters.
        if (this.listeners.isEmpty()) {
            log4.i("No listeners, not notifying of crank length");
            return;
        }

        // Posting means listeners run on the thread of mCallbackHandler, not inside the handler
        // task or the PCC callback that produced the result.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                log4.d("notifyGetCrankLengthResult: " + crankLengthMm + "mm");

                for (Listener listener : listeners) {
                    listener.onGetCrankLengthResponse(success, crankLengthMm);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final boolean success,
                                                   final ManualZeroCalibrationResult result) {
        log4.i("notifyManualZeroCalibrationResult", success, result);

        // Same early return as for crank length results: with no listeners, nothing is posted.
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onManualZeroCalibrationResult(success, result);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final double crankLengthMm) {
        log4.i("notifySetCrankLengthResult", success, crankLengthMm);

        // With no listeners nothing is posted; the set outcome is then visible only in the logs.
        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onSetCrankLengthResponse(success, crankLengthMm);
                }
            }
        });
    }
}
