package com.ralrevio.common.log;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.utility.CruxLogger;

import java.text.DecimalFormat;

/**
 * Simple class used primarily for logging debug and error messages to Android's LogCat.
 * <ul>
 * <li>API logging supports a set of parameters that are joined into the message.</li>
 * <li>API supports logging a single log entry at one level or another depending on a condition.</li>
 * <li>A global log level applies to all instances, and each instance can set its own local log level.</li>
 * <li>Logger can optionally throw on assertions.</li>
 * </ul>
 */
public class Logger {
    
    /**
     * By making the Logger prefix a provider it allows the object it belongs to to
     * change it before each log if necessary. 
     */
    public interface Provider {
        @NonNull String getLogPrefix();
    }
    
    /**
     * DecimalFormat is not thread-safe and this one instance is shared by every logger, so
     * buildMsg formats under a lock on it.
     */
    @NonNull private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    private static final String TAG = "Logger";
    
    /**
     * The default of WARN means only w() and e() output appears until setLogLevel lowers it.
     * Android levels run from VERBOSE 2 up to ERROR 6.
     */
    private static int sSysLogLevel = Log.WARN; 
    
    private static boolean sThrowOnAssert = false;
    
    @NonNull private final String mTag;
    
    /** Optional prefix added to each message */
    @Nullable private Provider mPrefix;

    /**
     * Local logLevel to use with this instance of the {@link Logger}. The default value of -1 lets
     * every level through, so only the global log level applies.
     */
    private int mLocalLogLevel = -1;
    
    /**
     * @param tag LogCat tag; spaces are replaced with dashes
     */
    public Logger(@NonNull String tag) {
        // For example "My Service" becomes "My-Service". Only spaces are replaced.
        this.mTag = tag.replaceAll(" ", "-");
    }

    /**
     * Set a prefix of the calling class on this class
     * 
     * @param provider Provides the prefix for each message.
     */
    @NonNull
    public synchronized Logger setPrefix(@NonNull Provider provider) {
        // The provider is asked for its prefix on every logged message, not just once here.
        this.mPrefix = provider;
        return this;
    }

    /**
     * Creates a prefix provider from a string.
     * 
     * @param prefix - String that will prefix logs from provider.
     */
    @NonNull
    public synchronized Logger setPrefix(@NonNull String prefix) {
        this.mPrefix = new ProviderInstance(prefix);
        return this;
    }

    /**
     * Sets the min log level a message needs to be displayed by this instance.
     * 
     * @param level - a {@link android.util.Log} defined level.
     */
    @NonNull
    public synchronized Logger setLocalLogLevel(int level) {
        Log.i(TAG, "setLocalLogLevel " + level);
        this.mLocalLogLevel = level;
        return this;
    }
    
    /**
     * Disable all logging for this instance
     * 
     * @return this
     */
    @NonNull
    public synchronized Logger disable() {
        Log.i(TAG, "disable");
        // 999 is above every Android level (ERROR is 6, ASSERT is 7), so every level check in this
        // instance fails. setLocalLogLevel(-1) turns logging back on.
        this.mLocalLogLevel = 999;
        return this;
    }

    /**
     * @return Tag with spaces converted to dashes
     */
    @NonNull
    public synchronized String getTag() {
        return mTag;
    }

    /**
     * @return true if verbose messages are logged
     */
    public synchronized boolean isv() {
        // A message is logged only when it passes both the global and the local threshold, so the
        // stricter of the two wins.
        return sSysLogLevel <=  Log.VERBOSE && mLocalLogLevel <=  Log.VERBOSE;
    }

    /**
     * Verbose log - information, but question the usefulness and lifetime of it
     * 
     * @param msg - same as {@link Log#v(String, String)}
     */
    public synchronized void v(@NonNull Object ... msg) {
        if (isv()) {
            String msgStr = buildMsg(mPrefix, msg);
            android.util.Log.v(mTag, msgStr);

        }
    }

    /**
     * Logs at verbose level if ok, otherwise at error level.
     * 
     * @param ok           if false this is identical to e().
     * @param msgs         same as {@link #v(Object...)}
     */
    public synchronized void ve(boolean ok, @NonNull Object ... msgs) {
        // Calling v() or e() while already holding this lock is fine because Java monitors are
        // reentrant.
        if (ok) v(msgs); else e(msgs);
    }

    /**
     * Debug log - information, but question the usefulness and lifetime of it
     * 
     * @param msg - same as {@link android.util.Log#d(String, String)}
     */
    public synchronized void d(@NonNull Object ... msg) {
        if (sSysLogLevel <=  Log.DEBUG && mLocalLogLevel <=  Log.DEBUG) {
            String msgStr = buildMsg(mPrefix, msg);
            android.util.Log.d(mTag, msgStr);
        }
    }

    /**
     * Logs at debug level if ok, otherwise at error level.
     * 
     * @param ok           if false this is identical to e().
     * @param msgs         same as {@link #d(Object...)}
     */
    public synchronized void de(boolean ok, @NonNull Object ... msgs) {
        if (ok) d(msgs); else e(msgs);
    }

    /**
     * Information - This is the log-level used in most production cases.
     * 
     * @param msg - same as {@link Log#i(String, String)}
     */
    public synchronized void i(@NonNull Object ... msg) {
        if (sSysLogLevel <=  Log.INFO && mLocalLogLevel <=  Log.INFO) {
            String msgStr = buildMsg(mPrefix, msg);
            android.util.Log.i(mTag, msgStr);
        }
    }

    /**
     * Logs at info level if ok, otherwise at error level.
     * 
     * @param ok           if false this is identical to e().
     * @param msgs         same as {@link #i(Object...)}
     */
    public synchronized void ie(boolean ok, @NonNull Object ... msgs) {
        if (ok) i(msgs); else e(msgs);
    }

    /**
     * Warning - Expected negative results (eg. Connection refused)
     * 
     * @param msg - same as {@link Log#w(String, String)}
     */
    public synchronized void w(@NonNull Object ... msg) {
        if (sSysLogLevel <=  Log.WARN && mLocalLogLevel <=  Log.WARN) {
            String msgStr = buildMsg(mPrefix, msg);
            android.util.Log.w(mTag, msgStr);
        }
    }

    /**
     * Logs at info level if ok, otherwise at warning level.
     * 
     * @param ok           if false this is identical to w().
     * @param msgs         same as {@link #w(Object...)}
     */
    public synchronized void iw(boolean ok, @NonNull Object ... msgs) {
        if (ok) i(msgs); else w(msgs);
    }

    /**
     * Error - Unexpected results eg. communication failure with server
     * 
     * @param msg - same as {@link Log#e(String, String)}
     */
    public synchronized void e(@NonNull Object ... msg) {
        if (sSysLogLevel <=  Log.ERROR && mLocalLogLevel <=  Log.ERROR) {
            String msgStr = buildMsg(mPrefix, msg);
            android.util.Log.e(mTag, msgStr);
        }
    }

    /**
     * Standard error log, but will display a stack trace
     * 
     * @param msg - same as {@link Log#e(String, String)}
     */
    public synchronized void es(@NonNull Object ... msg) {
        // The stack trace below is printed even when e() was filtered out by the log levels.
        e(msg);
        try {
            // Throwing and catching a local exception captures the current call stack.
            // printStackTrace writes it to standard error, not under mTag.
            throw new Exception("Logger Stack Trace");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Logs an assert message if ok is false, and throws an {@link AssertionError} if
     * throw-on-assert is enabled.
     * <p>
     * Generally assert is used for cases that 'can't happen', this does not short-circuit the method.
     * 
     * @param ok - is a boolean hold a meaning if ok = true then things are okay, ok=false then we
     *             want to report an assert.
     * @param msg - same as {@link Log#e(String, String)}
     */
    public static synchronized void assertTrue(boolean ok, @NonNull Object ... msg) {
        // Assertions ignore both the global and the local log level. They always log under the
        // ASSERT tag without a prefix.
        if (ok)
            return;
        
        String msgStr = buildMsg(null, msg);
        android.util.Log.e("ASSERT", msgStr);
        // Unless throw-on-assert is on, the caller carries on after the assert is logged.
        if (sThrowOnAssert)
            throw new AssertionError(msgStr);
    }
    
    /**
     * Always reports an assert, same as {@link #assertTrue(boolean, Object...)} with false.
     * <p>
     * Generally assert is used for cases that 'can't happen', this does not short-circuit the method.
     * 
     * @param msg - same as {@link Log#e(String, String)}
     */
    public static synchronized void assert_(@NonNull Object ... msg) {
        Logger.assertTrue(false, msg);
    }
    
    /**
     * Joins the arguments with single spaces after the thread id and an optional prefix. For
     * example, on thread 12 with prefix "Svc", ("x", 1.234, null) gives "[12] [Svc] x 1.23 null".
     * This method is not synchronized, so any thread may call it.
     */
    public static String buildMsg(@Nullable Provider objectPrefix, @NonNull Object ... msg) {
        StringBuilder sb = new StringBuilder();
        
        // Prefix each msg with the thread id
        sb.append("[").append(Thread.currentThread().getId()).append("] ");
        
        if (objectPrefix != null) {
            sb.append("[").append(objectPrefix.getLogPrefix()).append("] ");
        }
        
        for (Object object : msg) {
            // Double and Float values are fixed to two decimals, so 2.0f prints as "2.00" and
            // 0.001 as "0.00". Everything else goes through String.valueOf, so null prints as
            // "null".
            if (object instanceof Double || object instanceof Float) {
                synchronized (DF2) {
                    sb.append(DF2.format(object)).append(" ");
                }
            }
            else {
                sb.append(String.valueOf(object)).append(" ");
            }
        }
        // trim drops the trailing separator. With no arguments and no prefix the result is just
        // "[12]".
        return sb.toString().trim();
    }

    public static synchronized int getLogLevel() {
        return sSysLogLevel;
    }

    public static synchronized void setLogLevel(int logLevel) {
        Log.i(TAG, "setLogLevel " + logLevel);
        sSysLogLevel = logLevel;
        // Keeps CruxLogger on the same threshold. The local level of each instance is left
        // untouched.
        CruxLogger.setLogLevel(logLevel); // match the log level of CruxLogger
    }

    public static synchronized boolean isThrowOnAssert() {
        return sThrowOnAssert;
    }

    public static synchronized void setThrowOnAssert(boolean throwOnA) {
        Log.i(TAG, "sThrowOnAssert " + throwOnA);
        sThrowOnAssert = throwOnA;
    }
    
    /** Wraps a string Prefix so getLogPrefix() returns that prefix */
    private class ProviderInstance implements Provider {
        @NonNull final String prefix;
        public ProviderInstance(@NonNull String prefix) {
            this.prefix = prefix;
        }

        @NonNull
        @Override
        public String getLogPrefix() {
            return prefix;
        }
    }

}
