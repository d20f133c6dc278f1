/*
 * Calls the subclass's onPoll repeatedly at a fixed interval on a Handler's looper. start and stop
 * flip a polling flag and post or cancel the single pollRunnable. Each run counts the poll,
 * schedules the next one, then calls onPoll. The shared state lives in PollState under its lock,
 * and the count restarts at zero on every start.
 */
package com.ralrevio.common.threading;

import android.os.Looper;

abstract public class Poller {

    private static class PollState {
        int pollTimeMs;
        boolean polling = false;
        long pollCount = 0;
    }

    private final PollState pollState = new PollState();

    private final Handler handler;

    abstract protected void onPoll();

    @Deprecated
    public Poller(int pollTimeMs) {
        pollState.pollTimeMs = pollTimeMs;
        handler = new Handler("Poller");
    }
    
    public Poller(int pollTimeMs, Looper looper, String logTag) {
        pollState.pollTimeMs = pollTimeMs;
        handler = new Handler(looper, logTag);
    }

    public Poller(int pollTimeMs, String logTag) {
        pollState.pollTimeMs = pollTimeMs;
        handler = new Handler(logTag);
    }

    public synchronized long getPollCount() {
        synchronized (pollState) {
            return pollState.pollCount;
        }
    }

    public synchronized long getPollCountMs() {
        synchronized (pollState) {
            // Example: 30 polls at 500 ms give 15000 ms, which getPollCountSec truncates to 15.
            return pollState.pollCount * pollState.pollTimeMs;
        }
    }

    public synchronized long getPollCountSec() {
        return getPollCountMs() / 1000;
    }

    public synchronized boolean isPolling() {
        synchronized (pollState) {
            return pollState.polling;
        }
    }

    public synchronized void resetPollCount() {
        synchronized (pollState) {
            pollState.pollCount = 0;
        }
    }

    public synchronized void restart() {
        restart(false);
    }

    public synchronized void restart(boolean pollNow) {
        synchronized (pollState) {
            stop();
            start(pollNow);
        }
    }

    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (pollState) {
            pollState.pollTimeMs = pollTimeMs;
            // The restart resets the count, so getPollCountMs multiplies by one interval
            // throughout, and the next poll waits the full new interval.
            restart();
        }
    }

    public synchronized boolean start() {
        return start(false);
    }

    public synchronized boolean start(boolean pollNow) {
        synchronized (pollState) {
            if (pollState.polling)
                return false;

            pollState.polling = true;
            pollState.pollCount = 0;

            // With pollNow the first poll runs as soon as the looper reaches it; otherwise it
            // comes one interval after start.
            if (pollNow) {
                handler.post(pollRunnable);
            } else {
                schedulePoll();
            }
            return true;
        }
    }

    public synchronized boolean stop() {
        synchronized (pollState) {
            final boolean wasPolling = pollState.polling;
            pollState.polling = false;
            handler.removeCallbacks(pollRunnable);
            return wasPolling;
        }
    }

    private final Runnable pollRunnable = new Runnable() {
        public synchronized void run() {
            final boolean polling; 
            
            synchronized (pollState) {
                polling = pollState.polling;
                if (polling) {
                    pollState.pollCount++;
                    // Scheduling before onPoll spaces runs from the start of each poll rather than
                    // from its end.
                    schedulePoll();
                }
            }
            // onPoll runs outside the pollState lock, so a stop made just after the flag was read
            // still lets this one onPoll run.
            if (polling)
                onPoll();
        }
    };

    private void schedulePoll() {
        synchronized (pollState) {
            // Removing first keeps at most one pollRunnable pending, so start and run never stack
            // duplicate polls.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, pollState.pollTimeMs);
        }
    }
}
