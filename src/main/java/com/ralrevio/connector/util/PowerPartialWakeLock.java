/*
 * Wraps one partial wake lock that is created on the first successful acquire and reused
 * afterwards. Every method synchronizes on the MustLock holder. The two-argument acquire calls
 * isHeld and then acquire or release while already holding that monitor, which Java's reentrant
 * monitors allow. Acquiring an already held lock returns true without acquiring again, so one
 * release() call lets it go.
 */
package com.ralrevio.connector.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;

/**
 * The {@link PowerPartialWakeLock} object is a simple wrapper for a PowerManager.WakeLock in partial mode.
 *
 * Used to keep the processor on (but screen off) while the lock is held.
 */
public class PowerPartialWakeLock {

    private static class MustLock {
        @Nullable PowerManager.WakeLock wakeLock;
    }

    /**
     * Also passed as the wake lock's own tag, while mTag serves only for logging.
     */
    private final @NonNull String mName;
    private final @NonNull String mTag;

    private final @NonNull MustLock mustLock = new MustLock();

    public PowerPartialWakeLock(@NonNull String name) {
        mName = name;
        mTag = "PowerPartialWakeLock-" + mName;
    }

    /**
     * Acquire the partial wake lock.
     * @param context the context used to get the PowerManager
     * @return true if the PartialWakeLock was successfully acquired.
     */
    @SuppressLint("WakelockTimeout")
    public boolean acquire(@NonNull Context context) {
        synchronized (mustLock) {
            if (mustLock.wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Returning here leaves wakeLock null, so the next acquire tries to create the
                // lock again.
                if (powerManager == null) {
                    Log.e(mTag, "acquire no PowerManager");
                    return false;
                }
                mustLock.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mName);
                if (mustLock.wakeLock == null) {
                    Log.e(mTag, "acquire newWakeLock FAILED");
                    return false;
                }
            }
            if (mustLock.wakeLock.isHeld()) {
                Log.v(mTag, "acquire already acquired");
                return true;
            }

            Log.i(mTag, "acquire");
            // No timeout is given, so the lock stays held until release() is called.
            mustLock.wakeLock.acquire();
            return true;
        }
    }

    /**
     * Brings the lock to the requested state, acquired when true and released when false, and does
     * nothing if it is already there.
     */
    public void acquire(@NonNull Context context, boolean acquire) {
        synchronized (mustLock) {
            if (isHeld() == acquire) {
                Log.v(mTag, "acquire", acquire, "nothing to do");
            } else {
                if (acquire) {
                    acquire(context);
                } else {
                    release();
                }
            }
        }
    }

    public boolean isHeld() {
        synchronized (mustLock) {
            return mustLock.wakeLock != null && mustLock.wakeLock.isHeld();
        }
    }

    public void release() {
        synchronized (mustLock) {
            // A release before any successful acquire only logs a warning.
            if (mustLock.wakeLock == null) {
                Log.w(mTag, "release never acquired");
            } else {
                if (!mustLock.wakeLock.isHeld()) {
                    Log.v(mTag, "release already released");
                } else {
                    Log.i(mTag, "release");
                    mustLock.wakeLock.release();
                }
            }
        }
    }

}
