package com.ralrevio.connector.util;

/**
 * Used to assume/confirm the result of a write operation.
 *
 * @param <T> the type being set/confirmed.
 */
public class PendingValue<T> {

    private T pending;
    private T confirmed;

    public PendingValue() {
    }

    /**
     * Put the PendingValue in a state where it can be confirmed.
     */
    public synchronized void pending(T value) {
        // Overwrites any earlier value that was never confirmed.
        this.pending = value;
    }

    /**
     * Confirm the pending value;
     */
    public synchronized void confirm() {
        // Copies pending even when it is null, which leaves isConfirmed false.
        confirmed = pending;
        pending = null;
    }

    /**
     * Confirm the given value and clear the pending value;
     */
    public synchronized void confirm(T value) {
        // Whatever was pending is discarded, not compared.
        confirmed = value;
        pending = null;
    }

    /**
     * @return the confirmed value or null if one hasn't been set.
     */
    public synchronized T getConfirmed() {
        return confirmed;
    }

    /**
     * @return true if a confirmed value exists.
     */
    public synchronized boolean isConfirmed() {
        return confirmed != null;
    }
}
