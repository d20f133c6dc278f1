package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

/**
 * Generic power capability. The latest data is returned by getPowerData, which carries no
 * nullability annotation.
 */
public interface GenericPower extends Capability {

    /**
     * Each quantity comes both as a typed object and as a raw number: power in Watts, work in
     * Joules, period in milliseconds. Watts times seconds gives Joules, so 200 W held for 10 s is
     * 2000 J.
     */
    public interface Data extends Capability.Data {

        /**
         * @return Average power over an accumulation period
         */
        @NonNull
        public Power getPower();

        /**
         * Average power over an accumulation period
         *
         * @return Average power over an accumulation period in Watts
         */
        public double getPowerWatts();

        /**
         * @return Time of power accumulation
         */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /**
         * @return Time of power accumulation
         */
        public long getAccumulationPeriodMs();

        /**
         * @return Accumulated work
         */
        @NonNull
        public Work getAccumulatedWork();

        /**
         * Accumulated work
         *
         * @return Accumulated work in Joules
         */
        public double getAccumulatedWorkJoules();
    }

    public interface Listener {
        public void onPowerData(@NonNull Data data);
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
     * @return The latest power data
     */
    public Data getPowerData();

}
