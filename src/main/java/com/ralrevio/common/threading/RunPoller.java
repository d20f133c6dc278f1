package com.ralrevio.common.threading;

import android.os.Looper;

/**
 * @see Poller
 */
public class RunPoller extends Poller {

    private final Runnable runnable;

    /**
     * @see com.ralrevio.common.threading.Poller#Poller(int, android.os.Looper, String)
     */
    public RunPoller(int pollTimeMs, Looper looper, String logTag, Runnable runnable) {
        super(pollTimeMs, looper, logTag);

        this.runnable = runnable;
    }

    /**
     * Uses the calling thread's Looper.
     */
    public RunPoller(int pollTimeMs, String logTag, Runnable runnable) {
        super(pollTimeMs, logTag);

        this.runnable = runnable;
    }

    /**
     * Declared final, so the work comes only from runnable, which runs on the poller's Looper
     * every period.
     */
    @Override
    protected final void onPoll() {
        runnable.run();
    }

    /**
     * Construct a poller on the main Looper.
     *
     * @param pollTimeMs the polling time in milliseconds
     * @param logTag a log name
     *
     * @see Looper
     */
    public static RunPoller main(int pollTimeMs, String logTag, Runnable runnable) {
        // runnable runs on the main thread.
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), logTag, runnable);
    }
}
