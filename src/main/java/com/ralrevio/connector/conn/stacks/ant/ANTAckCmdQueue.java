package com.ralrevio.connector.conn.stacks.ant;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

import java.util.Arrays;

/**
 * Used for queuing ant "acknowledged" commands.
 */
public abstract class ANTAckCmdQueue {

    private static final Logger LOG = new Logger("ANTAckCmdQueue");

    /**
     * Equality and hash use the key only and ignore data. This lets a new payload for the same key
     * find and replace a queued one.
     */
    private static class AckCmd {
        @NonNull
        final Object key;
        @NonNull
        final byte[] data;

        private AckCmd(@NonNull Object key, @NonNull byte[] data) {
            this.key = key;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            AckCmd ackCmd = (AckCmd) o;

            if (!key.equals(ackCmd.key))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return "AckCmd [" + key + " " + Arrays.toString(data) + ']';
        }
    }

    /**
     * Every field is read and written only while synchronized on this object. cmd is the command
     * sent and awaiting confirmation, or null when nothing is in flight.
     */
    private static class MustLock {
        @NonNull
        final Array<AckCmd> cmds = new Array<>();

        AckCmd cmd;
    }

    @NonNull
    private final MustLock mustLock = new MustLock();

    /**
     * Public entry point. checkSendNext takes the lock itself.
     */
    public void checkSendNextAckCmd() {
        checkSendNext();
    }

    /** Call when an acknowledged command has completed. */
    public void confirm() {
        // Clears the in-flight command so the next queued one can be sent straight away.
        synchronized (mustLock) {
            LOG.v("confirm", mustLock.cmd);
            mustLock.cmd = null;
            checkSendNext();
        }
    }

    /** Check to see if the command associated with the key is queued or actively sending. */
    public boolean isQueued(@NonNull Object key) {
        synchronized (mustLock) {
            // The in-flight command has been popped out of cmds, so it has to be checked
            // separately.
            if (mustLock.cmd != null && key.equals(mustLock.cmd.key)) return true;
            // AckCmd equality only compares keys
            return mustLock.cmds.contains(new AckCmd(key, new byte[0]));
        }
    }

    /** Queue a command for sending to the ant radio */
    public void queue(@NonNull Object key, @NonNull byte[] data) {
        synchronized (mustLock) {
            AckCmd ackCmd = new AckCmd(key, data);
            // Removing and re-adding moves the key to the back with the new data. Queuing A, B, A
            // gives [B, A]. If A is in flight, it is not in cmds, so a second A is queued and sent
            // after confirmation.
            if (mustLock.cmds.remove(ackCmd)) {
                // Same command was already in the queue so just replace / update order
                LOG.v("queue replace", ackCmd);
            } else {
                LOG.v("queue", ackCmd);
            }
            mustLock.cmds.add(ackCmd);
            // Sends at once only if no command is awaiting confirmation.
            checkSendNextAckCmd();
        }
    }


    /** Call to retry the previous command which failed to confirm */
    public void retry() {
        synchronized (mustLock) {
            LOG.w("retry", mustLock.cmd);
            if (mustLock.cmd != null) {
                // The retried command goes ahead of everything already queued.
                mustLock.cmds.add(0, mustLock.cmd); // Put at the front of the queue
                mustLock.cmd = null;
            }
            checkSendNext();
        }
    }

    /**
     * Called with the queue lock held.
     */
    @NonNull
    protected abstract ANTChannelManagerDevice.ANTSendAcknowledgedDataResult sendAckCmd(@NonNull byte[] data);

    private void checkSendNext() {
        synchronized (mustLock) {
            // At most one command is in flight at a time.
            if (mustLock.cmd != null) return; // Waiting to confirm previous cmd
            mustLock.cmd = mustLock.cmds.popFirst();
            // Nothing queued.
            if (mustLock.cmd == null) return;
            byte[] data = mustLock.cmd.data;
            ANTChannelManagerDevice.ANTSendAcknowledgedDataResult result = sendAckCmd(data);
            boolean success = result.success();
            LOG.ve(success, "checkSendNext", mustLock.cmd, result);
            // A failed send drops the command; it is not requeued. The next checkSendNext moves on
            // to the following command.
            if (!success) {
                mustLock.cmd = null;
            }
        }
    }
}
