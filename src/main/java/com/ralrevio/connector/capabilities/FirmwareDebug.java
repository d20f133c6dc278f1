package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Capability to read/write firmware debug data.
 */
public interface FirmwareDebug extends Capability {

    /**
     * Carries raw debug bytes from the firmware. This interface does not interpret them.
     */
    public interface Data extends Capability.Data {

        @NonNull
        public byte[] getData();
    }

    /**
     * Receives each debug data point. The enable and disable calls return false when an error
     * occurs, for example when not connected.
     */
    public interface Listener {

        public void onFirmwareDebugData(@NonNull Data data);
    }

    /**
     * Add a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * @return The latest firmware debug data
     */
    @Nullable
    public Data getFirmwareDebugData();

    /**
     * Enables firmware debug data
     *
     * @return {@code true} if successful, {@code false} if an error occurred (e.g. not connected).
     */
    public boolean sendEnableDebug();

    /**
     * Disables firmware debug data
     *
     * @return {@code true} if successful, {@code false} if an error occurred (e.g. not connected).
     */
    public boolean sendDisableDebug();
}
