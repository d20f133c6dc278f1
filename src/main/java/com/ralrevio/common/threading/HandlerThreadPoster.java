/*
 * Owns a HandlerThread, a Handler on its Looper, and an optional Poller on that Looper that calls
 * onPoll with the accumulated poll time. All three are held in ML and read or changed only under
 * its lock. start must come before post, postDelayed and startPolling, which otherwise log and
 * fail or return. stop ends polling before quitting the thread, and a later start creates a new
 * thread.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

/**
 * @see HandlerThread
 */
public class HandlerThreadPoster {

    @NonNull
    private static final Logger L = new Logger("HandlerThreadPoster");

    /**
     * Every field is null while stopped; access them only inside synchronized (ML).
     */
    private static class MustLock {
        HandlerThread handlerThread;
        android.os.Handler handler;
        Poller poller;
    }
    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final String mName;

    private final int mPriority;

    /**
     * Defaults to background thread priority.
     */
    public HandlerThreadPoster(@NonNull String name) {
        mName = name;
        mPriority = Process.THREAD_PRIORITY_BACKGROUND;
    }

    public HandlerThreadPoster(@NonNull String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    /**
     * Can be used to check to run on correct thread.
     */
    @Nullable
    public android.os.Handler getHandler() {
        synchronized (ML) {
            return ML.handler;
        }
    }

    @Nullable
    public Looper getLooper() {
        synchronized (ML) {
            return ML.handlerThread != null ? ML.handlerThread.getLooper() : null;
        }
    }

    public boolean isStarted() {
        synchronized (ML) {
            return ML.handlerThread != null;
        }
    }

    /**
     * Returns false and logs when not started; otherwise returns the Handler.post result.
     */
    public boolean post(Runnable r) {
        synchronized (ML) {
            if (ML.handler != null) {
                return ML.handler.post(r);
            } else {
                L.e("post no handler");
                return false;
            }
        }
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        synchronized (ML) {
            if (ML.handler != null) {
                return ML.handler.postDelayed(r, delayMillis);
            } else {
                L.e("post no handler");
                return false;
            }
        }
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its Looper, so the
     * handler is built on a ready Looper. A repeated call only logs a warning and keeps the
     * existing thread. Returns this for chaining.
     */
    @NonNull
    public HandlerThreadPoster start() {
        synchronized (ML) {
            if (ML.handlerThread == null) {
                ML.handlerThread = new HandlerThread(mName, mPriority);
                ML.handlerThread.start();
                ML.handler = new android.os.Handler(ML.handlerThread.getLooper());
            } else {
                L.w("start already started");
            }
        }
        return this;
    }

    /**
     * Only one poller exists at a time; a second call while polling is ignored, even with a
     * different period, so the first period stays in effect.
     */
    public void startPolling(final int pollPeriodMs) {
        final Looper looper = getLooper();

        if (looper == null) {
            Logger.assert_("Forget to call start()");
            return;
        }

        synchronized (ML) {
            if (ML.poller != null) {
                L.d("startPolling", pollPeriodMs, "already enabled");
                return;
            }
            L.d("startPolling", pollPeriodMs);

            // Forwards the accumulated poll time: with a 500 ms period, the count is incremented
            // before onPoll, so the fourth poll reports 2000.
            ML.poller = new Poller(pollPeriodMs, looper, mName) {
                @Override
                protected void onPoll() {
                    HandlerThreadPoster.this.onPoll(getPollCountMs());
                }
            };

            // Started without pollNow, so the first onPoll comes one period later.
            ML.poller.start();
        }
    }

    /**
     * Polling stops first so no poller is left posting to a Looper that is quitting.
     */
    public void stop() {
        synchronized (ML) {
            stopPolling();
            if (ML.handlerThread != null) {
                // quit discards pending messages; clearing handler makes later post calls fail
                // until start runs again.
                ML.handlerThread.quit();
                ML.handlerThread = null;
                ML.handler = null;
            } else {
                L.w("stop already stopped");
            }
        }
    }

    /**
     * Can be called when no poller exists; it then only logs at debug level.
     */
    public void stopPolling() {
        synchronized (ML) {
            if (ML.poller != null) {
                ML.poller.stop();
                ML.poller = null;
            } else {
                L.d("stopPolling already stopped");
            }
        }
    }

    /**
     * This is called on the polling thread.
     * Override to get actual pollings.
     */
    protected void onPoll(long pollCountMs) {}
}
