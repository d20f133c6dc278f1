package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;

/**
 * Capability for Environment data.
 */
@Deprecated
public interface Environment extends Capability {

    /**
     * Deprecated capability. Temperature and pressure arrive together in one data point.
     */
    public interface Data extends Capability.Data {

        /**
         * Either value may be null independently, so a data point can carry only temperature or
         * only pressure. Check each one before use.
         */
        @Nullable
        public Temperature getTemperature();

        @Nullable
        public Pressure getPressure();
    }

    public interface Listener {

        public void onEnvironmentData(@NonNull Data data);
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
     * @return The latest environment data
     */
    @Nullable
    public Data getEnvironmentData();
}
