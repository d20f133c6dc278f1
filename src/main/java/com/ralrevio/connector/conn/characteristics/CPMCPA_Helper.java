/*
 * Serves crank length and manual zero calibration from a power meter reached through the ANT+ bike
 * power PCC, which is handed in through setAntPlusBikePowerPcc. Each request posts a runnable to a
 * handler; under the state lock it issues the PCC request and then waits on that lock until
 * requestFinishedReceiver clears the pending flag and stores the status. Data replies arrive
 * separately in the calibration and crank-parameter receivers, which update the shared state and
 * notify listeners. Failures found after the wait, and set-length outcomes, are reported by the
 * runnable itself. Every listener callback is posted to the inherited callback handler.
 */
package com.ralrevio.connector.conn.characteristics;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.common.threading.Handler;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper providing crank length and manual zero calibration through the ANT+ bike power PCC.
 */
public class CPMCPA_Helper extends CharacteristicHelper implements CrankLength, ManualZeroCalibration {
    
    private static final Logger log = new Logger("CPMCPA_Helper");
    
    /**
     * Names the data-type codes found in measurement output messages; here it is used only to
     * label those messages in the log.
     */
    public enum MeasurementValueType {

        COUNTDOWN_PERCENTAGE(0x00),
        COUNTDOWN_TIME_s(0x01),
        TORQUE_WHOLE_Nm(0x08),
        TORQUE_LEFT_Nm(0x09),
        TORQUE_RIGHT_Nm(0x0A),
        FORCE_WHOLE_N(0x10),
        FORCE_LEFT_N(0x11),
        FORCE_RIGHT_N(0x12),
        ZERO_OFFSET(0x18),
        TEMPERATURE_DegC(0x19),
        VOLTAGE_V(0x1A),;

        private final int rawValue;

        MeasurementValueType(int rawValue) {
            this.rawValue = rawValue;
        }

        private static final MeasurementValueType[] allValues = values();

        public static MeasurementValueType fromCode(int n) {
            // Linear scan over the cached values array, returning null when no constant matches,
            // so fromCode(0x18) gives ZERO_OFFSET and fromCode(0x02) gives null, which the log
            // then prints as "null".
            for (MeasurementValueType x : allValues) {
                if (x.rawValue == n) {
                    return x;
                }
            }
            return null;
        }
    }

    /**
     * All mutable helper state, read and written only while holding this object's monitor, which
     * also serves as the wait/notify channel between a request runnable and
     * requestFinishedReceiver. Crank length, settable flag and calibration result stay null until
     * a matching reply has arrived.
     */
    private static class HelperState {
        AntPlusBikePowerPcc pcc = null;
        Distance crankLength = null;
        Boolean isSetCrankLengthSupported = null;
        ManualZeroCalibrationResult calibrationResult;

        /**
         * True between a PCC request being accepted and requestFinishedReceiver reporting its
         * outcome; the request runnables wait on the monitor while it is true.
         */
        boolean requestPending = false;
        RequestStatus requestStatus = RequestStatus.UNRECOGNIZED;
    }

    private final HelperState state = new HelperState();

    /**
     * Copy-on-write sets let listeners be added or removed while a posted notification is
     * iterating, and adding the same listener twice keeps a single entry.
     */
    private final Set<ManualZeroCalibration.Listener> manualZeroListeners = new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();
    private final Set<CrankLength.Listener> crankLengthListeners = new CopyOnWriteArraySet<CrankLength.Listener>();

    private final Handler handler;

    public CPMCPA_Helper(Observer observer) {
        super(observer);
        this.handler = Handler.main("CPMCPA_Helper");
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.ManualZeroCalibration);

        registerCapability(Capability.CapabilityType.CrankLength);
    }

    /**
     * Requests posted while no PCC is set log and return without telling any listener, even though
     * the send method has already returned true.
     */
    public void setAntPlusBikePowerPcc(AntPlusBikePowerPcc antPlusBikePowerPcc) {
        synchronized (state) {
            state.pcc = antPlusBikePowerPcc;
        }
    }

    @Override
    public void processPacket(Packet packet) {
    }

    // ManualZeroCalibration

    @Override
    public void addListener(ManualZeroCalibration.Listener listener) {
        manualZeroListeners.add(listener);
    }

    @Override
    public void removeListener(ManualZeroCalibration.Listener listener) {
        manualZeroListeners.remove(listener);
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (state) {
            return state.calibrationResult;
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        log.i("sendStartManualZeroConfiguration");

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    if (null == state.pcc) {
                        log.d("sendStartManualZeroConfiguration aborted. No PCC.");
                        return;
                    }

                    // Preset to a failure so that if the PCC refuses the request, the pending flag
                    // comes back false, the wait is skipped and listeners are told of a failure.
                    state.requestStatus = RequestStatus.FAIL_OTHER;
                    state.requestPending = state.pcc.requestManualCalibration(requestFinishedReceiver, calibrationReceiver, measurementReceiver);

                    // Waiting releases the state monitor so requestFinishedReceiver can take it;
                    // the loop re-checks the flag after each wake-up, and an interrupt is
                    // swallowed so waiting goes on until the flag is cleared.
                    while (state.requestPending) {
                        try {
                            state.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    // Only failure is reported here; a successful calibration is reported by
                    // calibrationReceiver when the device's calibration message arrives.
                    if (RequestStatus.SUCCESS != state.requestStatus) {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                }
            }
        });

        return true;
    }

    // CrankLength

    @Override
    public void addListener(CrankLength.Listener listener) {
        crankLengthListeners.add(listener);
    }

    @Override
    public void removeListener(CrankLength.Listener listener) {
        crankLengthListeners.remove(listener);
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (state) {
            return state.isSetCrankLengthSupported;
        }
    }

    @Override
    public Distance getCrankLength() {
        synchronized (state) {
            return state.crankLength;
        }
    }

    @Override
    public boolean sendGetCrankLength() {
        log.d("sendGetCrankLength");

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    if (null == state.pcc) {
                        log.d("sendGetCrankLength aborted. No PCC.");
                        return;
                    }

                    state.requestStatus = RequestStatus.FAIL_OTHER;
                    state.requestPending = state.pcc.requestCrankParameters(requestFinishedReceiver, crankParametersReceiver);

                    while (state.requestPending) {
                        try {
                            state.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    log.d("...sendGetCrankLength request status = " + state.requestStatus);

                    if (RequestStatus.SUCCESS != state.requestStatus) {
                        notifyGetCrankLengthResult(false, (Distance) null);
                    }

                }
            }
        });

        return true;
    }
    
    /**
     * Crank length limits in half mm units i.e. a value of 220 corresponds to 110mm
     */
    public static final int CRANK_LENGTH_MIN_HALFMM = 220; 
    /**
     * 473 half-millimetres is 236.5 mm; both limits are inclusive.
     */
    public static final int CRANK_LENGTH_MAX_HALFMM = 473;
    
    /**
     * Doubles the length to half-millimetres and accepts it only if that is a whole number within
     * the limits: 172.5 mm gives 345 and is valid, 172.3 mm gives 344.6 and is rejected, and 100
     * mm gives 200, which is below 220 and rejected.
     */
    public static boolean isValidCrankLength(double crankLengthMm) {
        boolean crankLengthValid = false;
        final double d = crankLengthMm * 2;
        if (0 == d % 1) {
            final int crankLengthHalfMm = (int) d;
            crankLengthValid = CRANK_LENGTH_MIN_HALFMM <= crankLengthHalfMm && crankLengthHalfMm <= CRANK_LENGTH_MAX_HALFMM;
        }
        return crankLengthValid;
    }

    @Override
    public boolean sendSetCrankLength(final Distance crankLength) {

        // A null length throws NullPointerException here, before any validation.
        final double crankLengthMm = crankLength.asMillimeters();
        // An invalid length is reported to listeners and returns false synchronously, with nothing
        // posted to the handler.
        if (!isValidCrankLength(crankLengthMm)) {
            log.e("sendSetCrankLength invalid crankLengthMm", crankLengthMm);
            notifySetCrankLengthResult(false, null);
            return false;
        }
        
        log.i("sendSetCrankLength", crankLengthMm);

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    if (null == state.pcc) {
                        log.d("sendSetCrankLength aborted. No PCC.");
                        return;
                    }

                    state.requestStatus = RequestStatus.FAIL_OTHER;
                    // Only multiples of 0.5 mm get this far, and those are exact in binary, so new
                    // BigDecimal(double) yields the same decimal length, such as 172.5.
                    state.requestPending = state.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH, new BigDecimal(crankLengthMm), requestFinishedReceiver);

                    while (state.requestPending) {
                        try {
                            state.wait();
                        }
                        catch (InterruptedException e) {
                        }
                    }

                    // No data receiver is passed for a set request, so this runnable reports both
                    // outcomes, echoing the requested length on success.
                    if (RequestStatus.SUCCESS != state.requestStatus) {
                        notifySetCrankLengthResult(false, null);
                    }
                    else {
                        notifySetCrankLengthResult(true, crankLength);
                    }
                }
            }
        });

        return true;
    }

    @Override
    protected void clearListeners() {
        manualZeroListeners.clear();
        crankLengthListeners.clear();
    }

    // =================================================================================================================

    private void notifyGetCrankLengthResult(final boolean success, final Distance crankLength) {
        log.i("notifyGetCrankLengthResult", success, crankLength);

        // Skips posting a callback when nobody is listening; the set is read again when the posted
        // runnable runs, so a listener added in between is also called.
        if (crankLengthListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final CrankLength.Listener listener : crankLengthListeners) {
                    listener.onGetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final Distance crankLength) {
        // Called from the set runnable for either outcome and from sendSetCrankLength for a
        // rejected length.
        log.i("notifySetCrankLengthResult", success, crankLength);

        if (crankLengthListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final CrankLength.Listener listener : crankLengthListeners) {
                    listener.onSetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult result) {
        // Called with a failure by the calibration runnable and with each received calibration
        // message by calibrationReceiver.
        log.i("notifyManualZeroCalibrationResult", success, result);

        if (manualZeroListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final ManualZeroCalibration.Listener listener : manualZeroListeners) {
                    listener.onManualZeroCalibrationResult(success, result);
                }
            }
        });
    }

    // =================================================================================================================

    private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(final RequestStatus requestStatus) {
            // Clears the pending flag and stores the status, then notify wakes the request
            // runnable blocked waiting on the state monitor.
            synchronized (state) {
                log.d("onNewRequestFinished", requestStatus);
                state.requestPending = false;
                state.requestStatus = requestStatus;
                state.notify();
            }
        }
    };

    /**
     * Success is reported only for a general calibration success or a CTF zero offset message,
     * carrying the calibration data or offset, with a null value read as 0. Any other calibration
     * id reports failure with data 0, and the result is stored in either case.
     */
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage msg) {
            boolean success = false;
            int data = 0;
            if (AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS == msg.calibrationId) {
                success = true;
                data = (null != msg.calibrationData) ? msg.calibrationData : 0;
                log.d("onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=", data);
            }
            else if (AntPlusBikePowerPcc.CalibrationId.CTF_ZERO_OFFSET == msg.calibrationId) {
                success = true;
                data = (null != msg.ctfOffset) ? msg.ctfOffset : 0;
                log.d("onNewCalibrationMessage CTF_ZERO_OFFSET data=", data);
            }

            // Stored even on failure, so getManualZeroCalibrationResult can then return a result
            // holding 0.
            ManualZeroCalibrationResult calibrationResult = new AntPlusManualZeroCalibrationResult(data);
            synchronized (state) {
                state.calibrationResult = calibrationResult;
            }
            notifyManualZeroCalibrationResult(success, calibrationResult);
        }
    };

    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        // Measurement output seen during calibration is only logged at verbose level, named
        // through MeasurementValueType.
        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType, BigDecimal timeStamp, BigDecimal measurementValue) {
            log.v("onNewMeasurementOutputData " + MeasurementValueType.fromCode(dataType) + ":" + measurementValue);
        }
    };

    private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters crankParameters) {
            AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            // The length is converted before the status is checked, so listeners get it even when
            // the status is invalid or unrecognised.
            Distance crankLength = Distance.fromMillimeters(crankParameters.getFullCrankLength().doubleValue());

            boolean success = false;

            switch (crankLengthStatus) {
            case DEFAULT_USED:
            case SET_AUTOMATICALLY:
            case SET_MANUALLY:
                log.d("onNewCrankParameters", crankLengthStatus, crankLength);
                synchronized (state) {
                    state.crankLength = crankLength;
                    // Setting counts as supported unless the length was set automatically and the
                    // device reports no automatic crank length support: SET_MANUALLY gives true,
                    // and SET_AUTOMATICALLY gives the device's flag.
                    state.isSetCrankLengthSupported = crankLengthStatus != AntPlusBikePowerPcc.CrankLengthStatus.SET_AUTOMATICALLY || crankParameters.isAutoCrankLengthSupported();
                    success = true;
                }
                break;
            // An invalid length is not stored, but setting is marked supported and listeners are
            // told the read failed.
            case INVALID_CRANK_LENGTH:
                log.e("onNewCrankParameters", crankLengthStatus, crankLength);
                synchronized (state) {
                    state.isSetCrankLengthSupported = true;
                }
                break;
            // Other statuses leave the state unchanged and are reported as a failed read.
            default:
                break;
            }

            notifyGetCrankLengthResult(success, crankLength);
        }
    };

    /**
     * Inner result wrapping the single calibration value; getTorqueOffset and getCalibrationData
     * both return it, while strain ticks and temperature always return -1.
     */
    public class AntPlusManualZeroCalibrationResult implements ManualZeroCalibrationResult {

        private final int calibrationData;

        public AntPlusManualZeroCalibrationResult(int calibrationData) {
            this.calibrationData = calibrationData;
        }

        @Override
        public int getStrainTicks() {
            return -1;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        public int getCalibrationData() {
            return calibrationData;
        }

        @Override
        public String toString() {
            return "AntPlusManualZeroCalibrationResult [mCalibrationData=" + calibrationData + "]";
        }

        @Override
        public int getTorqueOffset() {
            return calibrationData;
        }

    }

}
