/*
 * Works out the user's country from telephony data, decides from it whether metric units apply,
 * checks whether a permission is granted and reports whether the app is debuggable.
 * isCountryMetric uses getUserCountry, so both share the same SIM-then-network lookup. isDebug
 * keeps its first answer in a static field.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.ralrevio.common.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppEnv {

    private static final Logger log = new Logger("AppEnv");

    //
    // Language
    //

    private static final List<String> nonMetricCountries = //
            Arrays.asList("US", "USA", "LR", "LBR", "MM", "MMR", "GB", "GBR");

    // check the users SIM card country code; if that is not available then check to see if the device country code.
    public static String getUserCountry(Context context) {
        // The SIM country is preferred. The network country is consulted only when the SIM reports
        // none and the phone type is not CDMA.
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountryIso = tm.getSimCountryIso();
            if (simCountryIso != null) {
                countryCode = simCountryIso;
                log.i("getUserCountry SIM country code", countryCode);
            } else {
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountryIso = tm.getNetworkCountryIso();
                    if (networkCountryIso != null) {
                        countryCode = networkCountryIso;
                        log.i("getUserCountry NETWORK country code", countryCode);
                    } else {
                        log.w("getUserCountry NETWORK country unavailable due to 3G");
                    }
                } else {
                    log.w("getUserCountry no SIM nor NETWORK country available");
                }

            }
        } catch (Exception e) {
            // Any failure, such as a missing telephony service, is logged and leaves the result
            // null.
            log.e("getUserCountry", e.getMessage());
            e.printStackTrace();
        }

        // Upper-casing with a fixed US locale lets the code match the upper-case entries of
        // nonMetricCountries. For example, "us" becomes "US".
        return (countryCode != null) ? countryCode.toUpperCase(Locale.US).trim() : null;
    }

    public static boolean hasPermission(Context context, String permission) {
        // True only when the permission is granted to the calling process or to this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCountryMetric(Context context) {
        String countryCode = getUserCountry(context);

        // A null country is not in the list, so an unknown country counts as metric.
        boolean isMetric = !nonMetricCountries.contains(countryCode);

        log.i("isMetricFromLocale countryCode=", countryCode, "isMetric=", isMetric);

        return isMetric;
    }

    //
    // Debug
    //

    private static Boolean debugCache;

    public static boolean isDebug(Context context) {
        if (debugCache == null) {
            // The flags of the first caller's application decide the result for the lifetime of
            // the class. Later contexts are not consulted.
            debugCache = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        return debugCache;
    }
}
