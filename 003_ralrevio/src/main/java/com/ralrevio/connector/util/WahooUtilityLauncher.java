/*
 * Picks a companion utility app by product type and starts it with the connection's serialized
 * parameters, or opens that app's Google Play page when it cannot be launched. The
 * sensor-connection overload disconnects first, then reads the params and product type and hands
 * off to the product-type overload. A missing package manager or launch intent is turned into
 * NameNotFoundException, so both cases end in the same fallback in the catch block. The returned
 * enum tells the caller which of the two was opened.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Used to launch either the google play website or the Wahoo Utility app if installed.
 */
public class WahooUtilityLauncher {
    private static final String TAG = "WahooUtilityLauncher";
    private static final Logger L = new Logger(TAG);

    /**
     * Reports which branch of launch ran: the installed app's launch intent, or the Google Play
     * fallback.
     */
    public enum WahooUtilityLaunchResult {
        GOOGLE_PLAY_OPENED,
        WAHOO_UTILITY_OPENED
    }

    private static final String WAHOO_UTILITY_PACKAGE_NAME = "com.ralrevio.utility";
    private static final String WAHOO_UTILITY_URL =
            "https://play.google.com/store/apps/details?id=" + WAHOO_UTILITY_PACKAGE_NAME;

    private static final String ECHO_UTILITY_PACKAGE_NAME = "com.magellangps.echoutility";
    private static final String ECHO_UTILITY_URL =
            "https://play.google.com/store/apps/details?id=" + ECHO_UTILITY_PACKAGE_NAME;

    /**
     * Disconnects the sensor connection and launches the utility, sending the connection's params to it
     *
     * @param context          Application context
     * @param sensorConnection Connection to disconnect and pass to the utility
     * @return Whether the utility was launched or play store opened
     */
    public static WahooUtilityLaunchResult launch(@NonNull Context context,
                                                  @NonNull SensorConnection sensorConnection) {
        L.i("launch", sensorConnection);

        // The disconnect comes before the params are read and anything is started, so the
        // connection stays disconnected even when only Google Play opens.
        sensorConnection.disconnect();

        final ConnectionParams connectionParams = sensorConnection.getConnectionParams();
        final ProductType productType = connectionParams.getProductType();

        return launch(context, productType, connectionParams);
    }

    /**
     * Launch the utility for the product type, or open its Google Play page if not installed
     *
     * @param context Application context
     */
    @NonNull
    public static WahooUtilityLaunchResult launch(@NonNull Context context,
                                                  @NonNull ProductType productType,
                                                  @Nullable ConnectionParams connectionParams) {
        String packageName;
        String googlePlayUrl;
        // Only the two listed product types map to the second utility; every other type falls
        // through to the default package and URL.
        switch (productType) {
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                packageName = ECHO_UTILITY_PACKAGE_NAME;
                googlePlayUrl = ECHO_UTILITY_URL;
                break;
            default:
                packageName = WAHOO_UTILITY_PACKAGE_NAME;
                googlePlayUrl = WAHOO_UTILITY_URL;
        }
        try {
            PackageManager manager = context.getPackageManager();
            // Throwing here sends a null package manager into the same Google Play fallback as an
            // app that is not installed.
            if (manager == null) {
                throw new PackageManager.NameNotFoundException();
            }
            Intent intent = manager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // With null params, the product-type overload starts the utility without a
            // "connectionParams" extra.
            if (connectionParams != null) {
                intent.putExtra("connectionParams", connectionParams.serialize());
            }

            context.startActivity(intent);
            L.i("launch Wahoo utility installed. Opening");
            return WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            L.i("launch Wahoo utility not installed. Go to Google Play");

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(googlePlayUrl));
            // Starting an activity from a non-activity context, such as the application context,
            // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);

            return WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
        }
    }
}
