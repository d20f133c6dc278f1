/*
 * Static helpers read facts about the running app and device from a Context: the Android ID, app
 * label, version code and name, package name, granted permissions, resolvable activities,
 * debuggable flag, and a country code from telephony. The methods are independent of each other.
 * For the failures each one handles, it returns a fallback such as an empty string, -1, null,
 * false or "APP" instead of throwing. isCountryMetric builds on getUserCountry. isDebug caches its
 * answer in a static field after the first successful read.
 */
package com.ralrevio.common.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helper to access various app environment info.
 */
public class AppEnv {
    
    private static final Logger L = new Logger("AppEnv");

    /**
     * Holds both two- and three-letter forms of each country. getUserCountry upper-cases its
     * result, so a lowercase code such as "us" is matched as "US". Any code not listed, including
     * null, is treated as metric.
     */
    private static final List<String> DEFAULT_IMPERIAL_COUNTRY_CODES = Arrays.asList("US", "USA", "LR", "LBR", "MM", "MMR", "GB", "GBR");

    /**
     * Filled lazily by isDebug and null until a call finds ApplicationInfo. After that, later
     * calls return the cached value without reading the context they are given.
     */
    private static Boolean sIsDebug;
    
    @NonNull
    public static String getAndroidId(@NonNull Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // A null setting is turned into an empty string, so callers and getAndroidIdLong always
        // get a non-null value.
        @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        return (androidId != null) ? androidId : "";
    }

    public static long getAndroidIdLong(@NonNull Context context) {
        String androidIdStr = getAndroidId(context);
        // The id is parsed as hexadecimal, and longValue keeps only the low 64 bits. For example,
        // "ff" gives 255; a missing id gives 0.
        return androidIdStr.isEmpty() ? 0 : new BigInteger(androidIdStr, 16).longValue();
    }

    @NonNull
    public static String getAppName(@NonNull Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        if (applicationInfo == null)
            return "APP";

        // A labelRes of 0 means the label is not a string resource. The code then falls back to
        // the literal nonLocalizedLabel, and to "APP" when that is absent too.
        int stringId = applicationInfo.labelRes;
        
        if (stringId == 0) {
            
            if (applicationInfo.nonLocalizedLabel != null) {
                return applicationInfo.nonLocalizedLabel.toString();
            } else {
                return "APP";
            }
            
        } else {
            return context.getString(stringId);
        }
    }
    
    /**
     * Returns -1 when there is no PackageManager, no PackageInfo, or the package name cannot be
     * found, and logs each case. getVersionCode does the same lookup without logging.
     */
    public static int getAppVersionCode(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                L.e("getAppVersionCode no PackageManager");
                return -1;
            }
            
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                L.e("getAppVersionCode no PackageInfo");
                return -1;
            }
            
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            L.e("getAppVersionCode NameNotFoundException", e.getMessage());
            e.printStackTrace();
            return -1;
        }
    }

    @NonNull
    public static String getPackageName(@NonNull Context context) {
        return context.getApplicationInfo().packageName;
    }
    
    @Nullable
    public static String getUserCountry(Context context) {
        String countryCode = null;

        // Lookup order is the SIM country first, then the network country, which is read only on
        // non-CDMA phones. Any exception, such as a missing TelephonyManager, is logged and leaves
        // countryCode null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null) {
                countryCode = simCountry;
                L.i("getUserCountry SIM country code", countryCode);

            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null) {
                    countryCode = networkCountry;
                    L.i("getUserCountry NETWORK country code", countryCode);
                } else {
                    L.w("getUserCountry NETWORK country unavailable due to 3G");
                }
            } else {
                L.w("getUserCountry no SIM nor NETWORK country available");
            }

        } catch (Exception ex) {
            L.e("getUserCountry", ex.getMessage());
            ex.printStackTrace();
        }

        if (countryCode != null) {
            // Locale.US keeps the upper-casing independent of the device locale, so "gb" becomes
            // "GB" everywhere. trim then removes surrounding whitespace.
            return countryCode.toUpperCase(Locale.US).trim();
        } else {
            return null;
        }
    }

    /**
     * Same lookup and -1 fallbacks as getAppVersionCode, but without logging.
     */
    public static int getVersionCode(@NonNull Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return -1;
            
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null)
                return -1;
            
            return packageInfo.versionCode;
            
        } catch (NameNotFoundException e) {
            return -1;
        }
    }
    
    /**
     * Gives an empty string when there is no PackageManager, no PackageInfo, a null versionName,
     * or an unknown package.
     */
    @NonNull
    public static String getVersionName(@NonNull Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return "";
            
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null || packageInfo.versionName == null)
                return "";
            
            return packageInfo.versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
    }
    
    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // checkCallingOrSelfPermission also checks the calling process while handling an incoming
        // IPC, and checks this app otherwise.
        int res = context.checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true if the intent specifies an activity that is available to handle it.
     */
    public static boolean isActivityAvailable(@NonNull Activity activity,
                                              @NonNull Intent intent) {

        PackageManager pm = activity.getPackageManager();
        if (pm == null)
            return false;
        
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
        // ones an implicit startActivity would consider. A null or empty list gives false.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null)
            return false;

        return list.size() > 0;
    }

    public static boolean isCountryMetric(@NonNull Context context) {
        final String countryCode = getUserCountry(context);
        // Example: SIM code "us" becomes "US", which is in the list, so the result is false. A
        // null country is not in the list, so the result is true.
        final boolean isImperial = DEFAULT_IMPERIAL_COUNTRY_CODES.contains(countryCode);
        final boolean isMetric = !isImperial;
        L.i("isMetricFromLocale countryCode=", countryCode, "isMetric=", isMetric);
        return isMetric;
    }
    
    public static boolean isDebug(@NonNull Context context) {
        if (sIsDebug == null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if (applicationInfo != null) {
                // The flag is tested with a bit mask: a nonzero AND with FLAG_DEBUGGABLE means the
                // app was built debuggable.
                sIsDebug = 0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
            }
        }
        return sIsDebug;
    }
    
}
