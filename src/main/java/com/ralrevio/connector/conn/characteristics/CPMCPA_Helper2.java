/*
 * Reads and sets the crank length and runs manual zero calibration on an ANT+ bike power meter
 * through AntPlusBikePowerPcc. The public send methods put one of three command objects on a
 * CmdQueue, which exists only from device connect until disconnect. Each command's sendReq starts
 * a PCC request. The PCC receivers then hand each reply to whichever command the queue currently
 * holds, and that command reports completion through onCmdRsp. The queue's success or failure
 * callbacks post results to registered listeners through mCallbackHandler. State shared by
 * callers, the queue and the PCC callbacks lives in ML and is mostly read and written while
 * holding its monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each instance serves one device, whose number appears only in the log tag built by the
 * constructor.
 */
public class CPMCPA_Helper2 extends CharacteristicHelper implements ManualZeroCalibration, CrankLength {

    /**
     * Created in the constructor with the device number in its tag, so log lines from several
     * meters can be told apart.
     */
    @NonNull
    private final Logger L;

    /**
     * Holds one integer taken from a calibration message, either general calibration success data
     * or a CTF zero offset. Strain ticks and temperature are not captured, so their getters return
     * a fixed -1, while getTorqueOffset returns the stored data.
     */
    private static class MyManualZeroCalibrationResult implements ManualZeroCalibrationResult {

        private final int mCalibrationData;

        public MyManualZeroCalibrationResult(int calibrationData) {
            this.mCalibrationData = calibrationData;
        }

        public int getCalibrationData() {
            return mCalibrationData;
        }

        @Override
        public int getStrainTicks() {
            return -1;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        @Override
        public int getTorqueOffset() {
            return mCalibrationData;
        }

        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [mCalibrationData=" + mCalibrationData + "]";
        }
    }

    /**
     * Passed along with CLIENT_ID both when a command is built and when its response is reported
     * through onCmdRsp.
     */
    private static enum CmdType {
        GET_CRANK, SET_CRANK, MAN_ZERO
    }

    /**
     * A single identity object shared by every command this class builds and every onCmdRsp call
     * it makes.
     */
    @NonNull
    private static final Object CLIENT_ID = new Object();
    /**
     * Ten-second timeout given to each command's constructor.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Groups the mutable state touched by public calls, queue callbacks and PCC receivers. Code
     * reaches it through synchronized (ML).
     */
    private static class MustLock {
        /**
         * Non-null only from onDeviceConnected until stopQueue. While it is null, the send methods
         * return false and PCC callbacks only log.
         */
        @Nullable
        CmdQueue queue;

        /**
         * Set from outside through setAntPlusBikePowerPcc. While it is null, every sendReq returns
         * SEND_FAIL_DONE at once.
         */
        @Nullable
        AntPlusBikePowerPcc pcc = null;

        /**
         * Null until the first crank parameters message. sendSetCrankLength treats null the same
         * as false.
         */
        @Nullable
        Boolean isSetCrankLengthSupported = null;

        /**
         * One-way latch so that onCrankLengthSupportConfirmed acts only on its first call.
         */
        boolean crankLengthConfirmationRcvd = false;

        /**
         * Overwritten by every crank parameters message and after each confirmed set. It stays
         * null until one of these happens.
         */
        @Nullable
        Distance crankLength;

        /**
         * The last successful calibration. A failure message leaves it unchanged, so it can be
         * older than the latest attempt.
         */
        @Nullable
        ManualZeroCalibrationResult manualZeroCalibrationResult;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Completes only after two separate PCC callbacks: the request-finished status and the crank
     * parameters message. They may arrive in either order, and each stays null here until it
     * arrives.
     */
    private class GetCrankLengthCmd extends CmdQueue.Cmd {

        @Nullable
        Boolean response = null;

        @Nullable
        Boolean crankLength = null;

        GetCrankLengthCmd() {
            super(CLIENT_ID, CmdType.GET_CRANK, null, null, TIMEOUT_MS, 1);
        }

        synchronized void onCrankLengthRcvd(boolean crankLengthSuccess) {
            this.crankLength = crankLengthSuccess;
            checkComplete();
        }

        /**
         * Reports to the queue only when both flags are set. Example: a SUCCESS status first sets
         * response=true while crankLength is still null, so this only logs that it is waiting. The
         * parameters message then sets crankLength=true, and onCmdRsp gets true only if
         * ML.crankLength is also non-null.
         */
        synchronized void checkComplete() {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("GetCrankLengthCmd checkComplete queue null");
                } else if (response != null && crankLength != null) {
                    L.i("GetCrankLengthCmd checkComplete both response and crank length received");
                    boolean success = response && crankLength && ML.crankLength != null;
                    ML.queue.onCmdRsp(CLIENT_ID, CmdType.GET_CRANK, success);
                } else if (crankLength == null) {
                    L.i("GetCrankLengthCmd checkComplete waiting on crank length");
                } else {
                    L.i("GetCrankLengthCmd checkComplete waiting on response");
                }
            }
        }

        synchronized void onRequestFinished(boolean success) {
            this.response = success;
            checkComplete();
        }

        @Override
        @NonNull
        public CmdQueue.CmdSendResult sendReq() {
            // The PCC call is timed only for the log. SENT_OK means the request was accepted; the
            // answers arrive later through mRequestFinishedReceiver and mCrankParametersReceiver.
            long funcStartMs = TimePeriod.upTimeMs();

            synchronized (ML) {
                if (ML.pcc == null) {
                    L.e("GetCrankLengthCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    L.i(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");

                    boolean ok = ML.pcc.requestCrankParameters(mRequestFinishedReceiver, mCrankParametersReceiver);
                    long funcTimeMs = TimePeriod.upTimeElapsedMs(funcStartMs);
                    L.ie(ok, "GetCrankLengthCmd sendReq requestCrankParameters", ToString.ok(ok), "took", funcTimeMs, "ms");
                    return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        }

        @Override
        protected void onCmdFail() {
            L.e("<< QUEUE GetCrankLengthCmd onCmdFail");
            // On failure, listeners get no length even when one is already cached in ML.
            notifyGetCrankLengthResponse(false, null);
        }

        @Override
        protected void onCmdRspOk(Object payload) {
            L.i("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            // On success, listeners get the length that mCrankParametersReceiver cached.
            synchronized (ML) {
                notifyGetCrankLengthResponse(true, ML.crankLength);
            }
        }

        /**
         * Does nothing when no listener is registered. Otherwise listeners are called from a
         * Runnable posted to mCallbackHandler, not from the queue callback itself.
         */
        void notifyGetCrankLengthResponse(final boolean success, @Nullable final Distance crankLength) {
            L.ie(success, "notifyGetCrankLengthResponse", ToString.ok(success), crankLength);
            if (mCrankLengthListeners.isEmpty()) return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onGetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }

    /**
     * Unlike the get command, this one completes on the request-finished status alone and waits
     * for no parameters message.
     */
    private class SetCrankLengthCmd extends CmdQueue.Cmd {

        @NonNull
        private final BigDecimal crankLengthBigDec;

        /**
         * The value arriving here has already been range-checked and rounded to a half millimetre
         * by sendSetCrankLength.
         */
        SetCrankLengthCmd(@NonNull BigDecimal crankLengthBigDec) {
            super(CLIENT_ID, CmdType.SET_CRANK, null, null, TIMEOUT_MS, 3);
            this.crankLengthBigDec = crankLengthBigDec;
        }

        /**
         * Passes the status straight to the queue, since no second callback is expected.
         */
        synchronized void onRequestFinished(boolean success) {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("SetCrankLengthCmd onRequestFinished queue null");
                } else {
                    L.i("SetCrankLengthCmd onRequestFinished");
                    ML.queue.onCmdRsp(CLIENT_ID, CmdType.SET_CRANK, success);
                }
            }
        }

        @Override
        @NonNull
        public CmdQueue.CmdSendResult sendReq() {
            synchronized (ML) {
                if (ML.pcc == null) {
                    L.e("SetCrankLengthCmd sendReq pcc null");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    long funcStartMs = TimePeriod.upTimeMs();
                    L.i(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
                    // Asks for a manual crank length setting using the rounded value; the result
                    // comes back only through mRequestFinishedReceiver.
                    boolean ok =
                            ML.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH, crankLengthBigDec,
                                    mRequestFinishedReceiver);
                    long funcTimeMs = TimePeriod.upTimeElapsedMs(funcStartMs);
                    L.ie(ok, "SetCrankLengthCmd sendReq requestSetCrankParameters", ToString.ok(ok), "took", funcTimeMs, "ms");
                    return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }

            }
        }

        @Override
        protected void onCmdFail() {
            L.e("<< QUEUE sendSetCrankLength onCmdFail");
            notifySetCrankLengthResponse(false, null);
        }

        @Override
        protected void onCmdRspOk(Object payload) {
            L.i("<< QUEUE sendSetCrankLength onCmdRspOk");
            synchronized (ML) {
                // The cache is updated from the value that was sent, and only after the crank
                // confirms it. On failure, listeners get no length.
                ML.crankLength = Distance.fromMm(crankLengthBigDec.doubleValue());
                notifySetCrankLengthResponse(true, ML.crankLength);
            }
        }

        void notifySetCrankLengthResponse(final boolean success, @Nullable final Distance crankLength) {
            L.ie(success, "notifySetCrankLengthResponse", crankLength);
            if (mCrankLengthListeners.isEmpty()) return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onSetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }

    /**
     * Like GetCrankLengthCmd, it waits for both the request-finished status and a calibration
     * message before it reports to the queue.
     */
    private class ManualZeroCmd extends CmdQueue.Cmd {

        @Nullable
        Boolean response = null;

        @Nullable
        Boolean manualZero = null;

        ManualZeroCmd() {
            super(CLIENT_ID, CmdType.MAN_ZERO, CmdType.MAN_ZERO, null, TIMEOUT_MS, 1);
        }

        synchronized void onManualZeroRcvd(boolean manualZeroSuccess) {
            this.manualZero = manualZeroSuccess;
            checkComplete();
        }

        /**
         * Success needs all three: a SUCCESS status, a calibration message judged successful, and
         * a cached result. Example: a GENERAL_CALIBRATION_FAIL message sets manualZero=false, so
         * onCmdRsp gets false even if the status was SUCCESS.
         */
        synchronized void checkComplete() {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("ManualZeroCmd checkComplete queue null");
                } else if (response != null && manualZero != null) {
                    L.i("ManualZeroCmd checkComplete both response and manual zero result received");
                    boolean success = response && manualZero && ML.manualZeroCalibrationResult != null;
                    ML.queue.onCmdRsp(CLIENT_ID, CmdType.MAN_ZERO, success);
                } else if (manualZero == null) {
                    L.i("ManualZeroCmd checkComplete waiting on manual zero result");
                } else {
                    L.i("ManualZeroCmd checkComplete waiting on response");
                }
            }
        }

        synchronized void onRequestFinished(boolean success) {
            this.response = success;
            checkComplete();
        }

        @Override
        @NonNull
        public CmdQueue.CmdSendResult sendReq() {
            long funcStartMs = TimePeriod.upTimeMs();
            synchronized (ML) {
                if (ML.pcc == null) {
                    L.e("ManualZeroCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    L.i(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                    // Calibration messages go to mCalibrationMessageReceiver and the completion
                    // status to mRequestFinishedReceiver.
                    boolean ok =
                            ML.pcc.requestManualCalibration(mRequestFinishedReceiver, mCalibrationMessageReceiver,
                                    mMeasurementOutputDataReceiver);
                    long funcTimeMs = TimePeriod.upTimeElapsedMs(funcStartMs);
                    L.ie(ok, "ManualZeroCmd sendReq requestManualCalibration", ToString.ok(ok), "took", funcTimeMs, "ms");
                    return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        }

        @Override
        protected void onCmdFail() {
            L.e("<< QUEUE ManualZeroCmd onCmdFail");
            // Listeners still receive whatever result is cached, which may be null or left over
            // from an earlier calibration.
            notifyManualZeroCalibrationResult(false, ML.manualZeroCalibrationResult);
        }

        @Override
        protected void onCmdRspOk(Object payload) {
            L.i("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (ML) {
                notifyManualZeroCalibrationResult(true, ML.manualZeroCalibrationResult);
            }
        }

        void notifyManualZeroCalibrationResult(final boolean success,
                @Nullable final ManualZeroCalibrationResult manualZeroCalibrationResult) {
            L.ie(success, "notifyManualZeroCalibrationResult", manualZeroCalibrationResult);
            if (mManualZeroCalibrationListeners.isEmpty()) return;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                        listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                    }
                }
            });
        }
    }

    /**
     * Shared by all three commands. The callback carries no command reference, so the status goes
     * to the command the queue currently holds, chosen by its class. Only RequestStatus.SUCCESS
     * counts as success; any other status marks the response as failed.
     */
    @NonNull
    private final AntPlusCommonPcc.IRequestFinishedReceiver mRequestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {

        @Override
        public void onNewRequestFinished(RequestStatus requestStatus) {
            synchronized (ML) {
                if (ML.queue == null) {
                    L.e("<< PCC onNewRequestFinished no queue", requestStatus);
                } else {
                    CmdQueue.Cmd cmd = ML.queue.getCmd();
                    if (cmd == null) {
                        L.e("<< PCC onNewRequestFinished no outstanding cmd", requestStatus);
                    } else {
                        boolean success = requestStatus == RequestStatus.SUCCESS;
                        L.ie(success, "<< PCC onNewRequestFinished", cmd, requestStatus);
                        if (cmd instanceof GetCrankLengthCmd) {
                            GetCrankLengthCmd getCrankLengthCmd = (GetCrankLengthCmd) cmd;
                            getCrankLengthCmd.onRequestFinished(success);
                        } else if (cmd instanceof ManualZeroCmd) {
                            ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                            manualZeroCmd.onRequestFinished(success);
                        } else if (cmd instanceof SetCrankLengthCmd) {
                            SetCrankLengthCmd setCrankLengthCmd = (SetCrankLengthCmd) cmd;
                            setCrankLengthCmd.onRequestFinished(success);
                        } else {
                            L.e("onNewRequestFinished unexpected cmd", cmd);
                        }
                    }
                }
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.ICrankParametersReceiver mCrankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estimatedTimestamp, EnumSet<EventFlag> eventFlags,
                AntPlusBikePowerPcc.CrankParameters crankParameters) {
            if (crankParameters == null) {
                L.e("<< PCC onNewCrankParameters crankParameters null");
                return;
            }
            final AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            if (crankLengthStatus == null) {
                L.e("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }
            BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();
            if (crankLengthBigDec == null) {
                L.e("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }

            synchronized (ML) {
                double crankLengthMm = crankLengthBigDec.doubleValue();
                // Negative lengths are clamped to zero: -1.5 mm is cached as 0 mm.
                crankLengthMm = Math.max(0, crankLengthMm);
                ML.crankLength = Distance.fromMm(crankLengthMm);

                // Update isSetCrankLengthSupported
                switch (crankLengthStatus) {
                case INVALID_CRANK_LENGTH:
                    ML.isSetCrankLengthSupported = true;
                    break;
                case DEFAULT_USED:
                    ML.isSetCrankLengthSupported = true;
                    break;
                case SET_MANUALLY:
                    ML.isSetCrankLengthSupported = true;
                    break;
                case SET_AUTOMATICALLY:
                    if (crankParameters.isAutoCrankLengthSupported()) {
                        ML.isSetCrankLengthSupported = true;
                    } else {
                        ML.isSetCrankLengthSupported = false;
                    }
                    break;
                }
                L.i("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + ML.crankLength, "setAllowed=" + ML.isSetCrankLengthSupported);
                
                // The CrankLength capability is registered on each message, only once a length is
                // known.
                registerCapability(Capability.CapabilityType.CrankLength);
                
                // A message that arrives while another command, or none, is current is still
                // cached; only the command handoff is skipped and logged.
                if (ML.queue != null) {
                    CmdQueue.Cmd cmd = ML.queue.getCmd();
                    if (cmd instanceof GetCrankLengthCmd) {
                        GetCrankLengthCmd getCrankLengthCmd = (GetCrankLengthCmd) cmd;
                        getCrankLengthCmd.onCrankLengthRcvd(ML.crankLength != null);
                    } else {
                        L.e("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    L.e("onNewCrankParameters no queue");
                }

                // Listeners hear the support flag after every parameters message, not only when it
                // changes.
                notifySetCrankLengthSupport(ML.isSetCrankLengthSupported);
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver mCalibrationMessageReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estimatedTimestamp, EnumSet<EventFlag> eventFlags,
                AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
            if (calibrationMessage == null || calibrationMessage.calibrationId == null) {
                L.e("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }
            final boolean success;
            final Integer data;
            switch (calibrationMessage.calibrationId) {
            case GENERAL_CALIBRATION_SUCCESS:
                if (calibrationMessage.calibrationData != null) {
                    data = calibrationMessage.calibrationData;
                    success = true;
                    L.i("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + data);
                } else {
                    L.w("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                    data = 0;
                    success = true;
                }
                break;
            case CTF_ZERO_OFFSET:
                if (calibrationMessage.ctfOffset != null) {
                    data = calibrationMessage.ctfOffset;
                    success = true;
                    L.i("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + data);
                } else {
                    L.w("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                    data = 0;
                    success = true;
                }
                break;

            case GENERAL_CALIBRATION_FAIL:
                L.e("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
                data = null;
                success = false;
                break;

            default:
                L.i("<< PCC onNewCalibrationMessage not supported ignoring", calibrationMessage.calibrationId);
                return;
            }
            synchronized (ML) {
                // Only a success replaces the cached result, because data is null on failure and
                // would have nowhere to go.
                if (success) {
                    ML.manualZeroCalibrationResult = new MyManualZeroCalibrationResult(data);
                }
                // As with crank parameters, the result is cached even when no ManualZeroCmd is
                // current.
                if (ML.queue != null) {
                    CmdQueue.Cmd cmd = ML.queue.getCmd();
                    if (cmd instanceof ManualZeroCmd) {
                        ManualZeroCmd manualZeroCmd = (ManualZeroCmd) cmd;
                        manualZeroCmd.onManualZeroRcvd(success);
                    } else {
                        L.e("onNewCalibrationMessage unexpected cmd", cmd);
                    }
                } else {
                    L.e("onNewCalibrationMessage queue null");
                }
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver mMeasurementOutputDataReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long estimatedTimestamp, EnumSet<EventFlag> eventFlags,
                int numOfDataTypes, int dataType, BigDecimal timeStamp, BigDecimal measurementValue) {
        }
    };

    /**
     * Copy-on-write sets let listeners be added or removed while a posted Runnable iterates over
     * them. Registering the same listener twice has no extra effect.
     */
    @NonNull
    private final Set<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final Set<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();

    public CPMCPA_Helper2(int deviceNumber, @NonNull Observer observer) {
        super(observer);
        this.L = new Logger("CPMCPA_Helper2:" + deviceNumber);
    }

    // ManualZeroCalibration

    @Override
    public void addListener(@NonNull ManualZeroCalibration.Listener listener) {
        this.mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ManualZeroCalibration.Listener listener) {
        this.mManualZeroCalibrationListeners.remove(listener);
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        synchronized (ML) {
            if (ML.queue != null) {
                L.i(">> QUEUE sendStartManualZeroCalibration");
                ML.queue.add(true, new ManualZeroCmd());
                return true;
            } else {
                L.e("sendStartManualZeroCalibration no queue");
                return false;
            }
        }
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            return ML.manualZeroCalibrationResult;
        }
    }

    // CrankLength

    @Override
    public void addListener(@NonNull CrankLength.Listener listener) {
        this.mCrankLengthListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull CrankLength.Listener listener) {
        this.mCrankLengthListeners.remove(listener);
    }

    @Override
    public boolean sendGetCrankLength() {
        synchronized (ML) {
            if (ML.queue != null) {
                L.i(">> QUEUE sendGetCrankLength");
                ML.queue.add(true, new GetCrankLengthCmd());
                return true;
            } else {
                L.e("sendGetCrankLength no queue");
                return false;
            }
        }
    }

    @Override
    public boolean sendSetCrankLength(@NonNull Distance crankLength) {
        synchronized (ML) {
            if (ML.isSetCrankLengthSupported == null || !ML.isSetCrankLengthSupported) {
                L.w("sendSetCrankLength not allowed");
                return false;
            } else {
                double crankLengthRawMm = crankLength.asMm();
                long crankLengthHalfMm = Math.round(crankLengthRawMm * 2);
                if (crankLengthHalfMm < CRANK_LENGTH_MIN_HALF_MM || crankLengthHalfMm > CRANK_LENGTH_MAX_HALF_MM) {
                    L.e("sendSetCrankLength too big or too small", crankLengthRawMm);
                    return false;
                } else {
                    if (ML.queue != null) {
                        double crankLengthMm = crankLengthHalfMm / 2.0;
                        L.i("sendSetCrankLength", crankLengthRawMm, "fixed to", crankLengthMm);
                        // The halved value is a whole or half millimetre, which a double holds
                        // exactly, so this BigDecimal carries no binary rounding residue.
                        BigDecimal crankLengthBigDec = new BigDecimal(crankLengthMm);
                        L.i(">> QUEUE sendSetCrankLength");
                        ML.queue.add(true, new SetCrankLengthCmd(crankLengthBigDec));
                        return true;
                    } else {
                        L.e("sendSetCrankLength no queue");
                        return false;
                    }
                }
            }
        }
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (ML) {
            return ML.isSetCrankLengthSupported;
        }
    }

    @Override
    public Distance getCrankLength() {
        synchronized (ML) {
            return ML.crankLength;
        }
    }

    // CharacteristicHelper

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only a calibration-required packet has an effect here: it queues a manual zero
        // calibration. A false result just means no queue exists. Other packet types are ignored.
        switch (packet.getType()) {
        case CpmCtfCalibrationRequiredPacket:
            L.w("processPacket", packet.getType());
            boolean ok = sendStartManualZeroCalibration();
            L.ve(ok, "processPacket sendStartManualZeroCalibration", ToString.obj(ok));
            break;
        default:
            break;
        }
    }

    /**
     * May be set to null. Commands the queue sends after that fail in sendReq with SEND_FAIL_DONE.
     */
    public void setAntPlusBikePowerPcc(@Nullable AntPlusBikePowerPcc pcc) {
        L.i("setAntPlusBikePowerPcc", pcc);

        synchronized (ML) {
            ML.pcc = pcc;
        }
    }

    /**
     * Only the first call acts, and nothing in this class clears the latch. If no length is cached
     * yet, a get is posted to mCallbackHandler to run 2000 ms later. If the queue is gone by then,
     * that sendGetCrankLength only logs and returns false.
     */
    public void onCrankLengthSupportConfirmed() {
        synchronized (ML) {
            if (ML.crankLengthConfirmationRcvd) {
                return;
            }
            ML.crankLengthConfirmationRcvd = true;

            if (ML.crankLength != null) {
                L.v("onCrankLengthSupportConfirmed crankLength already known");
            } else {
                L.v(">> HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
                mCallbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        L.v("<< HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
                        sendGetCrankLength();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Half-millimetre limits: 220 is 110.0 mm and 473 is 236.5 mm, both inclusive.
     */
    public static final int CRANK_LENGTH_MIN_HALF_MM = 220;
    public static final int CRANK_LENGTH_MAX_HALF_MM = 473;

    @Override
    protected void clearListeners() {
        this.mCrankLengthListeners.clear();
        this.mManualZeroCalibrationListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        synchronized (ML) {
            if (ML.queue != null) {
                L.e("onDeviceConnected queue already exists");
            } else {
                L.i("onDeviceConnected creating queue");
                ML.queue = new CmdQueue("CPMCPA_Helper2");
                ML.queue.start();
            }
            registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        }
    }

    @Override
    protected void onDeviceConnecting() {
        super.onDeviceConnecting();
    }

    @Override
    protected void onDeviceDisconnected() {
        // Disconnecting and disconnected both stop the queue. The second call finds it null and
        // does nothing.
        super.onDeviceDisconnected();
        stopQueue("onDeviceDisconnected");
    }

    @Override
    protected void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        stopQueue("onDeviceDisconnecting");
    }

    /**
     * Once the queue is null, the send methods return false and the PCC receivers only log until
     * the next onDeviceConnected.
     */
    private void stopQueue(@NonNull String reason) {
        synchronized (ML) {
            if (ML.queue != null) {
                L.i("stopQueue cleaning up queue", reason);
                ML.queue.stop();
                ML.queue = null;
            }
        }
    }

    /**
     * Called while ML is held, but the listeners run later from a Runnable posted to
     * mCallbackHandler.
     */
    private void notifySetCrankLengthSupport(final boolean supported) {
        L.v("notifySetCrankLengthSupport", supported);
        if (mCrankLengthListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(supported);
                }
            }
        });
    }

}
