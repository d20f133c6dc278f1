/*
 * Static helpers that turn sizes, collections, Android codes, string resources, bytes and
 * arbitrary objects into short readable strings, mostly for log messages. Each method stands alone
 * and keeps no state beyond the shared DF2 formatter. The two resource helpers report unexpected
 * input through Logger.assert_, which logs under the ASSERT tag and throws AssertionError only
 * when throw-on-assert is enabled; otherwise they return "er".
 */
package com.ralrevio.common.log;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;

public class ToString {

    @NonNull private static final String[] SIZE_UNITS = {"B", "kB", "MB", "GB", "TB"}; 
    /**
     * Formats whole numbers with grouping and no decimals; DecimalFormat is not thread-safe, so
     * every use locks on it.
     */
    @NonNull private static final DecimalFormat DF2 = new DecimalFormat("#,##0");
    
    @NonNull
    public static String getSizeString(long sizeBytes, @NonNull String def) {
        // Zero and negative sizes fall back to the caller's default string, which also keeps log10
        // away from zero.
        if (sizeBytes <= 0)
            return def;

        // Picks the 1024-based unit by truncating log base 1024, e.g. 5000 bytes: 3.699 / 3.010 =
        // 1.23, so group 1 (kB), and 5000 / 1024 = 4.88 prints as "5 kB"; 1023 bytes stays in
        // group 0, giving "1,023 B".
        int digitGroups = (int) (Math.log10(sizeBytes)/Math.log10(1024));

        synchronized (DF2) {
            return DF2.format(sizeBytes/Math.pow(1024, digitGroups)) + " " + SIZE_UNITS[digitGroups];
        }
    }
    
    @NonNull 
    public static String collection(@Nullable Collection<?> collection) {
        if (collection == null) 
            return "null";
        
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Object object : collection) {
            // Each element is followed by a space, so a collection of x and y gives "[x y ]" and
            // an empty collection gives "[]".
            sb.append(object).append(" ");
        }
        sb.append(']');
        return sb.toString();
    }
    
    @NonNull
    public static String activityResultCode(int resultCode) {
        switch (resultCode) {
            case RESULT_CANCELED: return "RESULT_CANCELED";
            case RESULT_OK: return "RESULT_OK";
            // Codes other than the two standard ones keep their number, e.g. 1 gives "RESULT_1".
            default: return "RESULT_" + resultCode;
        }
    }
    
    /**
     * @param text either a CharSequence or a resource ID.
     * @return a CharSequence
     */
    @NonNull
    public static CharSequence fromCharSeqOrId(@NonNull Context context, @NonNull Object text) {
        if (text instanceof String) {
            return (String) text;
        } else if (text instanceof CharSequence) {
            return (CharSequence) text;
        } else if (text instanceof Integer) {
            @StringRes Integer strId = (Integer) text;
            // Resource ID 0 returns an empty string without a resource lookup.
            if (strId == 0)
                return "";
            else
                return context.getString(strId);
        } else {
            String className = text.getClass().getSimpleName();
            Logger.assert_("invalid type " + text + " " + className);
            return "er";
        }
    }
    
    /**
     * @param text either a String or a resource ID.
     * @return a String
     */
    @NonNull 
    public static String fromStrOrId(@NonNull Context context, @NonNull Object text) {
        if (text instanceof String) {
            return (String) text;
        } else if (text instanceof CharSequence) {
            // A CharSequence that is not a String is rejected here even though fromCharSeqOrId
            // would accept it.
            Logger.assert_("wrong function, use fromCharSeqOrId()");
            return "er";
        } else if (text instanceof Integer) {
            @StringRes Integer strId = (Integer) text;
            if (strId == 0)
                return "";
            else
                return context.getString(strId);
        } else {
            String className = text.getClass().getSimpleName();
            Logger.assert_("invalid type " + text + " " + className);
            return "er";
        }
    }
    
    @NonNull
    public static String hex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0-255 so it prints as two hex digits,
            // e.g. {0x0a, -1} becomes "0a ff" once the trailing space is trimmed.
            String byteHex = String.format("%02x", b & 0xff);
            sb.append(byteHex).append(" ");
        }
        return sb.toString().trim();
    }
    
    @NonNull
    public static String logLevel(int logLevel) {
        if (logLevel == Log.VERBOSE) return "VERBOSE";
        if (logLevel == Log.DEBUG) return "DEBUG";
        if (logLevel == Log.INFO) return "INFO";
        if (logLevel == Log.WARN) return "WARN";
        if (logLevel == Log.ERROR) return "ERROR";
        // Levels outside VERBOSE through ERROR, such as Log.ASSERT, come back as UNKNOWN_ followed
        // by the number.
        return "UNKNOWN_" + logLevel;
    }
    
    @NonNull
    public static String obj(@Nullable Object obj) {
        // Only byte[], double[] and object arrays are expanded element by element; every other
        // non-null value uses its own toString().
        if (obj instanceof byte[]) {
            return Arrays.toString((byte[]) obj);
        } else if (obj instanceof double[]) {
            return Arrays.toString((double[]) obj);
        } else if (obj instanceof Object[]) {
            return Arrays.toString((Object[]) obj);
        } else if (obj != null) {
            return obj.toString();
        } else {
            return "null";
        }
    }
    
    public static String ok(boolean ok) {
        return ok ? "OK" : "FAILED";
    }
    
    // Names for the levels passed to ComponentCallbacks2.onTrimMemory(int)
    public static String trimMemoryLevel(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND: return "BACKGROUND"; // Process has gone on the LRU list
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE: return  "COMPLETE";
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE: return  "MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL: return  "RUNNING_CRITICAL";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW: return  "RUNNING_LOW";
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE: return  "RUNNING_MODERATE";
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN: return  "UI_HIDDEN"; // UI is no-longer visible
        }
        return "UNKNOWN_" + level;
    }

}
