/*
 * Drives a device firmware upgrade over the firmware control point as a state machine. It moves
 * from ready through an optional download of the firmware file, then for some products a restart
 * that waits for the device to reconnect and possibly reconfirm, then an init transfer handshake,
 * then a chunked flash that ends in a reboot request. Public calls, connection callbacks, incoming
 * packets, download callbacks, confirmation callbacks and a one-second poller all funnel into
 * handleEvent, which runs the current state's handler under the sharedState monitor. States change
 * only through setState. Every exit from an active upgrade goes through gotoReadyState, which
 * clears the shared upgrade data, records the result and releases the exclusive device mode taken
 * when the upgrade began.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A class to handle all the firmware upgrade related packets and state in a generic manner.
 */
class FirmwareUpgradeHelperGen2 extends FCP_Helper {

    /**
     * setState switches this logger's prefix to the current state's name, so each log line shows
     * which state emitted it.
     */
    private final Logger log = new Logger("FCP_HelperGen2");

    /**
     * Used to locate the firmware download file, to build the download and the toggler, and to
     * report analytics.
     */
    private final Context context;

    /**
     * Used only after a successful end transfer, where toggleOffOn is called on it.
     */
    private final BTLEToggler toggler;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // State Machine
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // State shared between the state machine and the public methods, guarded by its own monitor
    private class SharedState {
        /**
         * Starts as a ReadyState, so a fresh helper reports no upgrade in progress and -1 progress
         * even before the constructor calls setState.
         */
        UpgradeState                            state       = new ReadyState();

        // *** FIRMWARE DEVICE DATA ***
        FCPR_ReadDeviceInfoPacket               deviceInfoPacket;
        /**
         * Source of the current A/B firmware location; while it is null, currentFirmwareLocation
         * reports UNKNOWN and prepareRestart refuses the upgrade.
         */
        FirmwareRevisionPacket                  revisionPacket;

        // *** FIRMWARE UPGRADE DATA ***
        AsyncFileDownload                       download;
        /**
         * Non-null means an upgrade has claimed the prepared image. prepareRestart sets it only
         * when it is null and gotoReadyState clears it, so at most one image is in use.
         */
        WBFirmware                              firmware;
        /**
         * Counts failed init transfer responses; only gotoReadyState resets it to zero.
         */
        int                                     retryCount;

        // *** FIRMWARE RESULT DATA ***
        FirmwareUpgradeResult                   lastResult;
    }

    // Ticks every second while the current state reports inProgress, feeding timer_tick events into the state
    // machine so the states can do their own timer based checks.
    private final RunPoller                     poller = RunPoller.main(1000, "FCP_HelperGen2", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Goes through handleEvent, so each tick waits for
                                                        // the sharedState monitor and never runs a state
                                                        // handler at the same time as another event.
                                                        handleEvent(FirmwareEvent.timer_tick);
                                                    }
                                                });

    /**
     * Its monitor serializes all state handlers and guards every field inside. Handlers re-enter
     * it through setState and gotoReadyState, which Java's reentrant monitors allow.
     */
    private final SharedState                   sharedState = new SharedState();

    /**
     * The passed packets seed the cached device info and firmware revision; processPacket replaces
     * them when newer packets arrive.
     */
    public FirmwareUpgradeHelperGen2(Observer observer, Type charType, Context context,
            FCPR_ReadDeviceInfoPacket deviceInfoPacket, FirmwareRevisionPacket revisionPacket) {
        super(observer, charType);

        this.context = context;
        // Created before the characteristic type check, so the toggler already exists when the
        // constructor goes on to throw.
        this.toggler = new BTLEToggler(this.context, 1000);

        // Only the firmware control point characteristic is accepted; any other type fails
        // construction with an AssertionError.
        if (!charType.equals(Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characteristic type " + charType);
        }

        sharedState.deviceInfoPacket = deviceInfoPacket;
        sharedState.revisionPacket   = revisionPacket;

        // sharedState already holds a ReadyState, so setState sees the same class and keeps the
        // existing instance. It leaves the poller untouched and only delivers entry, which
        // ReadyState answers with null.
        setState(new ReadyState());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FirmwareUpgrade
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");

        // Each state decides what cancel means. DownloadState cancels the download;
        // InitFlashState, FlashState and ConfirmConnectionState also send a reboot request;
        // RestartState only fails the upgrade; ReadyState ignores it.
        handleEvent(FirmwareEvent.user_cancel);
    }

    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (this.sharedState) {
            // ReadyState reports -1, DownloadState its last reported percentage, and every later
            // state 100 because the file is already in hand.
            return this.sharedState.state.downloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgress() {
        synchronized (this.sharedState) {
            // Reports -1 in ReadyState, the last data packet percentage in FlashState, and 0 in
            // every other state.
            return this.sharedState.state.flashProgress();
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (this.sharedState) {
            // Null after a successful upgradeFirmware call until gotoReadyState stores the final
            // outcome; a failed call stores its result at once.
            return this.sharedState.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (this.sharedState) {
            // Only ReadyState returns false; every other state inherits true from UpgradeState.
            return sharedState.state.inProgress();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void clearListeners() {
        // Nothing
    }

    @Override
    protected void onDeviceConnected() {
        log.i("onDeviceConnected");
        // Only RestartState acts on this, moving toward init. DownloadState and ReadyState ignore
        // it, and the other states log it as unexpected.
        handleEvent(FirmwareEvent.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        // Fails the upgrade in DownloadState, InitFlashState, FlashState and
        // ConfirmConnectionState. RestartState ignores it while waiting through the restart, and
        // ReadyState ignores it too.
        handleEvent(FirmwareEvent.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // The three transfer responses are passed to the state machine as args[0]. Device info and
        // revision packets only refresh the cached copies used by sendInitTransferRequest and
        // currentFirmwareLocation, and any other type is dropped.
        switch (packet.getType()) {
            case FCPR_InitDataTansferPacket:
                log.v("processPacket", packet);
                handleEvent(FirmwareEvent.init_transfer_req_rsp, packet);
                break;

            case FCP_PacketResponsePacket:
                log.v("processPacket", packet);
                handleEvent(FirmwareEvent.data_packet_req_rsp, packet);
                break;

            case FCPR_EndTransferPacket:
                log.v("processPacket", packet);
                handleEvent(FirmwareEvent.end_transfer_req_rsp, packet);
                break;

            case FCPR_ReadDeviceInfoPacket:
                synchronized (this.sharedState) {
                    // Stored without going through the state machine, so the next init transfer
                    // request encodes this packet.
                    this.sharedState.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;

            case FirmwareRevisionPacket:
                synchronized (this.sharedState) {
                    this.sharedState.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            default:
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // State Machine
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        // Every state returns a non-null result for user_upgrade, so result.success() below can be
        // read directly.
        final FirmwareUpgradeResult result = handleEvent(FirmwareEvent.user_upgrade, firmwareVersion);

        // A started upgrade clears lastResult, so getLastFirmwareResult shows null until
        // gotoReadyState records the final outcome. A refusal such as BUSY or
        // UPGRADE_ALREADY_IN_PROGRESS is stored straight away, replacing any earlier result.
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }

        return result;
    }

    /**
     * Inputs to the state machine. Each state's switch lists every constant, so its default
     * AssertionError is reached only if a constant is added without being handled there.
     */
    private enum FirmwareEvent {
        /**
         * setState delivers this to the state it is given; every state returns null for it.
         */
        entry,

        // Received from the public API
        user_upgrade, user_cancel,

        // Received from connection callbacks and the poller
        device_connected, device_disconnected,
        /**
         * Sent by the poller, which setState runs only while the current state reports inProgress.
         */
        timer_tick,

        // Received from ConfirmConnectionListener.onConfirmationProcedureStateChange
        confirmation_accepted, confirmation_failed,

        // Received from AsyncFileDownload.Observer
        download_complete, download_failed, download_progress,

        // Received from processPacket
        init_transfer_req_rsp, data_packet_req_rsp, end_transfer_req_rsp,
    }

    /**
     * Base class for the states. Handlers run with the sharedState monitor held, and their result
     * matters only to upgradeFirmware and cancelFirmwareUpgrade, so most events return null.
     */
    private abstract class UpgradeState {
        abstract FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args);
        public abstract int downloadProgress();
        public abstract int flashProgress();
        @Override
        public abstract String toString();

        /**
         * Drives the poller: setState restarts it when entering a state that returns true and
         * stops it otherwise.
         */
        public boolean inProgress() {
            return true;
        }
    }

    /**
     * The required File has not been downloaded yet so we are attempting to download it.
     * <p>
     * Once downloaded we will proceed to init the device.
     */
    private class DownloadState extends UpgradeState {
        /**
         * Updated only when the reported percentage changes, so repeated callbacks with the same
         * value send no notification.
         */
        private int downloadPercent = 0;

        @Override
        public int downloadProgress() {
            return downloadPercent;
        }

        @Override
        public int flashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                case timer_tick:
                    // Logs a heartbeat on every fifth second of the poll count; no timeout applies
                    // while downloading.
                    if ((poller.getPollCountSec() % 5) == 0) log.i("Still DOWNLOADING...");
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel: {
                    AsyncFileDownload download;
                    synchronized (sharedState) {
                        download = sharedState.download;
                    }
                    // If the download then reports CANCELLED, the observer in startDownload
                    // ignores it, so the transition below is the only one.
                    download.cancel();

                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    // Unlike the other states, the cancel result is returned here;
                    // cancelFirmwareUpgrade discards it.
                    return FirmwareUpgradeResult.USER_CANCELLED;
                }
                case download_progress: {
                    // args[0] is the Integer passed by onDownloadProgressChanged. For example, 40
                    // after 35 notifies once with 40, and a second 40 is dropped.
                    final int percentDownloaded = (Integer) args[0];
                    if (percentDownloaded != this.downloadPercent) {
                        this.downloadPercent = percentDownloaded;
                        notifyFirmwareDownloadProgressChanged(this.downloadPercent, false);
                    }
                    return null;
                }
                case download_complete: {
                    final File firmwareFile = (File) args[0];
                    synchronized (sharedState) {
                        // Cleared before prepareRestart, so a later gotoReadyState has no finished
                        // download to cancel.
                        sharedState.download = null;
                    }
                    // Parses the file and claims it as the shared firmware. It returns
                    // DEVICE_CONNECTION_ERROR if the observer is not connected at this moment.
                    final FirmwareUpgradeResult res = prepareRestart(firmwareFile);
                    if (res.success()) {
                        this.downloadPercent = 100;
                        notifyFirmwareDownloadProgressChanged(this.downloadPercent, true);

                        // Products reporting isRflkt go straight to the init handshake; others are
                        // interrupted and wait in RestartState for the reconnect.
                        boolean isRFLKT = getObserver().getProductType().isRflkt();
                        if (isRFLKT) {
                            sendInitTransferRequest();
                            setState(new InitFlashState());
                        } else {
                            postInterupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            // Resets the shown flash progress to 0 before waiting for the restart.
                            notifyFirmwareFlashProgressChanged(0, false);
                            setState(new RestartState());
                        }

                        return null;
                    } else {
                        log.e("prepareRestart FAILED", res);
                        notifyFirmwareUpgradeFailed(res);
                        gotoReadyState(res);
                        return null;
                    }
                }
                case download_failed: {
                    // args[0] is the result already mapped from the download error by
                    // onDownloadFailed.
                    final FirmwareUpgradeResult reason = (FirmwareUpgradeResult) args[0];
                    notifyFirmwareUpgradeFailed(reason);
                    gotoReadyState(reason);
                    return null;
                }
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    // Packet responses and confirmation results mean nothing before the firmware
                    // is prepared, so they are only logged.
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    /**
     * The required File is loaded and ready and an init transfer request has been sent, we are waiting for the
     * device to accept it (retrying a few times) before starting to send the data.
     */
    private class InitFlashState extends UpgradeState {
        @Override
        public int downloadProgress() {
            return 100;
        }

        @Override
        public int flashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                case timer_tick:
                    if ((poller.getPollCountSec() % 5) == 0) log.i("Still INITIALIZING FLASH...");
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // Asks the device to reboot before the upgrade is abandoned.
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                case init_transfer_req_rsp: {
                    // args[0] is the response packet forwarded by processPacket.
                    final FCPR_InitDataTansferPacket packet = (FCPR_InitDataTansferPacket) args[0];

                    final WBFirmware f;

                    synchronized (sharedState) {
                        // prepareRestart set this before the first init request was sent, so it is
                        // non-null here.
                        f = sharedState.firmware;
                    }

                    if (packet.successfull()) {
                        log.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");

                        // When the device reports a bootloader command version, it is stored on
                        // the shared firmware before the first data packet is encoded.
                        if (packet.isBootloaderCommandVersionKnown()) {
                            log.i("setBootloadCommandVersion", packet.getBootloaderCommandVersion());
                            f.setBootloadCommandVersion(packet.getBootloaderCommandVersion());
                        }

                        // Only an explicit report of no encryption support aborts; when support is
                        // unknown the flash goes ahead.
                        if (packet.isSupportsEncryptionKnown() && !packet.isSupportsEncryption()) {
                            log.e("device does not support encrypted firmware");
                            postInterupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                            notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        } else {
                            // The first data packet is sent here. FlashState sends each later one
                            // when the device answers the previous one.
                            sendDataPacket(f);
                            setState(new FlashState());
                        }
                    } else {
                        // Try again sending the packet
                        synchronized (sharedState) {
                            // The counter is raised before the check. The first and second failed
                            // responses resend, and the third (retryCount 3 > 2) gives up, so at
                            // most three init requests go out per upgrade.
                            sharedState.retryCount++;

                            if (sharedState.retryCount > 2) {
                                // tried to many times, give up
                                log.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                            } else {
                                // try to send again
                                log.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // Restarts the poller for the new attempt; setState is not called,
                                // because the state stays the same.
                                poller.restart();
                            }
                        }
                    }

                    return null;
                }
                case end_transfer_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case data_packet_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    /**
     * The device accepted the init transfer request, now we actually need to send the firmware, parsing and
     * sending chunks.
     * <p>
     * Once the device reports the end of the transfer, a reboot is requested and we return to ready.
     */
    private class FlashState extends UpgradeState {
        /**
         * Last percentage sendDataPacket returned for a data packet; 0 until the first one.
         */
        private int flashPercent = 0;

        @Override
        public int downloadProgress() {
            return 100;
        }

        @Override
        public int flashProgress() {
            return flashPercent;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                case timer_tick:
                    if ((poller.getPollCountSec() % 5) == 0) log.i("Still FLASHING...");
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                case data_packet_req_rsp: {
                    WBFirmware f;
                    synchronized (sharedState) {
                        f = sharedState.firmware;
                    }
                    // One packet is in flight at a time: each data packet response sends the next
                    // chunk. Once the firmware has no data left, further responses are only logged
                    // and completion waits for end_transfer_req_rsp.
                    if (f.hasDataToSend()) {
                        final Integer percentSent = sendDataPacket(f);
                        // Non-data opcodes return null and leave the percentage alone; for
                        // example, a block start packet sent at 42 keeps 42.
                        if ((percentSent != null) && (percentSent != this.flashPercent)) {
                            this.flashPercent = percentSent;
                            notifyFirmwareFlashProgressChanged(this.flashPercent, false);
                        }
                    } else {
                        log.i("firmware has no more data");
                    }
                    return null;
                }
                case end_transfer_req_rsp: {
                    final FCPR_EndTransferPacket packet = (FCPR_EndTransferPacket) args[0];

                    // The reboot request goes out whether or not the device reports success.
                    sendRebootRequest();

                    if (packet.successfull()) {
                        // The elapsed time comes from the poller count, which setState restarted
                        // on entering FlashState.
                        GoogleAnalytics.firmwareUpgradeTime(context, getObserver().getProductType(), poller.getPollCountMs());
                        notifyFirmwareFlashProgressChanged(100, true);
                        toggler.toggleOffOn(1000);
                        // SUCCESS becomes lastResult and exclusive mode is released, exactly as on
                        // a failure.
                        gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                    } else {
                        log.e("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    return null;
                }
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "FLASH";
        }
    }

    /**
     * The device has been interrupted and we are waiting for it to reconnect.
     * If the target device requires reconfirmation, it is requested and we move to ConfirmConnectionState,
     * otherwise we proceed directly to InitFlashState. Times out after 30 seconds.
     */
    private class RestartState extends UpgradeState {
        @Override
        public int downloadProgress() {
            return 100;
        }

        @Override
        public int flashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected: {
                    // The device connected, if this requires reconfirmation request it, otherwise proceed to init
                    final ConfirmConnection cp = (ConfirmConnection)
                            getObserver().getCurrentCapability(Capability.CapabilityType.ConfirmConnection);

                    if (cp != null) {
                        // this capability needs reconfirmation, request it
                        releaseExclusive(true);
                        // The listener is added before requestReconfirmation so no state change
                        // from the request is missed. The releaseExclusive(true) above throws
                        // AssertionError if the release fails.
                        cp.addListener(connectionListener);
                        cp.requestReconfirmation();
                        setState(new ConfirmConnectionState());
                    } else {
                        // skip confirm to init
                        sendInitTransferRequest();
                        // Without the capability, the init request is sent while still holding the
                        // exclusive mode taken in ReadyState.
                        setState(new InitFlashState());
                    }
                    return null;
                }
                case device_disconnected:
                    // A disconnect is expected while the device restarts, so it does not fail the
                    // upgrade.
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case timer_tick: {
                    // The count runs from when setState restarted the poller on entering this
                    // state. At 30 or more the upgrade fails with DEVICE_CONNECTION_ERROR, and
                    // each multiple of 5 logs a heartbeat.
                    final long s = poller.getPollCountSec();
                    if ((s % 5) == 0) log.i("Still RESTARTING...");
                    if (s >= 30) {
                        log.e("TIMEOUT");
                        notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        return null;
                    } else {
                        return null;
                    }
                }
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    // Unlike InitFlashState, FlashState and ConfirmConnectionState, no reboot
                    // request is sent when cancelling from here.
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:

                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * If the target device require Reconfirmation we are in this loop, waiting for the reconfirmation to be completed,
     * if everything is OK, proceed to init.
     */
    private class ConfirmConnectionState extends UpgradeState {
        @Override
        public int downloadProgress() {
            return 100;
        }

        @Override
        public int flashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                case timer_tick:
                    if ((poller.getPollCountSec() % 5) == 0) log.i("Still RECONFIRMING_CONNECTION...");
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                case confirmation_accepted: {
                    // Takes back the exclusive mode released in RestartState, asserting success,
                    // before the init request is written.
                    requestExclusive(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    return null;
                }
                case confirmation_failed:
                    // Reached for both FAILED and REJECTED from connectionListener.
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }
    }

    /**
     * No upgrade in progress
     */
    private class ReadyState extends UpgradeState {
        @Override
        public int downloadProgress() {
            // -1 for both progress values signals that no upgrade is running.
            return -1;
        }

        @Override
        public int flashProgress() {
            return -1;
        }

        @Override
        public boolean inProgress() {
            return false;
        }

        @Override
        FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
            switch (event) {
                case entry:
                    return null;
                case device_connected:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case device_disconnected:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case confirmation_failed:
                case timer_tick:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:

                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case user_cancel:
                case confirmation_accepted:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case user_upgrade: {
                    // Takes exclusive mode without asserting. If it cannot be had, the call
                    // returns BUSY and no state or shared data changes.
                    if (requestExclusive(false)) {
                        final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                        // The file's expected local location; if a file already exists there, the
                        // download is skipped.
                        File firmwareFile = firmwareVersion.getDownloadFile(context, FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        if (firmwareFile.isFile()) {
                            // With the file already on disk, this path matches DownloadState's
                            // handling of download_complete.
                            FirmwareUpgradeResult initRes = prepareRestart(firmwareFile);
                            if (initRes.success()) {
                                notifyFirmwareDownloadProgressChanged(100, true);

                                boolean isRFLKT = getObserver().getProductType().isRflkt();
                                if (isRFLKT) {
                                    sendInitTransferRequest();
                                    setState(new InitFlashState());
                                } else {
                                    postInterupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                    notifyFirmwareFlashProgressChanged(0, false);
                                    setState(new RestartState());
                                }
                            } else {
                                log.e("prepareRestart FAILED", initRes);
                                // gotoReadyState stores the failure and releases the exclusive
                                // mode just taken; setState keeps the current ReadyState instance.
                                gotoReadyState(initRes);
                            }
                            return initRes;
                        } else {
                            final String url = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                            // On failure, gotoReadyState also cancels and clears any download that
                            // startDownload stored.
                            FirmwareUpgradeResult startDownloadRes = startDownload(url, firmwareFile);
                            if (startDownloadRes.success()) {
                                setState(new DownloadState());
                            } else {
                                log.e("startDownload FAILED", startDownloadRes);
                                gotoReadyState(startDownloadRes);
                            }
                            return startDownloadRes;
                        }
                    } else {
                        return FirmwareUpgradeResult.BUSY;
                    }
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }

        @Override
        public String toString() {
            return "READY";
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // ConfirmConnection
    //////////////////////////////////////////////////////////////////////////////////////////////

    private final ConfirmConnection.Listener connectionListener = new ConfirmConnection.Listener() {
        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state,
                                                       ConfirmConnection.Error error) {
            log.i("onConfirmationProcedureStateChange", state, error);

            // Maps ACCEPTED to confirmation_accepted and both FAILED and REJECTED to
            // confirmation_failed; the waiting states are ignored.
            switch (state) {
                case ACCEPTED:
                    handleEvent(FirmwareEvent.confirmation_accepted);
                    break;

                case FAILED:
                case REJECTED:
                    handleEvent(FirmwareEvent.confirmation_failed);
                    break;

                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;

                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        @Override
        public void onUserAccept() {
            // Nothing
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private FirmwareUpgradeResult prepareRestart(File firmwareFile) {
        // Turns a local file into the shared firmware image. It checks the connection, targets the
        // other A/B side, parses the package for that side, prefers the encrypted image, then
        // claims and rewinds it. Every early failure returns its own result and leaves the shared
        // state unchanged.
        log.i("prepareRestart", firmwareFile);

        if (!currentObserver().isConnected()) {
            log.e("prepareRestart device is not connected");
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        final FirmwareLocation currentLocation = currentFirmwareLocation();
        // The new image targets the side not currently running; any target other than A_SIDE or
        // B_SIDE is rejected below.
        final FirmwareLocation targetLocation  = currentLocation.opposite();
        final boolean aSide;

        switch (targetLocation) {
            case A_SIDE:
                aSide = true;
                break;
            case B_SIDE:
                aSide = false;
                break;
            case UNKNOWN:
            default: {
                log.e("prepareRestart invalid target firmware location", targetLocation);
                return FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }
        }

        // aSide selects which side the package is built for; a null package means the file could
        // not be parsed.
        final WBFirmwarePackage wbfp = WBFirmwarePackage.fromFile(firmwareFile, aSide);
        if (wbfp == null) {
            log.e("prepareRestart package creation from file FAILED", firmwareFile);
            return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        } else {
            log.i("upgradeFirmware package creation from file OK", targetLocation);

            WBFirmware f = wbfp.getFirmwareEncrypted(); // prefer encrypted over plain

            if (f == null) {
                log.e("prepareRestart encrypted not found, using plain");
                f = wbfp.getFirmwarePlain();
            }

            if (f == null) {
                log.e("prepareRestart neither encrypted not plain firmware found");
                return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
            } else {
                final boolean claim;
                synchronized (sharedState) {
                    // The null check and the store happen under one lock, so two concurrent calls
                    // cannot both claim; the loser gets UPGRADE_ALREADY_IN_PROGRESS.
                    claim = sharedState.firmware == null;

                    if (claim) {
                        sharedState.firmware = f;
                    }
                }

                if (claim) {
                    f.resetCodePointer(); // so we can send it again
                    return FirmwareUpgradeResult.SUCCESS;
                } else {
                    log.e("prepareRestart firmware procedure already in progress");
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
            }
        }
    }

    /**
     * Reads the location from the cached revision packet and falls back to UNKNOWN when no packet
     * has been received.
     */
    private FirmwareLocation currentFirmwareLocation() {
        final FirmwareLocation currentLocation;
        synchronized (sharedState) {
            if (sharedState.revisionPacket != null) {
                currentLocation = sharedState.revisionPacket.getCurrentFirmwareLocation();
            } else {
                log.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                currentLocation = FirmwareLocation.UNKNOWN;
            }
        }

        return currentLocation;
    }

    /**
     * Returns getObserver unchanged.
     */
    private Observer currentObserver() {
        return getObserver();
    }

    /**
     * Ends any upgrade. It switches to ReadyState first so the poller stops, then clears the
     * firmware, download and retry count and stores res as lastResult. It then cancels any pending
     * download, reports res to analytics and releases exclusive mode without asserting, since a
     * failed confirmation leaves it already released.
     */
    private void gotoReadyState(FirmwareUpgradeResult res) {
        log.ie(res.success(), "gotoReadyState", res);

        setState(new ReadyState());

        AsyncFileDownload download;

        synchronized (sharedState) {
            sharedState.firmware = null;
            download = sharedState.download;
            sharedState.download = null;
            sharedState.lastResult = res;
            sharedState.retryCount = 0;
        }

        // The download is taken out and cleared inside the lock and cancelled after that block, so
        // a second call finds nothing to cancel.
        if (download != null) download.cancel();

        GoogleAnalytics.firmwareUpgradeResultCp(context, getObserver().getProductType(), res.name());

        releaseExclusive(false);
    }

    /**
     * Single entry point to the state machine. The current state is read and its handler run while
     * the monitor is held, so the next event sees any transition this one makes. timer_tick is
     * left out of the verbose log so it does not write a line every second.
     */
    private FirmwareUpgradeResult handleEvent(FirmwareEvent event, Object... args) {
        synchronized (sharedState) {
            if (event != FirmwareEvent.timer_tick) {
                log.v("handleEvent", event, "in", this.sharedState.state);
            }
            return sharedState.state.handleEvent(event, args);
        }
    }

    /**
     * With assertSuccess true, a failed release throws AssertionError; otherwise the outcome is
     * only logged and returned.
     */
    private boolean releaseExclusive(boolean assertSuccess) {
        final BTLEDevice device = getCpObserver().getBtleDevice();

        final boolean ok = device.releaseExclusiveMode("FCP_HelperGen2");
        log.ie(ok, "releaseExclusiveMode assert=", assertSuccess, "ok=", ok);

        if (assertSuccess && !ok) {
            throw new AssertionError();
        }

        return ok;
    }

    private boolean requestExclusive(boolean assertSuccess) {
        final BTLEDevice device = getCpObserver().getBtleDevice();

        final boolean ok;

        // Products reporting isRflkt also claim the display control point along with the firmware
        // control point.
        if (currentObserver().getProductType().isRflkt()) {
            ok = device.requestExclusiveMode("FCP_HelperGen2",
                    Type.FIRMWARE_CONTROL_POINT, Type.DISPLAY_CONTROL_POINT);
        } else {
            ok = device.requestExclusiveMode("FCP_HelperGen2",
                    Type.FIRMWARE_CONTROL_POINT);
        }

        log.ie(ok, "requestExclusiveMode assert=", assertSuccess, "ok=", ok);

        if (assertSuccess && !ok) {
            throw new AssertionError();
        }

        return ok;
    }

    /**
     * Encodes the firmware's next packet and writes the encoded bytes. It returns the block
     * percentage for a data packet and null for any other opcode.
     */
    private Integer sendDataPacket(WBFirmware f) {
        Integer percentSent = null;

        // 20 bytes is the capacity given to encodeDataPacket; only the bytes it writes, up to the
        // buffer position, are sent.
        ByteBuffer data       = ByteBuffer.allocate(20);
        byte       opcodeByte = f.encodeDataPacket(data);
        int        opcode     = opcodeByte;

        switch (opcode) {
            case FCP_OpCode.DATA_PACKET:
                // Falls through, so data packets are written the same way as block and end
                // packets.
                percentSent = f.blockPercent();
                // falls through
            case FCP_OpCode.END_TRANSFER:
            case FCP_OpCode.DATA_BLOCK_START:
            case FCP_OpCode.DATA_BLOCK_END: {
                // Copies bytes 0 to position minus one; for example, a packet that filled 12 bytes
                // leaves position 12 and sends a 12-byte array.
                byte[] dataBytes = new byte[data.position()];
                data.position(0);
                for (int i = 0; i < dataBytes.length; i++) dataBytes[i] = data.get();
                executeWriteCommand(dataBytes, Packet.Type.FCP_DataPacket);
                break;
            }
            default:
                // Nothing is written for this opcode, and null is returned.
                log.e("sendDataPacket unexpected opcode", opcode, opcodeByte);
                break;
        }

        return percentSent;
    }

    /**
     * Builds the init transfer request from the firmware's base address and encryption byte plus
     * the cached device info. It needs sharedState.firmware set, which prepareRestart does on
     * every path that reaches this call.
     */
    private void sendInitTransferRequest() {
        log.i("sendInitTransferRequest");
        final FCPR_ReadDeviceInfoPacket deviceInfo;
        final WBFirmware f;

        synchronized (sharedState) {
            deviceInfo = sharedState.deviceInfoPacket;
            f = sharedState.firmware;
        }

        byte[] deviceInfoBamBytes = FCPR_InitDataTansferPacket.encodeRequest(
                f.ulBaseAddress(),
                f.getEncryptedByte(),
                deviceInfo);
        executeWriteCommand(deviceInfoBamBytes, Packet.Type.FCPR_InitDataTansferPacket);
    }

    private void sendRebootRequest() {
        log.i("sendRebootRequest");
        // Writes the single REBOOT opcode byte.
        executeWriteCommand((byte) FCP_OpCode.REBOOT, Packet.Type.FCP_RebootPacket);
    }

    /**
     * Called only by upgradeFirmware; gotoReadyState writes lastResult directly inside its own
     * lock.
     */
    private void setLastResult(FirmwareUpgradeResult res) {
        synchronized (sharedState) {
            this.sharedState.lastResult = res;
        }
    }

    /**
     * Replaces the state only when the new one is of a different class. For example, ReadyState to
     * ReadyState keeps the old instance and leaves the poller alone. On a change it retags the log
     * and restarts or stops the poller according to inProgress, and entry is then delivered to the
     * argument either way.
     */
    private void setState(UpgradeState state) {
        boolean changed = false;

        synchronized (this.sharedState) {
            UpgradeState prevState = this.sharedState.state;

            if (!this.sharedState.state.getClass().equals(state.getClass())) {
                changed                = true;
                this.sharedState.state = state;
            }

            if (changed) {
                log.i("setState", prevState, ">>", state);
                log.setPrefix(state.toString());

                if (state.inProgress()) {
                    poller.restart();
                } else {
                    poller.stop();
                }
            }

            state.handleEvent(FirmwareEvent.entry);
        }
    }

    private FirmwareUpgradeResult startDownload(String downloadUrl, File firmwareFile) {
        // Creates the download with an observer that turns its callbacks into state machine
        // events, claims the single download slot in sharedState, then begins it. A failed begin
        // returns DOWNLOAD_SERVER_ERROR, and the stored download stays for gotoReadyState to
        // cancel.
        log.i("startDownload", downloadUrl, firmwareFile);

        final AsyncFileDownload download = new AsyncFileDownload(downloadUrl, firmwareFile, context,
                new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(AsyncFileDownload download, File file) {
                        log.i("onDownloadComplete", file);
                        // The file is passed as args[0], which DownloadState hands to
                        // prepareRestart.
                        handleEvent(FirmwareEvent.download_complete, file);
                    }

                    @Override
                    public void onDownloadFailed(AsyncFileDownload download,
                                                 AsyncDownloadError error) {
                        log.i("onDownloadFailed", error);
                        // SERVER_ERROR maps to DOWNLOAD_SERVER_ERROR, and both connection errors
                        // and timeouts map to DOWNLOAD_CONNECTION_ERROR. CANCELLED follows a
                        // cancel from user_cancel or gotoReadyState, which have already left the
                        // download state.
                        switch (error) {
                            case SERVER_ERROR:
                                handleEvent(FirmwareEvent.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                                break;
                            case CONNECTION_ERROR:
                            case CONNECTION_TIMEOUT:
                                handleEvent(FirmwareEvent.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                                break;
                            case CANCELLED:
                                // Ignore, this was expected
                                break;
                            default:
                                throw new AssertionError("Unexpected enum constant " + error);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload download,
                                                          int progressPercent) {
                        log.i("onDownloadProgressChanged", progressPercent);
                        // Every callback is forwarded; DownloadState drops values equal to the
                        // last one.
                        handleEvent(FirmwareEvent.download_progress, progressPercent);
                    }
                }
        );

        // we now have exclusive access using the file download
        boolean claim;
        synchronized (sharedState) {
            // Claimed under the lock, so only one download is stored at a time. A second caller
            // gets UPGRADE_ALREADY_IN_PROGRESS, and its download object is never begun.
            claim = sharedState.download == null;

            if (claim) {
                sharedState.download = download;
            }
        }

        if (claim) {
            if (download.begin().success()) {
                return FirmwareUpgradeResult.SUCCESS;
            } else {
                log.e("startDownload the request to start download FAILED");
                return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.e("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }
}
