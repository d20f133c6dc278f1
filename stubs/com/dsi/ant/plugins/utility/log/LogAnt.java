// Stand-in for the ANT+ plugin library class of the same name: the plugin library's log, written to
// android.util.Log up to the debug level the app sets.
package com.dsi.ant.plugins.utility.log;

import android.content.Context;
import android.util.Log;

public final class LogAnt {

    public enum DebugLevel {
        NONE, ERROR, WARNING, DEBUG, VERBOSE
    }

    private static volatile DebugLevel sLevel = DebugLevel.ERROR;

    private LogAnt() {}

    public static void setDebugLevel(DebugLevel level, Context context) {
        sLevel = level;
    }

    public static DebugLevel getDebugLevel() {
        return sLevel;
    }

    public static void e(String tag, String msg) {
        if (sLevel.compareTo(DebugLevel.ERROR) >= 0) Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLevel.compareTo(DebugLevel.WARNING) >= 0) Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLevel.compareTo(DebugLevel.DEBUG) >= 0) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sLevel.compareTo(DebugLevel.DEBUG) >= 0) Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (sLevel.compareTo(DebugLevel.VERBOSE) >= 0) Log.v(tag, msg);
    }
}
