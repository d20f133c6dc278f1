/*
 * Drives firmware version reporting and firmware upgrades over the firmware control point
 * characteristic. Once connected, a poller keeps requesting device info; processPacket stores the
 * device-info and firmware-revision replies and, when upgrades are enabled for the product type,
 * picks a Gen3 or Gen2 helper once, from the platform byte and the packets present. After that,
 * upgrade calls, progress queries and every incoming packet are passed to that helper, and the
 * stored packets also feed the FirmwareChecker2 version check. All mutable packet and helper state
 * lives in one FcpState guarded by its own lock, and listener callbacks are posted to
 * mCallbackHandler rather than run on the caller's thread.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEGatt;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.Poller;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FirmwareVersion {

    private final static Logger log = new Logger("FCP_HelperManager");

    /**
     * Extends the base observer with the two calls this manager makes itself: interrupting the
     * connection and reporting that the checker found an upgrade is required.
     */
    public interface Observer extends ControlPointHelper.Observer {
        void interupt(boolean shouldReInit);

        void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion);
    }

    /**
     * Holds the chosen helper and the two latest received packets; every read or write of these
     * fields is done while synchronized on the instance.
     */
    private static class FcpState {
        FCP_Helper helper;
        FirmwareRevisionPacket firmwareRevisionPacket;
        FCPR_ReadDeviceInfoPacket deviceInfoPacket;
    }

    private final Context context;

    private final FCP_HelperManager.Observer managerObserver;

    /**
     * Bridge handed to each helper: it forwards everything to managerObserver, except the
     * upgrade-listener call, which returns this manager's own live set, so listeners added here
     * reach the helper without being copied.
     */
    private final FCP_Helper.Observer helperObserver = new FCP_Helper.Observer() {

        @Override
        public BTLEGatt getBlteGatt() {
            return managerObserver.getBlteGatt();
        }

        @Override
        public Capability getCurrentCapability(Capability.CapabilityType type) {
            return managerObserver.getCurrentCapability(type);
        }

        @Override
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            return upgradeListeners;
        }

        @Override
        public ProductType getProductType() {
            return managerObserver.getProductType();
        }

        @Override
        public void interupt(boolean shouldReInit) {
            managerObserver.interupt(shouldReInit);
        }

        @Override
        public boolean isConnected() {
            return managerObserver.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType type) {
            managerObserver.onNewCapabilityDetected(type);
        }
    };

    /**
     * Keeps re-sending the device-info request on each poll until a reply is stored or the link
     * drops, then stops itself.
     */
    private final Poller poller = new Poller(5000) {

        @Override
        protected void onPoll() {
            // The flag is read under the lock but the request is sent outside it, so a write
            // command never runs while holding state.
            boolean shouldPoll = false;
            synchronized (state) {
                if (state.deviceInfoPacket == null) {
                    shouldPoll = true;
                }
            }

            if (shouldPoll && getObserver().isConnected()) {
                sendDeviceInfoRequest();
            } else {
                poller.stop();
            }
        }
    };

    private final FirmwareChecker2 firmwareChecker;
    /**
     * Receives the checker's verdict and reports it twice: once to managerObserver and once to the
     * FirmwareVersion listeners, both by posting to mCallbackHandler.
     */
    private final FirmwareChecker2.Observer1 firmwareCheckerObserver =
            new FirmwareChecker2.Observer1() {
        @Override
        public void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion) {
            mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    managerObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            });

            notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
        }
    };

    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> upgradeListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<FirmwareVersion.Listener> versionListeners = new CopyOnWriteArraySet<>();

    private final FcpState state = new FcpState();

    /**
     * Rejects any characteristic not typed as the firmware control point; the context is kept for
     * the helpers created later and for the checker built here.
     */
    public FCP_HelperManager(FCP_HelperManager.Observer observer,
                             BTLECharacteristic characteristic,
                             Context context) {
        super(observer, characteristic);
        if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }
        this.context = context;
        managerObserver = observer;
        firmwareChecker = new FirmwareChecker2(context, firmwareCheckerObserver);
    }

    // Capability

    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {
        upgradeListeners.add(listener);
    }

    @Override
    public void addListener(FirmwareVersion.Listener listener) {
        versionListeners.add(listener);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            helper.cancelFirmwareUpgrade();
        }
    }

    @Override
    public FirmwareChecker2 getFirmwareChecker() {
        return this.firmwareChecker;
    }

    @Override
    public String getFirmwareDescription(String version) {
        com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = firmwareChecker.getFirmware(version);
        if (firmwareVersion != null) {
            return firmwareVersion.getComment();
        }
        return null;
    }

    /**
     * Returns -1 while no helper has been chosen yet, so callers can tell this apart from a real
     * progress value.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            return helper.getFirmwareDownloadProgess();
        }
        return -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            return helper.getFirmwareFlashProgess();
        }
        return -1;
    }

    /**
     * @return the firmware revision number, or null if not known
     */
    @Override
    public String getFirmwareVersion() {
        // Returns the revision number from the last revision packet, or null after a disconnect or
        // a successful upgrade start, both of which clear that packet.
        synchronized (state) {
            if (state.firmwareRevisionPacket != null) {
                return state.firmwareRevisionPacket.getFirmwareRevisionNumber();
            }
            return null;
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult() {
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            return helper.getLastFirmwareResult();
        }
        return null;
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            return helper.isFirmwareUpgradeInProgress();
        }
        return false;
    }

    /**
     * False whenever no revision is known, so this never asks the checker about a null version.
     */
    public boolean isFirmwareUpgradeRequired() {
        String firmwareVersion = getFirmwareVersion();
        if (firmwareVersion != null) {
            return firmwareChecker.isFirmwareUpgradeRequired(firmwareVersion);
        }
        return false;
    }

    /**
     * Starting the poller here is what leads to the device-info reply that helper selection
     * depends on; the FirmwareVersion capability is registered on each connection, while
     * FirmwareUpgrade waits until a helper exists.
     */
    @Override
    public void onDeviceConnected() {
        log.i("onDeviceConnected");
        super.onDeviceConnected();
        poller.start();
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            helper.onDeviceConnected();
        }

        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    /**
     * Drops only the revision packet; the device-info packet and any chosen helper survive, so a
     * reconnect reuses the same helper.
     */
    @Override
    public void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        clearFirmwareRevision();
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            helper.onDeviceNotConnected();
        }
    }

    /**
     * Stores the packet if it is one of the two inputs, possibly creates the helper, forwards the
     * packet to the helper, then runs a firmware check when a stored input changed.
     */
    @Override
    public void processPacket(Packet packet) {
        boolean checkFirm = false;

        synchronized (state) {
            switch (packet.getType()) {
                case FirmwareRevisionPacket:
                    state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    notifyFirmwareVersion(state.firmwareRevisionPacket.getFirmwareRevisionNumber());
                    checkFirm = true;
                    break;
                case FCPR_BootloadVersionPacket:
                    FCPR_BootloadVersionPacket bootPacket = (FCPR_BootloadVersionPacket) packet;
                    if (bootPacket.successfull()) {
                        log.i("processPacket", bootPacket);
                    } else {
                        log.e("processPacket", bootPacket);
                    }
                    break;
                case FCPR_ReadDeviceInfoPacket:
                    state.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    checkFirm = true;
                    break;
            }
            // checkFirm is set only for revision and device-info packets; a bootload-version
            // packet is just logged.
            if (checkFirm) {

                final FCPR_ReadDeviceInfoPacket deviceInfoPacket = state.deviceInfoPacket;
                final FirmwareRevisionPacket firmwareRevisionPacket = state.firmwareRevisionPacket;

                // Helper choice happens at most once per manager: once set, state.helper is never
                // replaced or cleared here.
                if (state.helper == null) {
                    if (Features.isFirmwareUpgradeEnabled(getObserver().getProductType())) {
                        // With no device-info packet yet, no helper is made even if the revision
                        // is known; the poller keeps asking for device info.
                        if (deviceInfoPacket != null) {
                            if (deviceInfoPacket.successfull()) {
                                byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();
                                // Platform byte 3 picks Gen3 even before the revision packet
                                // arrives. Any other value waits for the revision packet, because
                                // the Gen2 helper is built from both packets; for example, a
                                // successful reply with byte 2 and no revision yet leaves helper
                                // null until the revision packet is processed.
                                if (wahooBluePlatform == 3) {
                                    log.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    state.helper = new FCP_Gen3Helper(helperObserver, getCharacteristic(), context);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (firmwareRevisionPacket != null) {
                                    log.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                    state.helper = new FCP_Gen2Helper(helperObserver, getCharacteristic(), context,
                                            deviceInfoPacket, firmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            } else {
                                // A failed device-info reply still leads to Gen2 once the revision
                                // is known; the failed packet is passed along as is.
                                if (firmwareRevisionPacket != null) {
                                    log.i("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
                                    state.helper = new FCP_Gen2Helper(helperObserver, getCharacteristic(), context,
                                            deviceInfoPacket, firmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            }
                        }
                    } else {
                        log.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // Runs outside the lock and includes the packet that just caused the helper to be created,
        // so the new helper sees it too.
        final FCP_Helper helper = currentHelper();
        if (helper != null) {
            helper.processPacket(packet);
        }

        if (checkFirm) {
            // The boundary is strict, so API level 18 itself counts as pre-SDK18 and is gated by
            // the PRE flag; 19 and above use the POST flag.
            final boolean postSdk18 = Build.VERSION.SDK_INT > 18;
            boolean enabled = false;
            if (postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)) {
                enabled = true;
            } else if (!postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18)) {
                enabled = true;
            }
            if (enabled) {
                log.i("processPacket checkFirmware enabled postSdk18=", postSdk18);
                checkFirmware();
            } else {
                log.i("processPacket checkFirmware NOT enabled postSdk18=", postSdk18);
            }
        }
    }

    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {
        upgradeListeners.remove(listener);
    }

    @Override
    public void removeListener(FirmwareVersion.Listener listener) {
        versionListeners.remove(listener);
    }

    /**
     * Internal method used to set Nordic characteristics to support Gen3 firmware upgrades.
     * @param dfuCpCh Nordic DFU control point
     * @param dfuPktCh Nordic DFU packet
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic dfuCpCh, BTLECharacteristic dfuPktCh) {
        log.i("setNordicDfuCharacteristic", dfuCpCh, dfuPktCh);
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            // Only a Gen3 helper accepts these characteristics; with a Gen2 helper or none yet
            // they are logged and dropped, so this must come after the device-info reply has
            // picked the helper.
            if (helper instanceof FCP_Gen3Helper) {
                ((FCP_Gen3Helper)helper).setNordicDfuCharacteristic(dfuCpCh, dfuPktCh);
            } else {
                log.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
            }
        } else {
            log.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    /**
     * Upgrades to the checker's recommended version; with no recommendation the helper is never
     * touched and FIRMWARE_MISSING_ERROR is returned.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware() {
        log.i("upgradeFirmware recommended");
        com.ralrevio.connector.firmware.FirmwareVersion fw = firmwareChecker.getRecommendedFirmwareVersion();
        if (fw != null) {
            return startUpgrade(fw);
        } else {
            log.e("upgradeFirmware recommended firmware version not found");
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    // ------------------------------------------------------
    // Internal Methods
    // ------------------------------------------------------

    private FirmwareUpgradeResult startUpgrade(com.ralrevio.connector.firmware.FirmwareVersion fw) {
        log.i("upgradeFirmware", fw);

        // NOT_READY means the Gen2/Gen3 choice has not been made yet, not that the firmware is
        // missing.
        FCP_Helper helper = currentHelper();
        if (helper != null) {
            FirmwareUpgradeResult result = helper.upgradeFirmware(fw);
            // A successful start discards the stored revision, so getFirmwareVersion returns null
            // until a new revision packet is processed.
            if (result.success()) {
                clearFirmwareRevision();
            }
            return result;
        } else {
            log.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            return FirmwareUpgradeResult.NOT_READY;
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(String versionNumber) {
        log.i("upgradeFirmware", versionNumber);

        com.ralrevio.connector.firmware.FirmwareVersion fw = firmwareChecker.getFirmware(versionNumber);
        if (fw != null) {
            return startUpgrade(fw);
        } else {
            log.e("upgradeFirmware FirmwareVersion not found", versionNumber);
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    @Override
    protected void clearListeners() {
        upgradeListeners.clear();
        versionListeners.clear();
    }

    /**
     * Returns false, without asking the checker, when the check is off for this product type, when
     * an upgrade is running, or while either packet is still missing.
     */
    private boolean checkFirmware() {
        if (Features.isFirmwareCheckEnabled(getObserver().getProductType())) {

            if (!isFirmwareUpgradeInProgress()) {
                FirmwareRevisionPacket firmwareRevisionPacket;
                FCPR_ReadDeviceInfoPacket deviceInfoPacket;

                // Both packets are copied under the lock so the checker calls below run without
                // holding it.
                synchronized (state) {
                    firmwareRevisionPacket = state.firmwareRevisionPacket;
                    deviceInfoPacket = state.deviceInfoPacket;
                }

                if (firmwareRevisionPacket != null && deviceInfoPacket != null) {
                    // A successful device-info reply is checked by its contents; a failed one
                    // falls back to a check by product type, with the same revision number.
                    if (deviceInfoPacket.successfull()) {
                        log.i("checkFirmware required packets received - using device info");
                        return firmwareChecker.checkFirmwareUsingDeviceInfo(
                                    deviceInfoPacket, firmwareRevisionPacket.getFirmwareRevisionNumber());
                    } else {
                        log.i("checkFirmware required packets received - using device name");
                        return firmwareChecker.checkFirmwareUsingName(
                                getObserver().getProductType(), firmwareRevisionPacket.getFirmwareRevisionNumber());
                    }
                }
                log.i("checkFirmware still waiting firmwareRevisionPacket",
                        firmwareRevisionPacket != null ? "rcvd" : "wait",
                        "deviceInfoPacket", deviceInfoPacket != null ? "rcvd" : "wait");
            } else {
                log.e("checkFirmware firmware in progress, cannot check");
            }
        } else {
            log.e("checkFirmware check not enabled");
        }

        return false;
    }

    private void clearFirmwareRevision() {
        synchronized (state) {
            state.firmwareRevisionPacket = null;
        }
    }

    /**
     * Reads the helper under the lock and returns it so callers can use it after releasing the
     * lock; it is null until processPacket picks one.
     */
    private FCP_Helper currentHelper() {
        FCP_Helper helper;
        synchronized (state) {
            helper = state.helper;
        }
        return helper;
    }

    private void notifyFirmwareUpgradeRequired(final String currentVersion,
                                               final String recommendedVersion) {
        log.d("notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        // Skips posting when nobody listens; the posted loop walks a copy-on-write snapshot, so
        // listeners added or removed during dispatch do not disturb it.
        if (versionListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator<FirmwareVersion.Listener> itter = versionListeners.iterator();
                while (itter.hasNext()) {
                    final FirmwareVersion.Listener listener = itter.next();
                    listener.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            }
        });
    }

    private void notifyFirmwareVersion(final String version) {
        log.d("notifyFirmwareVersion", version);
        if (versionListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator<FirmwareVersion.Listener> itter = versionListeners.iterator();
                while (itter.hasNext()) {
                    final FirmwareVersion.Listener listener = itter.next();
                    listener.onFirmwareVersion(version);
                }
            }
        });
    }

    /**
     * Encodes the device-info request and writes it, expecting an FCPR_ReadDeviceInfoPacket reply;
     * the result is true only if the write command itself succeeds.
     */
    private boolean sendDeviceInfoRequest() {
        log.i("sendDeviceInfoRequest");

        // Request the device info packet
        final byte[] req = FCPR_ReadDeviceInfoPacket.encodeRequest();
        final CmdResult cmdResult = executeWriteCommand(
                req,
                Packet.Type.FCPR_ReadDeviceInfoPacket);

        return cmdResult.success();
    }

    @Override
    public String getRecommendedFirmwareVersion() {
        return firmwareChecker.getRecommendedFirmwareVersionNumber();
    }
}
