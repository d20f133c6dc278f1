/*
 * Runs commands one at a time on a single worker thread, taking them from a high-priority list
 * before a normal one. For each command the worker calls sendReq. If the send asks for a reply, it
 * waits until onCmdRsp records one or the command's timeout passes, then retries up to
 * maxAttempts. A command is removed on success, on a final failure, or when the send result says
 * it is done. A client whose command fails is skipped so other clients' commands run next; once
 * every queued command belongs to a skipped client, the skip set is cleared. The lists, skip set,
 * stop flag and current command live in MustLock and are touched only while holding its monitor.
 * start must be called before anything runs, and add and onCmdRsp interrupt the worker to cut its
 * one-second sleeps short.
 */
package com.ralrevio.connector.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CmdQueue {

    /**
     * SENT_OK waits for a reply; SENT_OK_DONE removes the command at once with no wait; SEND_FAIL
     * skips the client and retries until the last attempt; SEND_FAIL_DONE skips the client and
     * removes the command without retry.
     */
    public enum CmdSendResult {
        SENT_OK, SEND_FAIL, SEND_FAIL_DONE, SENT_OK_DONE;
    }

    @NonNull private final Logger logger;

    public static abstract class Cmd {

        /**
         * clientId and cmdId are what onCmdRsp compares against the command in progress before it
         * accepts a reply.
         */
        @NonNull private final Object clientId;
        @NonNull private final Object cmdId;
        /**
         * When non-null, add replaces a queued command with the same clientId, cmdId and uniqueId
         * instead of appending.
         */
        @Nullable       private final Object uniqueId;
        /**
         * Groups commands so that clearTag and containsTag can find them; a null tag never
         * matches.
         */
        @Nullable       private final Object tag;
                        private final int rspTimeoutMs;
                        private final int maxAttempts;

                        private int   attempts;
                        /**
                         * Null until a reply is recorded, then true or false; the worker's wait
                         * loop polls it.
                         */
                        private Boolean rspOk;
        @Nullable       private Object  rspObject;

        protected Cmd(@NonNull Object clientId,
                      @NonNull Object cmdId, @Nullable Object uniqueId, @Nullable Object tag,
                      int rspTimeoutMs, int maxAttempts) {
            this.clientId       = clientId;
            this.cmdId          = cmdId;
            this.uniqueId       = uniqueId;
            this.tag            = tag;
            this.rspTimeoutMs   = rspTimeoutMs;
            this.maxAttempts    = maxAttempts;
        }

        /**
         * Identity equality is fixed so List.remove drops this exact instance; matches gives the
         * looser comparison.
         */
        @Override public final boolean equals(Object o) { return super.equals(o); }
        @Override public final int hashCode() { return super.hashCode(); }

        public boolean matches(@Nullable Cmd cmd) {
            if (cmd == null)
                return false;

            if (this.equals(cmd))
                return true;

            if (!clientId.equals(cmd.clientId))
                return false;

            if (!cmdId.equals(cmd.cmdId))
                return false;

            // Two null uniqueIds count as equal here, though add only calls matches when the new
            // command has a uniqueId.
            if (uniqueId != null ? !uniqueId.equals(cmd.uniqueId) : cmd.uniqueId != null)
                return false;

            return true;
        }

        public synchronized int incAttempts() {
            return ++attempts;
        }

        /**
         * Called between attempts so the next wait starts with no reply; otherwise the previous
         * failed reply would end the next wait at once.
         */
        private void resetRspInfo() {
            rspOk       = null;
            rspObject   = null;
        }

        /**
         * @param sentOk true if rsp was OK
         * @param RspObject additional object returned
         */
        private synchronized void setRspInfo(boolean sentOk, @Nullable Object RspObject) {
            this.rspOk      = sentOk;
            this.rspObject  = RspObject;
        }

        /**
         * @return true if rsp was OK, null if no rsp yet
         */
        @Nullable
        private synchronized Boolean isRspOk() {
            return rspOk;
        }

        /**
         * Called when the cmd rsp is OK, before the cmd is removed from the queue.
         */
        protected void onCmdRspOk(@Nullable Object RspObject) { }

        /**
         * Called when the last attempt gets a failed rsp or no rsp - the cmd is removed from the queue.
         */
        protected void onCmdFail() { }

        /**
         * Called on the worker thread with no queue lock held; the returned value decides whether
         * the worker waits for a reply, retries or removes the command.
         */
        @NonNull public abstract CmdSendResult sendReq();

        @Override
        public String toString() { return cmdId.toString(); }
    }

    private static class MustLock {
        @NonNull
        final List<Cmd>      queueP1            = new ArrayList<>();
        @NonNull
        final List<Cmd>      queueP2            = new ArrayList<>();
        @NonNull
        final Set<Object>    blacklistedClients = new HashSet<>();
                    boolean  stopRequested      = false;
        /**
         * The command the worker last picked; onCmdRsp accepts only replies that match it, and it
         * returns to null when both lists are empty.
         */
        @Nullable   Cmd      cmd;
    }

    @NonNull private final MustLock mustLock    = new MustLock();

    @NonNull
    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            while (!stopRequested()) {
                Cmd cmd = getNextCmd();

                if (cmd == null) {
                    safeSleep("nothing to do");
                    continue;
                }

                // Taken before sendReq so the reply timeout also counts the time spent sending.
                long sendTimeMs     = TimePeriod.upTimeMs();
                CmdSendResult sendResult = cmd.sendReq();
                boolean removeCmd;
                int attempts = cmd.incAttempts();
                // attempts counts this send, so with maxAttempts 3 the first two failures retry
                // and the third is final; a maxAttempts of 0 or 1 makes the first send final.
                boolean lastAttempt = attempts >= cmd.maxAttempts;

                switch (sendResult) {
                case SENT_OK:

                    logger.v(">>", cmd, attempts);

                    // The check runs once right after sending and then after each sleep, so
                    // without an interrupt a timeout shorter than one second still waits about a
                    // second; onCmdRsp interrupts the sleep so a reply is seen promptly.
                    while (cmd.isRspOk() == null && !TimePeriod.upTimeHasElapsed(sendTimeMs, cmd.rspTimeoutMs)) {
                        safeSleep("WAIT_RSP");
                    }

                    String timeMs = TimePeriod.upTimeElapsedMs(sendTimeMs) + "ms";
                    Boolean rspOk = cmd.isRspOk();

                    if (rspOk != null && rspOk) {
                        logger.v("<<", cmd, timeMs);
                        removeCmd = true;
                        // Runs before removal, outside the lock, on the worker thread.
                        cmd.onCmdRspOk(cmd.rspObject);
                    }
                    else if (rspOk != null) {
                        logger.w("<< RSP_FAIL", cmd, timeMs, lastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        removeCmd = false;
                    }
                    else {
                        logger.w("<< TIMEOUT", cmd, timeMs, lastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        removeCmd = false;
                    }

                    // A failed or missing reply leaves the command at its queue position and skips
                    // its client, so the next pick goes to another client's command if one is
                    // queued.
                    synchronized (mustLock) {
                        if (removeCmd) {
                            mustLock.queueP1.remove(cmd);
                            mustLock.queueP2.remove(cmd);
                        }
                        else {
                            // Dont issue any more comnands to this client
                            mustLock.blacklistedClients.add(cmd.clientId);

                            // Unlike onCmdRspOk, onCmdFail runs while the queue lock is held.
                            if (lastAttempt) {
                                cmd.onCmdFail();
                                mustLock.queueP1.remove(cmd);
                                mustLock.queueP2.remove(cmd);
                            }
                            else {
                                cmd.resetRspInfo();
                            }
                        }
                    }
                    break;

                case SENT_OK_DONE:
                    logger.v(">>", cmd, attempts, "done");
                    synchronized (mustLock) {
                        mustLock.queueP1.remove(cmd);
                        mustLock.queueP2.remove(cmd);
                    }
                    break;

                case SEND_FAIL:
                    logger.w(">> SEND_FAIL", cmd, lastAttempt ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                    synchronized (mustLock) {
                        // Dont issue any more comnands to this client
                        mustLock.blacklistedClients.add(cmd.clientId);

                        // On a final SEND_FAIL the command is dropped without calling onCmdFail.
                        if (lastAttempt) {
                            mustLock.queueP1.remove(cmd);
                            mustLock.queueP2.remove(cmd);
                        }
                    }
                    break;

                case SEND_FAIL_DONE:
                    logger.w(">> SEND_FAIL_DONE", cmd);
                    synchronized (mustLock) {
                        // Dont issue any more comnands to this client
                        mustLock.blacklistedClients.add(cmd.clientId);

                        mustLock.queueP1.remove(cmd);
                        mustLock.queueP2.remove(cmd);
                    }
                    break;
                }
            }
        }

        private void safeSleep(String reason) {
            try {
                // interrupted() reads and clears the flag, so an interrupt that arrived while the
                // worker was busy skips the next sleep instead of being lost; an interrupt during
                // the sleep ends it through the caught exception.
                if (interrupted())
                    return;

                Thread.sleep(1000);
            }
            catch (InterruptedException e) {

            }
        }

    };

    public CmdQueue(@NonNull String logTag) {
        this.logger = new Logger("CmdQueue-" + logTag);
    }

    @Nullable
    public Cmd getCmd() {
        synchronized (mustLock) {
            return mustLock.cmd;
        }
    }

    @Nullable
    private Cmd getNextCmd() {
        synchronized (mustLock) {
            // Clearing cmd here marks the queue as idle for getCmd and makes onCmdRsp reject any
            // late reply.
            if (mustLock.queueP1.isEmpty() && mustLock.queueP2.isEmpty()) {
                mustLock.cmd = null;
                return mustLock.cmd;
            }

            // The first non-skipped command in P1 wins, then P2; e.g. if P1 holds only client X's
            // command, X is skipped and P2 holds client Y's, Y's command is picked.
            for (Cmd cmd : mustLock.queueP1) {
                if (!mustLock.blacklistedClients.contains(cmd.clientId)) {
                    mustLock.cmd = cmd;
                    return mustLock.cmd;
                }
            }

            for (Cmd cmd : mustLock.queueP2) {
                if (!mustLock.blacklistedClients.contains(cmd.clientId)) {
                    mustLock.cmd = cmd;
                    return mustLock.cmd;
                }
            }

            // Queue not empty but all the clients are blacklisted
            mustLock.blacklistedClients.clear();

            // After the clear, the first command of the first non-empty list qualifies, so this
            // reentrant call recurses only once.
            mustLock.cmd = getNextCmd();
            return mustLock.cmd;
        }
    }

    private boolean stopRequested() {
        synchronized (mustLock) {
            return mustLock.stopRequested;
        }
    }

    public void add(boolean highPriority, @NonNull Cmd cmd) {
        synchronized (mustLock) {
            List<Cmd> queue = highPriority ? mustLock.queueP1 : mustLock.queueP2;

            int replaceIndex = -1;

            // Only the chosen list is searched, and only the first match is replaced, keeping its
            // position: [a, b, c] with a new command matching b becomes [a, new, c].
            if (cmd.uniqueId != null) {
                int size = queue.size();

                for (int i = 0; i < size; i++) {
                    Cmd cmd_ = queue.get(i);
                    assert cmd_ != null;

                    if (cmd_.matches(cmd)) {
                        replaceIndex = i;
                        queue.remove(i);
                        break;
                    }
                }
            }

            if (replaceIndex >= 0) {
                queue.add(replaceIndex, cmd);
                logger.v("add", cmd, queue.size(), "replace", replaceIndex);
            }
            else {
                queue.add(cmd);
                logger.v("add", cmd, queue.size());
            }
        }

        // Wakes the worker from an idle sleep, after the lock has been released.
        mThread.interrupt();
    }

    /**
     * Filters both lists, returning how many commands were removed; the skip set is left
     * unchanged.
     */
    public int clearTag(@NonNull Object clientId, @NonNull Object tag) {
        int removed = 0;

        synchronized (mustLock) {
            {
                Iterator<Cmd> it = mustLock.queueP1.iterator();

                while (it.hasNext()) {
                    Cmd cmd = it.next();
                    assert cmd != null;

                    if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
                        it.remove();
                        removed++;
                    }
                }
            }

            {
                Iterator<Cmd> it = mustLock.queueP2.iterator();

                while (it.hasNext()) {
                    Cmd cmd = it.next();
                    assert cmd != null;

                    if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
                        it.remove();
                        removed++;
                    }
                }
            }
        }

        return removed;
    }

    public boolean containsTag(@NonNull Object clientId, @NonNull Object tag) {
        synchronized (mustLock) {
            for (Cmd cmd : mustLock.queueP1) {
                if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
                    return true;
                }
            }
            for (Cmd cmd : mustLock.queueP2) {
                if (cmd.tag != null && cmd.clientId.equals(clientId) && cmd.tag.equals(tag)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Removes all of the client's queued commands in both lists and returns the count; whether the
     * client is in the skip set is left as is.
     */
    public int clearClient(@NonNull Object clientId) {
        int removed = 0;

        synchronized (mustLock) {
            {
                Iterator<Cmd> it = mustLock.queueP1.iterator();

                while (it.hasNext()) {
                    Cmd cmd = it.next();
                    assert cmd != null;

                    if (cmd.clientId.equals(clientId)) {
                        it.remove();
                        removed++;
                    }
                }
            }

            {
                Iterator<Cmd> it = mustLock.queueP2.iterator();

                while (it.hasNext()) {
                    Cmd cmd = it.next();
                    assert cmd != null;

                    if (cmd.clientId.equals(clientId)) {
                        it.remove();
                        removed++;
                    }
                }
            }
        }

        return removed;
    }

    public void clearP1() {
        synchronized (mustLock) {
            logger.i("clearP1", mustLock.queueP1.size());
            mustLock.queueP1.clear();
        }
    }

    public void clearP2() {
        synchronized (mustLock) {
            logger.i("clearP2", mustLock.queueP2.size());
            mustLock.queueP2.clear();
        }
    }

    @Nullable
    public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk) {
        return onCmdRsp(clientId, cmdId, rspOk, null);
    }

    @Nullable
    public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk, @Nullable Object RspObject) {
        Cmd cmd = null;

        synchronized (mustLock) {
            cmd = mustLock.cmd;

            // A reply counts only when it names the command in progress by clientId and cmdId;
            // anything else is logged and null is returned.
            if (cmd != null && cmd.clientId.equals(clientId) && cmd.cmdId.equals(cmdId)) {
                cmd.setRspInfo(rspOk, RspObject);
            } else {
                logger.e("confirmCmd unexpected", cmdId, "expecting", cmd);
                cmd = null;
            }

        }

        // Interrupts even for a rejected reply, which only makes the worker re-check sooner.
        mThread.interrupt();
        return cmd;
    }

    public void start() {
        logger.i("start");
        // A Java thread can be started only once, so this queue cannot run again after stop.
        mThread.start();
    }

    public void stop() {
        logger.i("stop");

        synchronized (mustLock) {
            // The worker checks the flag at the top of its loop, so a command already being sent
            // or awaited finishes its wait first; clearing both lists means nothing further is
            // picked.
            mustLock.stopRequested = true;
            mustLock.queueP1.clear();
            mustLock.queueP2.clear();
        }

        mThread.interrupt();
    }
}
