/*
 * Asks the firmware server which versions exist for one product and tells a subclass whether the
 * device's version should be upgraded. Each check entry point builds a firmware.php request URL
 * from the product, either as a hex device_info string or as a legacy device_name, and hands it to
 * checkFirmware. That method either answers at once from the cached list or starts a single
 * download. When the JSON arrives, it is parsed into FirmwareVersion objects, cached in ML, and
 * judged by isFirmwareUpgradeRequired, which leads to onFirmwareUpdateRequired or
 * onFirmwareUpToDate. The cached list and the download in flight are shared state guarded by the
 * ML lock, and once a list is stored it is never refreshed or cleared.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Check firmware files available on the firmware server.
 */
public abstract class FirmwareChecker2 {
    
    private static final Logger L = new Logger("FirmwareChecker2");
    
    @NonNull
    private final Context mContext;
    
    @NonNull
    private final ProductType mProductType;
    
    /**
     * Serves as both lock and holder: its two fields are only read or written inside synchronized
     * (ML).
     */
    private final MustLock ML = new MustLock();

    private static class MustLock {
        /**
         * Null until a download parses. Once set it is kept, and all later checks use it without
         * asking the server again.
         */
        @Nullable
        Collection<FirmwareVersion> availableVersions;  // List of firmware available on the server
        /**
         * The download in flight. While it is non-null, any second download is refused until the
         * first completes or fails.
         */
        @Nullable
        AsyncStringDownload versionDownLoad;
    }
    
    /**
     * The product type is fixed here and decides the request, the firmware name and how the
     * recommended version is picked.
     */
    public FirmwareChecker2(@NonNull Context context, @NonNull ProductType productType) {
        mContext = context;
        mProductType = productType;
    }
    
    /**
     * Check on the server for firmware version.
     * 
     * @param deviceInfoPacket FCPR_ReadDeviceInfoPacket containing product info.
     * @param versionNameOrCode Version currently on device (versionName or versionCode).
     * @return true if the check started; false if there was a problem queuing the server request.
     */
    public boolean checkFirmwareUsingDeviceInfo(@NonNull FCPR_ReadDeviceInfoPacket deviceInfoPacket, @NonNull String versionNameOrCode) {
        L.i("checkFirmwareUsingDeviceInfo", deviceInfoPacket, versionNameOrCode);
        
        // device_info is built from the packet's bytes. The product id is written byte 1 before
        // byte 0, while model number and capabilities go byte 0 before byte 1.
        StringBuilder sb = new StringBuilder();
        
        sb.append(Convert.byteToHexString(deviceInfoPacket.getProductId(1)));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getProductId(0)));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getVendorId()));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getHardwareVersion()));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getModelNumber(0)));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getModelNumber(1)));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(0)));
        sb.append(Convert.byteToHexString(deviceInfoPacket.getDeviceCapabilities(1)));
        
        // legacy=0 marks a device_info query, as opposed to the legacy=1 device_name query in
        // checkFirmwareUsingProductType.
        String url = createUrlBuilder()
                        .addQuery("legacy", "0")
                        .addQuery("device_info", sb.toString())
                        .buildUrl();
                
        return checkFirmware(url, versionNameOrCode);
    }

    /**
     * Unlike the packet-based check above, builds device_info from a DFU packet's product id and
     * hardware version, with vendor, model and capabilities all zero.
     */
    public boolean forceCheckFirmwareUsingDeviceInfo(@NonNull DFU4CP_RequestProductInfoPacket deviceInfoPacket) {

        // The device's own version is not read from the packet. "0.0.0" is checked instead, so any
        // recommended version that does not match it leads to onFirmwareUpdateRequired.
        String versionNameOrCode = "0.0.0";
        int hardwareVersion = deviceInfoPacket.getHardwareVersion();
        int productId = deviceInfoPacket.getProductId();
        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        // A product id of -1 ends the check here with false, and no request is made.
        if (productId == -1) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;  // Unknown product type
        } else {
            int vendorId = 0;
            int modelNumber = 0;
            int deviceCaps = 0;

            // Gives 16 upper-case hex digits when each value fits its width: product 0x12 with
            // hardware 3 gives 0012000300000000. A wider value is not cut, so hardware 0x1FF
            // prints three digits and shifts everything after it.
            String deviceInfoStr = String.format(Locale.US, "%04X%02X%02X%04X%04X", productId, vendorId, hardwareVersion, modelNumber, deviceCaps);

            assert deviceInfoStr != null;

            String url = createUrlBuilder()
                    .addQuery("legacy", "0")
                    .addQuery("device_info", deviceInfoStr)
                    .buildUrl();

            return checkFirmware(url, versionNameOrCode);
        }
    }

    /**
     * Check on the server for firmware version.
     * 
     * @param versionNameOrCode Version currently on device (versionName or versionCode).
     * @param hardwareVersion Firmware hardware version
     * @return true if the check started; false if there was a problem queuing the server request.
     */
    public boolean checkFirmwareUsingDeviceInfo(@NonNull String versionNameOrCode, int hardwareVersion) {
        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode, "hardwareVersion=" + hardwareVersion);

        // Maps mProductType to the server's numeric product id. null means the type has none, and
        // the check ends with false.
        Integer wahooProductType = WahooProductType.fromProductType(mProductType);
        
        if (wahooProductType == null) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;  // Unknown product type
        } else {
            int vendorId = 0;
            int modelNumber = 0;
            int deviceCaps = 0;

            // Uses the same 16-digit layout as forceCheckFirmwareUsingDeviceInfo; only the product
            // id comes from the mapping above.
            String deviceInfoStr = String.format(Locale.US, "%04X%02X%02X%04X%04X", wahooProductType, vendorId, hardwareVersion, modelNumber, deviceCaps);

            assert deviceInfoStr != null;

            String url = createUrlBuilder()
                    .addQuery("legacy", "0")
                    .addQuery("device_info", deviceInfoStr)
                    .buildUrl();

            return checkFirmware(url, versionNameOrCode);
        }
    }
    
    /**
     * Check on the server for firmware version.
     * 
     * @param versionNameOrCode Version currently on device (versionName or versionCode).
     * @return true if the check started; false if there was a problem queuing the server request.
     */
    public boolean checkFirmwareUsingProductType(@NonNull String versionNameOrCode) {
        L.i("checkFirmwareProductType", versionNameOrCode);
        
        String firmwareName = getFirmwareNameFromProductType(mProductType);
        
        // null for any product type that getFirmwareNameFromProductType does not name; the check
        // then logs an error and returns false without a request.
        if (firmwareName != null) {
            // legacy=1 asks by device_name instead of device_info.
            String url = createUrlBuilder()
                            .addQuery("legacy", "1")
                            .addQuery("device_name", firmwareName)
                            .buildUrl();

            return checkFirmware(url, versionNameOrCode);
        } else {
            L.e("checkFirmwareProductType failed to find firmware name for productType", mProductType);
            return false;
        }
    }

    @NonNull
    public Collection<FirmwareVersion> getAvailableVersions() {
        // Returns a fresh copy, so callers iterate without holding ML and cannot change the cache.
        // Before any download it is an empty list, never null.
        synchronized (ML) {
            if (ML.availableVersions != null) {
                return new ArrayList<FirmwareVersion>(ML.availableVersions);
            } else {
                return new ArrayList<FirmwareVersion>();
            }
        }
    }

    @Nullable
    public FirmwareVersion getFirmwareVersion(@NonNull String versionNameOrCode) {
        // Returns the first match in the cached list's order, or null before the download or when
        // nothing matches.
        for (FirmwareVersion firmwareVersion : getAvailableVersions()) {
            if (firmwareVersion.matches(versionNameOrCode)) {
                return firmwareVersion;
            }
        }
        return null;
    }
    
    /**
     * Get the currently recommended version for this product type.
     * 
     * @return null until downloads are in or if there is no recommended version.
     */
    @Nullable
    public FirmwareVersion getRecommendedVersion() {
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        // The two product types special-cased here ignore the server's current flag and take the
        // first listed version whose name equals a fixed string. Every other type takes the first
        // version marked current. The product type check sits inside the loop but cannot change
        // between iterations.
        for (FirmwareVersion version : availableVersions) {
            if (mProductType == ProductType.WAHOO_RFLKT) {
                if (version.getVersion().equals("1.2.18")) {
                    return version;
                }
            } else if (mProductType == ProductType.WAHOO_RFLKT_PLUS) {
                if (version.getVersion().equals("1.2.20")) {
                    return version;
                }
            } else {
                if (version.isCurrentVersion()) return version;
            }
        }
        return null;
    }
    
    /**
     * Get the currently recommended version string for this product type.
     * 
     * @return null until downloads are in or if there is no recommended version.
     */
    @Nullable
    public String getRecommendedVersionName() {
        // null whenever getRecommendedVersion returns null, including before the download.
        FirmwareVersion version = getRecommendedVersion();
        return version != null ? version.getVersion() : null;
    }

    /**
     * Check if the firmware version on the device is up to date.
     * 
     * @param versionNameOrCode Version currently on device (versionName or versionCode).
     * @return null if there is no update or downloads are not complete yet or if versionNameOrCode matches a BETA version.
     */
    @Nullable
    public String isFirmwareUpgradeRequired(@NonNull String versionNameOrCode) {
        // A device on a listed beta version is never asked to upgrade, even when a recommended
        // version exists.
        for (FirmwareVersion firmwareVersion : getAvailableVersions()) {
            if (firmwareVersion.isBetaVersion() && firmwareVersion.matches(versionNameOrCode)) {
                L.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", versionNameOrCode);
                return null;  // In beta test, no need to upgrade
            }
        }

        FirmwareVersion recommendedVersion = getRecommendedVersion();
        if (recommendedVersion != null) {
            // Matching the recommended version returns null just as having no recommended version
            // does, so the return value alone cannot tell up-to-date from unknown.
            if (recommendedVersion.matches(versionNameOrCode)) {
                // Firmware is already up to date.
                L.v("isFirmwareUpgradeRequired current version is recommended, no need to upgrade", versionNameOrCode);
                return null;
            } else {
                String recommendedVersionStr = recommendedVersion.getVersion();
                L.v("isFirmwareUpgradeRequired upgrade available", versionNameOrCode, recommendedVersionStr);
                return recommendedVersionStr;
            }
        } else {
            // Also reached before any download, when the list is empty.
            L.e("isFirmwareUpgradeRequired no versions are marked as current/recommended", versionNameOrCode);
            return null;
        }
    }
    
    /**
     * Called if the firmware is up to date.
     */
    protected void onFirmwareUpToDate() {
    }
    
    /**
     * Called if the firmware is NOT up to date.
     * 
     * @param currentVersionName
     * @param recommendedVersionName
     */
    protected abstract void onFirmwareUpdateRequired(String currentVersionName, String recommendedVersionName);
    
    /**
     * Check on the server for firmware version.
     * 
     * @param url Server request url.
     * @param versionNameOrCode Version currently on device (versionName or versionCode).
     * @return true if the check started; false if there was a problem queuing the server request.
     */
    private boolean checkFirmware(@NonNull String url, @NonNull final String versionNameOrCode) {
        L.i("checkFirmware", url, versionNameOrCode);
        
        // An empty version cannot be compared, so nothing is fetched or reported.
        if (versionNameOrCode.isEmpty()) {
            L.e("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode , "'");
            return false;
        }
        
        Collection<FirmwareVersion> availableVersions;
        // Only the reference is read under the lock. A stored list is always a new ArrayList that
        // is never changed afterward, so using it outside the lock sees a complete list.
        synchronized (ML) {
            availableVersions = ML.availableVersions;
        }
        
        // On a cache hit, the subclass callback runs synchronously on the caller's thread before
        // true is returned.
        if (availableVersions != null) {
            // Already have downloaded versions, this will be fast.
            L.w("checkFirmware versions have already been downloaded");
            
            String recommendedVersionName = isFirmwareUpgradeRequired(versionNameOrCode);
            if (recommendedVersionName != null) {
                onFirmwareUpdateRequired(versionNameOrCode, recommendedVersionName);
            } else {
                onFirmwareUpToDate();
            }
            return true;
        }

        // The download object is built before it is known whether it will run; if another download
        // is in flight, this one is dropped without starting.
        final AsyncStringDownload download = new AsyncStringDownload(url, mContext, new AsyncStringDownload.Observer() {
                    
            @Override
            public void onDownloadProgressChanged(@NonNull AsyncStringDownload download, int progressPercent) {
                L.d("checkFirmware onDownloadProgressChanged", progressPercent);
                // Nothing to do
            }
            
            @Override
            public void onDownloadFailed(@NonNull AsyncStringDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
                // A failure only clears versionDownLoad so that a later check can try again. No
                // subclass callback runs, although checkFirmware has already returned true.
                L.e("checkFirmware onDownloadFailed", error);

                synchronized (ML) {
                    ML.versionDownLoad = null;
                }
            }
            
            @Override
            public void onDownloadComplete(@NonNull AsyncStringDownload download, @NonNull String content) {
                L.i("checkFirmware onDownloadComplete", content);
                // If fromJson returns null, the cache stays null and no subclass callback runs.
                List<FirmwareVersion> availableVersions = FirmwareVersion.fromJson(mContext, content);
                if (availableVersions != null) {
                    synchronized (ML) {
                        // Stored before judging, because isFirmwareUpgradeRequired reads the list
                        // through getAvailableVersions.
                        ML.availableVersions = new ArrayList<FirmwareVersion>(availableVersions);
                    }
                    // Uses the versionNameOrCode of the check that started this download; checks
                    // refused while it ran get no answer.
                    String recommendedVersion = isFirmwareUpgradeRequired(versionNameOrCode);
                    if (recommendedVersion != null) {
                        onFirmwareUpdateRequired(versionNameOrCode, recommendedVersion);
                    } else {
                        onFirmwareUpToDate();
                    }
                } else {
                    L.e("checkFirmware onDownloadComplete failed to parse JSON '", content, "'");
                }
                
                // Cleared last, after the callbacks. A check arriving during the callbacks
                // therefore either hits the cache, if parsing succeeded, or is refused as in
                // progress.
                synchronized (ML) {
                    ML.versionDownLoad = null;
                }
            }
        });
        
        boolean performDownload;
        
        // Testing and claiming happen in one locked step, so two threads cannot both start a
        // download.
        synchronized (ML) {
            if (ML.versionDownLoad == null) {
                // no download in progress
                performDownload = true;
                ML.versionDownLoad = download;
            } else{
                performDownload = false;
            }
        }
        
        if (performDownload) {
            L.i("checkFirmware starting download of versions", url);
            
            AsyncDownload.AsyncStartDownloadResult status = download.begin();
            if (status.success()) {
                L.i("checkFirmware download started OK");
                return true;
            } else {
                L.i("checkFirmware download start FAILED");
                return false;
            }
        } else {
            // A second check during a download gets false and no callback, even though the running
            // download will still answer the first.
            L.e("checkFirmware download already in progress");
            return false;
        }
    }
        
    /**
     * Get the firmware name from the product type.
     * 
     * @param productType
     * @return null if unknown.
     */
    @Nullable
    private static String getFirmwareNameFromProductType(@NonNull ProductType productType) {
        // These names are sent as device_name for legacy checks. Any other product type logs an
        // error and gives null.
        switch (productType) {
        case WAHOO_RFLKT:          return "RFLKT";
        case WAHOO_RFLKT_PLUS:     return "RFLKTPlus";
        case WAHOO_KICKR:          return "KICKR";
        case MAGELLAN_ECHO:        return "Echo";
        case MAGELLAN_BOISE:       return "Boise";
        case STAGES_POWER:         return "stages";
        case WAHOO_RPM:            return "CadencePod";
        default:
            L.e("getFirmwareNameFromDeviceName Unexpected device", productType);
            return null;
        }
    }
    
    @NonNull
    private UrlBuilder createUrlBuilder() {
        // firmware.php is appended to the configured server base with no separator, so that base
        // supplies any trailing slash.
        return new UrlBuilder().setUrl(new HardwareConnectorCfg(mContext).getFirmwareServer() + "firmware.php");
    }
}
