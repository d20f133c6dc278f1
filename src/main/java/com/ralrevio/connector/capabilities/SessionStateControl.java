package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

/**
 * Sends out a command to begin, end, and/or lap a session on a piece of hardware.
 */
public interface SessionStateControl extends Capability {

    /**
     * One command is sent per call, and commandType must not be null.
     */
    public enum SessionStateCommandType {
        START,
        STOP,
        LAP
    }

    /**
     * Send a control command to start, stop, or lap the workout on the equipment's display.
     */
    public boolean sendSessionStateCommand(@NonNull SessionStateCommandType commandType);
}
