/*
 * Drives a firmware upgrade of a connected BLE device as a state machine. It reads or downloads a
 * firmware file, asks the device to enter DFU mode, reboots it and waits for the DFU control and
 * packet characteristics. It then streams and validates the image, resets the device and reports a
 * result. Every input becomes an UpgradeEvent passed through dispatchEvent to the current DfuState
 * while the state25 lock is held: user calls, BLE packets, connection changes, download callbacks
 * and poller ticks. Each state handles an event by sending commands and installing a successor
 * with setState, and one UpgradeContext is handed along through all states of an attempt.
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
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class DfuUpgradeHelper extends FCP_Helper {

    private static final Logger log = new Logger("FCP_HelperGen4");

    /** Events handled by the DFU upgrade state machine. */
    private enum UpgradeEvent {
        /**
         * Each constant comes from one place. command_response_received comes from processPacket,
         * connection events from the superclass callbacks, download events from the
         * AsyncFileDownload observer, and the DFU-characteristics event from the characteristic
         * setter. timer_tick comes from the poller, and the user events from cancelFirmwareUpgrade
         * and upgradeFirmware. Every state's handleEvent switch covers all constants and throws
         * AssertionError otherwise, so a new constant needs a case in every state.
         */
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        wahoo_dfu_characteristic_received,
        timer_tick,
        user_cancel,
        user_upgrade
    }

    /** The overall outcome of an upgrade attempt. */
    private enum UpgradeOutcome {
        /**
         * Each outcome names where an attempt ended and maps to the coarser FirmwareUpgradeResult
         * given to callers and observers. Several share one result: all five CANCEL_ constants
         * give USER_CANCELLED. ReadyState sends the constant's name() to the analytics report, so
         * renaming a constant changes what is reported.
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
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        SUCCESS(FirmwareUpgradeResult.SUCCESS);

        private final FirmwareUpgradeResult result;

        private UpgradeOutcome(FirmwareUpgradeResult result) {
            this.result = result;
        }

        /**
         * Only SUCCESS counts. ReadyState uses this to choose between reporting flash progress 100
         * and reporting a failure, and RecoveringState uses it to choose between
         * activate-and-reset and exiting DFU or rebooting.
         */
        boolean isSuccess() {
            return this == SUCCESS;
        }

        FirmwareUpgradeResult getResult() {
            return result;
        }
    }

    /** The firmware image broken up into 20 byte packets. */
    private static class FirmwareImage {
        /** Trim to this many bytes with each write */
        static final int CHUNK_SIZE = 20;

        /** Complete firmware img download file. */
        final byte[] data;

        /** Data left to send. */
        int length;

        /** Offset of data left to send. */
        int offset = 0;

        /**
         * Holds the last two bytes of the firmware file, split off by readFirmwareImage. They are
         * appended to the init data packet after StartDfu succeeds and are never streamed with the
         * image data.
         */
        final byte[] crc;

        /**
         * offset starts at 0 and length at data.length. FlashingState advances both by each chunk
         * it sends, so offset + length stays equal to data.length.
         */
        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.length = data.length;
            this.crc = crc;
        }
    }

    /** Mutable state used by all threads running this upgrade. Always access in a synchronized block. */
    private static class UpgradeState {

        /**
         * Replaced only through setState or under the same lock. The progress and in-progress
         * getters read it, so it must never be null once the constructor has run.
         */
        DfuUpgradeHelper.DfuState currentState;

        /** Last attempted upgrade result. */
        FirmwareUpgradeResult lastResult;

        /**
         * Both stay null until the DFU-characteristics event arrives while waiting after the
         * restart, and ReadyState's reporting constructor clears them again. RecoveringState
         * chooses between RESET_SYSTEM and a reboot by whether the control one is set. The
         * characteristic-waiting state treats a null control as the device not being in DFU mode.
         */
        BTLECharacteristic.Type controlCharacteristic;
        BTLECharacteristic.Type packetCharacteristic;

    }

    /** The state of the upgrade so far (download + flash). A new state will be created at each transition. */
    private abstract class DfuState {

        /**
         * Shared by reference with every successor state in the same attempt, so image offsets,
         * the download and dfuMisses survive transitions. Only ReadyState's reporting constructor
         * starts a fresh one.
         */
        final UpgradeContext context;

        /**
         * Constructing any state is the transition point. It re-prefixes the log and restarts the
         * poller, so the poll-count timeouts in handleEvent count from this state's entry. It also
         * resets the tick interval to 1000 ms, which undoes FlashingState's 25 ms rate when the
         * next state is built. These side effects happen as soon as the state is constructed,
         * before setState installs it.
         */
        public DfuState(UpgradeContext context, String name) {
            log.i("goto", name);
            log.setPrefix(name);
            this.context = context;
            poller.restart();
            poller.setPollTimeMs(1000);
        }

        /** @return TRUE if in upgrade in progress */
        public boolean isActive() {
            // Every state except ReadyState counts as in progress, and isFirmwareUpgradeInProgress
            // relies on this default.
            return true;
        }

        /** @return the result for a user request, or null for other events */
        abstract FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args);

        // //////////////////////////////////////////////////////////////////////////
        // Sub-classes must implement
        // //////////////////////////////////////////////////////////////////////////

        /** @return the current stage of the download stage (for display to the user) */
        abstract int getDownloadProgress();

        /** @return the current stage of the flash stage (for display to the user) */
        abstract int getFlashProgress();

    }

    /** Context for the current firmware upgrade attempt. A new context will be created for every upgrade attempt. */
    private static class UpgradeContext {

        /** Shared for download + flash phases. */
        int dfuMisses = 0;

        /** Valid on the DOWNLOAD phase. */
        AsyncFileDownload download;

        /**
         * Set in ReadyState from a local file or in DownloadingState from a finished download,
         * always before the first WaitCommandState. Later states read it without null checks.
         */
        FirmwareImage image; // Valid on the FLASH phase.

    }

    // ==============================================================================
    // Fields
    // ==============================================================================

    private final Context context;

    /**
     * RestartingState and RecoveringState use this to turn Bluetooth off and on after the device
     * disconnects.
     */
    private final BTLEToggler toggler;

    /**
     * The single lock for all mutable upgrade data. dispatchEvent holds it for a whole handleEvent
     * call, so events arriving on download, BLE, poller and caller threads are processed one at a
     * time. Java monitors are reentrant, so setState and the getters can lock it again from inside
     * a handler.
     */
    private final UpgradeState state25 = new UpgradeState();

    /**
     * Field initializers run before the constructor body, so this poller exists when the first
     * ReadyState stops it. Each tick becomes a timer_tick event, and the states read
     * getPollCountSec for their retries and timeouts.
     */
    private final RunPoller poller = RunPoller.main(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            dispatchEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Only a FIRMWARE_CONTROL_POINT characteristic is accepted; any other type throws
     * AssertionError after the toggler is built. The initial ReadyState uses the constructor
     * without an outcome, so nothing is reported, lastResult stays null and the poller is stopped.
     */
    public DfuUpgradeHelper(Observer observer,
            BTLECharacteristic.Type characteristicType, Context context) {
        super(observer, characteristicType);
        this.context = context;
        this.toggler = new BTLEToggler(context, 100, "FCP_HelperGen4-Toggler");

        if (!characteristicType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristicType);
        }

        setState(new ReadyState(new UpgradeContext()));
    }

    /**
     * Only a request; the current state decides what it means. DownloadingState goes straight to
     * ReadyState, and the waiting and flashing states go through RecoveringState. ReadyState and
     * RecoveringState ignore it, and RestartingState resends the reboot first.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        dispatchEvent(UpgradeEvent.user_cancel);
    }

    /**
     * Reads under the lock, so the value belongs to the state installed at that moment. ReadyState
     * answers -1, DownloadingState the last percent, and all later states 100.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (state25) {
            return state25.currentState.getDownloadProgress();
        }
    }

    /**
     * ReadyState answers -1, and the states before flashing answer 0. FlashingState answers the
     * percent of image bytes written, and RecoveringState answers 100.
     */
    @Override
    public int getFirmwareFlashProgress() {
        synchronized (state25) {
            return state25.currentState.getFlashProgress();
        }
    }

    /**
     * Null after a successful start and until the attempt reaches ReadyState again. It is then set
     * to the mapped outcome, or to the returned error when upgradeFirmware fails at once.
     */
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (state25) {
            return state25.lastResult;
        }
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (state25) {
            return state25.currentState.isActive();
        }
    }

    @Override
    protected void onDeviceConnected() {
        dispatchEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        dispatchEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * Only responses of the six listed types become events, with the packet as args[0]; every
     * other type is dropped here. None of them is DFU4CPR_InitDfuParamsPacketWait, so a
     * WaitCommandState expecting that type leaves only through a tick, a cancel or a disconnect.
     */
    @Override
    public void processPacket(@NonNull Packet packed) {
        final Packet.Type type = packed.getType();

        switch (type) {

            // Response to commands
            case DFU4CPR_RecieveFirmwareImagePacket:
            case DFU4CPR_ReportReceivedSizePacket:
            case DFU4CPR_InitDfuParamsPacket:
            case DFU4CPR_ValidateFirmwarePacket:
            case DFU4CPR_StartDfuPacket:
            case FCPR_GoToDfuModePacket:

                log.i("processPacket", packed);
                dispatchEvent(UpgradeEvent.command_response_received, packed);
                break;
            default:
                break;
        }
    }

    /**
     * Both types are checked before dispatching, and a wrong one throws IllegalArgumentException.
     * The event carries control as args[0] and packet as args[1], the order that every handler of
     * this event reads.
     */
    public void setWahooDfuCharacteristics(BTLECharacteristic.Type control, BTLECharacteristic.Type packet) {
        log.i("setWahooDfuCharacteristic", control, packet);

        if (!control.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("WAHOO_DFU_CONTROL_POINT characteristic expected");
        }

        if (!packet.equals(BTLECharacteristic.Type.WAHOO_DFU_PACKET)) {
            throw new IllegalArgumentException("WAHOO_DFU_PACKET characteristic expected");
        }

        dispatchEvent(UpgradeEvent.wahoo_dfu_characteristic_received, control, packet);
    }

    /**
     * Every state returns a non-null result for user_upgrade, so result.success() always has a
     * target. On success, lastResult is cleared to mark the new attempt. On failure, the returned
     * value is stored after the handler ran, so it replaces what ReadyState's constructor
     * recorded. For example, FILE_ERROR replaces FIRMWARE_PARSE_ERROR when the local file cannot
     * be read.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        log.i("upgradeFirmware", firmwareVersion);
        FirmwareUpgradeResult result = dispatchEvent(UpgradeEvent.user_upgrade, firmwareVersion);
        if (result.success()) {
            setLastResult(null);
        } else {
            setLastResult(result);
        }
        return result;
    }

    @Override
    protected void clearListeners() {
    }

    private void logUnexpectedEvent(UpgradeEvent event) {
        log.e("Unexpected event", event);
    }

    private void logUnexpectedPacket(Packet packet) {
        log.e("Unexpected packet", packet);
    }

    /**
     * Null outside DFU mode. The control-characteristic commands are sent after the
     * characteristic-waiting state has recorded it.
     */
    private BTLECharacteristic.Type getControlCharacteristic() {
        synchronized (state25) {
            return state25.controlCharacteristic;
        }
    }

    private BTLECharacteristic.Type getPacketCharacteristic() {
        synchronized (state25) {
            return state25.packetCharacteristic;
        }
    }

    /**
     * Every event goes through here, and the handler runs entirely inside the state25 lock. A
     * reply arriving on another thread therefore waits until the handler that sent the command has
     * installed the state expecting it. The return value is non-null only for user_upgrade. Ticks
     * are kept out of the verbose log because they arrive every second, or every 25 ms while
     * flashing.
     */
    private FirmwareUpgradeResult dispatchEvent(UpgradeEvent event, Object... args) {
        if (event != UpgradeEvent.timer_tick) {
            log.v("handleEvent", event);
        }
        synchronized (state25) {
            return state25.currentState.handleEvent(event, args);
        }
    }

    private void ignoreEvent(UpgradeEvent event) {
        log.d("Ignoring event", event);
    }

    /**
     * Sent on the DFU control characteristic, only from RecoveringState when validation succeeded.
     */
    private boolean sendActivateAndReset() {
        log.i("sendActivateAndReset");
        return executeWriteCommand(getControlCharacteristic(),
                DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFU4CP_ActivateAndResetPacket).success();
    }

    /**
     * Gives each image or init-data write a distinct number, starting at 1. It lives as long as
     * the helper and is not reset between attempts.
     */
    private final AtomicInteger writeCounter = new AtomicInteger(0);

    /**
     * Returns false when executeWriteCommand reports failure. FlashingState then leaves its offset
     * unchanged, so the same chunk is tried on the next tick. The init data packet after StartDfu
     * is also sent through here.
     */
    private boolean sendDfuData(byte[] packet) {
        BTLEQueueResult btleQueueResult = executeWriteCommand(getPacketCharacteristic(), packet, Packet.Type.DFU_DataPacket,
                writeCounter.incrementAndGet());
        if (!btleQueueResult.success()) {
            log.e("sendDfuDataPacket executeWriteCommand returned", btleQueueResult);
            return false;
        } else {
            log.i("sent init params");
            return true;
        }
    }

    /**
     * Takes the characteristic as a parameter because callers pass either the recorded control
     * characteristic or the one just delivered in the DFU-characteristics event.
     */
    private boolean sendExitDfu(BTLECharacteristic.Type characteristicType) {
        log.i("sendExitDfu - custom characteristic");
        return executeWriteCommand(characteristicType, DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(),
                Packet.Type.DFU4CP_ExitDfuPacket).success();
    }

    /** Asks the device to enter Wahoo DFU mode. */
    private boolean sendGoToDfuMode() {
        // Uses the executeWriteCommand overload without a characteristic, unlike the DFU4CP
        // commands, which name the control characteristic.
        log.i("sendGoToWahooDfuModeRequest");

        return executeWriteCommand((byte) FCP_Packet.FCP_OpCode.GOTO_DFU_MODE,
                Packet.Type.FCP_GoToDfuModePacket).success();
    }

    /**
     * Builds a 12-byte little-endian payload of three 32-bit fields: command in bytes 0-3,
     * secondary in 4-7 and size in 8-11. Higher bits of each long are dropped. For example, size
     * 0x12345 with command and secondary 0 gives eight zero bytes, then 45 23 01 00. It goes to
     * the packet characteristic, not the control one.
     */
    private boolean sendImageSize(long size, long command, long secondary) {
        log.i("sendImageSize", size);
        byte[] imageSizeArray = new byte[0xC];

        int offset = 0;
        imageSizeArray[offset] = (byte) (command);
        imageSizeArray[++offset] = (byte) (command >> 8);
        imageSizeArray[++offset] = (byte) (command >> 0x10);
        imageSizeArray[++offset] = (byte) (command >> 0x18);

        imageSizeArray[++offset] = (byte) (secondary);
        imageSizeArray[++offset] = (byte) (secondary >> 8);
        imageSizeArray[++offset] = (byte) (secondary >> 0x10);
        imageSizeArray[++offset] = (byte) (secondary >> 0x18);

        imageSizeArray[++offset] = (byte) (size);
        imageSizeArray[++offset] = (byte) (size >> 8);
        imageSizeArray[++offset] = (byte) (size >> 0x10);
        imageSizeArray[++offset] = (byte) (size >> 0x18);

        return executeWriteCommand(getPacketCharacteristic(), imageSizeArray, Packet.Type.DFU_SizePacket).success();
    }

    /**
     * Same request as sendInitDfuParamsWait but with flag 0. A successful StartDfu reply sends
     * this one first, then the init data packet.
     */
    private boolean sendInitDfuParams() {
        log.i("sendInitDfuParams");
        byte[] initDfuParamPacket = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x0);
        return executeWriteCommand(getControlCharacteristic(), initDfuParamPacket,
                Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
    }

    /** Sends the init DFU params request with the wait flag set. */
    private boolean sendInitDfuParamsWait() {
        // Sent when the intermediate DFU4CPR_InitDfuParamsPacketWait pause ends. Its
        // DFU4CPR_InitDfuParamsPacket reply moves the upgrade to flashing.
        log.i("sendInitDfuParams");
        byte[] initDfuParamPacket = DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x01);
        return executeWriteCommand(getControlCharacteristic(), initDfuParamPacket,
                Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
    }

    /**
     * Uses the characteristic-less overload like sendGoToDfuMode, so it needs no DFU
     * characteristic. RestartingState and RecoveringState both use it.
     */
    private boolean sendRebootRequest() {
        log.i("sendRebootRequest");
        return executeWriteCommand((byte) FCP_Packet.FCP_OpCode.REBOOT, Packet.Type.FCP_RebootPacket).success();
    }

    /**
     * While its reply is awaited, WaitCommandState also resends this every fifth poll second to
     * recover from lost packets.
     */
    private boolean sendReceiveFirmwareImage() {
        log.i("sendReceiveFirmwareImage");
        byte receiveFirmwareImagePacket = DFU4CPR_RecieveFirmwareImagePacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), receiveFirmwareImagePacket,
                Packet.Type.DFU4CPR_RecieveFirmwareImagePacket).success();
    }

    /**
     * firmwareType is a raw code turned back into a DFU4CP_ReqCode. The characteristic-waiting
     * state passes the code of REQ_OP_CODE_APP.
     */
    private boolean sendStartDfu(byte firmwareType) {
        log.i("sendStartDFU");
        byte[] startDfuPacket = DFU4CPR_StartDfuPacket.encodeRequest(DFU4CP_Packet.DFU4CP_ReqCode.fromCode(firmwareType));
        return executeWriteCommand(getControlCharacteristic(), startDfuPacket, Packet.Type.DFU4CPR_StartDfuPacket).success();
    }

    /**
     * Sent after a successful receive-image reply. Its reply decides between SUCCESS, a CRC
     * failure and any other failure.
     */
    private boolean sendValidateFirmware() {
        log.i("sendValidateFirmware");
        byte validateFirmwarePacket = DFU4CPR_ValidateFirmwarePacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), validateFirmwarePacket,
                Packet.Type.DFU4CPR_ValidateFirmwarePacket).success();
    }

    private void setLastResult(FirmwareUpgradeResult result) {
        synchronized (state25) {
            state25.lastResult = result;
        }
    }

    /**
     * Only swaps the reference. The replaced state's handler may still be running on this thread
     * and carries on to its return after the call.
     */
    private void setState(DfuState state) {
        synchronized (state25) {
            state25.currentState = state;
        }
    }

    /** Starts downloading the firmware file and stores the download in the upgrade context. */
    private UpgradeOutcome startDownload(String url, File file, UpgradeContext context) {
        // The observer callbacks feed events back through dispatchEvent, so they wait for the lock
        // while a handler runs. Progress arrives as an Integer percent, and completion arrives
        // with the written File.
        log.i("startDownload", url, file);

        AsyncFileDownload firmwareFileDownload = new AsyncFileDownload(url, file, this.context, new AsyncFileDownload.Observer() {

            @Override
            public void onDownloadComplete(AsyncFileDownload source, File result) {
                log.i("onDownloadComplete", result);
                dispatchEvent(UpgradeEvent.download_complete, result);
            }

            @Override
            public void onDownloadFailed(AsyncFileDownload source,
                    AsyncDownload.AsyncDownloadError downloadError) {
                log.i("onDownloadFailed", downloadError);
                switch (downloadError) {
                    case CANCELLED:
                        return; // Cleaned up elsewhere
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_CONNECTION_ERR);
                        return;
                    case SERVER_ERROR:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_SERVER_ERR);
                        return;
                    default:
                        // Any other error constant throws AssertionError, so a new
                        // AsyncDownloadError value needs a case here.
                        throw new AssertionError("Unexpected enum constant " + downloadError);
                }
            }

            @Override
            public void onDownloadProgressChanged(AsyncFileDownload source, int percent) {
                log.i("onDownloadProgressChanged", percent);
                dispatchEvent(UpgradeEvent.download_progress, percent);
            }
        });

        // Stored only if the context has no download yet. ReadyState's reporting constructor
        // cancels context.download when the attempt ends, and DownloadingState clears it once the
        // file is read.
        if (context.download == null) {
            context.download = firmwareFileDownload;
        }

        // After a failed begin, the download still sits in the context, so the ReadyState built
        // for DOWNLOAD_START_FAILED cancels it.
        if (firmwareFileDownload.begin().success()) {
            return UpgradeOutcome.SUCCESS;
        } else {
            log.e("startDownload the request to start download FAILED");
            return UpgradeOutcome.DOWNLOAD_START_FAILED;
        }
    }

    /**
     * Returns null when the file cannot be read or has 2 bytes or fewer; callers map that to
     * FW_FILE_ERROR. Otherwise the last two bytes become the CRC and the rest the image. A 10-byte
     * file gives crc = bytes 8 and 9 and data = bytes 0 to 7, so the image always holds at least
     * one byte.
     */
    private static FirmwareImage readFirmwareImage(File file) {
        log.i("readFirmwareData", file);
        final byte[] bytes = FileHelper.readBytes(file);
        if (bytes == null || bytes.length <= 2) {
            log.e("readFirmwareData file read failed or file empty");
            return null;
        }

        final int crcIdx = bytes.length - 2;
        final int imgLen = bytes.length - 2;
        final byte[] fotaChecksum = new byte[] { bytes[crcIdx + 0], bytes[crcIdx + 1], };

        log.i("readFirmwareData CRC", Convert.bytesToHexString(fotaChecksum));

        final byte[] img = Arrays.copyOfRange(bytes, 0, imgLen);

        return new FirmwareImage(img, fotaChecksum);
    }

    // ==============================================================================================
    // Inner classes for each state
    // ==============================================================================================

    private class ReadyState extends DfuState {
        /**
         * Reporting constructor, used to end an attempt. It records the outcome in lastResult,
         * clears the DFU characteristics and cancels the old download. It then sends the outcome
         * name and dfuMisses to analytics, stops the poller and notifies observers of flash
         * progress 100 or of the failure.
         */
        public ReadyState(UpgradeOutcome outcome, UpgradeContext context) {
            // super receives a fresh context while the parameter holds the finished attempt. The
            // next upgrade therefore starts with dfuMisses 0 and no image, and the old context is
            // read here only for cleanup.
            super(new UpgradeContext(), "READY");

            log.ie(outcome.isSuccess(), "goto READY", outcome);

            synchronized (state25) {
                state25.lastResult = outcome.getResult();

                // Invalid now that we are back in normal mode
                state25.controlCharacteristic = null;
                state25.packetCharacteristic = null;
            }

            if (context.download != null) {
                context.download.cancel();
            }

            log.i("goto READY dfuMisses=", context.dfuMisses);

            GoogleAnalytics.firmwareUpgradeResultDfu(DfuUpgradeHelper.this.context,
                    getObserver().getProductType(), outcome.name(), context.dfuMisses, 0);

            // Stopped after the restart in the DfuState constructor, so no timer_tick arrives
            // while idle. A tick that is still dispatched is logged as unexpected.
            poller.stop();

            if (outcome.isSuccess()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(outcome.getResult());
            }
        }

        /**
         * Used only for the initial state. It takes no outcome, reports nothing and keeps the
         * context passed in.
         */
        public ReadyState(UpgradeContext context) {
            super(context, "READY");
            poller.stop();
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                // A BIN file already on disk skips the download: the upgrade reports download 100
                // and flash 0 and goes straight to requesting DFU mode. Otherwise the file is
                // fetched from the version's BIN URL into that same path. The call returns SUCCESS
                // or the result mapped from the start failure.
                case user_upgrade:
                    final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];

                    final File downloadFile = firmwareVersion.getDownloadFile(DfuUpgradeHelper.this.context,
                            FirmwareVersion.FirmwareFileType.BIN);

                    if (downloadFile.isFile()) {

                        final FirmwareImage image = readFirmwareImage(downloadFile);
                        if (image != null) {

                            context.image = image;
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);

                            // The command is sent before the waiting state is installed. Because
                            // this runs under the state25 lock, its reply cannot be handled until
                            // setState below has run.
                            sendGoToDfuMode();
                            setState(new WaitCommandState(Packet.Type.FCPR_GoToDfuModePacket, context));

                            return FirmwareUpgradeResult.SUCCESS;
                        } else {
                            log.e("failed to read bytes from", downloadFile);
                            setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, context));

                            return FirmwareUpgradeResult.FILE_ERROR;
                        }
                    } else {

                        String downloadUrl = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);

                        UpgradeOutcome startResult = startDownload(downloadUrl, downloadFile, context);

                        if (startResult.isSuccess()) {
                            setState(new DownloadingState(context));
                        } else {
                            log.e("startDownload FAILED", startResult);
                            setState(new ReadyState(startResult, context));
                        }

                        // SUCCESS when the download started; otherwise DOWNLOAD_CONNECTION_ERROR,
                        // mapped from DOWNLOAD_START_FAILED.
                        return startResult.getResult();
                    }

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case timer_tick:
                    logUnexpectedEvent(event);
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                // DFU characteristics delivered while idle are answered with RESET_SYSTEM on that
                // control characteristic. DownloadingState and RecoveringState do the same.
                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            // -1 marks that no attempt is in progress.
            return -1;
        }

        @Override
        int getFlashProgress() {
            return -1;
        }

    }

    private class DownloadingState extends DfuState {
        /**
         * The last percent reported by the downloader. It changes only when a different value
         * arrives, so duplicate callbacks do not notify twice.
         */
        private int progress = 0;

        public DownloadingState(UpgradeContext context) {
            super(context, "DOWNLOADING");
        }

        @Override
        public int getDownloadProgress() {
            return progress;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new ReadyState(UpgradeOutcome.CANCEL_DOWNLOADING, context));
                    return null;

                case download_progress:
                    final int new_progress = (Integer) args[0];
                    if (new_progress != progress) {
                        progress = new_progress;
                        notifyFirmwareDownloadProgressChanged(progress, false);
                    }
                    return null;

                case download_complete:
                    final File result = (File) args[0];

                    final FirmwareImage image = readFirmwareImage(result);
                    if (image != null) {
                        // Cleared before leaving, so a later ReadyState does not cancel a download
                        // that has already finished.
                        context.download = null;
                        context.image = image;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        // Same path as a local file in ReadyState: request DFU mode, then wait for
                        // FCPR_GoToDfuModePacket.
                        sendGoToDfuMode();
                        setState(new WaitCommandState(Packet.Type.FCPR_GoToDfuModePacket, context));
                    } else {
                        log.e("failed to read bytes from", result);
                        setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, context));
                    }
                    return null;

                case download_failed:
                    // args[0] is the constant onDownloadFailed chose from the error type, either
                    // DOWNLOAD_CONNECTION_ERR or DOWNLOAD_SERVER_ERR.
                    final UpgradeOutcome cause = (UpgradeOutcome) args[0];
                    notifyFirmwareUpgradeFailed(cause.getResult());
                    setState(new ReadyState(cause, context));
                    return null;

                case device_disconnected:
                    setState(new ReadyState(UpgradeOutcome.DISCON_DOWNLOADING, context));
                    return null;

                case timer_tick:
                    // Logs every fifth poll second. This state has no timeout, so a stalled
                    // download waits for a callback, a cancel or a disconnect.
                    if ((poller.getPollCountSec() % 5) == 0) {
                        log.i("Still DOWNLOADING...");
                    }
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    /** Wait for 30 seconds for a command response. */
    private class WaitCommandState extends DfuState {

        /**
         * The reply type this wait accepts. It also selects the timeout outcome and decides
         * whether a tick resends a command or ends the intermediate pause.
         */
        final Packet.Type expectedType;

        /**
         * Each command sent is followed by a new instance of this state. The poller restart in the
         * DfuState constructor therefore gives each command its own 30-second window.
         */
        public WaitCommandState(Packet.Type expectedType, UpgradeContext context) {
            super(context, "WAIT_COMMAND_RSP-" + expectedType);
            this.expectedType = expectedType;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Every listed type cancels through RecoveringState, so the device is told to
                    // exit DFU or reboot. A type missing from this list throws AssertionError, so
                    // new expected types must be added here and in the disconnect switch.
                    switch (expectedType) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                            setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_RSP, context));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    // A disconnect skips RecoveringState and reports DISCON_WAITING_RSP directly,
                    // without sending a reset or exit command.
                    switch (expectedType) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                            setState(new ReadyState(UpgradeOutcome.DISCON_WAITING_RSP, context));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }

                case timer_tick:
                    final long pollCountSec = poller.getPollCountSec();
                    // DFU4CPR_InitDfuParamsPacketWait is a pause, not a real reply. On the first
                    // tick whose poll count is even, the flag-1 init params request is sent and a
                    // new wait for DFU4CPR_InitDfuParamsPacket begins. The rest of this tick still
                    // runs with the old expectedType.
                    if (expectedType == Packet.Type.DFU4CPR_InitDfuParamsPacketWait) {
                        log.i("Waiting in intermediate state");
                        if ((pollCountSec % 2) == 0) {
                            log.i("Transitioned from intermediate state");
                            sendInitDfuParamsWait();
                            setState(new WaitCommandState(Packet.Type.DFU4CPR_InitDfuParamsPacket, context));
                        }
                    }

                    // Logs every fifth poll second. Only the receive-image request is resent;
                    // other commands are sent once.
                    if ((pollCountSec % 5) == 0) {
                        log.i("Still WAIT_COMMAND_RSP", expectedType, "...");

                        // resend this command to recover from lost packets
                        if (expectedType == Packet.Type.DFU4CPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // At 30 poll seconds, each real reply type maps to its own _TIMEOUT outcome
                    // and recovers through RecoveringState. That state exits DFU mode or reboots,
                    // depending on whether a control characteristic is known.
                    if (pollCountSec >= 30) { // Timeout
                        log.e("TIMEOUT");

                        switch (expectedType) {
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_GOTODFU_TIMEOUT, context));
                                return null;
                            case DFU4CPR_StartDfuPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_TIMEOUT, context));
                                return null;
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_TIMEOUT, context));
                                return null;
                            case DFU4CPR_InitDfuParamsPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_TIMEOUT, context));
                                return null;
                            case DFU4CPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_REPORTSIZE_TIMEOUT, context));
                                return null;
                            case DFU4CPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_TIMEOUT, context));
                                return null;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }

                    return null;

                case command_response_received:
                    Packet packet = (Packet) args[0];

                    // Replies of any other type are logged and ignored, and the wait and its timer
                    // keep running.
                    if (packet.isType(expectedType)) {
                        switch (expectedType) {
                            case FCPR_GoToDfuModePacket:
                                FCPR_GoToDfuModePacket goToDfuModePacket =
                                        ((FCPR_GoToDfuModePacket) args[0]);
                                // A refusal reports CMD_GOTODFU_FAILED through ReadyState without
                                // sending a reset. Acceptance moves to RestartingState, whose
                                // constructor sends the reboot.
                                if (goToDfuModePacket.successfull()) {
                                    setState(new RestartingState(context));
                                } else {
                                    setState(new ReadyState(UpgradeOutcome.CMD_GOTODFU_FAILED,
                                            context));
                                }
                                return null;
                            case DFU4CPR_StartDfuPacket:
                                DFU4CPR_StartDfuPacket startDfuPacket =
                                        ((DFU4CPR_StartDfuPacket) args[0]);
                                if (startDfuPacket.successfull()) {
                                    // The flag-0 request goes to the control characteristic first,
                                    // then the init data to the packet characteristic. A
                                    // DFU4CPR_InitDfuParamsPacket arriving during the following
                                    // pause is logged as unexpected. The wait that acts on it is
                                    // created only together with the flag-1 request.
                                    sendInitDfuParams();
                                    // Init packet: fixed header bytes followed by the CRC read from the firmware file
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                                    // Fixed bytes, none derived from the image, come before the
                                    // CRC: 2 + 2 + 4 + 2 + 2 fixed bytes and then the 2 CRC bytes,
                                    // 14 bytes in all.
                                    byte[] crcBytes = new byte[] { (byte) 0xFF, (byte) 0xFF};
                                    byte[] padding = new byte[] { (byte) 0xFF, (byte) 0xFF};
                                    byte[] fileSize = new byte[] { (byte) 0xFF, (byte) 0xFF,(byte) 0xFF, (byte) 0xFF};
                                    byte[] handle = new byte[] { (byte) 0x01, (byte) 0x00};
                                    byte[] chunkSize = new byte[] { (byte) 0xFE, (byte) 0xFF};

                                    byte[] crc = context.image.crc;
                                    // ByteArrayOutputStream writes to memory, but write(byte[]) is
                                    // inherited from OutputStream and declares IOException, so
                                    // each call needs a catch.
                                    try {
                                        stream.write(crcBytes);
                                    } catch (IOException e) {

                                    }

                                    try {
                                        stream.write(padding);
                                    } catch (IOException e) {

                                    }

                                    try {
                                        stream.write(fileSize);
                                    } catch (IOException e) {

                                    }

                                    try {
                                        stream.write(handle);
                                    } catch (IOException e) {

                                    }

                                    try {
                                        stream.write(chunkSize);
                                    } catch (IOException e) {

                                    }

                                    try {
                                        stream.write(crc);
                                    } catch (IOException e) {

                                    }

                                    byte[] packetToWrite = stream.toByteArray();
                                    sendDfuData(packetToWrite);

                                    setState(new WaitCommandState(
                                            Packet.Type.DFU4CPR_InitDfuParamsPacketWait, context));
                                } else {
                                    log.e("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED,
                                            context));
                                }
                                return null;
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                DFU4CPR_RecieveFirmwareImagePacket receivePacket =
                                        (DFU4CPR_RecieveFirmwareImagePacket) packet;
                                // This reply is awaited after FlashingState has written the last
                                // chunk. Success requests validation; failure recovers with
                                // CMD_RECFWIMG_FAILED.
                                if (receivePacket.successfull()) {
                                    log.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandState(
                                            Packet.Type.DFU4CPR_ValidateFirmwarePacket, context));
                                } else {
                                    log.e("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(
                                            UpgradeOutcome.CMD_RECFWIMG_FAILED, context));
                                }
                                return null;
                            case DFU4CPR_InitDfuParamsPacket:
                                DFU4CPR_InitDfuParamsPacket initDfuPacket =
                                        (DFU4CPR_InitDfuParamsPacket) packet;
                                // The receive-image request is sent before streaming begins.
                                // FlashingState then writes the image, and the reply to this
                                // request is awaited after the last chunk.
                                if (initDfuPacket.successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(context));
                                } else {
                                    log.e("initDfuParamsPacket failed");
                                    setState(new RecoveringState(
                                            UpgradeOutcome.CMD_INITDFU_FAILED, context));
                                }
                                return null;

                            case DFU4CPR_ReportReceivedSizePacket:
                                // Logged without a transition, so the current wait and its timeout
                                // continue unchanged.
                                DFU4CPR_ReportReceivedSizePacket reportSizePacket =
                                        (DFU4CPR_ReportReceivedSizePacket) packet;
                                log.i(reportSizePacket);
                                return null;

                            case DFU4CPR_ValidateFirmwarePacket:
                                DFU4CPR_ValidateFirmwarePacket validateFirmwarePacket =
                                        (DFU4CPR_ValidateFirmwarePacket) packet;
                                // Even success goes through RecoveringState, which sends
                                // ACTIVATE_AND_RESET. SUCCESS reaches lastResult and observers
                                // only when that state moves to ReadyState.
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new RecoveringState(UpgradeOutcome.SUCCESS, context));
                                } else {
                                    log.e(validateFirmwarePacket);
                                    // A CRC_ERROR code gets its own outcome, so analytics can tell
                                    // it apart, though both failures map to DEVICE_ERROR.
                                    if (validateFirmwarePacket.getRspCode() == DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(
                                                UpgradeOutcome.CMD_VALIDATE_CRC_FAILED, context));
                                    } else {
                                        setState(new RecoveringState(
                                                UpgradeOutcome.CMD_VALIDATE_FAILED, context));
                                    }
                                }

                                return null;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        logUnexpectedPacket(packet);
                        return null;
                    }

                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            // Waiting happens only after the image is in hand, so download progress is fixed at
            // 100 and flash progress at 0.
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }
    }

    /** Reboot the device and wait for a disconnect event. */
    private class RestartingState extends DfuState {

        /**
         * Entering this state sends the FCP reboot request. The state then waits for the resulting
         * device_disconnected.
         */
        public RestartingState(UpgradeContext context) {
            super(context, "RESTARTING");
            log.i("rebooting");

            sendRebootRequest();
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // A cancel sends the reboot again and reports CANCEL_RESTARTING at once,
                    // without waiting for a disconnect.
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeOutcome.CANCEL_RESTARTING, context));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    log.i("device_disconnected - toggling bluetooth");
                    // The BLE device is interrupted and Bluetooth turned off and on. The next
                    // state then waits up to 60 poll seconds for the DFU characteristics and a new
                    // connection.
                    getObserver().getBtleDevice().interrupt("FCP_HelperGen4 RESTARTING");
                    toggler.toggleOffOn();
                    setState(new WaitWahooCharState(context));
                    return null;

                case timer_tick:
                    final long pollCountSec = poller.getPollCountSec();

                    // Fires on the tick whose poll count reads 1, interrupting the connection
                    // early. This state has no timeout of its own and stays until a disconnect or
                    // a cancel.
                    if (pollCountSec == 1) { // Short timeout - interrupt then toggle
                        log.i("interupting after", pollCountSec);
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen4 RESTART TIMEOUT");
                    }
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;

                case device_connected:
                    ignoreEvent(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }

    }

    /** Waiting for the device to go into DFU mode - wait for a DFU char disc + enable. */
    private class WaitWahooCharState extends DfuState {
        /**
         * Order matters here: the DFU-characteristics event only stores the handles, and the
         * following device_connected decides. A connection that arrives before the characteristics
         * counts as a miss.
         */
        public WaitWahooCharState(UpgradeContext context) {
            super(context, "WAIT_WAHOO_CHAR");
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_DFU, context));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    ignoreEvent(event);
                    return null;

                case timer_tick:
                    final long pollCountSec = poller.getPollCountSec();

                    if ((pollCountSec % 5) == 0) {
                        log.i("Still WAIT_WAHOO_CHAR...");
                    }

                    // At 60 poll seconds the attempt recovers with DFU_MODE_TIMEOUT. Disconnects
                    // meanwhile are ignored.
                    if (pollCountSec >= 60) { // Timeout
                        log.e("TIMEOUT");
                        setState(new RecoveringState(UpgradeOutcome.DFU_MODE_TIMEOUT, context));
                    }

                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case wahoo_dfu_characteristic_received:
                    BTLECharacteristic.Type control = (BTLECharacteristic.Type) args[0];
                    BTLECharacteristic.Type packet = (BTLECharacteristic.Type) args[1];
                    // Stored under the lock for getControlCharacteristic and
                    // getPacketCharacteristic. A second delivery overwrites the first.
                    synchronized (state25) {
                        state25.controlCharacteristic = control;
                        state25.packetCharacteristic = packet;
                    }
                    return null;

                case device_connected:
                    boolean dfuCharsDelivered;
                    long size;
                    synchronized (state25) {
                        dfuCharsDelivered = state25.controlCharacteristic != null;
                        // The image size in bytes, from the context image set before DFU mode was
                        // requested.
                        size = context.image.data.length;
                    }

                    log.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);

                    if (dfuCharsDelivered) {
                        // The start request goes to the control characteristic and the 12-byte
                        // size to the packet characteristic. Both are sent under the lock before
                        // the wait is installed, so the StartDfu reply is handled only afterwards.
                        sendStartDfu(DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP.getCode());
                        sendImageSize(size, 0, 0);
                        setState(new WaitCommandState(Packet.Type.DFU4CPR_StartDfuPacket, context));
                    } else {
                        // Each connection without DFU characteristics counts a miss and restarts
                        // from GOTO_DFU_MODE. Misses 1 to 5 retry, and the sixth ends in
                        // DFU_MODE_FAILED. dfuMisses lives in the context, so it also goes to
                        // analytics when the attempt ends.
                        context.dfuMisses = context.dfuMisses + 1;
                        if (context.dfuMisses <= 5) {
                            log.e("not in DFU mode, restart procedure", context.dfuMisses);
                            sendGoToDfuMode();
                            setState(new WaitCommandState(Packet.Type.FCPR_GoToDfuModePacket,
                                    context));
                        } else {
                            log.e("not in DFU mode, max retries reached", context.dfuMisses);
                            setState(new ReadyState(UpgradeOutcome.DFU_MODE_FAILED, context));
                        }
                    }

                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }
    }

    /**
     * Streams the image on poller ticks. The constructor raises the tick rate to 25 ms, and each
     * tick writes at most one 20-byte chunk to the packet characteristic.
     */
    private class FlashingState extends DfuState {
        private int progress;

        public FlashingState(UpgradeContext context) {
            super(context, "FLASHING");
            log.i("setPollTimeMs", 25);
            // Only this state changes the rate. The next state's DfuState constructor sets it back
            // to 1000 ms.
            poller.setPollTimeMs(25);
        }

        @Override
        public int getFlashProgress() {
            return progress;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_FLASHING, context));
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    setState(new RecoveringState(UpgradeOutcome.DISCON_FLASHING, context));
                    return null;

                case timer_tick:
                    final FirmwareImage image = context.image;

                    // Example with a 45-byte image: ticks write 20, 20 and 5 bytes. offset becomes
                    // 20, 40 and 45, length 25, 5 and 0, and progress 44, 88 and 100 by integer
                    // division.
                    if (image.length > 0) {
                        int chunkLength = (image.length > FirmwareImage.CHUNK_SIZE) ? FirmwareImage.CHUNK_SIZE
                                : image.length;
                        byte[] img_chunk = Arrays.copyOfRange(image.data, image.offset, image.offset
                                + chunkLength);
                        // A failed write returns before the offsets move, so the same chunk is
                        // retried on the next tick.
                        if (!sendDfuData(img_chunk)) {
                            return null;
                        }
                        image.offset += chunkLength;
                        image.length -= chunkLength;

                        int new_progress = (image.offset * 100) / image.data.length;
                        if (new_progress != progress) {
                            progress = new_progress;
                            notifyFirmwareFlashProgressChanged(progress, false);
                        }
                    }

                    // Checked after the write, so the tick that sends the last chunk also starts
                    // the wait for the receive-image reply.
                    if (image.length == 0) {
                        setState(new WaitCommandState(Packet.Type.DFU4CPR_RecieveFirmwareImagePacket, context));
                    }

                    return null;

                case command_response_received:
                    Packet packet = (Packet) args[0];
                    // Only failure replies end flashing early. A successful reply of either type
                    // is logged as unexpected, and streaming continues.
                    switch (packet.getType()) {
                        case DFU4CPR_RecieveFirmwareImagePacket:
                            DFU4CPR_RecieveFirmwareImagePacket receiveFirmwareImagePacket =
                                    ((DFU4CPR_RecieveFirmwareImagePacket) packet);
                            if (!receiveFirmwareImagePacket.successfull()) {
                                log.e("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED_FLASH,
                                        context));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;
                        case DFU4CPR_StartDfuPacket:
                            DFU4CPR_StartDfuPacket startDfuPacket =
                                    (DFU4CPR_StartDfuPacket) packet;
                            if (!startDfuPacket.successfull()) {
                                log.e("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED_FLASH,
                                        context));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;
                        default:
                            logUnexpectedPacket(packet);
                    }
                    return null;

                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }
    }

    /** Resetting the device and wait for a disconnect. */
    private class RecoveringState extends DfuState {

        /**
         * The outcome reported once recovery ends; SUCCESS is also carried through this state.
         */
        final UpgradeOutcome failure;

        /**
         * Makes repeated disconnects during recovery run the interrupt and Bluetooth toggle only
         * once.
         */
        boolean disconnectHandled = false;

        public RecoveringState(UpgradeOutcome failure, UpgradeContext context) {
            super(context, "RECOVERING-" + failure);
            this.failure = failure;

            // On success, the device gets ACTIVATE_AND_RESET. On failure, it gets RESET_SYSTEM on
            // the control characteristic if DFU characteristics are known, and the FCP reboot
            // request otherwise.
            if (failure.isSuccess()) {
                log.i("resetting");
                sendActivateAndReset();
            } else {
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
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, Object[] args) {
            switch (event) {

                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    ignoreEvent(event);
                    return null;

                case download_progress:
                case download_complete:
                case download_failed:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    if (!disconnectHandled) {
                        log.i("device_disconnected - toggling bluetooth");
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen4 RECOVERING");
                        toggler.toggleOffOn();
                        disconnectHandled = true;
                    }
                    return null;

                case timer_tick:
                    final long pollCountSec = poller.getPollCountSec();

                    // At poll count 1 the connection is interrupted. At 30 the stored outcome is
                    // reported, even if no reconnect was seen. Each equality test fires only on
                    // the tick whose count matches.
                    if (pollCountSec == 1) { // Short timeout - interrupt then toggle
                        getObserver().getBtleDevice().interrupt("FCP_HelperGen4 RECOVERY TIMEOUT");
                    } else if (pollCountSec == 30) { // Timeout
                        log.e("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(failure, context));
                    }
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case wahoo_dfu_characteristic_received:
                    logUnexpectedEvent(event);
                    sendExitDfu((BTLECharacteristic.Type) args[0]);
                    return null;

                case device_connected:
                    // A reconnect ends recovery and reports the stored outcome. This is when a
                    // successful upgrade reaches observers as flash progress 100.
                    setState(new ReadyState(failure, context));
                    return null;
            }

            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        /**
         * Recovery reports both phases as complete, whatever the outcome.
         */
        @Override
        int getFlashProgress() {
            return 100;
        }
    }
}
