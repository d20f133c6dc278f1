package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreDownloader {

    private static final String PACKAGE_NAME_ANT_RADIO_SERVICE = "com.dsi.ant.service.socket";
    private static final String PACKAGE_NAME_ANT_USB_SERVICE = "com.dsi.ant.usbservice";
    
    private static void goToStore(Context context, String packageName) {
        // Opens the store listing for the package; startActivity throws ActivityNotFoundException
        // if nothing handles market URIs.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The context may not be an Activity, and Android rejects starting an activity from such a
        // context unless this flag is set.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToMarket);
    }
    
    /**
     * Attempts to open the store page for the ant service
     * 
     * @param context
     */
    public static void getAntRadioService(Context context) {
        goToStore(context, PACKAGE_NAME_ANT_RADIO_SERVICE);
    }

    /**
     * Attempts to open the store page for the ant usb host service
     * 
     * @param context
     */
    public static void getAntUsbService(Context context) {
        goToStore(context, PACKAGE_NAME_ANT_USB_SERVICE);
    }

}
