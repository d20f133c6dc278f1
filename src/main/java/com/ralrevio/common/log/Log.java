/*
 * Static logging front end that forwards to android.util.Log only when the level reported by
 * Logger.getLogLevel() is at or below the message's level. Each level has overloads taking one to
 * four message parts (verbose also five), which fixMsg joins with single spaces. The de, ie and ve
 * families pick between a lower level and error from a boolean, so failures are logged at error
 * level while successes log at the lower level.
 */
package com.ralrevio.common.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @see Logger
 */
public class Log {
    
    /**
     * These constants reuse the android.util.Log priorities (VERBOSE 2 up to ERROR 6), so they
     * compare directly against Logger.getLogLevel().
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    
    public static final int DEBUG = android.util.Log.DEBUG;
    
    public static final int INFO = android.util.Log.INFO;
    
    public static final int WARN = android.util.Log.WARN;
    
    public static final int ERROR = android.util.Log.ERROR;
    
    private static final boolean DEBUG_BUILD = false;

    /**
     * The level check runs before fixMsg, so a suppressed message is never concatenated, though
     * the caller still evaluates its arguments.
     */
    public static void d(@NonNull String tag, @Nullable Object message) {
        if (Logger.getLogLevel() <= DEBUG) android.util.Log.d(tag, fixMsg(message));
    }
    
    /**
     * Multi-part overloads avoid building the string at the call site; the parts are joined only
     * once the level check passes.
     */
    public static void d(@NonNull String tag, @Nullable Object message1, @Nullable Object message2) {
        if (Logger.getLogLevel() <= DEBUG) android.util.Log.d(tag, fixMsg(message1, message2));
    }
    
    public static void d(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (Logger.getLogLevel() <= DEBUG) android.util.Log.d(tag, fixMsg(message1, message2, message3));
    }
    
    public static void d(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (Logger.getLogLevel() <= DEBUG) android.util.Log.d(tag, fixMsg(message1, message2, message3, message4));
    }
    
    /**
     * When ok is false the message goes through e, so it follows the error threshold rather than
     * the debug one.
     */
    public static void de(@NonNull String tag, boolean ok, @Nullable Object message) {
        if (ok) d(tag, message);
        else e(tag, message);
    }
    
    /**
     * Each de overload forwards its parts unchanged to the d or e overload with the same part
     * count.
     */
    public static void de(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2) {
        if (ok) d(tag, message1, message2);
        else e(tag, message1, message2);
    }
    
    public static void de(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (ok) d(tag, message1, message2, message3);
        else e(tag, message1, message2, message3);
    }
    
    public static void de(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (ok) d(tag, message1, message2, message3, message4);
        else e(tag, message1, message2, message3, message4);
    }
    
    /**
     * Error messages print at every level up to ERROR and are dropped only when
     * Logger.getLogLevel() returns more than ERROR.
     */
    public static void e(@NonNull String tag, @Nullable Object message) {
        if (Logger.getLogLevel() <= ERROR) android.util.Log.e(tag, fixMsg(message));
    }
    
    public static void e(@NonNull String tag, @Nullable Object message1, @Nullable Object message2) {
        if (Logger.getLogLevel() <= ERROR) android.util.Log.e(tag, fixMsg(message1, message2));
    }
    
    public static void e(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (Logger.getLogLevel() <= ERROR) android.util.Log.e(tag, fixMsg(message1, message2, message3));
    }
    
    public static void e(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (Logger.getLogLevel() <= ERROR) android.util.Log.e(tag, fixMsg(message1, message2, message3, message4));
    }
    
    /**
     * With the level at INFO (4), i, w and e calls print while d (3) and v (2) calls are dropped.
     */
    public static void i(@NonNull String tag, @Nullable Object message) {
        if (Logger.getLogLevel() <= INFO) android.util.Log.i(tag, fixMsg(message));
    }
    
    public static void i(@NonNull String tag, @Nullable Object message1, @Nullable Object message2) {
        if (Logger.getLogLevel() <= INFO) android.util.Log.i(tag, fixMsg(message1, message2));
    }
    
    public static void i(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (Logger.getLogLevel() <= INFO) android.util.Log.i(tag, fixMsg(message1, message2, message3));
    }
    
    public static void i(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (Logger.getLogLevel() <= INFO) android.util.Log.i(tag, fixMsg(message1, message2, message3, message4));
    }
    
    /**
     * ie logs at info on success and at error otherwise, so with the level at WARN only the
     * failures print.
     */
    public static void ie(@NonNull String tag, boolean ok, @Nullable Object message) {
        if (ok) i(tag, message);
        else e(tag, message);
    }
    
    public static void ie(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2) {
        if (ok) i(tag, message1, message2);
        else e(tag, message1, message2);
    }
    
    public static void ie(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (ok) i(tag, message1, message2, message3);
        else e(tag, message1, message2, message3);
    }
    
    public static void ie(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (ok) i(tag, message1, message2, message3, message4);
        else e(tag, message1, message2, message3, message4);
    }
    
    /**
     * Lets callers skip building expensive verbose arguments; it uses the same test as the v
     * methods.
     */
    public static boolean isv() {
        return Logger.getLogLevel() <= VERBOSE;
    }
    
    public static void v(@NonNull String tag, @Nullable Object message) {
        if (Logger.getLogLevel() <= VERBOSE) android.util.Log.v(tag, fixMsg(message));
    }
    
    public static void v(@NonNull String tag, @Nullable Object message1, @Nullable Object message2) {
        if (Logger.getLogLevel() <= VERBOSE) android.util.Log.v(tag, fixMsg(message1, message2));
    }
    
    public static void v(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (Logger.getLogLevel() <= VERBOSE) android.util.Log.v(tag, fixMsg(message1, message2, message3));
    }
    
    public static void v(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (Logger.getLogLevel() <= VERBOSE) android.util.Log.v(tag, fixMsg(message1, message2, message3, message4));
    }
    
    /**
     * Only the verbose level has a five-part overload.
     */
    public static void v(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4, @Nullable Object message5) {
        if (Logger.getLogLevel() <= VERBOSE) android.util.Log.v(tag, fixMsg(message1, message2, message3, message4, message5));
    }
    
    /**
     * ve pairs verbose success messages with error-level failures, so failures stay visible at
     * levels where verbose output is hidden.
     */
    public static void ve(@NonNull String tag, boolean ok, @Nullable Object message) {
        if (ok) v(tag, message);
        else e(tag, message);
    }
    
    public static void ve(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2) {
        if (ok) v(tag, message1, message2);
        else e(tag, message1, message2);
    }
    
    public static void ve(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (ok) v(tag, message1, message2, message3);
        else e(tag, message1, message2, message3);
    }
    
    public static void ve(@NonNull String tag, boolean ok, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (ok) v(tag, message1, message2, message3, message4);
        else e(tag, message1, message2, message3, message4);
    }
    
    /**
     * Warnings print when the level is VERBOSE, DEBUG, INFO or WARN.
     */
    public static void w(@NonNull String tag, @Nullable Object message) {
        if (Logger.getLogLevel() <= WARN) android.util.Log.w(tag, fixMsg(message));
    }
    
    public static void w(@NonNull String tag, @Nullable Object message1, @Nullable Object message2) {
        if (Logger.getLogLevel() <= WARN) android.util.Log.w(tag, fixMsg(message1, message2));
    }
    
    public static void w(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        if (Logger.getLogLevel() <= WARN) android.util.Log.w(tag, fixMsg(message1, message2, message3));
    }
    
    public static void w(@NonNull String tag, @Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        if (Logger.getLogLevel() <= WARN) android.util.Log.w(tag, fixMsg(message1, message2, message3, message4));
    }
    
    //
    // Joins the message parts with spaces
    //
    
    @NonNull
    private static String fixMsg(@Nullable Object message) {
        // Concatenating with an empty string turns a null message into "null" instead of throwing.
        return "" + message;
    }
    
    @NonNull
    private static String fixMsg(@Nullable Object message1, @Nullable Object message2) {
        // Parts are joined with one space each and nulls print as "null", so ("a", null) gives "a
        // null".
        return message1 + " " + message2;
    }
    
    @NonNull
    private static String fixMsg(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3) {
        return message1 + " " + message2 + " " + message3;
    }
    
    @NonNull
    private static String fixMsg(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4) {
        // Four parts give three separators: ("x", 1, true, null) becomes "x 1 true null".
        return message1 + " " + message2 + " " + message3 + " " + message4;
    }
    
    @NonNull
    private static String fixMsg(@Nullable Object message1, @Nullable Object message2, @Nullable Object message3, @Nullable Object message4, @Nullable Object message5) {
        // The five-part form serves only the five-argument v overload.
        return message1 + " " + message2 + " " + message3 + " " + message4 + " " + message5;
    }
}
