/*
 * Answers whether this device can use ANT and which supporting apps are present, and opens the
 * store so they can be installed. checkStatus combines the hardware checks (built-in feature or
 * add-on) with the ANT and ANT+ service install checks into one ANTStatus. The other public
 * methods expose each check, version string and store link on its own. Install checks for ANT and
 * ANT+ go through the ANT SDK, while the USB service is checked by package name through
 * PackageUtils. All methods are static and hold no state beyond the logger.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.StoreDownloader;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

/*
 * Checker for ANT compatibility.
 */
public class ANTChecker {
    
    private static final Logger LOG = new Logger("ANTChecker");
    
    /**
     * Package names, used both to look up installed packages and to build store links, so each
     * must be the app's package name exactly.
     */
    public static final String STORE_ID_ANT_SERVICE      = "com.dsi.ant.service.socket";
    
    public static final String STORE_ID_ANTPLUS_SERVICE  = "com.dsi.ant.plugins.antplus";
    
    public static final String STORE_ID_ANT_USB_SERVICE  = "com.dsi.ant.usbservice";
    
    public enum ANTStatus {
        SUPPORTED,          // Built-in ANT and all required services are installed
        MISSING_SERVICES,   // Missing required services
        NOT_SUPPORTED;      // Not built-in support and not add-on support
    }
    
    /**
     * @param ctx
     * @return The required services
     */
    public static Set<AppInstallStatus> getRequiredServicesStatus(Context ctx) {
        // Always returns the same two entries, whatever is installed; callers query each entry's
        // install state and version themselves through AppInstallStatus.
        HashSet<AppInstallStatus> missing = new HashSet<AppInstallStatus>();
        missing.add(new AppInstallStatus("ANT Service", STORE_ID_ANT_SERVICE));
        missing.add(new AppInstallStatus("ANT+ Service", STORE_ID_ANTPLUS_SERVICE));
        return missing;
    }
    
    /**
     * @param ctx
     * @return The add-on services supported by this device
     */
    public static Set<AppInstallStatus> getAddOnServicesStatus(Context ctx) {
        HashSet<AppInstallStatus> additionalServices = new HashSet<AppInstallStatus>();
        // The USB service is offered only on devices reporting the USB host feature; otherwise the
        // set is empty.
        if (hasUsbStickSupport(ctx)) {
            additionalServices.add(new AppInstallStatus("ANT USB Service", STORE_ID_ANT_USB_SERVICE));
        }
        return additionalServices;
    }
    
    public static ANTStatus checkStatus(Context ctx) {
        
        ANTStatus rv = ANTStatus.NOT_SUPPORTED;
        
        try {
            boolean hasBuiltinAnt = hasAntBuiltin(ctx);
            // The add-on check, not hasUsbStickSupport, decides whether a device without built-in
            // ANT still counts.
            boolean hasAntUsbStick = hasAntAddOnService(ctx);
            
            // Services are checked only once some ANT hardware path exists: both services present
            // gives SUPPORTED, either one missing gives MISSING_SERVICES, and with no hardware
            // path the services are not checked at all.
            if (hasBuiltinAnt || hasAntUsbStick) {
                
                boolean antInstalled = isAntServiceInstalled(ctx);
                boolean antPlusInstalled = isAntPlusServiceInstalled(ctx);
                
                if (antInstalled && antPlusInstalled) {
                    rv = ANTStatus.SUPPORTED;
                } else {
                    rv = ANTStatus.MISSING_SERVICES;
                }
            } else {
                rv = ANTStatus.NOT_SUPPORTED;
            }
        } catch (Exception e) {
            rv = ANTStatus.NOT_SUPPORTED;
        }
        
        LOG.v("checkStatus", rv);
        
        return rv;
    }
    
    public static boolean hasAntBuiltin(Context ctx) {
        boolean rv = AntSupportChecker.hasAntFeature(ctx);
        LOG.v("hasAntBuiltin", rv);
        return rv;
    }
    
    public static boolean hasAntAddOnService(Context ctx) {
        boolean rv = AntSupportChecker.hasAntAddOn(ctx); 
        LOG.v("hasAntAddOnService", rv);
        return rv;
    }
    
    /**
     * @param ctx
     * @return true if device has USB host support.
     */
    public static boolean hasUsbStickSupport(Context ctx) {
        // Assume device with a host USB port also supports USB stick
        boolean rv = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        LOG.v("hasUsbStickSupport", rv);
        return rv;
    }
    
    public static boolean isAntServiceInstalled(Context ctx) {
        // A version code of 0 is treated as not installed; any other value counts as installed.
        boolean rv = 0 != AntService.getVersionCode(ctx);
        LOG.v("isAntServiceInstalled", rv);
        return rv;
    }
    
    public static boolean isAntUsbServiceInstalled(Context ctx) {
        boolean rv = PackageUtils.isPackageInstalled(ctx, STORE_ID_ANT_USB_SERVICE);
        LOG.v("isAntUsbServiceInstalled", rv);
        return rv;
    }
    
    public static boolean isAntPlusServiceInstalled(Context ctx) {
        // Here the not-installed marker is -1, unlike the 0 used for the ANT service.
        boolean rv = -1 != AntPluginPcc.getInstalledPluginsVersionNumber(ctx);
        LOG.v("isAntPlusServiceInstalled", rv);
        return rv;
    }
    
    public static String getAntServiceVersion(Context ctx) {
        // The placeholder is returned unchanged when the service is not installed, so callers can
        // display it directly.
        String rv = "<Not Installed>";
        if (isAntServiceInstalled(ctx)) {
            rv = AntService.getVersionName(ctx);
        }
        LOG.v("getAntServiceVersion", rv);
        return rv;
    }
    
    public static String getAntUsbServiceVersion(Context ctx) {
        String rv = "<Not Installed>";
        if (isAntUsbServiceInstalled(ctx)) {
            rv = PackageUtils.getVersionName(ctx, STORE_ID_ANT_USB_SERVICE);
        }
        return rv;
    }
    
    public static String getAntPlusServiceVersion(Context ctx) {
        String rv = "<Not Installed>";
        if (isAntPlusServiceInstalled(ctx)) {
            rv = AntPluginPcc.getInstalledPluginsVersionString(ctx);
        }
        return rv;
    }
    
    public static void goToAntServiceStore(Context ctx) {
        StoreDownloader.getAntRadioService(ctx);
    }
    
    public static void goToAntUsbServiceStore(Context ctx) {
        StoreDownloader.getAntUsbService(ctx);
    }
    
    public static void goToAntPlusServiceStore(Context ctx) {
        // Unlike the other two store methods, which go through the SDK's StoreDownloader, this
        // opens a market link built from the package name.
        PackageUtils.openStore(ctx, STORE_ID_ANTPLUS_SERVICE);
    }
    
}
