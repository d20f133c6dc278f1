/*
 * Runs posted tasks on a background thread that exists only between start and stop. start creates
 * a named HandlerThread with a Handler on its looper, post and postDelayed forward tasks to that
 * Handler, and stop quits the thread. Both references live in one ThreadState under its own lock,
 * so a post never sees one set without the other.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class HandlerThreadPoster {

    private static final Logger log = new Logger("HandlerThreadPoster");

    private static class ThreadState {
        HandlerThread thread;
        android.os.Handler handler;
    }

    private final ThreadState state = new ThreadState();

    private final String threadName;

    public HandlerThreadPoster(String name) {
        threadName = name;
    }

    public boolean post(Runnable r) {
        synchronized (state) {
            // Before start or after stop the task is not queued and false is returned.
            if (state.handler != null) {
                return state.handler.post(r);
            } else {
                log.e("post no handler");
                return false;
            }
        }
    }
    
    public boolean postDelayed(Runnable r, long delayMillis) {
        synchronized (state) {
            if (state.handler != null) {
                return state.handler.postDelayed(r, delayMillis);
            } else {
                log.e("post no handler");
                return false;
            }
        }
    }

    @NonNull
    public HandlerThreadPoster start() {
        synchronized (state) {
            if (state.thread != null) {
                log.w("start already started");
            } else {
                state.thread = new HandlerThread(threadName);
                state.thread.start();
                state.handler = new android.os.Handler(state.thread.getLooper());
            }
        }
        return this;
    }

    public void stop() {
        synchronized (state) {
            if (state.thread != null) {
                state.thread.quit();
                // quit drops tasks still queued, and clearing both references lets a later start
                // create a fresh thread.
                state.thread = null;
                state.handler = null;
            } else {
                log.w("stop already stopped");
            }
        }
    }
}
