/*
 * Manages the firmware control point for one connected device. It polls the device for identity
 * information, records the firmware version the device reports, picks a generation-specific
 * FCP_Helper worker to carry out upgrades, and asks a FirmwareChecker2 whether an upgrade is due.
 * Packets arrive through processPacket, which stores them in the ML state under its lock and
 * creates the worker once enough packets are known. It then forwards each packet to that worker
 * and runs the firmware check outside the lock. In DFU recovery mode the DFU control point
 * characteristic is used instead, only DFU and product info are requested, and a Gen4 worker is
 * created on the first checked packet if upgrades are enabled. Upgrade calls and progress queries
 * delegate to the worker and report NOT_READY, -1, null or false until it exists.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestDfuInfoPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Firmware Control Point Helper.
 */
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade ,
        FirmwareVersion {

    /**
     * Callbacks the owner supplies. onFirmwareUpgradeRequired is posted through mCallbackHandler
     * when the firmware checker reports a needed update, and the inherited methods feed the worker
     * adapter below.
     */
    public interface Observer extends ControlPointHelper.Observer {

        void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String winVersion);

    }

    //
    // Vars
    //

    @NonNull
    private static final Logger L = new Logger("FCP_HelperManager");

    /**
     * Passed to each worker as it is created.
     */
    @NonNull
    private final Context mContext;

    @NonNull
    private final FCP_HelperManager.Observer mFcpObserver;

    /**
     * Fixed at construction; it selects the characteristic, the requests the poller sends, the
     * worker type and the kind of firmware check.
     */
    private final boolean mIsDfuRecoveryMode;

    /**
     * Resolves version strings to firmware entries and decides from stored packets whether an
     * upgrade is needed; its update callback is overridden in the constructor.
     */
    @NonNull
    private final FirmwareChecker2 mFirmwareChecker;

    /**
     * Handed by reference to every worker through mFcpHelperObserver, so workers see the same live
     * set; copy-on-write allows iteration while listeners are added or removed.
     */
    @NonNull
    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> mFirmwareUpgradeListeners = new CopyOnWriteArraySet<FirmwareUpgrade.Listener>();

    /**
     * Adapter given to each worker. Most calls forward to the owner's observer, but
     * getFirmwareUpgradeListeners exposes this manager's own set, and interrupt goes straight to
     * the device returned by getBtleDevice.
     */
    @NonNull
    private final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {

        @Override
        @NonNull
        public BTLEDevice getBtleDevice() {
            return mFcpObserver.getBtleDevice();
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return mFcpObserver.getCurrentCapability(capabilityType);
        }

        @Override
        @NonNull
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            return mFirmwareUpgradeListeners;
        }

        @Override
        public int getMaxPacketSize() {
            return mFcpObserver.getMaxPacketSize();
        }

        @Override
        @NonNull
        public ProductType getProductType() {
            return mFcpObserver.getProductType();
        }

        @Override
        public void interrupt(@NonNull String reason) {
            getBtleDevice().interrupt(reason);
        }

        @Override
        public boolean isConnected() {
            return mFcpObserver.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            mFcpObserver.onNewCapabilityDetected(capabilityType);
        }

    };

    /**
     * Receives version reports and upgrade-required notices, both delivered by posting to
     * mCallbackHandler; nothing is posted while the set is empty.
     */
    @NonNull
    private final CopyOnWriteArraySet<FirmwareVersion.Listener> mFirmwareVersionListeners = new CopyOnWriteArraySet<FirmwareVersion.Listener>();

    // State that should be accessed only when owning ML
    private static class MustLock {

        /**
         * Only the SINGLE_COMPONENT_SYSTEM key is written, once for each firmware revision packet;
         * forgetFirmwareVersion does not clear this map.
         */
        @NonNull
        final Map<SensorComponent, String> firmwareVersions = new HashMap<SensorComponent, String>();

        /**
         * Latest firmware revision. It is cleared on disconnect and after a successful
         * upgradeFirmware call, so getFirmwareVersion then falls back to "0.0.0" or null.
         */
        @Nullable
        FirmwareRevisionPacket lastFirmwareRevisionPacket;

        /**
         * A non-null value stops device info polling in normal mode. It is kept even when the
         * reply reports failure, which steers worker selection to Gen2.
         */
        @Nullable
        FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;

        /**
         * A non-null value stops the poller from re-sending this request; both this and product
         * info must be stored before recovery-mode polling ends.
         */
        @Nullable
        DFU4CP_RequestDfuInfoPacket lastReadDFUInfoPacket; // Gen4 in recovery mode

        @Nullable
        DFU4CP_RequestProductInfoPacket lastReadProductInfoPacket; // Gen4 in recovery mode

        /**
         * Recomputed from each firmware revision packet by isCpmmLegacyDevice.
         */
        boolean isLegacyCpmmDevice = false;

        /**
         * Assigned at most once, only while null, and never cleared in this class; reads go
         * through getWorker so callers use it outside the lock.
         */
        @Nullable
        FCP_Helper worker; // Gen 2/3/4 worker
    }

    /**
     * Also serves as the monitor: every read or write of its fields happens inside synchronized
     * (ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Started on each connection; its own task stops it once the needed replies are stored.
     */
    @NonNull
    private final RunPoller mDeviceInfoRequestPoller;

    //
    // Constructor
    //

    public FCP_HelperManager(@NonNull Context context, boolean isDfuRecoveryMode,
            @NonNull FCP_HelperManager.Observer observer) {
        // Recovery mode talks to the DFU control point rather than the firmware control point, and
        // this choice cannot change later.
        super(observer, isDfuRecoveryMode ? BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT
                : BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT); // Use Wahoo DFU for recovery
        mContext = context;
        mFcpObserver = observer;
        mIsDfuRecoveryMode = isDfuRecoveryMode;

        // The product type is read once here, so the observer must already know it while this
        // constructor runs.
        mFirmwareChecker = new FirmwareChecker2(context, mFcpObserver.getProductType()) {

            @Override
            protected void onFirmwareUpdateRequired(final String currentVersion,
                    final String recommendedVersion) {
                assert (currentVersion != null);
                assert (recommendedVersion != null);

                // The owner's observer is called later on the callback handler, not inside the
                // checker's call; version listeners get their own posted task from the next line.
                mCallbackHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mFcpObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                    }
                });

                notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
            }

        };

        // Each run of this periodic task re-checks which replies are still missing and re-sends
        // only those requests while connected.
        mDeviceInfoRequestPoller = RunPoller.main(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {
            @Override
            public void run() {
                final boolean sendDFUInfoRequest;
                final boolean sendProductInfoRequest;
                final boolean sendDeviceInfoRequest;

                // Check for a sucessful response from one of the below
                synchronized (ML) {
                    // Only these null checks run under the lock; the writes below run outside it.
                    sendDFUInfoRequest = ML.lastReadDFUInfoPacket == null;
                    sendProductInfoRequest = ML.lastReadProductInfoPacket == null;
                    sendDeviceInfoRequest = ML.lastReadDeviceInfoPacket == null;
                }

                final boolean connected = getObserver().isConnected();

                // If no response carry on asking...
                if (mIsDfuRecoveryMode) {

                    // Example: DFU info is stored, product info is not, and the device is
                    // connected. Only the product info request is sent, and polling continues.
                    if (sendDFUInfoRequest && connected) {
                        sendDFUInfoRequest();
                    }
                    if (sendProductInfoRequest && connected) {
                        sendProductInfoRequest();
                    }
                    // The poller stops only when both replies are stored. While disconnected with
                    // a reply missing, it keeps running but sends nothing.
                    if (!sendDFUInfoRequest && !sendProductInfoRequest)
                        mDeviceInfoRequestPoller.stop();

                } else {

                    // Unlike recovery mode, a missing reply while disconnected also stops the
                    // poller; onDeviceConnected starts it again.
                    if (sendDeviceInfoRequest && connected) {
                        sendDeviceInfoRequest();
                    } else {
                        mDeviceInfoRequestPoller.stop();
                    }
                }
            }
        });
    }

    //
    // FirmwareUpgrade
    //

    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {
        // Because the set is shared, workers see listeners added both before and after they were
        // created.
        mFirmwareUpgradeListeners.add(listener);
    }

    @Override
    public void cancelFirmwareUpgrade() {
        L.i("cancelFirmwareUpgrade");
        // Without a worker there is nothing to cancel, and the call does nothing.
        final FCP_Helper worker = getWorker();
        if (worker != null)
            worker.cancelFirmwareUpgrade();
    }

    @NonNull
    public FirmwareChecker2 getFirmwareChecker() {
        return mFirmwareChecker;
    }

    @Override
    public String getFirmwareDescription(@NonNull String firmwareVersion) {
        // Null when the checker has no entry for this version string.
        com.ralrevio.connector.firmware.FirmwareVersion fv = mFirmwareChecker
                .getFirmwareVersion(firmwareVersion);
        return (fv != null) ? fv.getComment() : null;
    }

    @Override
    public int getFirmwareDownloadProgess() {
        FCP_Helper worker = getWorker();
        // -1 means no worker has been chosen yet; the flash progress getter below follows the same
        // rule.
        return worker != null ? worker.getFirmwareDownloadProgess() : -1;
    }

    @Override
    public int getFirmwareFlashProgess() {
        FCP_Helper worker = getWorker();
        return worker != null ? worker.getFirmwareFlashProgress() : -1;
    }

    @Override
    public String getFirmwareVersion() {
        // A stored revision wins. In recovery mode with none stored, the placeholder "0.0.0" is
        // returned; otherwise the result is null, for example before the first revision packet or
        // after a disconnect.
        synchronized (ML) {
            if (ML.lastFirmwareRevisionPacket != null)
                return ML.lastFirmwareRevisionPacket.getFirmwareRevisionName();
            if (mIsDfuRecoveryMode)
                return "0.0.0";
        }
        return null;
    }

    //
    // FirmwareVersion
    //

    @Override
    public String getFirmwareVersion(@NonNull SensorComponent sensorComponent) {
        synchronized (ML) {
            // Reads the map kept from revision packets; its entries survive disconnects.
            return ML.firmwareVersions.get(sensorComponent);
        }
    }

    @Override
    @NonNull
    public Map<SensorComponent, String> getFirmwareVersions() {
        synchronized (ML) {
            // Returns a copy, so callers can iterate without holding ML.
            return new HashMap<SensorComponent, String>(ML.firmwareVersions);
        }
    }

    @Override
    @Nullable
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult() {
        FCP_Helper worker = getWorker();
        // Null until a worker exists; isFirmwareUpgradeInProgress likewise reports false without
        // one.
        return worker != null ? worker.getLastFirmwareResult() : null;
    }

    @Override
    public String getRecommendedFirmwareVersion() {
        return mFirmwareChecker.getRecommendedVersionName();
    }

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        FCP_Helper worker = getWorker();
        return worker != null ? worker.isFirmwareUpgradeInProgress() : false;
    }

    @Override
    public boolean isFirmwareUpgradeRequired() {
        // Uses the same fallback as getFirmwareVersion, so in recovery mode "0.0.0" is checked.
        // With no known version the answer is false, and a non-null checker result counts as
        // required.
        String version = getFirmwareVersion();
        if (version != null) {
            return mFirmwareChecker.isFirmwareUpgradeRequired(version) != null;
        } else {
            return false;
        }
    }

    public boolean isLegacyCpmmDevice() {
        synchronized (ML) {
            return ML.isLegacyCpmmDevice;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Set for packets that can change the worker choice or the firmware check: device info,
        // product info and firmware revision.
        boolean checkFwRequired = false;

        synchronized (ML) {

            // Read while holding ML, because both the legacy check and the feature flags below
            // need it.
            final ProductType productType = getObserver().getProductType();

            switch (packet.getType()) {
                // Stored even when unsuccessful; the successfull flag is only consulted later,
                // during worker selection.
                case FCPR_ReadDeviceInfoPacket:
                    // Handled below
                    ML.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    checkFwRequired = true;
                    break;

                case DFU4CP_RequestDfuInfoPacket:
                    DFU4CP_RequestDfuInfoPacket dfuInfoPacket = (DFU4CP_RequestDfuInfoPacket) packet;
                    L.i("processPacket", dfuInfoPacket);
                    // DFU info only stops the poller; it does not trigger worker creation or a
                    // firmware check.
                    ML.lastReadDFUInfoPacket = dfuInfoPacket;
                    break;

                case DFU4CP_RequestProductInfoPacket:
                    DFU4CP_RequestProductInfoPacket dfuProductInfoPacket = (DFU4CP_RequestProductInfoPacket) packet;
                    L.i("processPacket", dfuProductInfoPacket);
                    ML.lastReadProductInfoPacket = dfuProductInfoPacket;
                    checkFwRequired = true;
                    break;

                case FirmwareRevisionPacket:
                    // Handled below
                    ML.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                    final String firmwareRevisionNumber = ML.lastFirmwareRevisionPacket
                            .getFirmwareRevisionName();
                    // Recomputed on every revision packet, so a later version can change the flag.
                    ML.isLegacyCpmmDevice = isCpmmLegacyDevice(productType, firmwareRevisionNumber);

                    L.i("processPacket", productType, firmwareRevisionNumber, "isLegacyCpmmDevice=",
                            ML.isLegacyCpmmDevice);

                    SensorComponent sensorComponent = SensorComponent.SINGLE_COMPONENT_SYSTEM;
                    ML.firmwareVersions.put(sensorComponent, firmwareRevisionNumber);

                    // Only posts a task while ML is held; the listeners run later on the callback
                    // handler.
                    notifyFirmwareVersion(firmwareRevisionNumber);
                    checkFwRequired = true;
                    break;

                case FCPR_BootloadVersionPacket:
                    FCPR_BootloadVersionPacket bootloadVersionPacket = (FCPR_BootloadVersionPacket) packet;
                    // Bootloader version replies are only logged; nothing is stored, and no check
                    // is triggered.
                    if (bootloadVersionPacket.successfull()) {
                        L.i("processPacket", bootloadVersionPacket);
                    } else {
                        L.e("processPacket", bootloadVersionPacket);
                    }
                    break;

                default:
                    break;
            }

            // Worker selection runs only until a worker exists; after that, checked packets only
            // lead to the firmware check after the lock.
            if (checkFwRequired) {
                final FCPR_ReadDeviceInfoPacket deviceInfoPacket = ML.lastReadDeviceInfoPacket;
                final FirmwareRevisionPacket firmwareRevisionPacket = ML.lastFirmwareRevisionPacket;

                if (ML.worker == null) {
                    if (Features.isFirmwareUpgradeEnabled(productType)) {

                        // In recovery mode the worker is always Gen4, whichever checked packet
                        // arrived, and it is told at once that its DFU characteristics are ready.
                        if (mIsDfuRecoveryMode) {

                            // Special Case for DFU Recovery Mode - We don't read DeviceInfo, No
                            // need for DFUControlPoint notify
                            FCP_HelperGen4 workerGen4 = new FCP_HelperGen4(mContext, true,
                                    mFcpHelperObserver);
                            ML.worker = workerGen4;
                            registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            workerGen4.setDfuCharacteristicsRcvd();

                        } else if (deviceInfoPacket != null) {

                            // See if we can use the device info to determine the best version of
                            // the worker
                            if (deviceInfoPacket.successfull()) {

                                // Example: platform 3 gives Gen3 and platform 4 gives Gen4. Any
                                // other value, such as 2, gives Gen2, but only once a revision
                                // packet is stored, because the Gen2 worker takes both packets.
                                final int platform = deviceInfoPacket.getWahooBluePlatform();

                                if (platform == 3) {
                                    // This will get the DFUControlPoint notify...then we are ready
                                    L.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    ML.worker = new FCP_HelperGen3(mContext, mFcpHelperObserver);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (platform == 4) {
                                    // This will get the DFUControlPoint notify...then we are ready
                                    L.i("processPacket WahooBluePlatform", platform,
                                            "using Gen4 worker");
                                    ML.worker = new FCP_HelperGen4(mContext, false, mFcpHelperObserver);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else {
                                    // Unknown response is more legacy
                                    if (firmwareRevisionPacket != null) {
                                        // If no revision packet has arrived yet, no worker is
                                        // made; the later revision packet sets checkFwRequired
                                        // again and this branch runs with both packets.
                                        L.i("processPacket WahooBluePlatform", platform,
                                                "using Gen2 worker");
                                        ML.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver,
                                                deviceInfoPacket, firmwareRevisionPacket);
                                        registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                    }
                                }
                            } else {
                                // Can't be sure...device info failed, assume Gen2 if FwRevision was
                                // found
                                if (firmwareRevisionPacket != null) {
                                    // A failed device info reply still leads to Gen2, which
                                    // receives the failed packet along with the revision.
                                    L.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
                                    ML.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver,
                                            deviceInfoPacket, firmwareRevisionPacket);
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            }
                        } else {
                            // Normal mode has to wait for device info; the poller keeps requesting
                            // it while connected.
                            L.v("processPacket no deviceInfoPacket yet");
                        }

                    } else {
                        L.i("processPacket upgrade not enabled");
                    }
                }
            }
        }

        // Read after ML is released. A worker created above also receives the very packet that
        // caused its creation.
        final FCP_Helper worker = getWorker();
        if (worker != null) {
            worker.processPacket(packet);
        }

        if (checkFwRequired) {
            // Runs after ML is released; checkFirmware takes the lock itself only to copy the
            // stored packets.
            checkFirmware();
        }
    }

    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {
        mFirmwareUpgradeListeners.remove(listener);
    }

    @Override
    public void addListener(@NonNull FirmwareVersion.Listener listener) {
        mFirmwareVersionListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull FirmwareVersion.Listener listener) {
        mFirmwareVersionListeners.remove(listener);
    }

    /**
     * Forwards the DFU characteristics notification to the Gen3 worker, if there is one.
     */
    public void setDfuCharacteristicsRcvdGen3() {
        // If this is called before any worker exists, or with a worker of another generation, the
        // notice is only logged as an error and dropped.
        final FCP_Helper worker = getWorker();
        if (worker == null) {
            L.e("setDfuCharacteristicsRcvdGen3 no worker");
        } else if (!(worker instanceof FCP_HelperGen3)) {
            L.e("setDfuCharacteristicsRcvdGen3 unexpected worker", worker);
        } else {
            L.i("setDfuCharacteristicsRcvdGen3");
            FCP_HelperGen3 workerGen3 = (FCP_HelperGen3) worker;
            workerGen3.setDfuCharacteristicsRcvd();
        }
    }

    /**
     * Forwards the DFU characteristics notification to the Gen4 worker, if there is one.
     */
    public void setDfuCharacteristicsRcvdGen4() {
        // Same guard as the Gen3 variant, but this one accepts only a Gen4 worker.
        final FCP_Helper worker = getWorker();
        if (worker == null) {
            L.e("setDfuCharacteristicsRcvdGen4 no worker");
        } else if (!(worker instanceof FCP_HelperGen4)) {
            L.e("setDfuCharacteristicsRcvdGen4 unexpected worker", worker);
        } else {
            L.i("setDfuCharacteristicsRcvdGen4");
            FCP_HelperGen4 workerGen4 = (FCP_HelperGen4) worker;
            workerGen4.setDfuCharacteristicsRcvd();
        }
    }

    @Override
    @NonNull
    public FirmwareUpgradeResult upgradeFirmware() {
        // Resolves the checker's recommended version first; without one, no worker is asked.
        L.i("upgradeFirmware recommended");
        com.ralrevio.connector.firmware.FirmwareVersion fw = mFirmwareChecker
                .getRecommendedVersion();
        if (fw != null) {
            return upgradeFirmware(fw);
        } else {
            L.e("upgradeFirmware recommended firmware version not found");
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(@NonNull String versionNumber) {
        L.i("upgradeFirmware", versionNumber);
        // An unknown version string gives FIRMWARE_MISSING_ERROR before the worker is consulted.
        com.ralrevio.connector.firmware.FirmwareVersion fv = mFirmwareChecker
                .getFirmwareVersion(versionNumber);
        if (fv != null) {
            return upgradeFirmware(fv);
        } else {
            L.e("upgradeFirmware FirmwareVersion not found", versionNumber);
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }
    }

    /**
     * Clean up all owned resources (typically removing all listeners)
     */
    @Override
    protected void clearListeners() {
        // Workers were handed this same set, so clearing it also empties the collection they hold.
        mFirmwareUpgradeListeners.clear();
        mFirmwareVersionListeners.clear();
    }

    /**
     * Typically on connection has been established put the device into a known state.
     */
    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();

        // Starts on every connection. Replies stored during an earlier connection are kept, so the
        // task may stop the poller on its first run without sending anything.
        mDeviceInfoRequestPoller.start(); // Ask for the device info

        // Pass on to worker if there is one
        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.onDeviceConnected();

        // Declare that we can now determine firmware version
        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        // Only the revision packet is forgotten. Device info, DFU info and product info replies,
        // the legacy flag, the version map and the worker all remain across reconnection.
        forgetFirmwareVersion();

        // Pass on to worker if there is one
        FCP_Helper worker = getWorker();
        if (worker != null)
            worker.onDeviceNotConnected();
    }

    //
    // Helper Methods
    //

    private void checkFirmware() {
        final ProductType productType = getObserver().getProductType();

        // The check is skipped when it is disabled for the product type or while an upgrade is in
        // progress.
        if (!Features.isFirmwareCheckEnabled(productType)) {
            L.v("checkFirmware check not enabled", productType);
            return;
        }

        if (isFirmwareUpgradeInProgress()) {
            L.w("checkFirmware firmware in progress, cannot check");
            return;
        }

        final FirmwareRevisionPacket firmwareRevisionPacket;
        final FCPR_ReadDeviceInfoPacket deviceInfoPacket;
        final DFU4CP_RequestProductInfoPacket productInfoPacket;

        // Copies the three references under ML, then runs the checker without the lock.
        synchronized (ML) { // Copy data
            firmwareRevisionPacket = ML.lastFirmwareRevisionPacket;
            deviceInfoPacket = ML.lastReadDeviceInfoPacket;
            productInfoPacket = ML.lastReadProductInfoPacket;
        }

        if (mIsDfuRecoveryMode) {

            // Do we have all packets?
            if (productInfoPacket != null) { // Device info is never requested in recovery mode

                L.i("checkFirmware dfu recovery mode - packets received - using device info");
                mFirmwareChecker.forceCheckFirmwareUsingDeviceInfo(productInfoPacket);
            } else {
                L.i("checkFirmware still waiting ProductInfoPacket");
            }

        } else {

            // Do we have all packets?
            if ((firmwareRevisionPacket != null) && (deviceInfoPacket != null)) {

                // Yes start the check
                final String version = firmwareRevisionPacket.getFirmwareRevisionName();

                // Did the device info request succeed?
                if (deviceInfoPacket.successfull()) {
                    L.i("checkFirmware required packets received - using device info");
                    mFirmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket, version);
                } else {
                    L.i("checkFirmware required packets received - using device name");
                    mFirmwareChecker.checkFirmwareUsingProductType(version);
                }

            } else {
                L.i("checkFirmware still waiting firmwareRevisionPacket",
                        firmwareRevisionPacket != null ? "rcvd" : "wait", "deviceInfoPacket",
                        deviceInfoPacket != null ? "rcvd" : "wait");
            }
        }
    }

    private void forgetFirmwareVersion() {
        // Clears only the revision packet, so getFirmwareVersion returns null, or "0.0.0" in
        // recovery mode, until the next revision packet arrives.
        synchronized (ML) {
            ML.lastFirmwareRevisionPacket = null;
        }
    }

    @Nullable
    private FCP_Helper getWorker() {
        // Taking the lock makes a worker assigned in processPacket on another thread visible here.
        synchronized (ML) {
            return ML.worker;
        }
    }

    private void notifyFirmwareUpgradeRequired(@NonNull final String currentVersion,
            @NonNull final String recommendedVersion) {
        L.v("notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);

        // Skips posting when no listener is registered at call time. Listeners added before the
        // task runs are still notified, because the set is read inside the task.
        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (FirmwareVersion.Listener listener : mFirmwareVersionListeners) {
                    listener.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                }
            }
        });
    }

    private void notifyFirmwareVersion(@NonNull final String version) {
        L.v("notifyFirmwareVersion", version);

        // Same early exit and late read of the set as notifyFirmwareUpgradeRequired.
        if (mFirmwareVersionListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (FirmwareVersion.Listener listener : mFirmwareVersionListeners) {
                    listener.onFirmwareVersion(version);
                }
            }
        });
    }

    private boolean sendDFUInfoRequest() {
        L.i("sendDFUInfoRequest");
        // Names the DFU control point explicitly; the reply is matched as
        // DFU4CP_RequestDfuInfoPacket and handled in processPacket.
        return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT,
                DFU4CP_RequestDfuInfoPacket.encodeRequest(),
                Packet.Type.DFU4CP_RequestDfuInfoPacket).success();
    }

    private boolean sendDeviceInfoRequest() {
        L.i("sendDeviceInfoRequest");
        // Unlike the DFU requests, no characteristic is named here; the reply arrives in
        // processPacket as FCPR_ReadDeviceInfoPacket.
        return executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(),
                Packet.Type.FCPR_ReadDeviceInfoPacket).success();
    }

    private boolean sendGetBootloaderVersion1() {
        L.i("sendGetBootloaderVersion");
        byte data = FCPR_BootloadVersionPacket.encodeRequest();
        return executeWriteCommand(data, Packet.Type.FCPR_BootloadVersionPacket).success();
    }

    private boolean sendProductInfoRequest() {
        L.i("sendProductInfoRequest");
        return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT,
                DFU4CP_RequestProductInfoPacket.encodeRequest(),
                Packet.Type.DFU4CP_RequestProductInfoPacket).success();
    }

    @NonNull
    private FirmwareUpgradeResult upgradeFirmware(
            @NonNull com.ralrevio.connector.firmware.FirmwareVersion fv) {
        L.i("upgradeFirmware", fv);
        // Without a worker, for example before device info arrives in normal mode, NOT_READY is
        // returned.
        FCP_Helper worker = getWorker();
        if (worker != null) {
            FirmwareUpgradeResult rval = worker.upgradeFirmware(fv);
            // On success the stored revision is dropped, so version queries and upgrade-required
            // checks report no version until the device sends a new one.
            if (rval.success()) {
                // change in firmware - forget what we know
                forgetFirmwareVersion();
            }
            return rval;
        } else {
            L.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            return FirmwareUpgradeResult.NOT_READY;
        }
    }

    private static boolean isCpmmLegacyDevice(@NonNull ProductType pt, @NonNull String version) {
        // Compares the numeric form of the version against a threshold for each product type. One
        // product type is always legacy, and every other type is not. Example: a version that
        // converts to a value below its product's threshold gives true, while an unparsable
        // version logs an error and gives false.
        switch (pt) {
            case STAGES_POWER: {
                Integer fwVersion = Convert.versionStrToInt(version);
                if (fwVersion != null) {
                    return fwVersion < 2000022;
                } else {
                    L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", pt, "from",
                            version);
                    return false;
                }
            }
            case WAHOO_KICKR: {
                Integer fwVersion = Convert.versionStrToInt(version);
                if (fwVersion != null) {
                    return fwVersion < 1003026;
                } else {
                    L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", pt, "from",
                            version);
                    return false;
                }
            }
            case KINETIC_IN_RIDE:
                return true;
            default:
                return false;
        }
    }
}
