/*
 * Reports whether the device has a connected active network, optionally requiring it to be Wi-Fi,
 * using ConnectivityManager.
 */
package com.ralrevio.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

public class NetworkChecker {

    /**
     * @return true if the device has a active network connection.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        return isNetworkAvailable(context, false);
    }

    /**
     * @return true if the device has a active network connection.
     */
    public static boolean isNetworkAvailable(@NonNull Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No connectivity service counts as no network.
        if (cm == null)
            return false;

        NetworkInfo networkInfo = null;

        // Any exception from the query is swallowed and treated as no network.
        try {
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
        }

        if (networkInfo == null)
            return false;

        if (!networkInfo.isConnected())
            return false;

        // With wifiOnly, a connected mobile network returns false.
        if (wifiOnly)
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        return true;
    }
}
