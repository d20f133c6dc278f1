/*
 * Runs a firmware upgrade over the firmware control point characteristic as an event-driven state
 * machine. Public calls, packet arrivals, download callbacks, connection changes, confirmation
 * callbacks and poller ticks all become Event values passed to handleEvent. handleEvent holds the
 * MustLock instance ML while the current State handles the event. States move on through setState,
 * which also sends each new state an entry event. All shared data lives in ML: current state,
 * chosen firmware, running download, cached device packets, retry count and last result. A run
 * starts with upgradeFirmware in READY and goes through download (skipped if the file exists), an
 * optional restart and connection reconfirmation, init transfer and packet-by-packet flashing. It
 * always ends in gotoReadyState, which clears the run and releases exclusive mode.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Firmware upgrade helper driving the firmware control point through a state machine:
 * READY, DOWNLOAD, RESTART, CONF_CONN, INIT_FLASH and FLASH.
 */
class FCP_HelperGen2 extends FCP_Helper {

    /**
     * Seconds the RESTART state waits for the device to reconnect; it is compared against the
     * poller's second count, and the poller is restarted when that state is entered.
     */
    private final static long RESTARTING_TIMEOUT_SEC = 30;

    /**
     * Capacity in bytes of the buffer each data packet is encoded into by sendDataPacket; only the
     * bytes actually written are sent.
     */
    public final static int WF_WFCP_MAX_PACKET_SIZE = 20;

    /**
     * Single identifier used as the logger tag, as the poller and toggler names, and as the owner
     * id when requesting and releasing exclusive mode, so release always uses the same value as
     * request.
     */
    @NonNull
    private static final String EXCLUSIVE_MODE_ID = "FCP_HelperGen2";

    /**
     * Inputs to the state machine. Every state's switch names each constant, and a constant left
     * out of a switch falls through to the AssertionError after it. entry is only sent by setState
     * to the state it was given, and timer_tick comes only from mPoller.
     */
    private enum Event {
        confirmation_accepted,
        confirmation_failed,
        data_packet_req_rsp,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        end_transfer_req_rsp,
        init_transfer_req_rsp,
        timer_tick,
        user_cancel,
        user_upgrade,
        entry
    }

    /**
     * Logger tagged with EXCLUSIVE_MODE_ID; setState changes its prefix to the new state's name.
     */
    @NonNull
    private final Logger L = new Logger(EXCLUSIVE_MODE_ID);

    /**
     * Poller feeding timer_tick events. setState restarts it on every change into an in-progress
     * state and stops it on entering READY, and the states read its count as seconds since that
     * restart.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(1000, EXCLUSIVE_MODE_ID, new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Used for download file paths, the download itself, analytics and the Bluetooth toggler.
     */
    @NonNull
    private final Context mContext;

    /**
     * Toggles Bluetooth off and on after a successful flash.
     */
    @NonNull
    private final BTLEToggler mBtleToggler;

    /**
     * Lock object and holder of all mutable run state. Every read or write of its fields happens
     * inside synchronized (ML). handleEvent holds it while a state runs, so nested setState and
     * helper calls re-enter the same monitor.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Fields shared between caller threads, packet callbacks, download callbacks and the poller.
     */
    private class MustLock {

        /**
         * Current state; replaced only by setState, and only when the new state has a different
         * class.
         */
        @NonNull
        State state = new State_READY();

        /**
         * Firmware image chosen by prepareRestart. It is set only while null and cleared by
         * gotoReadyState, so a non-null value marks a run that already holds an image.
         */
        WBFirmware firmware;

        /**
         * Outcome reported by getLastFirmwareResult; set by gotoReadyState and by upgradeFirmware,
         * which stores null on a successful start.
         */
        FirmwareUpgrade.FirmwareUpgradeResult lastResult;

        /**
         * Running download. startDownload claims it only while null; the DOWNLOAD state clears it
         * on completion, and gotoReadyState cancels and clears it.
         */
        AsyncFileDownload firmwareDownload;

        /**
         * Cached device info passed into the init transfer request; seeded by the constructor and
         * replaced whenever processPacket receives a newer one.
         */
        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;

        /**
         * Cached revision packet giving the current firmware location, from which prepareRestart
         * picks the target side.
         */
        FirmwareRevisionPacket firmwareRevisionPacket;

        /**
         * Failed init transfer responses in the current run; reset to 0 by gotoReadyState.
         */
        int initTransferReqAttempts;
    }

    // 1+++++++++++++++++++++++++++++++++++++++++++ CONSTRUCTION +++++++++++++++++++++++++++++++++

    public FCP_HelperGen2(@NonNull Context context, @NonNull Observer observer,
                          FCPR_ReadDeviceInfoPacket readDeviceInfoPacket, FirmwareRevisionPacket firmwareRevisionPacket) {
        // Binds this helper to the firmware control point characteristic.
        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);

        mContext = context;
        mBtleToggler = new BTLEToggler(mContext, 1000, EXCLUSIVE_MODE_ID);

        // Either packet may be null here: getCurrentFirmwareLocation handles a missing revision
        // packet, and processPacket can fill both in later.
        ML.readDeviceInfoPacket = readDeviceInfoPacket;
        ML.firmwareRevisionPacket = firmwareRevisionPacket;

        // ML.state already holds a READY state, so this call changes nothing and leaves the poller
        // stopped; it only delivers entry, which READY ignores.
        setState(new State_READY());
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#cancelFirmwareUpgrade()
     */
    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        // The current state decides what cancelling means; any result the state returns is dropped
        // here.
        handleEvent(Event.user_cancel);
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#getFirmwareDownloadProgess()
     */
    @Override
    public int getFirmwareDownloadProgess() {
        // Read under the lock so the value comes from the state current at that moment: READY
        // reports -1, DOWNLOAD its last percent, and every later state 100.
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#getFirmwareFlashProgress()
     */
    @Override
    public int getFirmwareFlashProgress() {
        // READY and DOWNLOAD report -1; RESTART, CONF_CONN and INIT_FLASH report 0; FLASH reports
        // its last percent.
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#getLastFirmwareResult()
     */
    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#isFirmwareUpgradeInProgress()
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // False only in READY; every other state uses the base class default of true.
        synchronized (ML) {
            return ML.state.isFirmwareUpgradeInProgress();
        }
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#onDeviceConnected()
     */
    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#onDeviceNotConnected()
     */
    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#processPacket(com.ralrevio.connector.packets.Packet)
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Device info and revision packets only refresh the cache in ML. The three transfer
        // responses become events carrying the packet as args[0]. Any other packet type is
        // ignored.
        switch (packet.getType()) {

            case FCPR_ReadDeviceInfoPacket: {
                synchronized (ML) {
                    // Stored without consulting the state machine, so the cache stays current even
                    // while READY.
                    ML.readDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;
            }

            case FirmwareRevisionPacket: {
                synchronized (ML) {
                    ML.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            }

            case FCPR_InitDataTansferPacket: {
                L.v("processPacket", packet);
                // Acted on only by INIT_FLASH; the other states log it as unexpected.
                handleEvent(Event.init_transfer_req_rsp, packet);
                break;
            }

            case FCP_PacketResponsePacket: {
                L.v("processPacket", packet);
                // Drives FLASH, where each response triggers the next data packet.
                handleEvent(Event.data_packet_req_rsp, packet);
                break;
            }

            case FCPR_EndTransferPacket: {
                L.v("processPacket", packet);
                // FLASH ends the run on this response, whether it reports success or failure.
                handleEvent(Event.end_transfer_req_rsp, packet);
                break;
            }

            default:
                break;
        }
    }

    /**
     * @see com.ralrevio.connector.conn.characteristics.FCP_Helper#upgradeFirmware
     */
    @Override
    @NonNull
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(FirmwareVersion targetVersion) {
        // Only READY acts on user_upgrade; the other states return UPGRADE_ALREADY_IN_PROGRESS,
        // which is then stored as the last result.
        FirmwareUpgrade.FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, targetVersion);
        // A successful start clears the last result, so an earlier failure is not reported during
        // the new run. Any failure, including BUSY, is stored here, even when gotoReadyState has
        // already stored it.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    /**
     * Falls back to UNKNOWN when no revision packet has arrived; prepareRestart then rejects the
     * run unless opposite() of that value is A_SIDE or B_SIDE.
     */
    private FirmwareLocation getCurrentFirmwareLocation() {
        synchronized (ML) {
            if (ML.firmwareRevisionPacket != null) {
                return ML.firmwareRevisionPacket.getCurrentFirmwareLocation();
            } else {
                L.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }
    }

    private Observer getFcpObserver() {
        return getObserver();
    }

    /**
     * Common end of every run, successful or not. When reached through handleEvent it runs with ML
     * already held, which works because the monitor is reentrant.
     */
    private void gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult result) {

        L.ie(result.success(), "gotoReadyState", result);

        // Installed first, so events arriving from here on meet READY, which ignores or logs them.
        // When called from READY itself, the existing state object is kept.
        setState(new State_READY());

        AsyncFileDownload firmwareDownload;
        synchronized (ML) {
            ML.firmware = null;
            // The download is taken out under the lock and cancelled after the lock block; its
            // CANCELLED callback sends no event.
            firmwareDownload = ML.firmwareDownload;
            ML.firmwareDownload = null;
            ML.lastResult = result;
            ML.initTransferReqAttempts = 0;
        }

        if (firmwareDownload != null) {
            firmwareDownload.cancel();
        }

        GoogleAnalytics.firmwareUpgradeResultCp(mContext, getObserver().getProductType(), result.name());

        // Passes false because the run may no longer hold exclusive mode, for example when it ends
        // in CONF_CONN after RESTART released it, and a failed release must not throw there.
        releaseExclusiveMode(false);
    }

    /**
     * Allows the state machine to handle the event passed. This is done under MustLock.
     *
     * @return Optional object may be be returned by state if event was handled.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
        // Every event, from any thread, is handled under ML, so events are processed one at a time
        // and a state's switch sees consistent fields.
        synchronized (ML) {
            // Timer ticks arrive on every poll and are kept out of this log.
            if (event != Event.timer_tick) {
                L.v("handleEvent", event, "in", ML.state);
            }
            // Results come back only from user_upgrade, in any state, and from user_cancel in
            // DOWNLOAD; all other events return null.
            return ML.state.handleEvent(event, args);
        }
    }

    @Override
    protected void clearListeners() {
    }

    /**
     * Releases exclusive mode held under EXCLUSIVE_MODE_ID. With assertOnFail true, a failed
     * release throws AssertionError; with false, it is only logged.
     */
    private boolean releaseExclusiveMode(boolean assertOnFail) {
        boolean ok = releaseExclusiveMode(EXCLUSIVE_MODE_ID);
        L.ie(ok, "releaseExclusiveMode assert=", assertOnFail, "ok=", ok);
        if (assertOnFail && !ok) throw new AssertionError();
        return ok;
    }

    /**
     * Claims the firmware control point for this helper. For products where isRflkt is true, the
     * display control point is claimed as well. assertOnFail works as in releaseExclusiveMode.
     */
    private boolean requestExclusiveMode(boolean assertOnFail) {
        boolean ok;
        if (getFcpObserver().getProductType().isRflkt()) {
            ok = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
        } else {
            ok = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        }
        L.ie(ok, "requestExclusiveMode assert=", assertOnFail, "ok=", ok);
        if (assertOnFail && !ok) throw new AssertionError();
        return ok;
    }

    // 2++++++++++++++++++++++++++++++++++++++++ STATE ++++++++++++++++++++++++++++++++++++++++++
    private abstract class State {

        /**
         * Process this event then change states to reflect the new state. A new state is initialized
         * by passing the entry event to it.
         *
         * @return Optionally return event handling object.
         */
        abstract FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args);

        /** @return the current FW download progress percentage. 100=downloaded -1=download not started. */
        abstract int getFirmwareDownloadProgress();

        /** @return the current FW flash progress percentage. 100=flashed -1=flash not started. */
        abstract int getFirmwareFlashProgress();

        /**
         * Default for every state except READY; setState uses it to decide whether the poller
         * runs.
         */
        boolean isFirmwareUpgradeInProgress() {
            return true;
        }

        @Override
        public abstract String toString();
    };

    private void setLastResult(FirmwareUpgrade.FirmwareUpgradeResult result) {
        synchronized (ML) {
            ML.lastResult = result;
        }
    }

    /**
     * Swaps in the state only when its class differs from the current one, so a same-class call
     * keeps the existing object and its progress field and leaves the poller alone. entry always
     * goes to the object passed in, whether or not it was installed.
     */
    private void setState(State state) {
        boolean changed = false;

        synchronized (ML) {
            State oldState = ML.state;
            // For example, from DOWNLOAD, setState(new State_RESTARTING()) installs it, logs
            // DOWNLOAD >> RESTART, sets the log prefix to RESTART and restarts the poller.
            if (!ML.state.getClass().equals(state.getClass())) {
                changed = true;
                ML.state = state;
            }

            if (changed) {
                L.i("setState", oldState, ">>", state);
                L.setPrefix(state.toString());

                if (state.isFirmwareUpgradeInProgress()) {
                    // Ticks therefore flow only while a run is in progress, and the tick count
                    // goes back to the poller's start for each new step.
                    mPoller.restart();
                } else {
                    mPoller.stop();
                }
            }

            // Runs inside the lock; every state's entry handler returns null without acting.
            state.handleEvent(Event.entry);
        }
    }

    /**
     * Default state.
     */
    private class State_READY extends State {

        private State_READY() {
            super();
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return -1;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                // up and down the stack ++++++++++++++++++++++++++++++++++
                case entry:
                    return null;

                // Starts a run: claims exclusive mode, then either uses an already downloaded file
                // or downloads it first.
                case user_upgrade: {
                    // With false, a refused claim returns BUSY before any run state is touched.
                    boolean exclusiveModeOk = requestExclusiveMode(false);
                    if (!exclusiveModeOk) {
                        return FirmwareUpgrade.FirmwareUpgradeResult.BUSY;
                    }
                    // args[0] is the FirmwareVersion passed to upgradeFirmware.
                    FirmwareVersion targetVersion = (FirmwareVersion) args[0];

                    // Build the file to save the download
                    File downloadFile = targetVersion.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.WFFIRMWARE);

                    FirmwareUpgrade.FirmwareUpgradeResult result;
                    // An existing file skips the download; download progress is reported as 100
                    // and complete right away.
                    if (downloadFile.isFile()) {

                        // Already downloaded, setup firmware
                        result = prepareRestart(downloadFile);
                        if (result.success()) {
                            notifyFirmwareDownloadProgressChanged(100, true);

                            // For products where isRflkt is true, the transfer starts on the
                            // current connection without waiting for a restart. Otherwise
                            // postInterupt is called and RESTART waits for a reconnection before
                            // the transfer begins.
                            if (getObserver().getProductType().isRflkt()) {

                                // The request goes out before INIT_FLASH is installed. Its
                                // response still meets INIT_FLASH, because processPacket's
                                // handleEvent waits on ML until this call chain returns.
                                sendInitTransferRequest();
                                setState(new State_INITIALIZING_FLASH());

                            } else {
                                postInterupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");

                                // initiate flash of new FW
                                notifyFirmwareFlashProgressChanged(0, false);

                                setState(new State_RESTARTING());
                            }

                        } else {
                            L.e("prepareRestart FAILED", result);
                            // From READY this keeps the current state, releases the exclusive mode
                            // just claimed and stores the failure, which is also returned to
                            // upgradeFirmware.
                            gotoReadyState(result);
                        }

                    } else {
                        // download firmware then restart
                        String downloadUrl = targetVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        // startDownload returns at once; progress, completion and failure arrive
                        // later as events handled by DOWNLOAD.
                        result = startDownload(downloadUrl, downloadFile);
                        if (result.success()) {
                            setState(new State_DOWNLOADING());

                        } else {
                            L.e("startDownload FAILED", result);
                            // Move to ready state
                            gotoReadyState(result);
                        }
                    }

                    return result;
                }

                // down the stack ++++++++++++++++++++++++++++++++++
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    // These can arrive while idle and are only logged at debug level.
                    L.d("Ignoring event", event, "in state", this);
                    return null;

                // n/a ++++++++++++++++++++++++++++++++++++++++++++
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_failed:
                    // These events belong to a running upgrade, so in READY they are logged as
                    // errors and otherwise ignored.
                    L.e("Unexpected event", event, "in state", this);
                    return null;

            }

            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the firmware file download started from READY; progress, completion and failure
     * come from startDownload's observer as events.
     */
    private class State_DOWNLOADING extends State {

        /**
         * Last percentage passed to the observer; each new value is compared with it so repeats
         * are not reported.
         */
        private int progressPercent = 0;

        private State_DOWNLOADING() {
            super();
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                // 1+++++ UP ++++++++++++++++++++++++++++++++++++
                case entry:
                    return null;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Cancels the stored download, reports USER_CANCELLED and ends the run; the result
                // is also returned, though cancelFirmwareUpgrade drops it.
                case user_cancel: {
                    AsyncFileDownload firmwareDownload;
                    synchronized (ML) {
                        firmwareDownload = ML.firmwareDownload;
                    }

                    // notify observer and stop
                    firmwareDownload.cancel();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);

                    return FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED;
                }

                case download_progress: {
                    // args[0] is the boxed percent from onDownloadProgressChanged; for example,
                    // 40, 40, 41 reports 40 once and then 41.
                    int newProgressPercent = (Integer) args[0];
                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    return null;
                }

                case download_complete: {
                    File downloadFile = (File) args[0];

                    synchronized (ML) {
                        // Cleared before prepareRestart, so a later gotoReadyState does not cancel
                        // a download that has already finished.
                        ML.firmwareDownload = null;
                    }

                    // Fails if the device is disconnected, the target side is not A or B, the file
                    // does not parse, it holds no firmware, or a firmware is already set.
                    FirmwareUpgrade.FirmwareUpgradeResult result = prepareRestart(downloadFile);
                    if (result.success()) {
                        progressPercent = 100;
                        notifyFirmwareDownloadProgressChanged(progressPercent, true);

                        // Same branching as for an already downloaded file in READY.
                        if (getObserver().getProductType().isRflkt()) {

                            sendInitTransferRequest();
                            setState(new State_INITIALIZING_FLASH());

                        } else {
                            postInterupt("FCP_HelperGen2 DOWNLOAD COMPLETE");

                            // Initiate flash of new FW
                            notifyFirmwareFlashProgressChanged(0, false);

                            setState(new State_RESTARTING());
                        }
                    } else {
                        L.e("prepareRestart FAILED", result);
                        // Tell observer and move to ready state
                        notifyFirmwareUpgradeFailed(result);
                        gotoReadyState(result);
                    }
                    return null;
                }

                case download_failed: {
                    // args[0] is the result mapped from the download error in startDownload:
                    // connection errors and timeouts give DOWNLOAD_CONNECTION_ERROR, server errors
                    // give DOWNLOAD_SERVER_ERROR.
                    FirmwareUpgrade.FirmwareUpgradeResult result = (FirmwareUpgrade.FirmwareUpgradeResult) args[0];
                    notifyFirmwareUpgradeFailed(result);
                    gotoReadyState(result);
                    return null;
                }

                // 2+++++ DOWN ++++++++++++++++++++++++++++++++++
                case device_connected:
                    L.d("Ignoring event", event, "in state", this);
                    return null;

                case device_disconnected:
                    // Losing the device fails the run; gotoReadyState cancels the download as part
                    // of ending it.
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;

                case timer_tick:
                    // The % 5 check logs on counts 0, 5, 10 and so on, and skips the ticks in
                    // between.
                    if (mPoller.getPollCountSec() % 5 == 0) L.i("Still DOWNLOADING...");
                    return null;

                // n/a ++++++++++++++++++++++++++++++++++++++++++++
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

            }
            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    /**
     * Maps the confirmation procedure's outcome onto events: ACCEPTED becomes
     * confirmation_accepted, FAILED and REJECTED become confirmation_failed, and the waiting
     * states produce nothing. Registered in RESTART when the reconnected device offers
     * ConfirmConnection.
     */
    private final ConfirmConnection.Listener mConfirmConnectionListener = new ConfirmConnection.Listener() {

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state, ConfirmConnection.Error error) {
            L.i("onConfirmationProcedureStateChange", state, error);

            switch (state) {
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case FAILED:
                case REJECTED:
                    handleEvent(Event.confirmation_failed);
                    break;
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                default:
                    // Any constant not listed throws, so a new ConfirmConnection.State value must
                    // be added to this switch.
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        // Nothing to do here; only the state changes above drive the upgrade.
        @Override
        public void onUserAccept() {
        }
    };

    /**
     * Waits for the device to reconnect after the restart, failing after RESTARTING_TIMEOUT_SEC.
     */
    private class State_RESTARTING extends State {

        /**
         * Download is complete once this state is reached, and flashing has not started, hence 100
         * and 0.
         */
        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }

        private State_RESTARTING() {
            super();
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry:
                    return null;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Unlike the later states, no reboot request is sent when cancelling here.
                case user_cancel: {
                    // notify observer and stop
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }

                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

                // For example, the tick at count 30 is the first to reach the 30-second limit and
                // fails the run with DEVICE_CONNECTION_ERROR; earlier counts divisible by 5 only
                // log.
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec % 5 == 0) L.i("Still RESTARTING...");
                    if (stateTimeSec >= RESTARTING_TIMEOUT_SEC) {
                        // Not reconnected in time, move to ready state
                        L.e("TIMEOUT");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    }
                    return null;

                case device_connected: {
                    // Whether the reconnected device offers this capability decides if the
                    // connection must be reconfirmed before the transfer.
                    ConfirmConnection confirmConnection = (ConfirmConnection) getObserver().getCurrentCapability(Capability.CapabilityType.ConfirmConnection);

                    if (confirmConnection != null) {
                        // We are reconnected and we do need confirmation.
                        releaseExclusiveMode(true);

                        // The listener is added before requestReconfirmation, so an outcome
                        // reported during that call still reaches it.
                        confirmConnection.addListener(mConfirmConnectionListener);
                        confirmConnection.requestReconfirmation();

                        setState(new State_RECONFIRMING_CONNECTION());

                    } else {
                        // We are reconnected and we do not need confirmation.
                        sendInitTransferRequest();
                        setState(new State_INITIALIZING_FLASH());
                    }

                    return null;
                }

                case device_disconnected:
                    // A drop is ignored here; only a reconnection, the timeout or a cancel moves
                    // this state on.
                    L.d("Ignoring event", event, "in state", this);
                    return null;
            }
            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * Waits for the reconfirmation of the connection to be accepted or to fail.
     */
    private class State_RECONFIRMING_CONNECTION extends State {

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }

        private State_RECONFIRMING_CONNECTION() {
            super();
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry:
                    return null;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // From this state on, cancelling also sends a reboot request to the device
                    // before ending the run.
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

                // This state has no timeout; it ends on the confirmation outcome, a disconnection
                // or a cancel.
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec % 5 == 0) L.i("Still RECONFIRMING_CONNECTION...");
                    return null;

                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;

                case confirmation_accepted: {
                    // Takes back the exclusive mode released in RESTART before any transfer packet
                    // is written; a refusal throws AssertionError.
                    requestExclusiveMode(true);

                    // Connection reconfirmed, start the transfer
                    sendInitTransferRequest();
                    setState(new State_INITIALIZING_FLASH());
                    return null;
                }

                case confirmation_failed:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
            }
            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }

    }

    /**
     * FCP setup point
     */
    private class State_INITIALIZING_FLASH extends State {

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return 0;
        }

        private State_INITIALIZING_FLASH() {
            super();
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {

                // Up -------------------------------------

                case entry:
                    return null;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel: {
                    // notify observer and stop
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }

                // args[0] is the init transfer response passed on by processPacket.
                case init_transfer_req_rsp: {
                    FCPR_InitDataTansferPacket initDataTansferPacket = (FCPR_InitDataTansferPacket) args[0];

                    WBFirmware firmware;
                    synchronized (ML) {
                        firmware = ML.firmware;
                    }

                    // A successful response may carry a bootloader command version and an
                    // encryption flag; each is used only when the packet marks it as known.
                    if (initDataTansferPacket.successfull()) {
                        L.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");

                        if (initDataTansferPacket.isBootloaderCommandVersionKnown()) {
                            L.i("setBootloadCommandVersion", initDataTansferPacket.getBootloaderCommandVersion());
                            // Set on the firmware before sendDataPacket encodes the first packet.
                            firmware.setBootloadCommandVersion(initDataTansferPacket.getBootloaderCommandVersion());
                        }

                        // Stops only when support is known to be absent; an unknown flag lets the
                        // transfer go on.
                        if (initDataTansferPacket.isSupportsEncryptionKnown() && !initDataTansferPacket.isSupportsEncryption()) {
                            L.e("device does not support encrypted firmware");
                            postInterupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");

                            // notify observer and stop
                            notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            return null;
                        }

                        // The first data packet is sent here; each FCP_PacketResponsePacket in
                        // FLASH then triggers the next one.
                        sendDataPacket(firmware);
                        setState(new State_FLASHING());

                    } else {
                        // Retry until more than 2 attempts have failed
                        synchronized (ML) {
                            // For example, the first and second failed responses raise the count
                            // to 1 and 2 and resend the request. The third raises it to 3, which
                            // is over 2 and ends the run with DEVICE_ERROR, so at most three
                            // requests are sent per run.
                            ML.initTransferReqAttempts++;
                            if (ML.initTransferReqAttempts > 2) {
                                L.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                            } else {
                                L.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // mPoller is restarted for the retried request, as it would be on
                                // a state change.
                                mPoller.restart();
                            }
                        }
                    }
                    return null;
                }

                // Down -------------------------------------

                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case confirmation_accepted:
                case confirmation_failed:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

                // Like CONF_CONN, this state has no timeout; ticks only log.
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec % 5 == 0) L.i("Still INITIALIZING FLASH...");

                    return null;

                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;

                // -------------------------------------
                case data_packet_req_rsp:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

                case end_transfer_req_rsp:
                    L.e("Unexpected event", event, "in state", this);
                    return null;
            }
            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    /**
     * Sends the firmware one data packet per device response and finishes on the end transfer
     * response.
     */
    private class State_FLASHING extends State {

        /**
         * Last flash percent reported; it changes only when sendDataPacket returns a new block
         * percent.
         */
        private int progressPercent = 0;

        private State_FLASHING() {
            super();
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Override
        FirmwareUpgrade.FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                // Up -------------------------------------
                case entry:
                    return null;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    sendRebootRequest();
                    // notify observer and stop
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.USER_CANCELLED);

                    return null;

                case data_packet_req_rsp: {
                    WBFirmware firmware;
                    synchronized (ML) {
                        firmware = ML.firmware;
                    }

                    // When nothing is left to send, this state only logs and waits for the
                    // device's end transfer response.
                    if (firmware.hasDataToSend()) {
                        Integer newProgressPercent = sendDataPacket(firmware);
                        // sendDataPacket returns null for every opcode except 5, so only those
                        // packets can move progress; for example, 10, null, 10, 11 reports 10 and
                        // then 11.
                        if (newProgressPercent != null && newProgressPercent != progressPercent) {
                            progressPercent = newProgressPercent;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    } else {
                        L.i("firmware has no more data");
                    }

                    return null;
                }

                case end_transfer_req_rsp: {
                    FCPR_EndTransferPacket endTransferPacket = (FCPR_EndTransferPacket) args[0];
                    // The reboot request is sent whatever the response says.
                    sendRebootRequest();
                    if (endTransferPacket.successfull()) {
                        // Elapsed time is read from the poller, which was last restarted when
                        // FLASH was entered.
                        GoogleAnalytics.firmwareUpgradeTime(mContext, getObserver().getProductType(), mPoller.getPollCountMs());
                        notifyFirmwareFlashProgressChanged(100, true);

                        // restart bluetooth by toggling it off and on
                        mBtleToggler.toggleOffOn(1000);

                        // The run ends with SUCCESS, which gotoReadyState stores as the last
                        // result.
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS);
                    } else {
                        L.e("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    return null;
                }

                // Down -------------------------------------
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    L.e("Unexpected event", event, "in state", this);
                    return null;

                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec % 5 == 0) L.i("Still FLASHING...");

                    return null;

                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);

                    return null;
            }
            // Java will ensure this never happens
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "FLASH";
        }
    }

    /**
     * Loads the firmware package from the file, choosing the encrypted firmware if present and the plain one otherwise.
     *
     * @return an error code indicating success or failure of the operation.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult prepareRestart(File file) {
        L.i("prepareRestart", file);

        // Checked first, so a disconnected device fails before the file is read.
        if (!getFcpObserver().isConnected()) {
            L.e("prepareRestart device is not connected");
            return FirmwareUpgrade.FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        FirmwareLocation targetLocation = getCurrentFirmwareLocation().opposite();
        // Only A_SIDE and B_SIDE are valid targets, so an UNKNOWN current location fails here
        // unless opposite() maps it to one of them.
        if (targetLocation != FirmwareLocation.A_SIDE && targetLocation != FirmwareLocation.B_SIDE) {
            L.e("prepareRestart invalid target firmware location", targetLocation);
            return FirmwareUpgrade.FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
        }

        // The boolean tells fromFile whether the target is A_SIDE; null means the file could not
        // be turned into a package.
        WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(file, targetLocation == FirmwareLocation.A_SIDE);
        if (firmwarePackage == null) {
            L.e("prepareRestart package creation from file FAILED", file);
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        } else {
            L.i("upgradeFirmware package creation from file OK", targetLocation);
        }

        // choose either encrypted or plain firmware
        WBFirmware firmware = firmwarePackage.getFirmwareEncrypted();
        if (firmware == null) {
            L.e("prepareRestart encrypted not found, using plain");
            firmware = firmwarePackage.getFirmwarePlain();
        }
        if (firmware == null) {
            L.e("prepareRestart neither encrypted not plain firmware found");
            return FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        // Ensure only one firmware can be assigned
        boolean goodToGo;
        // Check-and-set under one lock: of two concurrent callers, only one stores its firmware
        // and the other gets UPGRADE_ALREADY_IN_PROGRESS. The slot is emptied only by
        // gotoReadyState.
        synchronized (ML) {
            goodToGo = ML.firmware == null;
            if (goodToGo) {
                ML.firmware = firmware;
            }
        }
        if (!goodToGo) {
            L.e("prepareRestart firmware procedure already in progress");
            return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        // Reset only once this firmware is the claimed one, before INIT_FLASH or FLASH encode from
        // it.
        firmware.resetCodePointer();
        return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
    }

    /**
     * Encodes and sends the next data packet.
     *
     * @return the block progress percentage for opcode 5, else null.
     */
    @Nullable
    private Integer sendDataPacket(WBFirmware firmware) {
        Integer progress = null;
        // A fresh 20-byte buffer per call; the bytes up to its position after encoding are what
        // get sent.
        ByteBuffer inputCommandPacket = ByteBuffer.allocate(WF_WFCP_MAX_PACKET_SIZE);
        assert (inputCommandPacket != null);
        assert (firmware != null);

        // check pkt type next data, next command
        byte encodeCommand = firmware.encodeDataPacket(inputCommandPacket);
        // Only opcodes 4 to 7 are written to the device; any other value is logged and nothing is
        // sent.
        int opCode = encodeCommand;
        switch (opCode) {
            case 4:
            case 5:
            case 6:
            case 7: {
                if (opCode == 5) {
                    progress = firmware.blockPercent();
                }
                // For example, if encoding leaves the position at 13, a 13-byte array is filled
                // from indexes 0 to 12 and written as an FCP_DataPacket.
                byte[] commandPacketData = new byte[inputCommandPacket.position()];
                inputCommandPacket.position(0);
                for (int i = 0; i < commandPacketData.length; i++) {
                    commandPacketData[i] = inputCommandPacket.get();
                }
                executeWriteCommand(commandPacketData, Packet.Type.FCP_DataPacket);
                break;
            }
            default:
                L.e("sendDataPacket unexpected opcode", opCode, encodeCommand);
                break;
        }
        return progress;
    }

    // ------------------- OUTGOING PACKETS ------------------------

    /**
     * Sends the init data transfer request for the current firmware.
     */
    private void sendInitTransferRequest() {
        L.i("sendInitTransferRequest");

        FCPR_ReadDeviceInfoPacket readDeviceInfoPacket;
        WBFirmware firmware;
        synchronized (ML) {
            readDeviceInfoPacket = ML.readDeviceInfoPacket;
            firmware = ML.firmware;
        }

        // Built from the firmware's base address and encrypted byte plus the cached device info;
        // every caller reaches this after prepareRestart has set ML.firmware.
        byte[] requestData = FCPR_InitDataTansferPacket.encodeRequest(firmware.ulBaseAddress(), firmware.getEncryptedByte(), readDeviceInfoPacket);

        executeWriteCommand(requestData, Packet.Type.FCPR_InitDataTansferPacket);
    }

    private void sendRebootRequest() {
        L.i("sendRebootRequest");
        // Writes a single byte as an FCP_RebootPacket.
        byte bData = 8;
        executeWriteCommand(bData, Packet.Type.FCP_RebootPacket);
    }

    /**
     * Creates the download, claims ML.firmwareDownload for it and starts it; its callbacks become
     * download events handled under ML.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult startDownload(String url, File file) {
        L.i("startDownload", url, file);
        AsyncFileDownload firmwareDownload = new AsyncFileDownload(url, file, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload download, @NonNull File downloadFile) {
                L.i("onDownloadComplete", downloadFile);
                handleEvent(Event.download_complete, downloadFile);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
                L.i("onDownloadFailed", error);
                switch (error) {
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        return;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        return;
                    // Cancellation comes from gotoReadyState or from DOWNLOAD's cancel, which have
                    // already ended the run, so no event is sent.
                    case CANCELLED:
                        return;
                    default:
                        // Any other error value throws from the callback.
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload download, int progressPercent) {
                L.i("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }
        });

        // Ensure only one download can be running
        boolean goodToGo;
        // Same check-and-set as in prepareRestart; the download object is built before the check,
        // but begin is called only after the claim succeeds.
        synchronized (ML) {
            goodToGo = ML.firmwareDownload == null;
            if (goodToGo) {
                ML.firmwareDownload = firmwareDownload;
            }
        }
        if (!goodToGo) {
            L.e("startDownload download already in progress");
            return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        // If begin fails, the download stays stored in ML; READY's failure path then calls
        // gotoReadyState, which cancels and clears it.
        if (firmwareDownload.begin().success()) {
            return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
        }
        L.e("startDownload the request to start download FAILED");
        return FirmwareUpgrade.FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
    }

}
