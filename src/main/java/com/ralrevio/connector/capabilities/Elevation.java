package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;

/**
 * Capability for Elevation.
 */
@Deprecated
public interface Elevation extends Capability {

    /**
     * Deprecated capability. Each data point holds a single elevation as a Distance.
     */
    public interface Data extends Capability.Data {

        @NonNull
        public Distance getElevation();
    }

    /**
     * Receives each new elevation data point. A calibrateElevation call that fails returns false
     * rather than notifying here.
     */
    public interface Listener {

        public void onElevationData(@NonNull Data data);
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
     * @return The latest elevation data
     */
    @Nullable
    public Data getElevationData();

    /**
     * Calibrate the elevation sensor to the given elevation.
     * @return {@code true} if successful, {@code false} if an error occurred (e.g. not connected).
     */
    public boolean calibrateElevation(@NonNull Distance elevation);
}
