/*
 * Works out whether ANT+ can be used on the device and reports on the companion service apps it
 * needs. checkStatus first asks the ANT support library whether ANT is built in or available as an
 * add-on. Only then does it check, through the package manager, that the ANT radio service and the
 * ANT+ plug-in service packages are both installed and enabled. The set builders and version
 * getters let a caller list each service with its state, and the store methods send the user off
 * to install what is missing. All methods are static and share only the logger.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.StoreDownloader;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility to check ANT status.
 */
@SuppressWarnings("unused")
public class ANTChecker {

    @NonNull
    private final static Logger L = new Logger("ANTChecker");

    /**
     * ANT+ is supported, supported but a required ANT Service is not installed, or not supported
     */
    public enum ANTStatus {
        SUPPORTED,
        MISSING_SERVICES,
        NOT_SUPPORTED;

        /**
         * Only SUPPORTED counts. MISSING_SERVICES means ANT itself is available but one of the two
         * required packages is absent or disabled.
         */
        public boolean isSupported() {
            return this == SUPPORTED;
        }
    }

    private static final String NAME_ANT_SERVICE = "ANT Service";
    private static final String NAME_ANT_USB_SERVICE = "ANT USB Service";
    private static final String NAME_ANTPLUS_SERVICE = "ANT+ Service";

    /**
     * These package names drive the installed/enabled checks and the version and store lookups.
     * The display names above pair with them in the AppInstallStatus entries.
     */
    public static final String PKG_ANT_SERVICE = "com.dsi.ant.service.socket";
    public static final String PKG_ANT_USB_SERVICE = "com.dsi.ant.usbservice";
    public static final String PKG_ANTPLUS_SERVICE = "com.dsi.ant.plugins.antplus";

    private static final String SYSTEM_FEATURE_USB_HOST = "android.hardware.usb.host";

    @NonNull
    public static Set<AppInstallStatus> getRequiredServicesStatus(@NonNull Context context) {
        // The context is not read. The set always holds the ANT radio service and ANT+ service
        // entries, the same two packages checkStatus requires.
        Set<AppInstallStatus> requiredAntServices = new HashSet<>();

        AppInstallStatus antServiceStatus = new AppInstallStatus(NAME_ANT_SERVICE, PKG_ANT_SERVICE);
        requiredAntServices.add(antServiceStatus);

        AppInstallStatus antPlusServiceStatus = new AppInstallStatus(NAME_ANTPLUS_SERVICE, PKG_ANTPLUS_SERVICE);
        requiredAntServices.add(antPlusServiceStatus);

        return requiredAntServices;
    }

    @NonNull
    public static Set<AppInstallStatus> getAddOnServicesStatus(@NonNull Context context) {
        Set<AppInstallStatus> addonServices = new HashSet<>();

        // The USB service is listed only when the device declares USB host support; otherwise the
        // returned set is empty.
        if (hasUsbStickSupport(context)) {
            AppInstallStatus antUsbServiceStatus = new AppInstallStatus(NAME_ANT_USB_SERVICE, PKG_ANT_USB_SERVICE);
            addonServices.add(antUsbServiceStatus);
        }

        return addonServices;
    }

    @NonNull
    public static ANTStatus checkStatus(@NonNull Context context) {
        ANTStatus status;
        // Start mark for the duration written to the verbose log before returning.
        final long funcMs = TimePeriod.upTimeMs();

        try {
            final boolean antBuiltIn = hasAntBuiltin(context);
            final boolean antAddOn = hasAntAddOnService(context);

            // With neither built-in ANT nor an add-on, the service packages are not checked at
            // all, so the result is NOT_SUPPORTED even if the apps are installed.
            if (!antBuiltIn && !antAddOn) {
                status = ANTStatus.NOT_SUPPORTED;
            } else {
                final boolean antradioServiceInstalled = isAntServiceInstalled(context);
                final boolean antPlusServiceInstalled = isAntPlusServiceInstalled(context);
                // Both packages are required whichever way ANT is provided. The USB service is not
                // part of this check, so a device on the add-on path can report SUPPORTED without
                // it.
                if (antradioServiceInstalled && antPlusServiceInstalled) {
                    status = ANTStatus.SUPPORTED;
                } else {
                    status = ANTStatus.MISSING_SERVICES;
                }
            }
        } catch (Exception e) {
            // Any exception from the support library or the package manager becomes NOT_SUPPORTED,
            // so callers always get a status.
            L.e("checkStatus Exception", e);
            e.printStackTrace();
            status = ANTStatus.NOT_SUPPORTED;
        }

        L.v("checkStatus", status, "took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
        return status;
    }

    //	Hardware

    public static boolean hasAntBuiltin(@NonNull Context context) {
        return AntSupportChecker.hasAntFeature(context);
    }

    public static boolean hasAntAddOnService(@NonNull Context context) {
        return AntSupportChecker.hasAntAddOn(context);
    }

    public static boolean hasUsbStickSupport(@NonNull Context context) {
        // This only tells whether the device declares the USB host feature, not whether a stick is
        // attached.
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(SYSTEM_FEATURE_USB_HOST);
    }

    // Services installation

    public static boolean isAntServiceInstalled(@NonNull Context context) {
        // Here "installed" means present and enabled; an installed but disabled package gives
        // false.
        return isPackageEnabled(context, PKG_ANT_SERVICE);
    }

    public static boolean isAntUsbServiceInstalled(@NonNull Context context) {
        return isPackageEnabled(context, PKG_ANT_USB_SERVICE);
    }

    public static boolean isAntPlusServiceInstalled(@NonNull Context context) {
        return isPackageEnabled(context, PKG_ANTPLUS_SERVICE);
    }

    @Nullable
    public static String getAntServiceVersion(@NonNull Context context) {
        String antServiceVersion;

        // Returns placeholder text instead of a version when the package is missing, so the result
        // can be shown directly. The version itself comes from the ANT library, not from the
        // package manager.
        if (isAntServiceInstalled(context)) {
            antServiceVersion = AntService.getVersionName(context);
        } else {
            antServiceVersion = "<Not Installed>";
        }

        return antServiceVersion;
    }

    @Nullable
    public static String getAntUsbServiceVersion(@NonNull Context context) {
        String antUsbServiceVersion;

        if (isAntUsbServiceInstalled(context)) {
            antUsbServiceVersion = PackageUtils.getVersionName(context, PKG_ANT_USB_SERVICE);
        } else {
            antUsbServiceVersion = "<Not Installed>";
        }

        return antUsbServiceVersion;
    }

    @Nullable
    public static String getAntPlusServiceVersion(@NonNull Context context) {
        String antPlusServiceVersion;

        if (isAntPlusServiceInstalled(context)) {
            // For ANT+, the version is the plug-ins version string from the plug-in library, not
            // the package's own version name.
            antPlusServiceVersion = AntPluginPcc.getInstalledPluginsVersionString(context);
        } else {
            antPlusServiceVersion = "<Not Installed>";
        }

        return antPlusServiceVersion;
    }

    /**
     * Prompts to download the ANT Radio Service to phone from Google Play Store.
     */
    public static void goToAntServiceStore(@NonNull Context context) {
        StoreDownloader.getAntRadioService(context);
    }

    /**
     * Prompts to download the ANT USB Service to phone from Google Play Store.
     */
    public static void goToAntUsbServiceStore(@NonNull Context context) {
        StoreDownloader.getAntUsbService(context);
    }

    /**
     * Prompts to download the ANT+ Plug-ins Service to phone from Google Play Store.
     */
    public static void goToAntPlusServiceStore(@NonNull Context context) {
        // Unlike the other two store methods, which use the ANT library's downloader, this one
        // goes through the generic store opener with the package name.
        PackageUtils.openStore(context, PKG_ANTPLUS_SERVICE);
    }

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            if (pm == null) return null;
            // Flags 0 requests only the basic package record. A missing package raises
            // NameNotFoundException, which becomes null, as does a missing PackageManager.
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isPackageEnabled(@NonNull Context context, @NonNull String packageName) {
        PackageInfo packageInfo = getPackageInfo(context, packageName);
        // A missing package, missing application info or a disabled application all give false.
        if ((packageInfo != null) && (packageInfo.applicationInfo != null)) {
            return packageInfo.applicationInfo.enabled;
        } else {
            return false;
        }
    }
}
