/*
 * Runs a firmware upgrade over Bluetooth LE as a state machine. It gets a BIN image from a cached
 * file or a download, splits off the 2-byte CRC, asks the device to enter DFU mode and waits for
 * it to reboot with DFU characteristics. It then runs the start, init, receive-image and validate
 * command exchange, streaming the image in 20-byte chunks, and ends by activating the new firmware
 * or recovering the device. User calls, download callbacks, connection changes, response packets
 * and poller ticks all become Events passed to handleEvent, which hands each one to the current
 * State under the ML lock. A State moves on by constructing the next State and calling setState,
 * passing along the shared StateData.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.Packet.Type;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor hands FIRMWARE_CONTROL_POINT to the base class. sendGoToDfuModeRequest and
 * sendRebootRequest call executeWriteCommand without naming a characteristic, while every DFU
 * command here names DFU_CONTROL_POINT or DFU_PACKET explicitly.
 */
class FCP_HelperGen3 extends FCP_Helper {

    /**
     * Receives the DFU commands (start, init params, receive image, validate, activate, exit); the
     * device's replies come back as DFUCPR packets through processPacket.
     */
    @NonNull
    private final static BTLECharacteristic.Type DFU_CONTROL_POINT = BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT;

    /**
     * Receives payload writes: the 4-byte image size, the 2 CRC bytes and the image chunks written
     * during FLASHING.
     */
    @NonNull
    private final static BTLECharacteristic.Type DFU_PACKET = BTLECharacteristic.Type.NORDIC_DFU_PACKET;

    /**
     * Largest chunk written per FLASHING tick. For example, a 43-byte image goes out as 20, 20 and
     * 3 bytes over three successful ticks.
     */
    private final static int DFU_MAX_PACKET_SIZE = 20;

    /**
     * Checked with >= in WAIT_DFU_CHARS, so any tick at or past 60 seconds in that state moves to
     * RECOVERING with DFU_MODE_TIMEOUT.
     */
    private final static long WAIT_DFU_CHAR_TIMEOUT_SEC = 60; // how long to wait for DFU char handles to arrive

    /**
     * Per-command limit in WAIT_COMMAND_RSP; reaching it picks the timeout Result that matches the
     * expected response type.
     */
    private final static long WAIT_COMMAND_RSP_TIMEOUT_SEC = 30;

    /**
     * Tick period while FLASHING. At most one chunk goes out per tick, so the rate is capped at
     * about 125 ticks a second times 20 bytes, which is 2500 bytes a second, and less whenever a
     * chunk is still queued.
     */
    private final static int FLASH_POLL_PERIOD_MS = 8;

    /**
     * The base State constructor restores this period on every state change, so leaving FLASHING
     * brings back the 1-second ticks that the second-based timeouts assume.
     */
    private final static int NORMAL_POLL_PERIOD_MS = 1000;

    /**
     * Inputs to the state machine and where they come from: user_upgrade from upgradeFirmware,
     * user_cancel from cancelFirmwareUpgrade, download_* from the startDownload observer, device_*
     * from the connection callbacks, command_response_received from processPacket, timer_tick from
     * mPoller, and dfu_characteristics_received from setDfuCharacteristicsRcvd.
     */
    private static enum Event {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        device_connected,
        device_disconnected,
        command_response_received,
        timer_tick,
        dfu_characteristics_received
    }

    /**
     * Detailed reason an upgrade attempt ended. Callers only see the coarser
     * FirmwareUpgradeResult, where for example CANCEL_DOWNLOADING and CANCEL_FLASHING both become
     * USER_CANCELLED, but READY sends the constant's name to analytics, so the exact stage is
     * still recorded there.
     */
    private static enum Result {

        SUCCESS(FirmwareUpgradeResult.SUCCESS),

        // unable to read from file
        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

        // cancelled by user
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),

        // timeout - device not entering DFU Mode
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        // device is disconnected for unknown reasons 
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        // device returns an error
        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),

        // download errors
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),

        ;

        @NonNull
        private final FirmwareUpgradeResult firmwareUpgradeResult;

        private Result(@NonNull FirmwareUpgradeResult firmwareUpgradeResult) {
            this.firmwareUpgradeResult = firmwareUpgradeResult;
        }

        @NonNull
        FirmwareUpgradeResult asFirmwareUpgradeResult() {
            return firmwareUpgradeResult;
        }

        boolean success() {
            return this == SUCCESS;
        }

    }

    /**
     * Holds the image being streamed. bytesSent plus bytesRemaining equals data.length after every
     * update, and FLASHING reads the next chunk starting at bytesSent.
     */
    private static class FlashHelper {

        @NonNull
        byte[] data;          // the entire bin file's bytes (excluding the 2 CRC bytes)

        @NonNull
        byte[] crc;           // the bin file's 2 CRC bytes

        int bytesRemaining;   // the number of bin file's bytes which have not yet been sent

        int bytesSent = 0;    // the number of bin file's bytes which have been sent

        FlashHelper(@NonNull byte[] data, @NonNull byte[] crc) {
            this.data = data;
            this.bytesRemaining = data.length;
            this.crc = crc;
        }

    }

    /**
     * State carried from one State object to the next: each transition passes the same instance
     * on, except the finishing READY constructor, which starts a fresh one for the next attempt.
     */
    private static class StateData {

        /**
         * Kept only so READY can cancel a running download; it is cleared once the download
         * completes.
         */
        @Nullable
        AsyncFileDownload downloader;

        /**
         * Set by READY or DOWNLOADING before the go-to-DFU request. WAIT_DFU_CHARS,
         * WAIT_COMMAND_RSP and FLASHING read it afterwards.
         */
        @Nullable
        FlashHelper flashHelper;

        /**
         * Counts device_connected events in WAIT_DFU_CHARS that arrived without DFU
         * characteristics; it survives the retry loop because the same StateData is passed back
         * through WAIT_COMMAND_RSP.
         */
        int dfuMisses = 0;

    }

    /**
     * Base of all upgrade states. Subclasses do their entry actions in their constructors, which
     * run inside handleEvent while ML is held, and they react to input through handleEvent.
     */
    private abstract class State {

        @NonNull
        final StateData stateData;

        /**
         * Runs before any subclass constructor body, so each state logs its entry and resets the
         * poller before doing its own entry actions.
         */
        public State(@NonNull StateData stateData, @NonNull String stateName) {
            L.i("goto", stateName);
            L.setPrefix(stateName);

            this.stateData = stateData;

            // Restarting here makes the poll count start over in every state; the timer_tick
            // handlers compare getPollCountSec against their timeouts as seconds spent in the
            // current state.
            mPoller.restart();
            mPoller.setPollTimeMs(NORMAL_POLL_PERIOD_MS);
        }

        /**
         * Every state except READY reports an upgrade in progress.
         */
        public boolean isFirmwareUpgradeInProgress() {
            return true;
        }

        abstract int getFirmwareDownloadProgress();

        abstract int getFirmwareFlashProgress();

        /**
         * Only user_upgrade returns a non-null value (the answer for upgradeFirmware); every other
         * event returns null, and state changes happen through setState.
         */
        @Nullable
        abstract FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData);

    }

    /**
     * Idle state: an upgrade is started from here, and every finished or failed attempt comes back
     * here.
     */
    private class State1_READY extends State {

        /**
         * Initial idle state used by MustLock; the base constructor restarts the poller and this
         * one stops it again, because no timeouts apply while idle.
         */
        public State1_READY(@NonNull StateData stateData) {
            super(stateData, "READY");
            mPoller.stop();
        }

        /**
         * Finishing constructor: the state it builds gets a new StateData, while the old stateData
         * passed in is used only to cancel its downloader and report its dfuMisses.
         */
        public State1_READY(@NonNull Result result, @NonNull StateData stateData) {
            super(new StateData(), "READY");

            L.ie(result.success(), "goto READY", result);

            // Records the outcome for getLastFirmwareResult and clears the DFU flag so the next
            // attempt starts without stale DFU-mode knowledge.
            synchronized (ML) {
                ML.lastResult = result.asFirmwareUpgradeResult();
                ML.dfuCharsRcvd = false;
            }

            // Stops a download still in progress, for example after a cancel in DOWNLOADING; the
            // resulting CANCELLED callback raises no event, so nothing comes back into the state
            // machine.
            if (stateData.downloader != null) {
                stateData.downloader.cancel();
            }

            String resultStr = result.name();
            assert resultStr != null;

            L.i("goto READY dfuMisses=", stateData.dfuMisses);

            // Reports the Result name and the number of DFU-mode misses of the attempt that just
            // ended.
            GoogleAnalytics.firmwareUpgradeResultDfu(mContext, getObserver().getProductType(), resultStr, stateData.dfuMisses, 0);

            mPoller.stop();

            // Success is reported as 100 percent flash progress; any other result goes to the
            // failure callback with its mapped FirmwareUpgradeResult.
            if (result.success()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
            }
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
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // Nothing to cancel while idle.
                case user_cancel:
                    ignore(event);
                    return null;

                case user_upgrade: {

                    // upgradeFirmware passes the FirmwareVersion as the only event argument.
                    FirmwareVersion firmwareVersion = (FirmwareVersion) eventData[0];
                    assert firmwareVersion != null;
                    File file = firmwareVersion.getDownloadFile(mContext, FirmwareFileType.BIN);

                    // A BIN file already on disk is used directly and no download is made.
                    if (file.isFile()) {

                        // The BIN file is already downloaded - read firmware data and enter DFU mode
                        FlashHelper flashHelper = readFirmwareData(file);

                        if (flashHelper != null) {
                            stateData.flashHelper = flashHelper;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);
                            // The request is queued before setState, but a reply still cannot be
                            // handled early: processPacket goes through handleEvent, which waits
                            // on the ML lock this thread holds until the new state is installed.
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                            return FirmwareUpgradeResult.SUCCESS;
                        } else {

                            L.e("failed to read bytes from", file);
                            setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                            // The READY constructor above stores FIRMWARE_PARSE_ERROR as
                            // lastResult, but upgradeFirmware then replaces it with this
                            // FILE_ERROR return value.
                            return FirmwareUpgradeResult.FILE_ERROR;
                        }

                    } else {

                        // The BIN file is not yet downloaded - jump to DOWNLOADING and start download
                        String downloadUrl = firmwareVersion.getDownloadUrl(FirmwareFileType.BIN);
                        // startDownload stores the downloader in this stateData, so DOWNLOADING
                        // and a later READY can reach it.
                        Result result = startDownload(downloadUrl, file, stateData);
                        if (result.success()) {
                            setState(new State2_DOWNLOADING(stateData));
                        } else {
                            L.e("startDownload FAILED", result);
                            setState(new State1_READY(result, stateData));
                        }
                        // SUCCESS means only that the download started; its outcome arrives later
                        // as a download_* event.
                        return result.asFirmwareUpgradeResult();
                    }
                }

                // These events have no meaning while idle and are only logged.
                case download_progress:
                case download_complete:
                case download_failed:
                case timer_tick:
                case command_response_received:
                    error(event);
                    return null;

                // The device shows DFU characteristics while no upgrade runs here, so it is sent
                // the DFU exit command.
                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu(); // Try to exit
                    return null;

                case device_disconnected:
                    ignore(event);
                    return null;

                case device_connected:
                    ignore(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Waits for the BIN download. Progress, completion and failure arrive as events from the
     * startDownload observer.
     */
    private class State2_DOWNLOADING extends State {

        /**
         * Last percentage reported; comparing against it suppresses duplicate progress
         * notifications.
         */
        private int progressPercent = 0;

        public State2_DOWNLOADING(@NonNull StateData stateData) {
            super(stateData, "DOWNLOADING");
        }

        @Override
        int getFirmwareDownloadProgress() {
            return progressPercent;
        }

        @Override
        int getFirmwareFlashProgress() {
            return -1;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // Downloading again is not allowed
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel: {
                    setState(new State1_READY(Result.CANCEL_DOWNLOADING, stateData));
                    return null;
                }

                // Disconnect of unknown origin
                case device_disconnected:
                    // The Bluetooth link dropped during the download; the attempt ends with a
                    // connection error, and READY cancels the download.
                    setState(new State1_READY(Result.DISCON_DOWNLOADING, stateData));
                    return null;

                case download_progress: {
                    Integer newProgressPercent = (Integer) eventData[0];
                    assert newProgressPercent != null;
                    // For example, repeated callbacks of 40, 40, 41 notify only for 40 and 41.
                    if (newProgressPercent != progressPercent) {
                        progressPercent = newProgressPercent;
                        notifyFirmwareDownloadProgressChanged(progressPercent, false);
                    }
                    return null;
                }

                case download_failed: {

                    // The observer has already mapped the download error to
                    // DOWNLOAD_CONNECTION_ERR or DOWNLOAD_SERVER_ERR.
                    Result result = (Result) eventData[0];
                    assert result != null;

                    notifyFirmwareUpgradeFailed(result.asFirmwareUpgradeResult());
                    setState(new State1_READY(result, stateData));
                    return null;
                }

                case download_complete: {

                    // The observer passes the destination file it was given.
                    File file = (File) eventData[0];
                    assert file != null;

                    // Jump to Enter DFU Mode
                    FlashHelper flashHelper = readFirmwareData(file);

                    if (flashHelper != null) {
                        // The download is finished, so the reference is dropped; a later READY
                        // then has nothing to cancel.
                        stateData.downloader = null; // Allow download to be GC'd
                        stateData.flashHelper = flashHelper;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);
                        // Same path as a cached file in READY: the image is loaded and the device
                        // is asked to enter DFU mode.
                        sendGoToDfuModeRequest();
                        setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                    } else {

                        L.e("failed to read bytes from", file);
                        setState(new State1_READY(Result.FW_FILE_ERROR, stateData));
                    }

                    return null;
                }

                case command_response_received:
                    error(event); // Unexpected
                    return null;

                case device_connected:
                    error(event); // Unexpected
                    return null;

                // Downloads have no timeout here; the tick only logs a heartbeat every 5 seconds.
                case timer_tick: {
                    long secondCount = mPoller.getPollCountSec();
                    if (secondCount % 5 == 0) {
                        L.i("Still DOWNLOADING...");
                    }
                    return null;
                }

                case dfu_characteristics_received:
                    error(event);
                    sendExitDfu(); // Try to exit
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Entered after the device accepts go-to-DFU. It asks the device to reboot and waits for the
     * disconnect that reboot causes.
     */
    private class State3_RESTARTING extends State {

        public State3_RESTARTING(@NonNull StateData stateData) {
            super(stateData, "RESTARTING");

            L.i("State3_RESTARTING setCharChangeImminent");
            // The link is told that its characteristics are about to change before the reboot is
            // requested, so the characteristic change that follows is expected.
            getObserver().getBtleDevice().setCharChangeImminent("FWU STARTING");

            L.i("State3_RESTARTING sendRebootRequest");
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
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // No change until disconnected....
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Reboot the device again and go back to READY
                case user_cancel: {
                    // A second reboot request is written and the attempt ends as cancelled without
                    // waiting for the disconnect.
                    sendRebootRequest();
                    setState(new State1_READY(Result.CANCEL_RESTARTING, stateData));
                    return null;
                }

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case command_response_received:
                case dfu_characteristics_received:
                    error(event);
                    return null;

                // The expected disconnect; the device should come back in DFU mode, which
                // WAIT_DFU_CHARS checks.
                case device_disconnected:
                    setState(new State4_WAIT_DFU_CHARS(stateData));
                    return null;

                // A reconnect before the disconnect is not acted on; only the disconnect or the
                // timer moves this state on.
                case device_connected:
                    ignore(event);
                    return null;

                case timer_tick: {

                    long secondCount = mPoller.getPollCountSec();

                    // Timeline measured from entering this state: at 20 s the link is interrupted
                    // to force a disconnect, and at 60 s it gives up through RECOVERING with
                    // DFU_MODE_FAILED. Because the checks are exact equalities in an else-if
                    // chain, the 20 s tick interrupts and skips the 5-second log.
                    if (secondCount == 60) {

                        // The expected disconnect has not occurred after N seconds - new plan...
                        L.e("TIMEOUT, recovering");
                        setState(new State6_RECOVERING(Result.DFU_MODE_FAILED, stateData));

                    } else if (secondCount == 20) {

                        // There is a persistent problem RESTARTING the device - disconnect
                        L.e("TIMEOUT waiting for disconnect, interrupt", secondCount);
                        getObserver().getBtleDevice().interrupt("FWU RESTART TIMEOUT");

                    } else if (secondCount % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }

                    return null;
                }
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * After the reboot disconnect, collects two signals: whether DFU characteristics were
     * reported, and the reconnect. The decision is made on device_connected.
     */
    private class State4_WAIT_DFU_CHARS extends State {

        public State4_WAIT_DFU_CHARS(@NonNull StateData stateData) {
            super(stateData, "WAIT_DFU_CHARS");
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
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // No change to current upgrade....
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel: {
                    // Cancelling here goes through RECOVERING, which sends exit-DFU or reboot
                    // depending on whether DFU characteristics were seen.
                    setState(new State6_RECOVERING(Result.CANCEL_WAITING_DFU, stateData));
                    return null;
                }

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case command_response_received:
                    error(event);
                    return null;

                // Only records the flag; the DFU commands cannot be written until the connection
                // is reported, so the state waits for device_connected.
                case dfu_characteristics_received: {
                    synchronized (ML) {
                        ML.dfuCharsRcvd = true;
                    }
                    L.i("handleEvent", event, "wait for device_connected");
                    return null;
                }

                // Repeated disconnects while the device reboots do not change the wait.
                case device_disconnected:
                    ignore(event);
                    return null;

                case device_connected: {

                    boolean dfuCharsDelivered;
                    long imageSize;

                    synchronized (ML) {
                        dfuCharsDelivered = ML.dfuCharsRcvd;
                        // The size sent is the image without its 2 CRC bytes, for example 43 for a
                        // 45-byte file.
                        imageSize = stateData.flashHelper.data.length;
                    }

                    L.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    if (dfuCharsDelivered) {
                        // We're in DFU mode, continue with the command/flash procedure
                        sendStartDFU();
                        sendImageSize(imageSize);
                        setState(new State7_WAIT_COMMAND_RSP(Type.DFUCPR_StartDfuPacket, stateData));

                    } else {
                        // Not in DFU mode - retry entering it a limited number of times

                        stateData.dfuMisses++;

                        // With MAX_DFU_MISSES of 5, misses 1 to 5 each resend go-to-DFU and run
                        // the restart cycle again; the sixth miss ends the attempt with
                        // DFU_MODE_FAILED.
                        if (stateData.dfuMisses <= MAX_DFU_MISSES) {
                            L.e("not in DFU mode, restart procedure", stateData.dfuMisses);
                            sendGoToDfuModeRequest();
                            setState(new State7_WAIT_COMMAND_RSP(Type.FCPR_GoToDfuModePacket, stateData));
                        } else {
                            L.e("not in DFU mode, max retries reached", stateData.dfuMisses);
                            setState(new State1_READY(Result.DFU_MODE_FAILED, stateData));
                        }
                    }

                    return null;
                }

                case timer_tick: {

                    long secondCount = mPoller.getPollCountSec();

                    if (secondCount % 5 == 0) {
                        L.i("Still waiting...");
                    }

                    // The timeout counts from the latest entry into this state, so each retry
                    // cycle gets its own 60 seconds.
                    if (secondCount >= WAIT_DFU_CHAR_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        setState(new State6_RECOVERING(Result.DFU_MODE_TIMEOUT, stateData));
                    }

                    return null;
                }
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Streams the image one chunk per tick on DFU_PACKET, then hands over to WAIT_COMMAND_RSP for
     * the receive-image reply.
     */
    private class State5_FLASHING extends State {

        /**
         * Integer percent of image bytes sent, starting at 0.
         */
        private int progressPercent;

        public State5_FLASHING(@NonNull StateData stateData) {
            super(stateData, "FLASHING");

            L.i("setPollTimeMs", FLASH_POLL_PERIOD_MS);
            // Replaces the 1-second period set by the base constructor; the next state change
            // restores it.
            mPoller.setPollTimeMs(FLASH_POLL_PERIOD_MS);
        }

        @Override
        int getFirmwareDownloadProgress() {
            return 100;
        }

        @Override
        public int getFirmwareFlashProgress() {
            return progressPercent;
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // No change to current upgrade....
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel: {
                    setState(new State6_RECOVERING(Result.CANCEL_FLASHING, stateData));
                    return null;
                }

                // A dropped link in the middle of the image goes to RECOVERING, which tries
                // exit-DFU or reboot according to the DFU flag.
                case device_disconnected:
                    setState(new State6_RECOVERING(Result.DISCON_FLASHING, stateData));
                    return null;

                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case dfu_characteristics_received:
                    error(event);
                    return null;

                // Only failure replies matter during streaming: a failed StartDfu or receive-image
                // reply stops the transfer through RECOVERING with the _FLASH Result variants.
                case command_response_received: {

                    Packet packet = (Packet) eventData[0];
                    assert packet != null;

                    Type type = packet.getType();

                    switch (type) {

                        case DFUCPR_StartDfuPacket: {
                            DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            // A successful StartDfu reply was already handled in WAIT_COMMAND_RSP,
                            // so another one here is only logged.
                            if (startDfuPacket.successfull()) {
                                error(packet); // Unexpected
                            } else {
                                L.e("startDfuPacket failed");
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED_FLASH, stateData));
                            }
                            break;
                        }

                        case DFUCPR_RecieveFirmwareImagePacket: {
                            DFUCPR_RecieveFirmwareImagePacket recieveFirmwareImage = (DFUCPR_RecieveFirmwareImagePacket) packet;
                            // The successful receive-image reply is expected only after every byte
                            // is sent, in WAIT_COMMAND_RSP.
                            if (recieveFirmwareImage.successfull()) {
                                error(packet); // Unexpected
                            } else {
                                L.e("recieveFirmwareImage failed");
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED_FLASH, stateData));
                            }
                            break;
                        }

                        default:
                            error(packet);
                    }
                    return null;
                }

                case timer_tick: {

                    // Send the next chunk of firmware data

                    FlashHelper fh = stateData.flashHelper;

                    // The checks run in order: no image, a data packet still waiting in the
                    // Bluetooth queue, then a new chunk if bytes remain. The queue check keeps at
                    // most one data chunk queued at a time.
                    if (fh == null) {
                        L.e("handleEvent", event, "no flashHelper");
                        return null;

                    } else if (getObserver().getBtleDevice().isPacketTypeQueued(Type.DFU_DataPacket)) {

                        // Wait for another DFU packet to actually be sent over the air.
                        L.v("handleEvent wait for DFU_DataPacket send");
                        return null;

                    } else if (fh.bytesRemaining > 0) {

                        // A firmware Data packet to send...
                        int ucBytesToSend = fh.bytesRemaining > DFU_MAX_PACKET_SIZE ? DFU_MAX_PACKET_SIZE : fh.bytesRemaining;
                        // Takes min(20, bytesRemaining) bytes starting at bytesSent; with 43 bytes
                        // and 40 sent, this copies bytes 40 to 42.
                        byte[] packet = Arrays.copyOfRange(fh.data, fh.bytesSent, fh.bytesSent + ucBytesToSend);
                        // If the write cannot be queued, the counters are left alone, so the same
                        // chunk is tried again on the next tick.
                        if (!sendDfuDataPacket(packet)) {
                            return null;
                        }
                        // The counters move only after a successful queueing, which keeps
                        // bytesSent plus bytesRemaining equal to data.length.
                        fh.bytesSent += ucBytesToSend;
                        fh.bytesRemaining -= ucBytesToSend;

                        // Integer division rounds down: for a 43-byte image, 20 sent gives 46, 40
                        // gives 93 and 43 gives 100.
                        int newProgressPercent = fh.bytesSent * 100 / fh.data.length;
                        if (newProgressPercent != progressPercent) {
                            progressPercent = newProgressPercent;
                            notifyFirmwareFlashProgressChanged(progressPercent, false);
                        }
                    }

                    // Checked after the send on the same tick, so the wait for the receive-image
                    // reply begins as soon as the last chunk is queued. The early returns above
                    // delay this only when a packet is still queued or could not be queued.
                    if (fh.bytesRemaining == 0) {
                        // Finished sending all bytes. Just wait for the Receive Firmware Image 
                        // command response.
                        setState(new State7_WAIT_COMMAND_RSP(Type.DFUCPR_RecieveFirmwareImagePacket, stateData));
                    }
                    return null;
                }
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Ends a running attempt. It activates the new firmware on success, otherwise it tries to
     * return the device to normal mode, then waits for a connection change before reporting the
     * outcome from READY.
     */
    private class State6_RECOVERING extends State {

        /**
         * The outcome handed to READY when this state finishes.
         */
        @NonNull
        final Result upgradeResult;

        public State6_RECOVERING(@NonNull Result upgradeResult, @NonNull StateData stateData) {
            super(stateData, "RECOVERING-" + upgradeResult);
            this.upgradeResult = upgradeResult;

            L.i("State6_RECOVERING setCharChangeImminent");
            // The coming activate, exit or reboot will change the device's characteristics, so the
            // link is warned first, as RESTARTING does.
            getObserver().getBtleDevice().setCharChangeImminent("FWU COMPLETE");

            if (upgradeResult.success()) {
                L.i("State6_RECOVERING", upgradeResult, "sendActivateAndReset");
                sendActivateAndReset();
            } else {

                boolean dfuCharsRcvd;

                synchronized (ML) {
                    dfuCharsRcvd = ML.dfuCharsRcvd;
                }

                // If DFU characteristics were seen, the device is asked to leave DFU mode on the
                // DFU control point; otherwise a plain reboot is requested through the firmware
                // control point.
                if (dfuCharsRcvd) {
                    L.w("State6_RECOVERING", upgradeResult, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                } else {
                    L.w("State6_RECOVERING", upgradeResult, "no DFU chars, sendRebootRequest");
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
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // No change in current upgrade....
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Recovery is already underway, so a cancel changes nothing.
                    ignore(event);
                    return null;

                case command_response_received:
                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                // Unexpected here, but another exit command is sent in case the device is still in
                // DFU mode.
                case dfu_characteristics_received: {
                    error(event);
                    sendExitDfu(); // Try to exit
                    return null;
                }

                case device_connected: {
                    // A connect or a disconnect is taken as the device having reacted to the
                    // command sent on entry.
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;
                }

                case device_disconnected: {
                    setState(new State1_READY(upgradeResult, stateData));
                    return null;
                }

                case timer_tick: {

                    long secondCount = mPoller.getPollCountSec();

                    // Same timeline as RESTARTING: interrupt the link at 20 s, and at 60 s give up
                    // waiting and report upgradeResult anyway.
                    if (secondCount == 60) {

                        // It is likely that the state change from DFU to normal firmware mode never occurred 
                        L.e("TIMEOUT, recovering");
                        setState(new State1_READY(upgradeResult, stateData));

                    } else if (secondCount == 20) {

                        // There is a persistent problem changing the device state - disconnect
                        L.e("TIMEOUT waiting for disconnect, interrupt", secondCount);
                        getObserver().getBtleDevice().interrupt("FWU RECOVERY TIMEOUT");

                    } else if (secondCount % 5 == 0) {
                        L.v("still waiting for disconnect");
                    }

                    return null;
                }
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Waits for the one command response named at construction, checking for a timeout every
     * second. Each matching reply decides the next step of the DFU exchange.
     */
    private class State7_WAIT_COMMAND_RSP extends State {

        /**
         * The packet Type this state waits for; only the six response types listed in the switches
         * below are handled, any other one reaches an AssertionError.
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
        FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object[] eventData) {
            switch (event) {

                // No change in current upgrade...
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Every handled response type cancels the same way: through RECOVERING with
                // CANCEL_WAITING_RSP.
                case user_cancel: {
                    switch (expectedCommandResponse) {
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                        case DFUCPR_ReportReceivedSizePacket:
                            setState(new State6_RECOVERING(Result.CANCEL_WAITING_RSP, stateData));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                }

                case download_progress:
                case download_complete:
                case download_failed:
                    error(event);
                    return null;

                case command_response_received: {
                    Packet packet = (Packet) eventData[0];

                    assert packet != null;

                    // A reply of another type is logged and ignored; the state keeps waiting and
                    // its timeout keeps counting.
                    if (packet.isType(expectedCommandResponse)) {

                        switch (expectedCommandResponse) {

                            case FCPR_GoToDfuModePacket: {

                                // The phone app has sent a GoToDfu request
                                // The device has replied either ok or no we are not doing that
                                FCPR_GoToDfuModePacket gotoDfuModePacket = (FCPR_GoToDfuModePacket) eventData[0];

                                // The device accepted go-to-DFU, so the reboot phase begins.
                                if (gotoDfuModePacket.successfull()) {
                                    setState(new State3_RESTARTING(stateData));
                                } else {
                                    setState(new State1_READY(Result.CMD_GOTODFU_FAILED, stateData));
                                }
                                return null;
                            }

                            case DFUCPR_StartDfuPacket: {

                                // The  phone app has sent a DFUCPR_StartDfuPacket write command
                                // The device has replied either ok or no we are not doing that
                                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) eventData[0];

                                if (startDfuPacket.successfull()) {
                                    // The init-params command goes to the control point, and then
                                    // the 2 CRC bytes go to the packet characteristic before the
                                    // init-params reply is awaited.
                                    sendInitDfuParams();
                                    byte[] crcBytes = stateData.flashHelper.crc;
                                    sendDfuDataPacket(crcBytes);
                                    setState(new State7_WAIT_COMMAND_RSP(Type.DFUCPR_InitDfuParamsPacket, stateData));
                                } else {
                                    L.e("startDfuPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_STARTDFU_FAILED, stateData));
                                }
                                return null;
                            }

                            case DFUCPR_InitDfuParamsPacket: {
                                DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                                // After init params are accepted, the receive-image command is
                                // sent and then FLASHING starts streaming the data.
                                if (initDfuParamsPacket.successfull()) {
                                    // Starting to flash firmware mode

                                    // Now we can send the main flashing command - but NOT the main firmware data.
                                    sendReceiveFirmwareImage();

                                    setState(new State5_FLASHING(stateData));
                                } else {
                                    L.e("initDfuParamsPacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_INITDFU_FAILED, stateData));
                                }
                                return null;
                            }

                            case DFUCPR_RecieveFirmwareImagePacket: {

                                // The  phone app has sent a DFUCPR_RecieveFirmwareImagePacket write command
                                // The device has replied either ok or no we are not doing that
                                DFUCPR_RecieveFirmwareImagePacket receiveFirmwarePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                                // This reply arrives only after FLASHING has sent every byte;
                                // validation is the last command before activation.
                                if (receiveFirmwarePacket.successfull()) {

                                    // All firmware data received - ask the device to validate it.
                                    L.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new State7_WAIT_COMMAND_RSP(Type.DFUCPR_ValidateFirmwarePacket, stateData));

                                } else {
                                    L.e("receiveFirmwarePacket failed");
                                    setState(new State6_RECOVERING(Result.CMD_RECFWIMG_FAILED, stateData));
                                }
                                return null;
                            }

                            // This reply is only logged; the state keeps waiting and the 30-second
                            // timeout still applies.
                            case DFUCPR_ReportReceivedSizePacket:    {
                                // The  phone app has sent a DFUCPR_ReportReceivedSizePacket write command
                                // The device has replied either ok or no we are not doing that
                                DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                                L.i(reportReceivedSizePacket);
                                return null;
                            }

                            case DFUCPR_ValidateFirmwarePacket: {

                                // The  phone app has sent a DFUCPR_ValidateFirmwarePacket write command
                                // The device has replied either ok or no we are not doing that
                                DFUCPR_ValidateFirmwarePacket validateFirmwarePacket = (DFUCPR_ValidateFirmwarePacket) packet;

                                // A successful validation goes to RECOVERING with SUCCESS, which
                                // sends activate-and-reset.
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new State6_RECOVERING(Result.SUCCESS, stateData));
                                } else {
                                    L.e(validateFirmwarePacket);

                                    // A CRC mismatch gets its own Result, so analytics can tell it
                                    // apart from other validation failures, though both map to
                                    // DEVICE_ERROR.
                                    if (validateFirmwarePacket.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_CRC_FAILED, stateData));
                                    } else {
                                        setState(new State6_RECOVERING(Result.CMD_VALIDATE_FAILED, stateData));
                                    }
                                }
                                return null;
                            }

                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {

                        // The firmware has sent a differing command response to the one being
                        // expected.
                        error(packet);
                        return null;
                    }
                }

                case device_connected:
                    error(event);
                    return null;

                // The link is gone, so no recovery command could be sent; the attempt ends
                // straight in READY with DISCON_WAITING_RSP.
                case device_disconnected: {
                    switch (expectedCommandResponse) {
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new State1_READY(Result.DISCON_WAITING_RSP, stateData));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                }

                case timer_tick: {

                    long secondCount = mPoller.getPollCountSec();

                    if (secondCount % 5 == 0) {
                        L.i("Still WAIT_COMMAND_RSP", expectedCommandResponse, "...");

                        // While waiting for the receive-image reply, the command is written again
                        // every 5 seconds until the reply or the 30-second timeout arrives.
                        if (expectedCommandResponse == Type.DFUCPR_RecieveFirmwareImagePacket) {

                            // Keep sending the DFUCPR_RecieveFirmwareImagePacket until we get a
                            // response.
                            sendReceiveFirmwareImage();
                        }
                    }

                    // Each expected type has its own timeout Result, and all of them recover
                    // through RECOVERING.
                    if (secondCount >= WAIT_COMMAND_RSP_TIMEOUT_SEC) {
                        L.e("TIMEOUT");
                        switch (expectedCommandResponse) {
                            case FCPR_GoToDfuModePacket:
                                setState(new State6_RECOVERING(Result.CMD_GOTODFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_StartDfuPacket:
                                setState(new State6_RECOVERING(Result.CMD_STARTDFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new State6_RECOVERING(Result.CMD_INITDFU_TIMEOUT, stateData));
                                break;
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new State6_RECOVERING(Result.CMD_RECFWIMG_TIMEOUT, stateData));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new State6_RECOVERING(Result.CMD_REPORTSIZE_TIMEOUT, stateData));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new State6_RECOVERING(Result.CMD_VALIDATE_TIMEOUT, stateData));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }

                    return null;
                }

                case dfu_characteristics_received:
                    error(event);
                    return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

    }

    /**
     * Data shared between the state machine and the public query methods; read and write it only
     * while synchronized on ML.
     */
    private class MustLock {

        /**
         * This initializer builds a READY state, which uses mPoller, so ML must stay declared
         * after mPoller for the poller to exist by then.
         */
        @NonNull
        State state = new State1_READY(new StateData());

        /**
         * Null before any attempt and after a successfully started upgrade; otherwise the latest
         * failure or final result.
         */
        @Nullable
        FirmwareUpgradeResult lastResult;

        /**
         * Set in WAIT_DFU_CHARS and cleared by the finishing READY constructor. RECOVERING reads
         * it to choose between exit-DFU and reboot.
         */
        boolean dfuCharsRcvd = false;

    }

    /**
     * Number of go-to-DFU retries allowed when the device reconnects without DFU characteristics.
     */
    private static final int MAX_DFU_MISSES = 5;

    @NonNull
    private static final Logger L = new Logger("FCP_HelperGen3");

    /**
     * Each poll becomes a timer_tick event for the current state. States change its period and
     * restart or stop it.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(NORMAL_POLL_PERIOD_MS, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.timer_tick);
        }
    });

    @NonNull
    private final Context mContext;

    /**
     * Lock object and holder of the shared state; every event is handled while holding it.
     */
    @NonNull
    private final MustLock ML = new MustLock();


    public FCP_HelperGen3(@NonNull Context context, @NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        mContext = context;
    }

    //**********************************************************************************************
    // FirmwareUpgradeCapability Methods
    //**********************************************************************************************

    @Override
    public void cancelFirmwareUpgrade() {
        // The cancel is handed to the current state, which decides whether to send recovery
        // commands or simply end.
        L.i("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        // The percentage comes from the current state: READY gives -1, DOWNLOADING its own count,
        // and the states after it a fixed 100.
        synchronized (ML) {
            return ML.state.getFirmwareDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        // READY and DOWNLOADING give -1, FLASHING its own count, the other active states 0, and
        // RECOVERING 100.
        synchronized (ML) {
            return ML.state.getFirmwareFlashProgress();
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        // Reads the value stored by READY or upgradeFirmware.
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

    //**********************************************************************************************
    // FCP_Helper Methods
    //**********************************************************************************************

    @Override
    protected void onDeviceConnected() {
        // Connection changes become events; RESTARTING, WAIT_DFU_CHARS, RECOVERING and
        // WAIT_COMMAND_RSP rely on them to move on.
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only the go-to-DFU reply and the five DFU control-point replies go to the state machine;
        // every other packet type is dropped here.
        switch (packet.getType()) {
            case DFUCPR_StartDfuPacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
            case FCPR_GoToDfuModePacket: {
                L.i("processPacket", packet);
                handleEvent(Event.command_response_received, packet);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Reports that DFU characteristics were found. WAIT_DFU_CHARS records it, while READY,
     * DOWNLOADING and RECOVERING answer with an exit-DFU command.
     */
    public void setDfuCharacteristicsRcvd() {
        L.i("setDfuCharacteristicsRcvd");
        handleEvent(Event.dfu_characteristics_received);
    }

    //**********************************************************************************************
    // Upgrade Firmware
    //**********************************************************************************************

    @Override
    @NonNull
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion fv) {
        L.i("upgradeFirmware", fv);
        // Every state returns a non-null answer to user_upgrade: READY returns the start outcome,
        // and the other states return UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgradeResult result = handleEvent(Event.user_upgrade, fv);
        assert result != null;
        // A successful start clears lastResult; any other answer, including an in-progress
        // rejection, replaces whatever a READY constructor stored during this call.
        synchronized (ML) {
            if (result.success()) {
                ML.lastResult = null;
            } else {
                ML.lastResult = result;
            }
        }
        return result;
    }

    //**********************************************************************************************
    // Private Methods
    //**********************************************************************************************

    @Override
    protected void clearListeners() {
    }

    /**
     * Unexpected events and packets are only logged; the state is not changed.
     */
    private void error(Event event) {
        L.e("Unexpected event", event);
    }

    private void error(Packet packet) {
        L.e("Unexpected packet", packet);
    }

    private FCP_Helper.Observer getFcpObserver() {
        return getObserver();
    }

    /**
     * Single entry point for all events. Event arguments are passed as varargs and read by each
     * state by position, usually eventData[0].
     */
    @Nullable
    private FirmwareUpgradeResult handleEvent(@NonNull Event event, @NonNull Object... eventData) {
        // Ticks are not logged, since they arrive every 8 ms during FLASHING.
        if (event != Event.timer_tick) {
            L.v("handleEvent", event);
        }

        // Holding ML makes event handling one at a time across threads. A state's constructor and
        // setState run inside this block, and Java monitors are reentrant, so the nested
        // synchronized blocks do not block.
        synchronized (ML) {
            return ML.state.handleEvent(event, eventData);
        }
    }

    /**
     * For events that are expected in a state but need no action; logged at a lower level than
     * error.
     */
    private void ignore(Event event) {
        L.d("Ignoring event", event);
    }

    //**********************************************************************************************
    // DFU Protocol Methods
    //**********************************************************************************************

    // Final command after a successful validation: activates the new firmware and resets the device.
    private boolean sendActivateAndReset() {
        L.i("sendActivateAndReset");

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                (byte) 5,
                Type.DFUCP_ActivateAndResetPacket
        );

        // The returned flag is not checked by RECOVERING; success is judged later by the device
        // reconnecting or disconnecting.
        boolean success = result.success();
        L.ve(success, "sendActivateAndReset", result);
        return success;
    }

    /**
     * Counter passed with each data-packet write; incrementAndGet gives 1 for the first write and
     * is not reset anywhere in this class.
     */
    @NonNull
    private final AtomicInteger mSequence = new AtomicInteger(0);

    // Raw firmware data (or the CRC bytes) written to the DFU packet characteristic.
    private boolean sendDfuDataPacket(@NonNull byte[] data) {
        // Used both for the CRC bytes after StartDfu and for each image chunk; every call takes
        // the next sequence number.
        BTLEQueueResult result = executeWriteCommand(
                DFU_PACKET,
                data,
                Type.DFU_DataPacket,
                mSequence.incrementAndGet()
        );

        boolean success = result.success();
        L.ve(success, "sendDfuDataPacket", result);
        return success;
    }

    /**
     * Writes a single command byte to the DFU control point. READY, DOWNLOADING and RECOVERING use
     * it to leave DFU mode.
     */
    private boolean sendExitDfu() {
        L.i("sendExitDfu");

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                (byte) 49,
                Type.DFUCP_ExitDfuPacket
        );

        return result.success();
    }

    // The first command to instigate the firmware upgrade
    private boolean sendGoToDfuModeRequest() {
        L.i("sendGoToDfuModeRequest");

        // No characteristic is named, so this command and the reboot request use the
        // executeWriteCommand overload that takes only a byte and a Type.
        BTLEQueueResult result = executeWriteCommand(
                (byte) -128,
                Type.FCP_GoToDfuModePacket
        );

        return result.success();
    }

    // Image size as 4 little-endian bytes
    private boolean sendImageSize(long imageSize) {
        L.i("sendImageSize", imageSize);

        // Little-endian: for example 70000 (0x00011170) is written as 0x70, 0x11, 0x01, 0x00. Only
        // the low 32 bits of the long are kept.
        byte[] data = new byte[4];
        data[0] = (byte) (imageSize);
        data[1] = (byte) (imageSize >> 8);
        data[2] = (byte) (imageSize >> 16);
        data[3] = (byte) (imageSize >> 24);

        BTLEQueueResult result = executeWriteCommand(
                DFU_PACKET,
                data,
                Type.DFU_SizePacket
        );

        return result.success();
    }

    // Sent once the device has acknowledged the start DFU command.
    private boolean sendInitDfuParams() {
        L.i("sendInitDfuParams");

        // The request byte comes from the response packet class, which keeps request and reply
        // encoding together.
        byte data = DFUCPR_InitDfuParamsPacket.encodeRequest();

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Type.DFUCPR_InitDfuParamsPacket
        );

        boolean success = result.success();
        L.ve(success, "sendEndInitDfuParams", result);
        return success;
    }

    /**
     * Used to start the move into DFU mode (RESTARTING), to undo it on cancel, and to recover when
     * no DFU characteristics were seen.
     */
    private boolean sendRebootRequest() {
        L.i("sendRebootRequest");

        BTLEQueueResult result = executeWriteCommand(
                (byte) 8,
                Type.FCP_RebootPacket
        );

        boolean success = result.success();
        L.ve(success, "sendRebootRequest", result);
        return success;
    }

    // During flashing this is the final command to send before the data is sent.
    private boolean sendReceiveFirmwareImage() {
        L.i("sendReceiveFirmwareImage");

        // Sent once after init params and again every 5 seconds from WAIT_COMMAND_RSP while its
        // reply is awaited.
        byte data = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Type.DFUCPR_RecieveFirmwareImagePacket
        );

        boolean success = result.success();
        L.ve(success, "sendReceiveFirmwareImage", result);
        return success;
    }

    private boolean sendReportReceivedSize() {
        L.i("sendReportReceivedSize");

        // Unlike the other DFU commands, this one is written to DFU_PACKET rather than the control
        // point.
        byte data = DFUCPR_ReportReceivedSizePacket.encodeRequest();

        BTLEQueueResult result = executeWriteCommand(
                DFU_PACKET,
                data,
                Type.DFUCPR_ReportReceivedSizePacket
        );

        boolean success = result.success();
        L.ve(success, "sendReportReceivedSize", result);
        return success;
    }

    // Starts the DFU procedure once the device is in DFU mode.
    private boolean sendStartDFU() {
        L.i("sendStartDFU");

        // Sent from WAIT_DFU_CHARS on reconnect, right before the image size.
        byte data = DFUCPR_StartDfuPacket.encodeRequest();

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Type.DFUCPR_StartDfuPacket
        );

        boolean success = result.success();
        L.ve(success, "sendStartDFU", result);
        return success;
    }

    // Finally near the end a validation command is sent.
    private boolean sendValidateFirmware() {
        L.i("sendValidateFirmware");

        // Sent once the receive-image reply reports success.
        byte data = DFUCPR_ValidateFirmwarePacket.encodeRequest();

        BTLEQueueResult result = executeWriteCommand(
                DFU_CONTROL_POINT,
                data,
                Type.DFUCPR_ValidateFirmwarePacket
        );

        boolean success = result.success();
        L.ve(success, "sendValidateFirmware", result);
        return success;
    }

    /**
     * Takes effect on the next event; the state that called it finishes its handleEvent and
     * returns normally.
     */
    private void setState(@NonNull State state) {
        synchronized (ML) {
            ML.state = state;
        }
    }

    /**
     * Creates and starts an asynchronous download whose callbacks come back in as events. Only the
     * start itself is reported here: SUCCESS or DOWNLOAD_START_FAILED.
     */
    @NonNull
    private Result startDownload(@NonNull String downloadUrl, @NonNull File destFile, @NonNull final StateData stateData) {
        L.i("startDownload", downloadUrl, destFile);

        // The callbacks go through handleEvent, so they can arrive on any thread and still wait
        // their turn on ML.
        AsyncFileDownload asyncFileDownload = new AsyncFileDownload(downloadUrl, destFile, mContext, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(@NonNull AsyncFileDownload asyncFileDownload, @NonNull File destFile) {
                L.i("onDownloadComplete", destFile);
                handleEvent(Event.download_complete, destFile);
            }

            @Override
            public void onDownloadProgressChanged(@NonNull AsyncFileDownload asyncFileDownload, int progressPercent) {
                L.i("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }

            @Override
            public void onDownloadFailed(@NonNull AsyncFileDownload asyncFileDownload, @NonNull AsyncDownload.AsyncDownloadError error) {
                L.i("onDownloadFailed", error);

                // Connection errors and timeouts become DOWNLOAD_CONNECTION_ERR, server errors
                // become DOWNLOAD_SERVER_ERR; any other error constant raises an AssertionError.
                switch (error) {
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                        break;
                    // A cancel is only ever caused by READY cancelling the downloader, so no event
                    // is raised and the finished attempt is not reported twice.
                    case CANCELLED:
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }
        });

        // An existing downloader in this StateData is kept; the new one is stored only when the
        // slot is empty.
        if (stateData.downloader == null) {
            stateData.downloader = asyncFileDownload;
        }

        // If begin fails, the caller moves to READY with DOWNLOAD_START_FAILED, which cancels the
        // stored downloader.
        if (asyncFileDownload.begin().success()) {
            return Result.SUCCESS;
        } else {
            L.e("startDownload the request to start download FAILED");
            return Result.DOWNLOAD_START_FAILED;
        }
    }

    /**
     * Loads the whole BIN file and splits off the 2-byte CRC trailer that is sent separately.
     * Returns null when the file cannot be read or holds 2 bytes or fewer.
     */
    @Nullable
    private static FlashHelper readFirmwareData(@NonNull File file) {
        L.i("readFirmwareData", file);

        byte[] binData = FileHelper.readBytes(file);

        // A file of 2 bytes or fewer would leave no image after removing the CRC, so it is
        // rejected; a 3-byte file gives a 1-byte image.
        if ((binData == null) || (binData.length <= 2)) {
            L.e("readFirmwareData file read failed or file empty");
            return null;
        } else {

            // The last 2 bytes of the file are the CRC
            int offset = binData.length - 2;
            // For a 10-byte file, offset starts at 8, so the CRC is bytes 8 and 9 in file order.
            byte[] crcBytes = new byte[2];
            crcBytes[0] = binData[offset++];
            crcBytes[1] = binData[offset];

            L.i("readFirmwareData CRC", Convert.bytesToHexString(crcBytes));

            // The image is bytes 0 up to length minus 2; for a 10-byte file that is bytes 0 to 7.
            byte[] originalFirmwareData = Arrays.copyOfRange(binData, 0, binData.length - 2);

            return new FlashHelper(originalFirmwareData, crcBytes);
        }
    }

}
