/*
 * Runs a device firmware upgrade as a state machine. The current step lives in a shared
 * UpgradeState, and every input reaches it as an UpgradeEvent through dispatchEvent. An attempt
 * starts in ReadyState on upgradeFirmware and downloads or reuses the BIN file. It then asks the
 * device over the firmware control point to enter DFU mode, waits for a restart and for the DFU
 * control and packet characteristics, and exchanges start, init, receive-image and validate
 * commands while FlashingState streams the image. A poller drives every timeout and the data
 * writes. Failures after the device has been touched pass through RecoveringState before
 * ReadyState reports the final Outcome.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Class to handle interacting with the firmware on a device.</p>
 */
class DisplaySection extends FCP_Helper {

    /**
     * Static, so the prefix that each UpgradeStep constructor sets through setPrefix is shared by
     * every instance of this class, not just the one that changed step.
     */
    private static final Logger log = new Logger("FCP_HelperGen3");

    /**
     * Fine-grained reason an attempt ended. Each constant maps to a coarser FirmwareUpgradeResult
     * that listeners receive and that becomes lastResult, while name() is what goes to analytics.
     * Several reasons collapse to one result: DFU_MODE_TIMEOUT and DFU_MODE_FAILED both report
     * DEVICE_NO_DFU_MODE, so only the analytics name tells them apart.
     */
    private enum Outcome {
        SUCCESS(FirmwareUpgradeResult.SUCCESS),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
        ;

        private final FirmwareUpgradeResult result;

        private Outcome(FirmwareUpgradeResult result) {
            this.result = result;
        }

        FirmwareUpgradeResult getResult() {
            return result;
        }

        /**
         * Only SUCCESS is true here. ReadyState uses it to choose between a final 100 percent
         * flash notification and a failure notification, and RecoveringState uses it to choose
         * activate-and-reset over exit or reboot.
         */
        boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * Every input the state machine reacts to, all routed through dispatchEvent to the current
     * step's handle. user_* come from the public API, timer_tick from the poller, device_* from
     * the connection callbacks, nordic_characteristic_received from setNordicDfuCharacteristic,
     * download_* from the downloader observer and command_response_received from processPacket.
     */
    private enum UpgradeEvent {
        user_cancel,
        user_upgrade,
        timer_tick,               // Poll timer ticks
        device_disconnected,
        device_connected,
        nordic_characteristic_received,
        download_progress,
        download_complete,
        download_failed,
        command_response_received,
    }

    /**
     * Image to flash, with the two trailing CRC bytes already split off by readFirmwareImage.
     * FlashingState advances offset and reduces remaining by the same count, so offset plus
     * remaining always equals data.length and remaining reaching zero means every byte was
     * written.
     */
    private static class FirmwareImage {
        byte[] data;
        byte[] crc;
        int offset = 0;
        int remaining;

        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Per-attempt data passed by reference from each step to the next, so every step of one
     * attempt sees the same image, counter and downloader. dfuMisses counts device_connected
     * events in WaitNordicCharState that arrive without known DFU characteristics. The downloader
     * is kept so ReadyState can cancel a download that is still running.
     */
    private static class UpgradeContext {
        int dfuMisses = 0;
        FirmwareImage image;
        AsyncFileDownload downloader;
    }

    /**
     * Shared mutable state, guarded by synchronizing on this object. dispatchEvent holds that lock
     * for each handle call, and setState and the public getters take it too, so queries never see
     * a step half-way through an event. A null controlCharacteristic means the device has not
     * reported DFU characteristics in this attempt, which RecoveringState uses to choose between
     * exit and reboot.
     */
    private static class UpgradeState {
        private UpgradeStep current;
        private BTLECharacteristic.Type controlCharacteristic;
        private BTLECharacteristic.Type packetCharacteristic;
        private FirmwareUpgradeResult lastResult;
    }

    /**
     * Used to locate the firmware file, to start downloads, to build the toggler and for analytics
     * reports.
     */
    private final Context context;
    private final UpgradeState state = new UpgradeState(); // Encapsulated state
    private final BTLEToggler toggler;         // Class that toggles bluetooth on and off
    /**
     * Posts timer_tick into dispatchEvent once per interval. Each UpgradeStep constructor restarts
     * it, so getPollCountSec counts from the moment the current step was built, and every timeout
     * below depends on that. FlashingState shortens the interval to 25 ms, and both ReadyState
     * constructors stop it.
     */
    private final RunPoller poller = RunPoller.main(1000, "FCP_HelperGen3", new Runnable() {
        @Override
        public void run() {
            dispatchEvent(UpgradeEvent.timer_tick);
        }
    });

    //***********************************************************************************************
    // Abstract UpgradeStep class
    //***********************************************************************************************

    private abstract class UpgradeStep {

        final UpgradeContext upgradeContext;

        /**
         * Runs before the new step is installed by setState, so the poller restart and the 1000 ms
         * interval take effect even while the previous step is still current. Subclass
         * constructors run after this, which is why ReadyState can stop the poller and
         * FlashingState can override the interval.
         */
        public UpgradeStep(UpgradeContext upgradeContext, String label) {
            log.i("goto", label);
            log.setPrefix(label);
            this.upgradeContext = upgradeContext;
            poller.restart();
            poller.setPollTimeMs(1000);
        }

        /**
         * Only ReadyState overrides this to false, so isFirmwareUpgradeInProgress is true in every
         * other step, including recovery.
         */
        public boolean isInProgress() {
            return true;
        }

        // Returns the upgrade result for user_upgrade, null for other events
        abstract FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args);

        /**
         * Percentage returned by getFirmwareDownloadProgess. ReadyState answers -1 for "no
         * attempt", DownloadingState its last reported value, and every later step 100.
         */
        abstract int downloadProgress();

        abstract int flashProgress();
    }

    //***********************************************************************************************
    // FirmwareState - READY
    //***********************************************************************************************

    private class ReadyState extends UpgradeStep {
        /**
         * Ends an attempt. super receives a fresh UpgradeContext, so the next attempt starts with
         * dfuMisses at 0, no image and no downloader, while ctx, the finished attempt's context,
         * is used only for cleanup and reporting. Clearing both characteristics means the next
         * attempt must receive them again before DFU commands are sent.
         */
        public ReadyState(Outcome outcome, UpgradeContext ctx) {
            super(new UpgradeContext(), "READY");
            log.ie(outcome.isSuccess(), "goto READY", outcome);
            synchronized (state) {
                state.lastResult = outcome.getResult();
                state.controlCharacteristic = null;
                state.packetCharacteristic = null;
            }
            if (ctx.downloader != null) ctx.downloader.cancel();
            log.i("goto READY dfuMisses=", ctx.dfuMisses);
            GoogleAnalytics.firmwareUpgradeResultDfu(context, getObserver().getProductType(), outcome.name(), ctx.dfuMisses, 0);
            poller.stop();
            // Success finishes with a final 100 percent flash notification. Any other outcome
            // notifies listeners of its mapped result, for example CANCEL_FLASHING reaches them as
            // USER_CANCELLED.
            if (outcome.isSuccess()) {
                notifyFirmwareFlashProgressChanged(100, true); // Finish strong
            } else {
                notifyFirmwareUpgradeFailed(outcome.getResult());
            }
        }
        /**
         * Idle step used when the object is built: it sends no notification, leaves lastResult
         * untouched and only stops the poller that super just restarted.
         */
        public ReadyState(UpgradeContext upgradeContext) {
            super(upgradeContext, "READY");
            poller.stop();
        }
        @Override
        public boolean isInProgress() {
            return false;
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    FirmwareVersion version = (FirmwareVersion) args[0];
                    File file = version.getDownloadFile(context, FirmwareFileType.BIN);
                    // A BIN file already at the download location is reused. It is read, the
                    // download is reported complete and flashing at 0, and the go-to-DFU command
                    // is sent. The result of that write is not checked, so a lost command ends
                    // through the 30-count timeout in WaitCommandRspState.
                    if (file.isFile()) {
                        // File already existing, skip download step
                        FirmwareImage image = readFirmwareImage(file);
                        if (image != null) {
                            upgradeContext.image = image;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);
                            sendGoToDfuMode();
                            setState(new WaitCommandRspState(Packet.Type.FCPR_GoToDfuModePacket, upgradeContext));
                            return FirmwareUpgradeResult.SUCCESS;
                        } else {
                            log.e("failed to read bytes from", file);
                            setState(new ReadyState(Outcome.FW_FILE_ERROR, upgradeContext));
                            return FirmwareUpgradeResult.FILE_ERROR;
                        }
                    } else {
                        // No local file, so the BIN is fetched to that path. The returned result
                        // is SUCCESS when the download started, which upgradeFirmware turns into a
                        // null lastResult. If begin fails, it is DOWNLOAD_START_FAILED mapped to
                        // DOWNLOAD_CONNECTION_ERROR.
                        String url = version.getDownloadUrl(FirmwareFileType.BIN);
                        Outcome outcome = startDownload(url, file, upgradeContext);
                        if (outcome.isSuccess()) {
                            setState(new DownloadingState(upgradeContext));
                        } else {
                            log.e("startDownload FAILED", outcome);
                            setState(new ReadyState(outcome, upgradeContext));
                        }
                        return outcome.getResult();
                    }
                case user_cancel:
                    ignoreEvent(event);
                    return null;
                case timer_tick:
                    logUnexpectedEvent(event);
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                case device_disconnected:
                    ignoreEvent(event);
                    return null;
                case device_connected:
                    ignoreEvent(event);
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                // DFU characteristics reported while no attempt is running. The exit-DFU opcode is
                // written to the reported control characteristic rather than the stored one, which
                // ReadyState keeps null.
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                // Every constant is handled above, so this is reached only if a constant is added
                // to UpgradeEvent without a case here.
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        @Override
        int downloadProgress() {
            return -1;
        }
        @Override int flashProgress() {
            return -1;
        }
    }

    //***********************************************************************************************
    // FirmwareState - DOWNLOADING
    //***********************************************************************************************

    private class DownloadingState extends UpgradeStep {
        /**
         * Last percentage forwarded to listeners. Repeated values from the downloader are
         * filtered, so listeners hear each change once.
         */
        private int downloadPercent = 0;
        public DownloadingState(UpgradeContext upgradeContext) {
            super(upgradeContext, "DOWNLOADING");
        }
        @Override
        public int downloadProgress() {
            return downloadPercent;
        }
        @Override
        int flashProgress() {
            return 0;
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case timer_tick:
                    // The count restarts when the step is built, so this logs after 5, 10, 15
                    // counts and so on. Downloading itself has no timeout.
                    if ((poller.getPollCountSec() % 5) == 0) {
                        log.i("Still DOWNLOADING...");
                    }
                    return null;
                // The device has not been touched yet, so the attempt goes straight to READY,
                // whose constructor cancels the download kept in upgradeContext.
                case user_cancel:
                    setState(new ReadyState(Outcome.CANCEL_DOWNLOADING, upgradeContext));
                    return null;
                case download_progress:
                    int progress = (Integer) args[0];
                    if (progress != downloadPercent) {
                        downloadPercent = progress;
                        notifyFirmwareDownloadProgressChanged(downloadPercent, false);
                    }
                    return null;
                // Same sequence as the cached-file path in ReadyState. The downloader is cleared
                // first so ReadyState does not try to cancel a finished download when this attempt
                // ends.
                case download_complete:
                    File file = (File) args[0];
                    FirmwareImage image = readFirmwareImage(file);
                    if (image != null) {
                        upgradeContext.downloader = null;
                        upgradeContext.image = image;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);
                        sendGoToDfuMode();
                        setState(new WaitCommandRspState(Packet.Type.FCPR_GoToDfuModePacket, upgradeContext));
                    } else {
                        log.e("failed to read bytes from", file);
                        setState(new ReadyState(Outcome.FW_FILE_ERROR, upgradeContext));
                    }
                    return null;
                // The Outcome was chosen in onDownloadFailed. For example, CONNECTION_TIMEOUT
                // becomes DOWNLOAD_CONNECTION_ERR, which listeners see as
                // DOWNLOAD_CONNECTION_ERROR.
                case download_failed:
                    Outcome outcome = (Outcome) args[0];
                    notifyFirmwareUpgradeFailed(outcome.getResult());
                    setState(new ReadyState(outcome, upgradeContext));
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                // Losing the device ends the attempt. The download may still be running, and
                // ReadyState cancels it through the kept downloader.
                case device_disconnected:
                    setState(new ReadyState(Outcome.DISCON_DOWNLOADING, upgradeContext));
                    return null;
                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    //***********************************************************************************************
    // FirmwareState - RESTARTING
    //***********************************************************************************************

    private class RestartingState extends UpgradeStep {

        /**
         * Entered after the device accepts go-to-DFU. A reboot request is sent at once, and the
         * step then waits for the disconnect that the restart causes, after which
         * WaitNordicCharState takes over.
         */
        public RestartingState(UpgradeContext upgradeContext) {
            super(upgradeContext, "RESTARTING");
            log.i("rebooting");
            sendRebootRequest();
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // A second reboot request is sent before returning to READY with
                // CANCEL_RESTARTING, so the device is not left waiting in its restart.
                case user_cancel:
                    sendRebootRequest();
                    setState(new ReadyState(Outcome.CANCEL_RESTARTING, upgradeContext));
                    return null;
                // When the count reaches 1, interrupt is called on the device once, labelled as a
                // restart timeout. No other tick acts here, and the step stays until the device
                // disconnects or the user cancels.
                case timer_tick:
                    long counter = poller.getPollCountSec();
                    if (counter == 1) {
                        log.i("interupting after", counter);
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen3 RESTART TIMEOUT");
                    }
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                // Expected path. The device's current work is interrupted and Bluetooth is
                // switched off and on through the toggler, and the next step then expects
                // setNordicDfuCharacteristic followed by device_connected.
                case device_disconnected:
                    log.i("device_disconnected - toggling bluetooth");
                    getObserver().getBtleDevice().interrupt("FCP_HelperGen3 RESTARTING");
                    toggler.toggleOffOn();
                    setState(new WaitNordicCharState(upgradeContext));
                    return null;
                case device_connected:
                    ignoreEvent(event);
                    return null;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;
                // Falls through to the throw after the switch. Every handled case returns, so the
                // throw is reached only for an unhandled constant.
                default:
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }
        @Override
        int downloadProgress() {
            return 100;
        }
        @Override
        int flashProgress() {
            return 0;
        }
    }

    //***********************************************************************************************
    // FirmwareState - RECOVERING
    //***********************************************************************************************

    private class RecoveringState extends UpgradeStep {

        /**
         * Reason handed to ReadyState once recovery finishes, either by reconnecting or by timing
         * out.
         */
        final Outcome outcome;
        /**
         * Limits the Bluetooth toggle to once per recovery, even if several disconnect events
         * arrive.
         */
        boolean toggled = false;

        public RecoveringState(Outcome outcome, UpgradeContext upgradeContext) {
            super(upgradeContext, "RECOVERING-" + outcome);
            this.outcome = outcome;
            // Reached with SUCCESS only after validate succeeded. Activate-and-reset goes to the
            // stored control characteristic, which is still set because only ReadyState clears it.
            if (outcome.isSuccess()) {
                log.i("resetting");
                sendActivateAndReset();
            } else {
                // If in DFU mode want to EXIT_DFU otherwise if not in DFU mode want to REBOOT
                BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
                if (controlCharacteristic != null) {
                    log.i("exiting");
                    sendExitDfu(controlCharacteristic);
                } else {
                    log.i("rebooting");
                    sendRebootRequest();
                }
            }
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // Cancel is ignored because recovery always ends in ReadyState, after reconnecting
                // or after 30 counts.
                case user_cancel:
                    ignoreEvent(event);
                    return null;
                // At count 1, interrupt is called on the device. At count 30, recovery gives up
                // waiting and ends with the stored outcome. For example, a failed validate with no
                // reconnect reaches READY after 30 counts and is reported as DEVICE_ERROR.
                case timer_tick:
                    long counter = poller.getPollCountSec();
                    if (counter == 1) {
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen3 RECOVERY TIMEOUT");
                    } else if (counter == 30) {
                        log.e("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(outcome, upgradeContext));
                    }
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                // The first disconnect interrupts the device and toggles Bluetooth off and on.
                // Later disconnects in this step do nothing.
                case device_disconnected:
                    if (!toggled) {
                        log.i("device_disconnected - toggling bluetooth");
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen3 RECOVERING");
                        toggler.toggleOffOn();
                        toggled = true;
                    }
                    return null;
                // Reconnection completes recovery. With SUCCESS, ReadyState issues the final 100
                // percent flash notification, and any other outcome is reported as a failure.
                case device_connected:
                    setState(new ReadyState(outcome, upgradeContext));
                    return null;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        @Override
        int downloadProgress() {
            return 100;
        }
        @Override
        int flashProgress() {
            return 100;
        }
    }

    //***********************************************************************************************
    // FirmwareState - READING_NORDIC_CHARACTERISTIC
    //***********************************************************************************************

    private class WaitNordicCharState extends UpgradeStep {

        /**
         * Waits after the restart for two things: setNordicDfuCharacteristic, which stores the
         * characteristics, and then device_connected, which decides whether DFU can begin. If 60
         * counts pass without that, recovery starts with DFU_MODE_TIMEOUT.
         */
        public WaitNordicCharState(UpgradeContext upgradeContext) {
            super(upgradeContext, "WAIT_NORDIC_CHAR");
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // Cancel goes through RecoveringState rather than straight to READY, so the device
                // gets an exit-DFU or reboot command before the attempt ends.
                case user_cancel:
                    setState(new RecoveringState(Outcome.CANCEL_WAITING_DFU, upgradeContext));
                    return null;
                case timer_tick:
                    long counter = poller.getPollCountSec();
                    if ((counter % 5) == 0) {
                        log.i("Still WAIT_NORDIC_CHAR...");
                    }
                    if (counter >= 60) {
                        log.e("TIMEOUT");
                        setState(new RecoveringState(Outcome.DFU_MODE_TIMEOUT, upgradeContext));
                    }
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                case device_disconnected:
                    ignoreEvent(event);
                    return null;
                // Stored under the lock and kept until ReadyState clears them. Every later send*
                // helper reads them from here.
                case nordic_characteristic_received:
                    BTLECharacteristic.Type controlCharacteristic = (BTLECharacteristic.Type) args[0];
                    BTLECharacteristic.Type packetCharacteristic = (BTLECharacteristic.Type) args[1];
                    synchronized (state) {
                        state.controlCharacteristic = controlCharacteristic;
                        state.packetCharacteristic = packetCharacteristic;
                    }
                    return null;
                // The size is the image without its two CRC bytes. If characteristics are known,
                // start-DFU goes to the control characteristic and then the 4-byte size to the
                // packet characteristic. Otherwise dfuMisses rises: misses 1 to 5 resend go-to-DFU
                // and repeat the restart cycle, and the sixth miss ends with DFU_MODE_FAILED,
                // reported as DEVICE_NO_DFU_MODE.
                case device_connected:
                    boolean dfuCharsKnown;
                    long size;
                    synchronized (state) {
                        dfuCharsKnown = state.controlCharacteristic != null;
                        size = upgradeContext.image.data.length;
                    }
                    log.ie(dfuCharsKnown, "dfuCharsDelivered", dfuCharsKnown);
                    if (dfuCharsKnown) {
                        sendStartDfu();
                        sendImageSize(size);
                        setState(new WaitCommandRspState(Packet.Type.DFUCPR_StartDfuPacket, upgradeContext));
                    } else {
                        upgradeContext.dfuMisses++;
                        // Retry going to DFU mode up to 5 times
                        if (upgradeContext.dfuMisses <= 5) {
                            log.e("not in DFU mode, restart procedure", upgradeContext.dfuMisses);
                            sendGoToDfuMode();
                            setState(new WaitCommandRspState(Packet.Type.FCPR_GoToDfuModePacket, upgradeContext));
                        } else {
                            log.e("not in DFU mode, max retries reached", upgradeContext.dfuMisses);
                            setState(new ReadyState(Outcome.DFU_MODE_FAILED, upgradeContext));
                        }
                    }
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
        @Override
        int downloadProgress() {
            return 100;
        }
        @Override
        int flashProgress() {
            return 0;
        }       
    }

    //***********************************************************************************************
    // FirmwareState - WRITING_DFU_PACKETS
    //***********************************************************************************************

    private class FlashingState extends UpgradeStep {
        /**
         * Last flash percentage reported to listeners. It starts at 0 and only changes in
         * timer_tick.
         */
        private int flashPercent;
        /**
         * Overrides the 1000 ms interval set by super, because each tick writes one chunk. At 20
         * bytes per 25 ms tick the best case is 800 bytes a second, so a 40,000-byte image needs
         * 2,000 ticks, at least 50 seconds.
         */
        public FlashingState(UpgradeContext upgradeContext) {
            super(upgradeContext, "FLASHING");
            log.i("setPollTimeMs", 25);
            poller.setPollTimeMs(25);
        }
        @Override
        public int flashProgress() {
            return flashPercent;
        }        
        @Override
        int downloadProgress() {
            return 100;
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // Each tick writes at most 20 bytes, and a 45-byte image goes out as 20, 20 and 5.
                // If the write cannot be queued, offset and remaining stay unchanged, so the same
                // chunk is tried again on the next tick.
                case timer_tick:
                    FirmwareImage image = upgradeContext.image;
                    if (image.remaining > 0) {
                        int count = image.remaining > 20 ? 20 : image.remaining;
                        byte[] packet = Arrays.copyOfRange(image.data, image.offset, image.offset + count);
                        if (!sendDfuData(packet)) {
                            return null;
                        }
                        image.offset += count;
                        image.remaining -= count;

                        // Notify of progress if it has changed
                        int progress = image.offset * 100 / image.data.length;
                        if (progress != flashPercent) {
                            flashPercent = progress;
                            notifyFirmwareFlashProgressChanged(flashPercent, false);
                        }
                    }

                    // Checked on every tick, including the one that wrote the last chunk, so the
                    // wait for the receive-image response starts without an extra tick. The new
                    // step's constructor brings the poller back to one-second counts.
                    if (image.remaining == 0) {
                        setState(new WaitCommandRspState(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, upgradeContext));
                    }
                    return null;
                case user_cancel:
                    setState(new RecoveringState(Outcome.CANCEL_FLASHING, upgradeContext));
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                // Success responses are only logged here, since completion is awaited in the next
                // step. A failure response from the device aborts into recovery with the _FLASH
                // outcomes.
                case command_response_received:
                    Packet packet = (Packet) args[0];
                    Packet.Type responseType = packet.getType();
                    switch (responseType) {
                        case DFUCPR_RecieveFirmwareImagePacket:
                            DFUCPR_RecieveFirmwareImagePacket dfucpr_receiveFwImgPkt = (DFUCPR_RecieveFirmwareImagePacket) packet;
                            if (dfucpr_receiveFwImgPkt.successfull()) {
                                logUnexpectedPacket(packet);
                            } else {
                                log.e("recieveFirmwareImage failed");
                                setState(new RecoveringState(Outcome.CMD_RECFWIMG_FAILED_FLASH, upgradeContext));
                            }
                            break;
                        case DFUCPR_StartDfuPacket:
                            DFUCPR_StartDfuPacket dfucpr_startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            if (dfucpr_startDfuPacket.successfull()) {
                                logUnexpectedPacket(packet);
                            } else {
                                log.e("startDfuPacket failed");
                                setState(new RecoveringState(Outcome.CMD_STARTDFU_FAILED_FLASH, upgradeContext));
                            }
                            break;
                        default:
                            logUnexpectedPacket(packet);
                            break;
                    }
                    return null;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;
                // Losing the device mid-flash goes to recovery. With the control characteristic
                // still set, recovery sends exit-DFU rather than a reboot.
                case device_disconnected:
                    setState(new RecoveringState(Outcome.DISCON_FLASHING, upgradeContext));
                    return null;
                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    //***********************************************************************************************
    // FirmwareState - WAITING_FOR_DFU_RESPONSE
    //***********************************************************************************************

    private class WaitCommandRspState extends UpgradeStep {
        /**
         * Response type this step waits for. The same class serves every command stage.
         * FCPR_GoToDfuModePacket leads to RESTARTING. DFUCPR_StartDfuPacket,
         * DFUCPR_InitDfuParamsPacket, FLASHING, DFUCPR_RecieveFirmwareImagePacket and
         * DFUCPR_ValidateFirmwarePacket follow in order, and a valid image leads to RECOVERING
         * with SUCCESS.
         */
        final Packet.Type expected;
        public WaitCommandRspState(Packet.Type expected, UpgradeContext upgradeContext) {
            super(upgradeContext, "WAIT_COMMAND_RSP-" + expected);
            this.expected = expected;
        }
        @Override
        int downloadProgress() {
            return 100;
        }        
        @Override int flashProgress() {
            return 0;
        }
        @Override
        FirmwareUpgradeResult handle(UpgradeEvent event, Object[] args) {
            switch (event) {
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case timer_tick:
                    // The count restarts with each new WaitCommandRspState, so each command gets
                    // its own 30-count budget. While waiting for the receive-image response, the
                    // request is sent again at counts 5, 10, 15, 20 and 25.
                    long counter = poller.getPollCountSec();
                    if ((counter % 5) == 0) {
                        log.i("Still WAIT_COMMAND_RSP", expected, "...");
                        // Resend the receive firmware image request every 5 seconds while waiting for its response
                        if (expected == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }
                    // Every timeout recovers with an outcome tied to the awaited response. A
                    // GoToDfuMode timeout has no control characteristic yet, so recovery reboots.
                    // A Validate timeout is reported as DEVICE_TIMEOUT once recovery ends.
                    if (counter >= 30) {
                        log.e("TIMEOUT");
                        switch (expected) {
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(Outcome.CMD_RECFWIMG_TIMEOUT, upgradeContext));
                                break;
                            case DFUCPR_StartDfuPacket:
                                setState(new RecoveringState(Outcome.CMD_STARTDFU_TIMEOUT, upgradeContext));
                                break;
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(Outcome.CMD_GOTODFU_TIMEOUT, upgradeContext));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new RecoveringState(Outcome.CMD_INITDFU_TIMEOUT, upgradeContext));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(Outcome.CMD_REPORTSIZE_TIMEOUT, upgradeContext));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(Outcome.CMD_VALIDATE_TIMEOUT, upgradeContext));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    return null;
                // Any awaited type leads to recovery with CANCEL_WAITING_RSP. The throw after the
                // switch is reached only if expected holds some other type.
                case user_cancel:
                    switch (expected) {
                        case DFUCPR_StartDfuPacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ValidateFirmwarePacket:
                        case DFUCPR_ReportReceivedSizePacket:
                            setState(new RecoveringState(Outcome.CANCEL_WAITING_RSP, upgradeContext));
                            return null;
                    }
                    throw new AssertionError("Unexpected command response");
                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;
                // Only the awaited type advances the attempt, and every other response is logged
                // and dropped.
                case command_response_received:
                    Packet packet = (Packet) args[0];
                    if (packet.isType(expected)) {
                        switch (expected) {
                            // Acceptance leads to RESTARTING. A refusal ends directly in READY
                            // with CMD_GOTODFU_FAILED, with no recovery step.
                            case FCPR_GoToDfuModePacket:
                                FCPR_GoToDfuModePacket gotoPacket = (FCPR_GoToDfuModePacket) args[0];
                                if (gotoPacket.successfull()) {
                                    setState(new RestartingState(upgradeContext));
                                } else {
                                    setState(new ReadyState(Outcome.CMD_GOTODFU_FAILED, upgradeContext));
                                }
                                break;
                            // On acceptance, init params go to the control characteristic and the
                            // two CRC bytes then go as a data write to the packet characteristic,
                            // before waiting for the init response. A refusal goes to recovery
                            // with CMD_STARTDFU_FAILED.
                            case DFUCPR_StartDfuPacket:
                                DFUCPR_StartDfuPacket startPacket = (DFUCPR_StartDfuPacket) args[0];
                                if (startPacket.successfull()) {
                                    sendInitDfuParams();
                                    byte[] crc = upgradeContext.image.crc;
                                    sendDfuData(crc);
                                    setState(new WaitCommandRspState(Packet.Type.DFUCPR_InitDfuParamsPacket, upgradeContext));
                                } else {
                                    log.e("startDfuPacket failed");
                                    setState(new RecoveringState(Outcome.CMD_STARTDFU_FAILED, upgradeContext));
                                }
                                break;
                            // Acceptance sends the receive-image request and hands over to
                            // FlashingState, whose ticks push the image. The device's answer to
                            // that request is awaited only after the last chunk.
                            case DFUCPR_InitDfuParamsPacket:
                                DFUCPR_InitDfuParamsPacket paramsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                                if (paramsPacket.successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(upgradeContext));
                                } else {
                                    log.e("initDfuParamsPacket failed");
                                    setState(new RecoveringState(Outcome.CMD_INITDFU_FAILED, upgradeContext));
                                }
                                break;
                            // Only logged; this response neither changes step nor resets the
                            // timeout count.
                            case DFUCPR_ReportReceivedSizePacket:
                                DFUCPR_ReportReceivedSizePacket sizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                                log.i(sizePacket);
                                break;
                            case DFUCPR_RecieveFirmwareImagePacket:
                                DFUCPR_RecieveFirmwareImagePacket receivePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                                if (receivePacket.successfull()) {
                                    log.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandRspState(Packet.Type.DFUCPR_ValidateFirmwarePacket, upgradeContext));
                                } else {
                                    log.e("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(Outcome.CMD_RECFWIMG_FAILED, upgradeContext));
                                }
                                break;
                            // Success leads to recovery with SUCCESS, which sends
                            // activate-and-reset. A CRC_ERROR code gives CMD_VALIDATE_CRC_FAILED,
                            // and any other failure gives CMD_VALIDATE_FAILED. Both reach
                            // listeners as DEVICE_ERROR.
                            case DFUCPR_ValidateFirmwarePacket:
                                DFUCPR_ValidateFirmwarePacket validatePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                                if (validatePacket.successfull()) {
                                    setState(new RecoveringState(Outcome.SUCCESS, upgradeContext));
                                } else {
                                    log.e(validatePacket);
                                    if (validatePacket.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(Outcome.CMD_VALIDATE_CRC_FAILED, upgradeContext));
                                    } else {
                                        setState(new RecoveringState(Outcome.CMD_VALIDATE_FAILED, upgradeContext));
                                    }
                                }
                                break;
                            default:
                                // All expected response types are handled above
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        logUnexpectedPacket(packet);
                    }
                    return null;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;
                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
                // A disconnect while waiting goes straight to READY with DISCON_WAITING_RSP,
                // without the recovery commands the timeout path sends.
                case device_disconnected:
                    switch (expected) {
                        case DFUCPR_StartDfuPacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ValidateFirmwarePacket:
                        case DFUCPR_ReportReceivedSizePacket:
                            setState(new ReadyState(Outcome.DISCON_WAITING_RSP, upgradeContext));
                            return null;
                    }
                    throw new AssertionError("Unexpected command response");
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    //***********************************************************************************************
    // Class methods
    //***********************************************************************************************

    public DisplaySection(Observer observer, BTLECharacteristic.Type type, Context context) {
        // Only a FIRMWARE_CONTROL_POINT helper is accepted, and any other type throws
        // AssertionError. The field initializers have already built state and poller when setState
        // installs the idle ReadyState, which sends no notification or analytics.
        super(observer, type);
        this.context = context;
        this.toggler = new BTLEToggler(context, 100, "FCP_HelperGen3-Toggler");
        if (type.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            setState(new ReadyState(new UpgradeContext()));
        } else {
            throw new AssertionError("Incorrect characterisitc type " + type);
        }
    }

    /**
     * The return value of dispatchEvent is dropped. ReadyState and RecoveringState ignore the
     * cancel, and the other steps each map it to their own CANCEL_ outcome.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        dispatchEvent(UpgradeEvent.user_cancel);
    }

    /**
     * Takes the same lock as dispatchEvent, so it waits for any event in progress and reads the
     * step installed after it: -1 while idle, otherwise 0 to 100.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (state) {
            return state.current.downloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        synchronized (state) {
            return state.current.flashProgress();
        }
    }

    /**
     * Null from a successfully started upgradeFirmware until ReadyState stores the attempt's final
     * result.
     */
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (state) {
            return state.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (state) {
            return state.current.isInProgress();
        }
    }

    /**
     * Connection callbacks become events, so each step decides what a connect or disconnect means;
     * in READY both are ignored.
     */
    @Override
    protected void onDeviceConnected() {
        dispatchEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        dispatchEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void clearListeners() {
        // NOOP
    }

    /**
     * Only the six DFU and firmware command responses reach the state machine, and every other
     * packet type is dropped without logging.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case DFUCPR_StartDfuPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case DFUCPR_ValidateFirmwarePacket:
            case FCPR_GoToDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
                log.i("processPacket", packet);
                dispatchEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
                break;
        }
    }

    /**
     * Both types are checked before dispatching, and a mismatch throws IllegalArgumentException. A
     * null controlCharacteristic or packetCharacteristic throws NullPointerException from equals.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type controlCharacteristic, BTLECharacteristic.Type packetCharacteristic) {
        log.i("setNordicDfuCharacteristic", controlCharacteristic, packetCharacteristic);
        if (!controlCharacteristic.equals(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        }
        if (!packetCharacteristic.equals(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        }
        dispatchEvent(UpgradeEvent.nordic_characteristic_received, controlCharacteristic, packetCharacteristic);
    }

    /**
     * The result comes from ReadyState.handle, or is UPGRADE_ALREADY_IN_PROGRESS from any other
     * step. Every step returns non-null for user_upgrade, so success() is always callable here. A
     * started attempt clears lastResult, and a refusal overwrites it: a second call during
     * flashing stores UPGRADE_ALREADY_IN_PROGRESS while the first attempt continues.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion version) {
        log.i("upgradeFirmware", version);
        FirmwareUpgradeResult result = dispatchEvent(UpgradeEvent.user_upgrade, version);
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    //***********************************************************************************************
    // Private helper methods
    //***********************************************************************************************

    private void logUnexpectedEvent(UpgradeEvent event) {
        log.e("Unexpected event", event);
    }

    private void logUnexpectedPacket(Packet packet) {
        log.e("Unexpected packet", packet);
    }

    private BTLECharacteristic.Type getControlCharacteristic() {
        synchronized (state) {
            return state.controlCharacteristic;
        }
    }

    private BTLECharacteristic.Type getPacketCharacteristic() {
        synchronized (state) {
            return state.packetCharacteristic;
        }
    }

    /**
     * Sole entry point into the steps. The state lock is held during handle, so poller ticks,
     * download callbacks, connection callbacks and public calls are processed one at a time.
     * setState takes the same lock again on the same thread, which Java monitors allow, so a
     * transition applies before the next event. Ticks are not logged because FlashingState
     * produces one every 25 ms.
     */
    private FirmwareUpgradeResult dispatchEvent(UpgradeEvent event, Object... args) {
        if (event != UpgradeEvent.timer_tick) {
            log.v("handleEvent", event);
        }
        FirmwareUpgradeResult result;
        synchronized (state) {
            result = state.current.handle(event, args);
        }
        return result;
    }

    private void ignoreEvent(UpgradeEvent event) {
        log.d("Ignoring event", event);
    }

    /**
     * Sends the activate-and-reset opcode on the stored control characteristic. RecoveringState
     * ignores the returned boolean.
     */
    private boolean sendActivateAndReset() {
        log.i("sendActivateAndReset");
        BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
        byte opcode = (byte) DFUCP_Packet.DFUCP_OpCode.ACTIVATE_AND_RESET;
        BTLEQueueResult result = executeWriteCommand(controlCharacteristic, opcode, Packet.Type.DFUCP_ActivateAndResetPacket);
        return result.success();
    }

    /**
     * Incremented once per data write and passed with it, so the first write carries 1. It is
     * never reset, so the numbering continues across attempts for the lifetime of this object.
     */
    private final AtomicInteger writeCounter = new AtomicInteger(0);

    /**
     * Writes to the stored packet characteristic. False means the write could not be queued, and
     * FlashingState then keeps its offset so the chunk is tried again.
     */
    private boolean sendDfuData(byte[] data) {
        BTLECharacteristic.Type packetCharacteristic = getPacketCharacteristic();
        BTLEQueueResult result = executeWriteCommand(packetCharacteristic, data, Packet.Type.DFU_DataPacket, writeCounter.incrementAndGet());
        if (result.success()) {
            return true;
        } else {
            log.e("sendDfuDataPacket executeWriteCommand returned", result);
            return false;
        }
    }

    /**
     * Takes the characteristic as a parameter rather than reading the stored one, so it also works
     * in READY and DOWNLOADING, where nothing is stored.
     */
    private boolean sendExitDfu(BTLECharacteristic.Type controlCharacteristic) {
        log.i("sendExitDfu - custom characteristic");
        byte opcode = (byte) DFUCP_Packet.DFUCP_OpCode.EXIT_DFU;
        BTLEQueueResult result = executeWriteCommand(controlCharacteristic, opcode, Packet.Type.DFUCP_ExitDfuPacket);
        return result.success();
    }

    /**
     * Uses the overload without a characteristic argument, so unlike the DFU commands it does not
     * depend on stored characteristics.
     */
    private boolean sendGoToDfuMode() {
        log.i("sendGoToNordicDfuModeRequest");
        BTLEQueueResult result = executeWriteCommand((byte) FCP_Packet.FCP_OpCode.GOTO_DFU_MODE, Packet.Type.FCP_GoToDfuModePacket);
        return result.success();
    }

    /**
     * Encodes the size as 4 bytes, least significant first. A 70,000-byte image (0x11170) becomes
     * 0x70, 0x11, 0x01, 0x00. The size comes from an array length, so it always fits in 32 bits.
     */
    private boolean sendImageSize(long size) {
        log.i("sendImageSize", size);
        byte[] bytes = new byte[4];
        bytes[0] = (byte) size;
        bytes[1] = (byte) (size >> 8);
        bytes[2] = (byte) (size >> 16);
        bytes[3] = (byte) (size >> 24);
        BTLECharacteristic.Type packetCharacteristic = getPacketCharacteristic();
        BTLEQueueResult result = executeWriteCommand(packetCharacteristic, bytes, Packet.Type.DFU_SizePacket);
        return result.success();
    }

    /**
     * Only the one request byte goes to the control characteristic; the CRC that follows it is
     * sent separately by the caller through sendDfuData.
     */
    private boolean sendInitDfuParams() {
        log.i("sendInitDfuParams");
        BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
        BTLEQueueResult result;
        byte data = DFUCPR_InitDfuParamsPacket.encodeRequest();
        result = executeWriteCommand(controlCharacteristic, data, Packet.Type.DFUCPR_InitDfuParamsPacket);
        return result.success();
    }

    private boolean sendRebootRequest() {
        log.i("sendRebootRequest");
        BTLEQueueResult result = executeWriteCommand((byte) FCP_Packet.FCP_OpCode.REBOOT, Packet.Type.FCP_RebootPacket);
        return result.success();
    }

    /**
     * Can run several times for one image, since WaitCommandRspState repeats it every 5 counts
     * until the response arrives or 30 counts pass.
     */
    private boolean sendReceiveFirmwareImage() {
        log.i("sendReceiveFirmwareImage");
        BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
        BTLEQueueResult result;
        byte data = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        result = executeWriteCommand(controlCharacteristic, data, Packet.Type.DFUCPR_RecieveFirmwareImagePacket);
        return result.success();
    }
    
    private boolean sendStartDfu() {
        log.i("sendStartDFU");
        BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
        BTLEQueueResult result;
        byte data = DFUCPR_StartDfuPacket.encodeRequest();
        result = executeWriteCommand(controlCharacteristic, data, Packet.Type.DFUCPR_StartDfuPacket);
        return result.success();
    }

    private boolean sendValidateFirmware() {
        log.i("sendValidateFirmware");
        BTLECharacteristic.Type controlCharacteristic = getControlCharacteristic();
        byte data = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        BTLEQueueResult result = executeWriteCommand(controlCharacteristic, data, Packet.Type.DFUCPR_ValidateFirmwarePacket);
        return result.success();
    }

    private void setLastResult(FirmwareUpgradeResult result) {
        synchronized (state) {
            state.lastResult = result;
        }
    }

    /**
     * The new step was built before this call, so its constructor's side effects, such as the
     * poller restart or a sent command, already happened while the old step was current. The old
     * step gets no exit call and is simply replaced.
     */
    private void setState(UpgradeStep newState) {
        synchronized (state) {
            state.current = newState;
        }
    }

    /**
     * The observer turns downloader callbacks into events for whichever step is current. CANCELLED
     * produces no event, so the cancel issued by ReadyState does not lead back into the state
     * machine. An error constant not listed throws AssertionError on the callback thread.
     */
    private Outcome startDownload(String url, File destFile, final UpgradeContext upgradeContext) {
        log.i("startDownload", url, destFile);
        AsyncFileDownload downloader = new AsyncFileDownload(url, destFile, context, new AsyncFileDownload.Observer() {
            @Override
            public void onDownloadProgressChanged(AsyncFileDownload download, int progressPercent) {
                log.i("onDownloadProgressChanged", progressPercent);
                dispatchEvent(UpgradeEvent.download_progress, progressPercent);
            }
            @Override
            public void onDownloadFailed(AsyncFileDownload download, AsyncDownload.AsyncDownloadError asyncDownloadError) {
                log.i("onDownloadFailed", asyncDownloadError);
                switch (asyncDownloadError) {
                    case CANCELLED:
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        dispatchEvent(UpgradeEvent.download_failed, Outcome.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        dispatchEvent(UpgradeEvent.download_failed, Outcome.DOWNLOAD_SERVER_ERR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + asyncDownloadError);
                }
            }
            @Override
            public void onDownloadComplete(AsyncFileDownload download, File file) {
                log.i("onDownloadComplete", file);
                dispatchEvent(UpgradeEvent.download_complete, file);
            }
        });
        // Only the first downloader is kept; one already set on the context is not replaced.
        if (upgradeContext.downloader == null) {
            upgradeContext.downloader = downloader;
        }
        // Only the start request is checked here. Later failures arrive through onDownloadFailed
        // as download_failed events.
        if (downloader.begin().success()) {
            return Outcome.SUCCESS;
        } else {
            log.e("startDownload the request to start download FAILED");
            return Outcome.DOWNLOAD_START_FAILED;
        }
    }

    /**
     * Splits the file into image and CRC: the last two bytes form the CRC and the rest is data. A
     * 1,026-byte file gives 1,024 data bytes, with the CRC taken from bytes 1,024 and 1,025. An
     * unreadable file or one of 0 to 2 bytes returns null, which both callers turn into
     * FW_FILE_ERROR.
     */
    private static FirmwareImage readFirmwareImage(File file) {
        log.i("readFirmwareData", file);
        byte[] bytes = FileHelper.readBytes(file);
        if ((bytes == null) || (bytes.length <= 2)) {
            log.e("readFirmwareData file read failed or file empty");
            return null;
        } else {
            final int crcOffset = bytes.length - 2;
            byte[] crc = new byte[2];
            crc[0] = bytes[crcOffset + 0];
            crc[1] = bytes[crcOffset + 1];
            log.i("readFirmwareData CRC", Convert.bytesToHexString(crc));
            byte[] data = Arrays.copyOfRange(bytes, 0, bytes.length - 2);
            return new FirmwareImage(data, crc);
        }
    }
}
