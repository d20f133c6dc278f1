package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * A wrapper class making it easy to launch the WahooUtility app for a given connection. If it is not
 * installed then the Google Play Store installation page is opened instead.
 */
public class WahooUtilityLauncher {

    /**
     * Tells the caller which app was opened.
     */
    public enum WahooUtilityLaunchResult {
        /**
         * Google Play store has been opened navigated to Wahoo Utility page.
         */
        GOOGLE_PLAY_OPENED,
        /**
         * Wahoo utility has been launched.
         */
        WAHOO_UTILITY_OPENED,
    }

    private static final Logger L = new Logger("WahooUtilityLauncher");

    private static final String TAG = "WahooUtilityLauncher";

    /**
     * Package names of the utilities and their Google Play store pages.
     */
    private static final @NonNull String WAHOO_UTILITY_PACKAGE_NAME = "com.ralrevio.utility";
    private static final @NonNull String WAHOO_UTILITY_URL = "https://play.google.com/store/apps/details?id=" + WAHOO_UTILITY_PACKAGE_NAME;
    private static final @NonNull String ECHO_UTILITY_PACKAGE_NAME = "com.magellangps.echoutility";
    private static final @NonNull String ECHO_UTILITY_URL = "https://play.google.com/store/apps/details?id=" + ECHO_UTILITY_PACKAGE_NAME;

    /**
     * Disconnects the given sensor connection and launches the utility for it.
     * <p>
     * If the utility app is not installed then the Google Play Store installation page for it is
     * opened instead.
     * </p>
     * @param context        the context to call startActivity on
     * @param sensorConnection the sensor connection
     */
    @NonNull
    public static WahooUtilityLaunchResult launch(
            @NonNull Context context, @NonNull SensorConnection sensorConnection) {
        L.i("launch", sensorConnection);

        // Figure out what type of product this is so we can work out which utility to launch
        sensorConnection.disconnect();
        ConnectionParams connectionParams = sensorConnection.getConnectionParams();
        ProductType productType = connectionParams.getProductType();
        return launch(context, productType, connectionParams);
    }

    @NonNull
    public static WahooUtilityLaunchResult launch(@NonNull Context context, @NonNull ProductType productType, @Nullable ConnectionParams connectionParams) {
        String appUrl;
        String appLaunchPackageName;

        // Only the two Magellan products open the Echo utility. Every other product type, whether
        // Wahoo or not, opens the Wahoo utility.
        switch (productType) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                appLaunchPackageName = ECHO_UTILITY_PACKAGE_NAME;
                appUrl = ECHO_UTILITY_URL;
                break;
            default:
                appLaunchPackageName = WAHOO_UTILITY_PACKAGE_NAME;
                appUrl = WAHOO_UTILITY_URL;
                break;
        }

        try {
            PackageManager manager = context.getPackageManager();
            // A missing package manager and a missing launch intent are both treated as "not
            // installed", which sends the user to the Play Store.
            if (manager == null) {
                throw new PackageManager.NameNotFoundException();
            }
            Intent intent = manager.getLaunchIntentForPackage(appLaunchPackageName);
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (connectionParams != null) {
                // The receiving app must read the params under this exact extra key, as the
                // serialized form.
                intent.putExtra("connectionParams", connectionParams.serialize());
            }

            context.startActivity(intent);
            L.i("launch Wahoo utility installed. Opening");
            return WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
        } catch (PackageManager.NameNotFoundException ignored) { // Need to go to Google Play and download the utility
            L.i("launch Wahoo utility not installed. Go to Google Play");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(appUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
            return WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
    }

}
