/*
 * Holds one process-wide log level behind synchronized static accessors, so a level set on one
 * thread is seen by readers on any other thread.
 */
package com.ralrevio.crux.utility;

/**
 * Java side of the crux logger: holds the log level that crux output is held to. Logger.setLogLevel
 * keeps it on the same threshold as the Java loggers.
 */
public class CruxLogger {

    /** An android.util.Log level; WARN as Logger starts with it. */
    private static int sLogLevel = android.util.Log.WARN;

    public static synchronized int getLogLevel() {
        return sLogLevel;
    }

    public static synchronized void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }
}
