/*
 * Runs a firmware upgrade for a Gen4 device as a state machine. Each public entry point, along
 * with the download callbacks and the poller tick, turns into an Event. The private handleEvent
 * passes that Event to the current State while holding the ML lock. A normal upgrade goes READY,
 * then optionally DOWNLOADING, then a go-to-DFU request and its response wait, then RESTARTING and
 * WAIT_DFU_CHARS, then the start-DFU, init-params, flashing and validate exchanges, and ends in
 * RECOVERING and back to READY. In recovery mode the device is already in DFU mode, so it jumps
 * straight to the start-DFU exchange. StateData carries the download, image and retry count from
 * one state to the next within a single attempt.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.capabilities.BatteryPercent;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.Packet.Type;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Firmware upgrade for Gen4 devices.
 */
class FCP_HelperGen4 extends FCP_Helper {

    /**
     * Each constant is raised by exactly one source. command_response_received comes from
     * processPacket, device_connected and device_disconnected from the connection callbacks, and
     * the download_* events from the downloader observer. timer_tick comes from mPoller,
     * dfu_characteristics_received from setDfuCharacteristicsRcvd, and the two user_* events from
     * cancelFirmwareUpgrade and upgradeFirmware.
     */
    private enum Event {
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        dfu_characteristics_received, // The WAHOO_DFU_CONTROL_POINT and WAHOO_DFU_PACKET characteristics
        timer_tick,
        user_cancel,
        user_upgrade,
    }

    // Upgrade outcomes, reported to analytics
    private enum Result {
        /**
         * The constant's name() is the string the READY constructor sends to analytics, so
         * renaming a constant changes the reported value. The wrapped FirmwareUpgradeResult is
         * what listeners and getLastFirmwareResult see, and several constants map to the same one.
         */
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),

        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),


        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),

        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        /**
         * Two paths produce DFU_MODE_FAILED. One is when the device reconnects without DFU
         * characteristics more than MAX_DFU_MISSES times. The other is when RESTARTING waits its
         * full 60 seconds without a disconnect.
         */
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnected while DOWNLOADING
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnected while FLASHING
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR), // Disconnected while WAIT_COMMAND_RSP

        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

        SUCCESS(FirmwareUpgradeResult.SUCCESS),

        INSUFFICIENT_BATTERY(FirmwareUpgradeResult.INSUFFICIENT_BATTERY),
        ;

        /**
         * The coarser outcome passed to notifyFirmwareUpgradeFailed and stored in ML.lastResult
         * when an attempt ends in READY.
         */
        @NonNull
        private final FirmwareUpgradeResult firmwareUpgradeResult;

        Result(@NonNull FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        @NonNull
        FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }

        /**
         * Only SUCCESS counts as success. The READY constructor uses this to choose between a 100%
         * flash notification and a failure notification.
         */
        boolean success() {
            return this == SUCCESS;
        }
    }

    //
    // Helper class
    //

    private static class FlashHelper {
        /**
         * data is the image with its two trailing CRC bytes already removed by readFirmwareData.
         * FLASHING keeps bytesSent + bytesRemaining equal to data.length and only advances both
         * after a chunk has been queued.
         */
        @NonNull byte[] data, crc;
        int bytesRemaining;
        int bytesSent = 0;

        FlashHelper(@NonNull byte[] data, @NonNull byte[] crc) {
            this.data = data;
            this.bytesRemaining = data.length;
            this.crc = crc;
        }

    }

    /**
     * One StateData instance travels through every state of a single attempt. The READY
     * constructor that takes a Result swaps in a fresh instance, so the next upgrade starts with
     * no downloader, no image and zero misses.
     */
    private static class StateData {
        @Nullable AsyncFileDownload downloader; // not final because its optionally created
        @Nullable FlashHelper flashHelper; // not final because its optionally created
        /**
         * Counts how often the device came back connected without its DFU characteristics having
         * arrived. The count is also passed to analytics when the attempt ends.
         */
        int dfuMisses = 0;
    }

    /**
     * Every field here is read or written only inside synchronized (ML). That same lock serialises
     * every event delivered to the state machine.
     */
    private class MustLock {
        @Nullable
        FirmwareUpgradeResult lastResult;

        /**
         * Set when WAIT_DFU_CHARS receives dfu_characteristics_received. WAIT_DFU_CHARS reads it
         * on reconnect, and RECOVERING reads it to choose between exit-DFU and reboot. READY
         * clears it unless the helper is in recovery mode.
         */
        boolean dfuCharsRcvd = false;

        /**
         * Starts in READY through the quiet constructor, so building the helper sends no analytics
         * and no failure notification.
         */
        @NonNull
        State state = new State1_READY(new StateData());

    }

    //
    // State machine
    //

    private abstract class State {

        /**
         * Shared with the previous state; constructors receive it and pass it on rather than
         * creating their own. The one exception is the Result-taking READY constructor.
         */
        @NonNull
        final StateData stateData;

        /**
         * Every transition builds a new State, so this logs, sets the log prefix and restarts
         * mPoller each time. Restarting means the second counts read in timer_tick measure time
         * spent in the current state only. The poll period returns to one second here, and
         * FLASHING then overrides it.
         */
        public State(@NonNull StateData data, @NonNull String stateName) {
            logger.i("goto", stateName);
            logger.setPrefix(stateName);

            this.stateData = data;

            mPoller.restart();
            mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
        }

        /**
         * Only READY overrides this to false, so every other state reports an upgrade in progress.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }

        abstract int getFirmwareDownloadProgress();

        abstract int getFirmwareFlashProgress();

        /**
         * Runs with ML held by the outer handleEvent. In the shown states only user_upgrade
         * returns a non-null value; every other event returns null.
         */
        @Nullable
        abstract FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data);
    }

    // Not upgrading - OK to upgrade
    private class State1_READY extends State {

        /**
         * Ends an attempt. It records the result, cancels any running download, reports the
         * outcome and the dfuMisses count to analytics, stops the poller and notifies listeners.
         * The passed stateData is consulted only for its downloader and dfuMisses.
         */
        public State1_READY(@NonNull Result result, @NonNull StateData stateData) {
            // The new READY state gets an empty StateData, so nothing from the finished attempt
            // leaks into the next one.
            super(new StateData(), "READY");

            logger.ie(result.success(), "goto READY", result);

            synchronized (ML) {
                ML.lastResult = result.asFirmwareUpgradeResult();
                // In recovery mode the flag is left as is, which keeps a characteristics notice
                // that arrived while idle.
                if (!mIsDfuRecoveryMode) {
                    ML.dfuCharsRcvd = false;
                }
            }

            // A download still running at this point, such as one cancelled from DOWNLOADING, is
            // stopped here. When a download completes, DOWNLOADING sets this field to null first,
            // so a finished download is never cancelled.
            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            final String resultStr = result.name();
            assert resultStr != null;

            logger.i("goto READY dfuMisses=", stateData.dfuMisses);
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), resultStr, stateData.dfuMisses, 0);

            // This stop runs after the super constructor has already restarted the poller, so
            // READY never receives ticks.
            mPoller.stop();

            if (result.success()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
        }

        /**
         * Used only for the initial state. It skips lastResult, analytics and listener
         * notification.
         */
        public State1_READY(@NonNull StateData data) {
            super(data, "READY");

            mPoller.stop();
        }

        @Override
        public boolean isFirmwareUpgradeInProgress() {
            return false;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return -1;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        @Nullable
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                case command_response_received:
                    error(event);
                    return null;
                case device_connected:
                    ignore(event);
                    return null;
                case device_disconnected:
                    ignore(event);
                    return null;
                // Outside recovery mode a device turning up in DFU mode while no upgrade runs is
                // told to leave DFU mode. In recovery mode that is the expected condition, so it
                // is only logged.
                case dfu_characteristics_received:
                    if (mIsDfuRecoveryMode) {
                        logger.v("handleEvent", event, "recovery mode, ignore");
                    } else {
                        error(event);
                        sendExitDfu();
                    }
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;
                case timer_tick:
                    error(event);
                    return null;
                case user_cancel:
                    ignore(event);
                    return null;
                case user_upgrade: {
                    final ProductType productType = getFcpObserver().getProductType();

                    // A failed battery check ends the attempt at once. That goes through a new
                    // READY, which stores INSUFFICIENT_BATTERY and notifies listeners, and the
                    // same value is returned to upgradeFirmware.
                    if (!isSufficientBattery(productType)) {
                        logger.w("upgradeFirmware insufficient battery", productType);
                        setState(new State1_READY(Result.INSUFFICIENT_BATTERY, stateData));
                        return FirmwareUpgradeResult.INSUFFICIENT_BATTERY;
                    }

                    // upgradeFirmware passes the FirmwareVersion as the only vararg, so data[0] is
                    // always that version here.
                    final FirmwareVersion version = (FirmwareVersion) data[0];
                    assert version != null;

                    // If the BIN file is already on disk, the download is skipped and both
                    // progress values jump straight to download 100 and flash 0.
                    final File file = version.getDownloadFile(mContext, FirmwareVersion.FirmwareFileType.BIN);
                    if (file.isFile()) {
                        final FlashHelper flashHelper = readFirmwareData(file);
                        if (flashHelper != null) {
                            stateData.flashHelper = flashHelper;

                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);

                            // In recovery mode the device is already in DFU mode. So start-DFU and
                            // the 12-byte size packet go out back to back, and the machine waits
                            // for the start-DFU response without any restart.
                            if (mIsDfuRecoveryMode) {
                                long imageSize;
                                synchronized (ML) {
                                    imageSize = stateData.flashHelper.data.length;
                                }
                                sendStartDFU();

                                // Softdevice and bootloader sizes are always zero here, so only
                                // the application image length is sent.
                                sendImageSize(imageSize, 0, 0); // Normally this is per softdevice / bootloader
                                setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_StartDfuPacket, stateData));
                                return FirmwareUpgradeResult.SUCCESS;
                            } else {
                                sendGoToDfuModeRequest();
                                setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                                return FirmwareUpgradeResult.SUCCESS;
                            }
                        } else {
                            logger.e("failed to read bytes from", file);
                            setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                            // Returns FILE_ERROR while the READY constructor above stored
                            // FIRMWARE_PARSE_ERROR. upgradeFirmware then overwrites lastResult
                            // with this returned value.
                            return FirmwareUpgradeResult.FILE_ERROR;
                        }
                    } else {
                        // No local file means downloading it to the same path. Only a failure to
                        // start the download ends the attempt here; later failures arrive as
                        // download_failed events.
                        final String url = version.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                        final Result result = startDownload(url, file, stateData);
                        if (result.success()) {
                            setState(new State2_DOWNLOADING(stateData));
                        } else {
                            logger.e("startDownload FAILED", result);
                            setState(new State1_READY(result, stateData));
                        }
                        // SUCCESS here means the download started, not that the upgrade finished.
                        return result.asFirmwareUpgradeResult();
                    }
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Downloading firmware
    private class State2_DOWNLOADING extends State {
        /**
         * Last percentage reported by the downloader, used to suppress repeat notifications.
         */
        private int progressPercent = 0;

        public State2_DOWNLOADING(@NonNull StateData stateData) {
            super(stateData, "DOWNLOADING");
        }

        @Override
        public int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                case command_response_received:
                    error(event);
                    return null;
                case device_connected:
                    error(event);
                    return null;
                case device_disconnected:
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    return null;
                case dfu_characteristics_received: {
                    error(event);
                    sendExitDfu();
                    return null;
                }
                // data[0] is the File handed to onDownloadComplete. If it cannot be parsed into
                // image and CRC, the attempt ends with FW_FILE_ERROR.
                case download_complete: {
                    final File file = (File) data[0];
                    assert file != null;

                    final FlashHelper flashHelper = readFirmwareData(file);
                    if (flashHelper != null) {
                        // Clearing the downloader before any later READY transition means a
                        // finished download is not cancelled.
                        stateData.downloader = null;
                        stateData.flashHelper = flashHelper;

                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        // Same branch as in READY: a normal device is asked to enter DFU mode,
                        // while a recovery-mode device goes straight to start-DFU and the size
                        // packet.
                        if (!mIsDfuRecoveryMode) {
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                        } else {
                            long imageSize;
                            synchronized (ML) {
                                imageSize = stateData.flashHelper.data.length;
                            }
                            sendStartDFU();
                            sendImageSize(imageSize, 0, 0); // Normally this is per softdevice / bootloader
                            setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_StartDfuPacket, stateData));
                        }
                    } else {
                        logger.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }
                    return null;
                }
                case download_failed: {
                    // data[0] is one of the DOWNLOAD_* results chosen by onDownloadFailed; a
                    // CANCELLED download never reaches here.
                    Result result = (Result) data[0];
                    assert result != null;

                    notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());

                    setState(new State1_READY(result, stateData));
                    return null;
                }
                case download_progress: {
                    Integer newProgressPercent = (Integer) data[0];
                    assert newProgressPercent != null;

                    // The downloader may report the same percentage repeatedly; only a change is
                    // passed on to listeners.
                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    return null;
                }
                case timer_tick: {
                    // With the normal one-second poll this logs about every five seconds while the
                    // download runs; there is no download timeout in this state.
                    if ((mPoller.getPollCountSec() % 5) == 0) {
                        logger.i("Still DOWNLOADING...");
                    }
                    return null;
                }
                case user_cancel:
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Sending reset command to device
    private class State3_RESTARTING extends State {

        /**
         * The BTLE device is warned before the reboot request goes out, because the reboot is
         * expected to drop the connection and change the characteristics.
         */
        public State3_RESTARTING(@NonNull StateData stateData) {
            super(stateData, "RESTARTING");

            logger.i("State3_RESTARTING setCharChangeImminent");
            getObserver().getBtleDevice().setCharChangeImminent("FWU STARTING");

            logger.i("State3_RESTARTING sendRebootRequest");
            sendRebootRequest();
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] args) {
            switch (event) {
                case command_response_received:
                    error(event);
                    return null;
                case device_connected:
                    // The device may still report connected before it actually drops; only the
                    // disconnect moves the machine on.
                    ignore(event); // Expected the device to reset / restart
                    return null;
                case device_disconnected: {
                    // A disconnect after the reboot request is the expected path; the next state
                    // waits for the device to return with DFU characteristics.
                    setState(new State4_WAIT_DFU_CHARS(stateData));
                    return null;
                }
                case dfu_characteristics_received:
                    error(event); // Not expected yet
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event); // No download in progress
                    return null;
                // Exact equality means each action fires on one tick only. At 20 seconds without a
                // disconnect the connection is interrupted to force one. If 60 is reached,
                // RECOVERING runs with DFU_MODE_FAILED.
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec == 60) {
                        logger.e("TIMEOUT, recovering");
                        setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));
                    } else if (stateTimeSec == 20) {
                        logger.e("TIMEOUT waiting for disconnect, interrupt", stateTimeSec);
                        getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");
                    } else if ((stateTimeSec % 5) == 0) {
                        logger.v("still waiting for disconnect");
                    }
                    return null;
                // Cancelling here sends a second reboot and goes straight to READY rather than
                // through RECOVERING.
                case user_cancel: {
                    // Cancel - reboot our current device
                    sendRebootRequest();
                    setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
                    return null;
                }
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Waiting for the DFU characteristics to appear
    private class State4_WAIT_DFU_CHARS extends State {

        public State4_WAIT_DFU_CHARS(@NonNull StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");

            // This state is only reached from RESTARTING, which recovery mode never enters, so
            // hitting it in recovery mode is logged as an assertion.
            if (mIsDfuRecoveryMode) {
                Logger.assert_("Unexpected wait wahoo char state");
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                case command_response_received:
                    error(event);
                    return null;
                // Decides on reconnect. If the DFU characteristics arrived, start-DFU and the size
                // packet go out. Otherwise this counts as a miss, and the go-to-DFU request is
                // repeated until MAX_DFU_MISSES is exceeded.
                case device_connected: {
                    final boolean dfuCharsRcvd;
                    long imageSize;
                    synchronized (ML) {
                        dfuCharsRcvd = ML.dfuCharsRcvd;
                        // flashHelper was set in READY or DOWNLOADING before any go-to-DFU
                        // request, so it is populated by the time this state runs.
                        imageSize = stateData.flashHelper.data.length;
                    }

                    logger.ie(dfuCharsRcvd, "dfuCharsDelivered", dfuCharsRcvd);

                    if (dfuCharsRcvd) {
                        sendStartDFU();

                        sendImageSize(imageSize, 0, 0); // Normally this is per softdevice / bootloader
                        setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_StartDfuPacket, stateData));
                    } else {
                        stateData.dfuMisses++;

                        // With MAX_DFU_MISSES of 5, misses 1 through 5 each retry, and the sixth
                        // reconnect without characteristics ends in READY with DFU_MODE_FAILED.
                        if (stateData.dfuMisses <= MAX_DFU_MISSES) {
                            logger.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                        } else {
                            logger.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }
                    return null;
                }

                case device_disconnected:
                    ignore(event);
                    return null;
                case dfu_characteristics_received:
                    // The characteristics are only recorded here. Acting waits for
                    // device_connected, which reads the flag.
                    synchronized (ML) {
                        ML.dfuCharsRcvd = true;
                    }
                    logger.i("handleEvent", event, "wait for device_connected");
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if ((stateTimeSec % 5) == 0) {
                        logger.i("Still waiting...");
                    }
                    // Uses >= rather than ==, so the timeout still fires even if the tick at
                    // exactly 60 is missed. It goes through RECOVERING with DFU_MODE_TIMEOUT.
                    if (stateTimeSec >= WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        logger.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }
                    return null;
                case user_cancel:
                    // Cancelling while waiting for DFU mode goes through RECOVERING. That sends
                    // exit-DFU or reboot depending on whether the characteristics arrived.
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Flashing the new firmware to the device
    private class State5_FLASHING extends State {
        /**
         * Percentage of image bytes queued so far, computed from FlashHelper.bytesSent.
         */
        private int progressPercent;

        public State5_FLASHING(@NonNull StateData stateData) {
            super(stateData, "FLASHING");

            // Poll faster while flashing
            logger.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
            // The super constructor has just set one second; this override makes each tick push
            // the next chunk every few milliseconds.
            mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                // A successful response during flashing is unexpected and only logged. A failed
                // receive-image or start-DFU response aborts through RECOVERING with its *_FLASH
                // result.
                case command_response_received: {
                    Packet packet = (Packet) data[0];
                    assert packet != null;

                    final Type type = packet.getType();
                    switch (type) {
                        case DFU4CPR_RecieveFirmwareImagePacket: {
                            final DFU4CPR_RecieveFirmwareImagePacket recieveFirmwareImage = (DFU4CPR_RecieveFirmwareImagePacket) packet;
                            if (!recieveFirmwareImage.successfull()) {
                                logger.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            } else {
                                error(packet);
                            }
                            break;
                        }
                        case DFU4CPR_StartDfuPacket: {
                            final DFU4CPR_StartDfuPacket startDfuPacket = (DFU4CPR_StartDfuPacket) packet;
                            if (!startDfuPacket.successfull()) {
                                logger.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            } else {
                                error(packet);
                            }
                            break;
                        }
                        default:
                            error(packet);
                            break;
                    }
                    return null;
                }
                case device_connected:
                    error(event);
                    return null;
                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    return null;
                case dfu_characteristics_received:
                    error(event);
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event);
                    return null;
                case timer_tick: {
                    // Each tick sends at most one chunk of the image. The next chunk waits until
                    // the previous DFU data packet has left the BTLE queue.
                    final FlashHelper fh = stateData.flashHelper;

                    if (fh == null) {
                        logger.e("handleEvent", event, "no flashHelper");
                        return null;
                    }

                    // This keeps at most one data chunk queued at a time, which stops the fast
                    // poll from flooding the write queue.
                    if (getObserver().getBtleDevice().isPacketTypeQueued(Type.DFU_DataPacket)) {
                        logger.v("handleEvent wait for DFU_DataPacket send");
                        return null;
                    }


                    if (fh.bytesRemaining > 0) {
                        // Chunks are DFU_MAX_PACKET_SIZE bytes except the last. For example, a
                        // 1005-byte image sends 50 chunks of 20 and a final chunk of 5.
                        final int ucBytesToSend = fh.bytesRemaining > DFU_MAX_PACKET_SIZE ? DFU_MAX_PACKET_SIZE : fh.bytesRemaining;

                        final byte[] packet = Arrays.copyOfRange(fh.data, fh.bytesSent, fh.bytesSent + ucBytesToSend);

                        // If queuing fails the counters are left unchanged, so the same chunk is
                        // retried on the next tick.
                        if (!sendDfuDataPacket(packet)) {
                            return null;
                        }
                        fh.bytesSent += ucBytesToSend;
                        fh.bytesRemaining -= ucBytesToSend;

                        // Integer division rounds down. For example, after the first 20 of 1000
                        // bytes the percentage is 2, and it only reaches 100 once every byte is
                        // queued.
                        final int newProgressPercent = (fh.bytesSent * 100) / fh.data.length;
                        if (newProgressPercent != progressPercent) {
                            progressPercent = newProgressPercent;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    }

                    // This is checked after the send, so the tick that queues the last chunk also
                    // moves the machine to wait for the receive-image response.
                    if (fh.bytesRemaining == 0) { // Transfer complete - wait for the response
                        setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_RecieveFirmwareImagePacket, stateData));
                    }
                    return null;
                }
                case user_cancel:
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Finishing the upgrade: activate on success, otherwise leave DFU mode
    private class State6_RECOVERING extends State {

        /**
         * Fixed when the state is created and handed to READY on any exit, so the attempt's
         * outcome is decided before recovery starts.
         */
        @NonNull
        final Result upgradeResult;

        /**
         * On success the device is told to activate the new image and reset. On failure a device
         * in DFU mode is told to exit DFU, and otherwise it is rebooted. Either way the BTLE
         * device is first warned that its characteristics will change.
         */
        public State6_RECOVERING(@NonNull Result upgradeResult, @NonNull StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            logger.i("State6_RECOVERING setCharChangeImminent");
            getObserver().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            if (upgradeResult.success()) {
                logger.i("State6_RECOVERING", upgradeResult, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                final boolean dfuCharsRcvd;
                synchronized (ML) {
                    dfuCharsRcvd = ML.dfuCharsRcvd;
                }

                // The dfuCharsRcvd flag is the only sign available here of whether the device is
                // in DFU mode, so it picks the command that mode understands.
                if (dfuCharsRcvd) {
                    logger.w("State6_RECOVERING", upgradeResult, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                } else {
                    logger.w("State6_RECOVERING", upgradeResult, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 100;
        }

        @Override
        @Nullable
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                case command_response_received:
                    error(event);
                    return null;
                // Either connection change ends the attempt. The reset normally drops the link,
                // and a fresh connection means the device is back.
                case device_connected:
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;
                case device_disconnected:
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;
                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu();
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event); // No download in progress
                    return null;
                // Same timing as RESTARTING: the link is interrupted at 20 seconds, and at 60 the
                // attempt ends in READY with the stored result even without a disconnect.
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();
                    if (stateTimeSec == 60) {
                        logger.e("TIMEOUT, recovering");
                        setState(new State1_READY(upgradeResult, stateData));
                    } else if (stateTimeSec == 20) {
                        logger.e("TIMEOUT waiting for disconnect, interrupt", stateTimeSec);
                        getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");
                    } else if ((stateTimeSec % 5) == 0) {
                        logger.v("still waiting for disconnect");
                    }
                    return null;
                // The outcome is already decided, so a cancel at this point changes nothing.
                case user_cancel:
                    ignore(event);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    // Waiting for a command response
    private class State7_WAIT_COMMAND_RSP extends State {

        /**
         * The response type this state is waiting for; both the response handling and the timeout
         * result depend on it.
         */
        @NonNull
        final Type expectedCommandResponse;

        public State7_WAIT_COMMAND_RSP(@NonNull Type expectedCommandResponse, @NonNull StateData stateData) {
            super(stateData, "WAIT_COMMAND_RSP-" + expectedCommandResponse);
            this.expectedCommandResponse = expectedCommandResponse;
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        int getFirmwareFlashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] data) {
            switch (event) {
                case command_response_received: {
                    Packet packet = (Packet) data[0];
                    assert packet != null;

                    // A response of any other type is logged and ignored, and the wait and its
                    // timeout carry on.
                    if (packet.isType(expectedCommandResponse)) {
                        switch (expectedCommandResponse) {
                            case DFU4CPR_InitDfuParamsPacket: {
                                final DFU4CPR_InitDfuParamsPacket initDfuParamsPacket = (DFU4CPR_InitDfuParamsPacket) packet;
                                if (initDfuParamsPacket.successfull()) {

                                    // The init-params response closes the set-up exchange.
                                    // Receive-image is requested and flashing starts on the next
                                    // tick.
                                    sendReceiveFirmwareImage();
                                    setState(new State5_FLASHING(stateData));
                                } else {
                                    logger.e("initDfuParamsPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }
                                break;
                            }
                            case DFU4CPR_RecieveFirmwareImagePacket: {
                                final DFU4CPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFU4CPR_RecieveFirmwareImagePacket) packet;
                                if (receiveFirmwarePacket.successfull()) {
                                    logger.i("receiveFirmwarePacket OK");
                                    // Once all bytes are received, the device is asked to validate
                                    // the image, and the machine waits for that verdict.
                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_ValidateFirmwarePacket, stateData));
                                } else {
                                    logger.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                                }
                                break;
                            }
                            // No shown path ever waits for this type, so receiving it is only
                            // logged.
                            case DFU4CPR_ReportReceivedSizePacket: {
                                final DFU4CPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFU4CPR_ReportReceivedSizePacket) packet;

                                logger.e("Unexpected", reportReceivedSizePacket);
                                break;
                            }
                            case DFU4CPR_StartDfuPacket: {
                                final DFU4CPR_StartDfuPacket startDfuPacket = (DFU4CPR_StartDfuPacket) data[0];

                                if (startDfuPacket.successfull()) {
                                    // Init-params is sent in three steps. First comes the start
                                    // request on the control point, then the parameter block on
                                    // the data characteristic, then an intermediate wait state
                                    // that sends the end request on a later tick.
                                    sendStartInitDfuParams();

                                    Short deviceType = (short) 0xFFFF;
                                    Short devRev = (short) 0xFFFF;
                                    Integer applVer = 0xFFFFFFFF;
                                    Short numSd = (short) 0x01;
                                    final Short sdAny = (short) 0xFFFE;
                                    // Builds a 14-byte block: a 2-byte field, another 2-byte
                                    // field, a 4-byte field, two more 2-byte fields and the 2 CRC
                                    // bytes. Each multi-byte field is written low byte first.
                                    ByteArrayOutputStream initCompositor = new ByteArrayOutputStream();

                                    byte[] crc = stateData.flashHelper.crc;

                                    //stream the data into the byte array
                                    try {
                                        initCompositor.write(new byte[]{(byte) deviceType.shortValue(), (byte) (deviceType.shortValue() >> 8)});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        initCompositor.write(new byte[]{(byte) devRev.shortValue(), (byte) (deviceType.shortValue() >> 8)});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        initCompositor.write(new byte[]{(byte) applVer.intValue(), (byte) (applVer.intValue() >> 8), (byte) (applVer.intValue() >> 16), (byte) (applVer.intValue() >> 24)});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        initCompositor.write(new byte[]{(byte) numSd.shortValue(), (byte) (numSd.shortValue() >> 8)});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        initCompositor.write(new byte[]{(byte) sdAny.shortValue(), (byte) (sdAny.shortValue() >> 8)});
                                    } catch (IOException e) {
                                    }
                                    try {
                                        initCompositor.write(crc);
                                    } catch (IOException e) {
                                    }
                                    byte[] initParams = initCompositor.toByteArray();
                                    assert initParams != null;
                                    sendDfuDataPacket(initParams);
                                    // InitDfuParamsPacketWait is not a real response. It only
                                    // makes timer_tick send the end-init request before the
                                    // machine waits for the actual InitDfuParamsPacket response.
                                    setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_InitDfuParamsPacketWait, stateData));

                                } else {
                                    logger.e("startDfuPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }
                                break;
                            }
                            case DFU4CPR_ValidateFirmwarePacket: {
                                final DFU4CPR_ValidateFirmwarePacket validateFirmwarePacket = (DFU4CPR_ValidateFirmwarePacket) packet;
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                } else {
                                    logger.e(validateFirmwarePacket);

                                    // A CRC mismatch is reported separately from other validation
                                    // failures, though both map to DEVICE_ERROR.
                                    if (validateFirmwarePacket.getRspCode() == DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR) {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    } else {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                    }
                                }
                                break;
                            }
                            case FCPR_GoToDfuModePacket: {
                                final FCPR_GoToDfuModePacket gotoDfuModePacket = (FCPR_GoToDfuModePacket) data[0];
                                if (gotoDfuModePacket.successfull()) {
                                    // Acceptance of the go-to-DFU request leads to RESTARTING,
                                    // which sends the reboot and waits for the disconnect. A
                                    // refusal ends at once without recovery.
                                    setState(new State3_RESTARTING(stateData));
                                } else {
                                    setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }
                                break;
                            }

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        error(packet); // command response received for unexpected packet type
                    }
                    return null;
                }
                case device_connected:
                    error(event);
                    return null;
                // A disconnect during any response wait ends the attempt directly in READY,
                // skipping RECOVERING and its reboot or exit-DFU command.
                case device_disconnected:
                    switch (expectedCommandResponse) {
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case FCPR_GoToDfuModePacket:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    return null;
                case dfu_characteristics_received:
                    error(event);
                    return null;
                case download_complete:
                case download_failed:
                case download_progress:
                    error(event); // No download in progress
                    return null;
                case timer_tick:
                    long stateTimeSec = mPoller.getPollCountSec();

                    // This state sends the end-init request and moves on during a tick whose
                    // second count is even.
                    if (expectedCommandResponse == Type.DFU4CPR_InitDfuParamsPacketWait) {
                        logger.i("Waiting in intermediate state");
                        if ((stateTimeSec % 2) == 0) {
                            logger.i("Transitioned from intermediate state");
                            sendEndInitDfuParams();
                            setState(new State7_WAIT_COMMAND_RSP(Type.DFU4CPR_InitDfuParamsPacket, stateData));

                        }
                    }
                    if ((stateTimeSec % 5) == 0) {
                        logger.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");

                        // While waiting for the receive-image response, the request is sent again
                        // every five seconds.
                        if (expectedCommandResponse == Type.DFU4CPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage(); // Resend ReceiveFirmwareImage
                        }
                    }
                    // After 30 seconds without the expected response, recovery runs with the
                    // matching *_TIMEOUT result.
                    if (stateTimeSec >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                        logger.e("TIMEOUT");

                        switch (expectedCommandResponse) {
                            case DFU4CPR_InitDfuParamsPacket:
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                                break;
                            case DFU4CPR_ReportReceivedSizePacket:
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                                break;
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                                break;
                            case DFU4CPR_StartDfuPacket:
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                                break;
                            case DFU4CPR_ValidateFirmwarePacket:
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                                break;
                            case FCPR_GoToDfuModePacket:
                                // A go-to-DFU wait never arises in recovery mode, so reaching this
                                // is logged as an assertion and the machine stays in this state.
                                if (mIsDfuRecoveryMode) {
                                    Logger.assert_("FCPR not valid in single bank");
                                } else {
                                    setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                                }
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    return null;
                case user_cancel:
                    switch (expectedCommandResponse) {
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                        case FCPR_GoToDfuModePacket:
                            // Every wait type, the intermediate one included, is cancelled through
                            // RECOVERING with the same result.
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    //
    // Member fields
    //

    @NonNull
    private final FCP_HelperGen4.MustLock ML;

    @NonNull
    private static final BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT;
    /**
     * Maximum bytes per image chunk written to DFU_PACKET during flashing.
     */
    private static final int DFU_MAX_PACKET_SIZE = 20;

    @NonNull
    private static final BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.WAHOO_DFU_PACKET;

    /**
     * Only FLASHING uses this period; every other state runs on NORMAL_POLL_PERIOD_MS.
     */
    private static final int FLASH_POLL_PERIOD_MS = 8; // Poll every 8ms

    @NonNull
    private static final Logger logger = new Logger("FCP_HelperGen4");

    /**
     * Number of reconnects without DFU characteristics that WAIT_DFU_CHARS tolerates before giving
     * up.
     */
    private static final int MAX_DFU_MISSES = 5;

    private static final int NORMAL_POLL_PERIOD_MS = 1000; // Poll every second

    /**
     * Each tick becomes a timer_tick event and so reaches the current state under the ML lock.
     * State constructors restart it, and READY stops it.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });
    /**
     * Incremented before each data write, so the first DFU data packet carries sequence 1.
     */
    @NonNull
    private final AtomicInteger mSequence = new AtomicInteger(0);

    @NonNull
    private final Context mContext;
    /**
     * True when the device is already in DFU mode. This skips the go-to-DFU, restart and
     * wait-for-characteristics steps, and changes how READY treats the characteristics notice.
     */
    private final boolean mIsDfuRecoveryMode;

    private static final long WAIT_COMMAND_RSP_TIMEOUT_SEC = 30;

    private static final long WAIT_DFU_CHAR_TIMEOUT_SEC = 60;

    public FCP_HelperGen4(@NonNull Context context, boolean isDfuRecoveryMode, @NonNull Observer observer) {
        // The base helper is given the DFU control point in recovery mode and the firmware control
        // point otherwise. The DFU commands below name their characteristic explicitly.
        super(observer, isDfuRecoveryMode ? DFU_CONTROL_POINT : BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
        mIsDfuRecoveryMode = isDfuRecoveryMode;
        ML = new MustLock();
    }

    //
    // FCP_Helper
    //

    @Override
    public void cancelFirmwareUpgrade() {
        logger.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    /**
     * READY reports -1 for both progress values. Other states report fixed values or their own
     * percentage.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    /**
     * Null after a successfully started upgrade until that attempt ends.
     */
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (ML) {
            return ML.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (ML) {
            return ML.state.isFirmwareUpgradeInProgress();
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only DFU and go-to-DFU responses enter the state machine; every other packet type is
        // dropped here without logging.
        switch (packet.getType()) {
            case DFU4CPR_RecieveFirmwareImagePacket:
            case DFU4CPR_ReportReceivedSizePacket:
            case DFU4CPR_ValidateFirmwarePacket:
            case DFU4CPR_InitDfuParamsPacket:
            case DFU4CPR_StartDfuPacket:
            case FCPR_GoToDfuModePacket: {
                logger.i("processPacket", packet);
                handleEvent(Event.command_response_received, packet);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called from outside when the DFU characteristics appear. What happens next depends on the
     * current state.
     */
    public void setDfuCharacteristicsRcvd() {
        logger.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    @NonNull
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion version) {
        logger.i("upgradeFirmware", version);

        // The READY state returns a value on every path, and every other state returns
        // UPGRADE_ALREADY_IN_PROGRESS, so result is never null.
        final FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, version);
        assert result != null;

        // A failed start overwrites whatever the READY constructor stored with the value returned
        // here. A successful start clears lastResult until READY records the final outcome.
        synchronized (ML) {
            if (result.success()) {
                ML.lastResult = null; // success overrides last result
            } else {
                ML.lastResult = result;
            }
        }

        return result;
    }

    @Override
    protected void clearListeners() {
        // not listening
    }

    @Override
    protected void onDeviceConnected() {
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    //
    // Internal methods
    //

    private void error(Event event) {
        logger.e("Unexpected event", event);
    }

    private void error(Packet packet) {
        logger.e("Unexpected packet", packet);
    }

    private Observer getFcpObserver() {
        return getObserver();
    }

    @Nullable
    private FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object... data) { // synchronized
        if (event != Event.timer_tick) {
            logger.v("handleEvent", event);
        }
        synchronized (ML) {
            return ML.state.handleEvent(event, data);
        }
    }

    private void ignore(Event event) {
        logger.d("Ignoring event", event);
    }


    private boolean isSufficientBattery(@NonNull ProductType productType) {
        // Only WAHOO_TICKR_FIT is gated on battery; every other product type may always upgrade.
        switch (productType) {
            case WAHOO_TICKR_FIT:
                // Only upgrade with at least 20% battery
                return isBatteryPercentAbove(20);
            default:
                return true;
        }
    }

    /**
     * Returns false when there is no battery capability or no reading, so a gated device with
     * unknown charge is refused. The comparison is inclusive, so exactly 20% passes the check.
     */
    private boolean isBatteryPercentAbove(int requiredBatteryPercent) {
        BatteryPercent batteryCap = (BatteryPercent) getFcpObserver().getCurrentCapability(Capability.CapabilityType.BatteryPercent);
        if (batteryCap == null) {
            logger.v("isBatteryPercentAbove no cap");
            return false;
        }

        BatteryPercent.Data batteryData = batteryCap.getBatteryPercentData();
        if (batteryData == null) {
            logger.v("isBatteryPercentAbove no data");
            return false;
        }

        int actualBatteryPercent = batteryData.getBatteryPercent();
        logger.v("isBatteryPercentAbove actual=" + actualBatteryPercent, "required=" + requiredBatteryPercent);

        return actualBatteryPercent >= requiredBatteryPercent;
    }

    private boolean sendActivateAndReset() {
        logger.i("sendActivateAndReset");

        // Sent only from RECOVERING after a SUCCESS result, on the DFU control point.
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(), Type.DFU4CP_ActivateAndResetPacket);
        final boolean success = result.success();
        logger.ve(success, "sendActivateAndReset", result);
        return success;
    }

    private boolean sendDfuDataPacket(@NonNull byte[] data) {

        // Image chunks and the init-params block both go through here on DFU_PACKET, tagged
        // DFU_DataPacket. That tag is the packet type FLASHING checks in the queue before sending
        // more.
        final BTLEQueueResult result = executeWriteCommand(DFU_PACKET, data, Type.DFU_DataPacket, mSequence.incrementAndGet());
        final boolean success = result.success();
        logger.ve(success, "sendDfuDataPacket", result);
        return success;
    }

    private boolean sendEndInitDfuParams() {
        logger.i("sendEndInitDfuParams");

        // The end request differs from sendStartInitDfuParams only by the 1 passed here instead of
        // 0, and both are tagged InitDfuParamsPacket.
        byte[] data = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 1);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_InitDfuParamsPacket);
        final boolean success = result.success();
        logger.ve(success, "sendEndInitDfuParams", result);
        return success;
    }

    private boolean sendExitDfu() {
        logger.i("sendExitDfu");

        // Uses the RESET_SYSTEM opcode on the DFU control point and is sent whenever a device is
        // in DFU mode without an upgrade to finish.
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(), Type.DFU4CP_ExitDfuPacket);
        final boolean success = result.success();
        logger.ve(success, "sendExitDfu", result);
        return success;
    }

    private boolean sendGoToDfuModeRequest() {
        logger.i("sendGoToDfuModeRequest");

        byte data = (byte) -128; // No body
        // Unlike the DFU commands, this write names no characteristic and goes through the base
        // helper's control point.
        final BTLEQueueResult result = executeWriteCommand(data, Type.FCP_GoToDfuModePacket);
        return result.success();
    }

    private boolean sendImageSize(long imageSize, long sdSize, long blSize) {
        logger.i("sendImageSize", imageSize);

        // Three little-endian 32-bit sizes in the order softdevice, bootloader, application. For
        // example, an application size of 0x1234 fills bytes 8 to 11 with 0x34, 0x12, 0, 0, and
        // bits above 32 are dropped.
        byte[] data = new byte[4 + 4 + 4];
        data[0] = (byte) sdSize; // softdevice image size
        data[1] = (byte) (sdSize >> 8); // softdevice image size
        data[2] = (byte) (sdSize >> 16); // softdevice image size
        data[3] = (byte) (sdSize >> 24); // softdevice image size

        data[4] = (byte) blSize; // bootloader image size
        data[5] = (byte) (blSize >> 8); // bootloader image size
        data[6] = (byte) (blSize >> 16); // bootloader image size
        data[7] = (byte) (blSize >> 24); // bootloader image size

        data[8] = (byte) imageSize; // app image size
        data[9] = (byte) (imageSize >> 8); // app image size
        data[10] = (byte) (imageSize >> 16); // app image size
        data[11] = (byte) (imageSize >> 24); // app image size

        return executeWriteCommand(DFU_PACKET, data, Type.DFU_SizePacket).success();
    }

    private boolean sendRebootRequest() {
        logger.i("sendRebootRequest");

        // Like the go-to-DFU request, this uses the base helper's control point rather than a DFU
        // characteristic.
        byte data = (byte) 8; // No body
        final BTLEQueueResult result = executeWriteCommand(data, Type.FCP_RebootPacket);
        final boolean success = result.success();
        logger.ve(success, "sendRebootRequest", result);
        return success;
    }

    private boolean sendReceiveFirmwareImage() {
        logger.i("sendReceiveFirmwareImage");

        byte data = DFU4CPR_RecieveFirmwareImagePacket.encodeRequest(); // No body
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_RecieveFirmwareImagePacket);
        final boolean success = result.success();
        logger.ve(success, "sendReceiveFirmwareImage", result);
        return success;
    }

    private boolean sendReportReceivedSize() {
        logger.i("sendReportReceivedSize");

        byte data = DFU4CPR_ReportReceivedSizePacket.encodeRequest(); // No body
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_ReportReceivedSizePacket);
        final boolean success = result.success();
        logger.ve(success, "sendReportReceivedSize", result);
        return success;
    }

    private boolean sendStartDFU() {
        logger.i("sendStartDFU");

        // Requests an application-only update, which matches sendImageSize sending zero softdevice
        // and bootloader sizes.
        final byte[] data = DFU4CPR_StartDfuPacket.encodeRequest(DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_StartDfuPacket);
        final boolean success = result.success();
        logger.ve(success, "sendStartDFU", result);
        return success;
    }

    private boolean sendStartInitDfuParams() {
        logger.i("sendStartInitDfuParams");

        byte[] data = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0);
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_InitDfuParamsPacket);
        final boolean success = result.success();
        logger.ve(success, "sendStartInitDfuParams", result);
        return success;
    }

    /**
     * Asks the device to validate the received firmware image.
     */
    private boolean sendValidateFirmware() {
        logger.i("sendValidateFirmware");

        byte data = DFU4CPR_ValidateFirmwarePacket.encodeRequest(); // No body
        final BTLEQueueResult result = executeWriteCommand(DFU_CONTROL_POINT, data, Type.DFU4CPR_ValidateFirmwarePacket);
        final boolean success = result.success();
        logger.ve(success, "sendValidateFirmware", result);
        return success;
    }

    private void setState(@NonNull State state) {
        // Takes the lock so that it is also correct when called outside handleEvent, although all
        // shown callers already hold it.
        synchronized (ML) {
            ML.state = state;
        }
    }

    @NonNull
    private Result startDownload(@NonNull String url, @NonNull File file, @NonNull StateData stateData) {
        logger.i("startDownload", url, file);

        // The observer turns each callback into an event, so download results are handled by
        // whichever state is current when they arrive.
        final AsyncFileDownload download = new AsyncFileDownload(url, file, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload download, @NonNull File file) {
                logger.i("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
                logger.i("onDownloadFailed", error);

                switch (error) {
                    // A cancelled download raises no event. The READY constructor is where this
                    // class cancels the downloader, and at that point the attempt has already
                    // ended.
                    case CANCELLED:
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);

                }
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload download, int progressPercent) {
                logger.i("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }
        });

        // The first downloader is kept. StateData normally has none here, since READY always
        // starts with a fresh StateData.
        if (stateData.downloader == null) {
            stateData.downloader = download;
        }

        // Only the request to start is checked here. Completion, progress and failure arrive later
        // through the observer.
        if (download.begin().success()) {
            return Result.SUCCESS;
        } else {
            logger.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        }
    }

    /**
     * The CRC is the last two bytes of the file; the rest is the firmware image.
     */
    @Nullable
    private static FlashHelper readFirmwareData(@NonNull File file) {
        logger.i("readFirmwareData", file);

        final byte[] binData = FileHelper.readBytes(file);
        // A file of two bytes or fewer would leave no image once the CRC is removed, so it is
        // rejected. readFirmwareData returns null, which both callers turn into FW_FILE_ERROR.
        if (binData == null || (binData.length <= 2)) {
            logger.e("readFirmwareData file read failed or file empty");
            return null;
        }

        // For example, a 10-byte file gives crc from bytes 8 and 9 in file order, and an image of
        // bytes 0 to 7.
        int offset = binData.length - 2;
        final byte[] crc = new byte[2];

        crc[0] = binData[offset++];
        crc[1] = binData[offset];

        logger.i("readFirmwareData CRC", Convert.bytesToHexString(crc));

        // The copy excludes the CRC, so FlashHelper.data.length is the size later sent in
        // sendImageSize and flashed chunk by chunk.
        final byte[] firmwareData = Arrays.copyOfRange(binData, 0, binData.length - 2);

        return new FlashHelper(firmwareData, crc);
    }
}
