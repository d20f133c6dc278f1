package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Generic cadence capability. The latest data is returned by getCadenceData, which is not
 * annotated as nullable or non-null.
 */
public interface GenericCadence extends Capability {

    /**
     * Movements are counted as an int over the accumulation period, and the current cadence is
     * given as a Rate.
     */
    public interface Data extends Capability.Data {

        /**
         * @return Cumulative number of movements
         */
        public int getAccumulatedMovements();

        /**
         * @return Period of time over which the values are accumulated
         */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /**
         * @return The latest cadence value
         */
        @NonNull
        public Rate getCadence();
    }

    public interface Listener {
        public void onCadenceData(@NonNull Data data);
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
     * @return The latest cadence data
     */
    public Data getCadenceData();
}
