package com.ralrevio.common.threading;

import android.os.Looper;
import android.support.annotation.NonNull;

/**
 * An abstract class that makes it easy to run a polling loop on a Handler.
 *
 * Call start() / stop() to start and stop polling.
 *
 * Changing the poll period causes a restart().
 *
 * onPoll() will be called every pollTimeMs.
 */
public abstract class Poller {

    @NonNull
    private final Handler mPollHandler;

    /**
     * These fields are guarded by ML; the public methods also synchronize on the Poller itself.
     */
    private static class MustLock {
        int pollTimeMs;
        boolean running = false;
        long pollCount = 0;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    // Create the PollRunnable which arranges for onPoll() to be called.
    @NonNull
    private final Runnable mPollRunnable = new Runnable() {
        // Runs on the poll handler's Looper.
        @Override
        public synchronized void run() {
            boolean running;
            synchronized (ML) {
                running = ML.running;
                if (running) {
                    // The count goes up before onPoll, so the first onPoll sees a count of 1.
                    ++ML.pollCount;
                    // The next poll is queued before onPoll runs, so onPoll's run time does not
                    // stretch the period, and a stop() inside onPoll cancels it.
                    schedulePoll();
                }
            }
            // onPoll runs outside the ML lock, so it does not block other threads. A stop() from
            // another thread after the check above can still see one more onPoll.
            if (running) {
                onPoll();
            }
        }
    };

    /**
     * Construct a poller on the current thread's Looper.
     *
     * @see com.ralrevio.common.threading.Poller#Poller(int, android.os.Looper, String)
     */
    @Deprecated
    public Poller(int pollTimeMs) {
        // Uses the calling thread's Looper.
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler("Poller");
    }

    /**
     * Construct a poller.
     *
     * @param pollTimeMs the polling time in milliseconds
     * @param looper the Looper that onPoll() should be called on
     * @param logTag a log name
     *
     * @see Looper
     */
    public Poller(int pollTimeMs, @NonNull Looper looper, @NonNull String logTag) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(looper, logTag);
    }

    public Poller(int pollTimeMs, String logTag) {
        ML.pollTimeMs = pollTimeMs;
        mPollHandler = new Handler(logTag);
    }

    /**
     * The current poll count.
     */
    public synchronized long getPollCount() {
        synchronized (ML) {
            return ML.pollCount;
        }
    }

    /**
     * The accumulated time the poller has been polling.
     */
    public synchronized long getPollCountMs() {
        synchronized (ML) {
            // This is nominal time, not measured time: 5 polls at 200 ms give 1000 ms. It stays
            // consistent because changing the period restarts polling and zeroes the count.
            return ML.pollCount * ML.pollTimeMs;
        }
    }

    /**
     * The accumulated time the poller has been polling.
     */
    public synchronized long getPollCountSec() {
        long pollCount = getPollCountMs();
        // Truncates, so 1999 ms gives 1.
        return pollCount / 1000;
    }

    /**
     * @return true if running.
     */
    public synchronized boolean isPolling() {
        synchronized (ML) {
            return ML.running;
        }
    }

    public synchronized void resetPollCount() {
        synchronized (ML) {
            ML.pollCount = 0;
        }
    }

    /**
     * Restart the poller.
     *
     * @see Poller#restart(boolean)
     */
    public synchronized void restart() {
        restart(false);
    }

    /**
     * Restart the poller.
     * All changes such as changing poll time must call this before they will be pushed out.
     */
    public synchronized void restart(boolean pollNow) {
        synchronized (ML) {
            // Polling starts again even if it was stopped, and the count goes back to 0.
            stop();
            start(pollNow);
        }
    }

    /**
     * Resets the poll time in milliseconds.
     */
    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (ML) {
            ML.pollTimeMs = pollTimeMs;
            // This also starts a poller that was stopped.
            restart();
        }
    }

    /**
     * @see Poller#start(boolean)
     */
    public synchronized boolean start() {
        return start(false);
    }

    /**
     * Starts the poller.
     *
     * @param pollNow if true then onPoll() is called immediately, if false then onPoll() is scheduled delayed by pollTimeMs.
     *
     * @return true if started, false if already started.
     */
    public synchronized boolean start(boolean pollNow) {
        synchronized (ML) {
            if (ML.running) {
                return false;
            } else {
                ML.running = true;
                // Every start zeroes the count.
                ML.pollCount = 0;
                if (pollNow) {
                    mPollHandler.post(mPollRunnable);
                } else {
                    schedulePoll();
                }
                return true;
            }
        }
    }

    /**
     * Stops the poller.
     *
     * @return true if was running before calling stop(), false if was not running before calling stop().
     */
    public synchronized boolean stop() {
        synchronized (ML) {
            boolean wasRunning = ML.running;
            ML.running = false;
            // Only pending polls are removed; a poll already running on the Looper finishes.
            mPollHandler.removeCallbacks(mPollRunnable);
            return wasRunning;
        }
    }

    /**
     * Called when Poller is polling.
     * This is called on the poller's Looper.
     */
    protected abstract void onPoll();

    private void schedulePoll() {
        synchronized (ML) {
            // Removing first keeps at most one poll pending.
            mPollHandler.removeCallbacks(mPollRunnable);
            mPollHandler.postDelayed(mPollRunnable, ML.pollTimeMs);
        }
    }
}
