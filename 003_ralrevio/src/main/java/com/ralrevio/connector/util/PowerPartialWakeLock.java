/*
 * Wraps one Android partial wake lock per instance, created lazily on the first acquire and reused
 * after that. Every method synchronizes on the private holder ML, so creation, acquire, release
 * and the held test never interleave across threads. The two-argument acquire compares isHeld with
 * the requested state and delegates to acquire or release only when they differ.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;

public class PowerPartialWakeLock {

    /**
     * Holds the lazily created wake lock and also serves as the monitor that guards it.
     */
    private static class MustLock {
        @Nullable
        PowerManager.WakeLock wakeLock;

        public MustLock() {
        }
    }

    private final static String TAG = "PowerPartialWakeLock";

    @NonNull
    private final String mName;
    @NonNull
    private final String mTag;
    @NonNull
    private final MustLock ML = new MustLock();

    public PowerPartialWakeLock(@NonNull String name) {
        mName = name;
        // mName is passed to newWakeLock as the lock's tag, and mTag prefixes this class's log
        // lines.
        mTag = TAG + "-" + mName;
    }

    /**
     * (Re)acquire the PartialWakeLock.
     *
     * @param context app context
     * @return true if the PartialWakeLock is held, false if it could not be created
     */
    public boolean acquire(@NonNull Context context) {
        // If PowerManager or newWakeLock is unavailable, wakeLock stays null and the next call
        // tries again.
        synchronized (ML) {
            // Get the WakeLock if not alread held
            if (ML.wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm == null) {
                    Log.e(mTag, "acquire no PowerManager");
                    return false;
                }
                ML.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
                if (ML.wakeLock == null) {
                    Log.e(mTag, "acquire newWakeLock FAILED");
                    return false;
                }
            }

            // Acquire it
            if (ML.wakeLock.isHeld()) {
                Log.v(mTag, "acquire already acquired");
                return true;
            } else {
                Log.i(mTag, "acquire");
                // Acquired with no timeout, so the lock stays held until release is called.
                ML.wakeLock.acquire();
                return true;
            }
        }
    }

    /**
     * Acquire / Release the PowerPartialWakeLock as requested
     */
    public void acquire(@NonNull Context context, boolean acquire) {
        synchronized (ML) {
            // Java monitors are reentrant, so the nested isHeld, acquire and release calls take ML
            // again without deadlocking.
            if (isHeld() == acquire) {
                Log.v(mTag, "acquire", acquire, "nothing to do");
                return;
            }
            if (acquire) {
                acquire(context);
            } else {
                release();
            }
        }
    }

    /**
     * @return true if the PartialWakeLock is help.
     */
    public boolean isHeld() {
        synchronized (ML) {
            if (ML.wakeLock == null) {
                return false;
            }
            return ML.wakeLock.isHeld();
        }
    }

    /**
     * Release ML's hold on the PowerPartialWakeLock.
     */
    public void release() {
        synchronized (ML) {
            // A release before any successful acquire only logs.
            if (ML.wakeLock == null) {
                Log.w(mTag, "release never acquired");
                return;
            }
            // Releasing a wake lock that is not held makes Android throw a RuntimeException, so an
            // unheld lock returns early.
            if (!ML.wakeLock.isHeld()) {
                Log.v(mTag, "release already released");
                return;
            }
            Log.i(mTag, "release");
            ML.wakeLock.release();
        }
    }

}
