/*
 * Static helpers that check whether the current thread runs the main Looper; assertWorker logs an
 * error when called there.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class ThreadChecker {

    @NonNull
    private static final Logger L = new Logger("ThreadChecker");

    public static void assertWorker() {
        boolean onMainThread = isOnMainThread();
        if (onMainThread) {
            L.es("Calling workout thread functions on main thread!!!!");
        }
    }

    public static boolean isOnMainThread() {
        Looper myLooper = Looper.myLooper();
        // A thread without a Looper gets null from myLooper and counts as not the main thread.
        return myLooper != null && myLooper.equals(Looper.getMainLooper());
    }
}
