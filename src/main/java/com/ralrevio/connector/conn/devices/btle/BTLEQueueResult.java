/*
 * Four outcomes of queueing a command: two mean it is in the queue, and two give the reason it is
 * not.
 */
package com.ralrevio.connector.conn.devices.btle;

/**
 * Outcome of queueing a read, write or set-notification command for a BTLE device.
 */
public enum BTLEQueueResult {

    /** The command was queued. */
    QUEUE_COMMAND_OK,

    /** The command was queued in place of an equal command that was waiting. */
    QUEUE_COMMAND_REPLACED,

    /** Nothing was queued: the device has no connected gatt. */
    QUEUE_DISABLED,

    /** Nothing was queued: the device does not have the characteristic (or its descriptor). */
    CHAR_NOT_FOUND;

    /**
     * @return true if the command is in the queue.
     */
    public boolean success() {
        // REPLACED counts as success too, since the new command takes the waiting one's place in
        // the queue.
        return (this == QUEUE_COMMAND_OK) || (this == QUEUE_COMMAND_REPLACED);
    }
}
