package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Heart rate capability. resetHeartrateData pairs with Listener.onHeartrateDataReset.
 */
public interface Heartrate extends Capability {

    /**
     * getAccumBeatCount is taken over getAccumBeatCountPeriod, so 15 beats in a 10 s period means
     * 90 bpm. getAccumulatedBeats is the running total as a double.
     */
    public interface Data extends Capability.Data {

        /**
         * @return Heartrate
         */
        @NonNull
        public Rate getHeartrate();

        /**
         * @return Heartrate in Beats per minute
         */
        public int getHeartrateBpm();

        /**
         * @return Avg heartrate
         */
        @NonNull
        public Rate getAvgHeartrate();

        /**
         * @return Number of beats over a time period
         */
        public float getAccumBeatCount();

        /**
         * @return Interval over which average is taken
         */
        @NonNull
        public TimePeriod getAccumBeatCountPeriod();

        /**
         * @return Period of time over which the values are accumulated
         */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /**
         * @return Accumulated total number of heart beats
         */
        public double getAccumulatedBeats();
    }

    public interface Listener {

        public void onHeartrateData(@NonNull Data data);

        /**
         * Called after a reset of the heart rate data, which resetHeartrateData requests.
         */
        public void onHeartrateDataReset();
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
     * @return The latest heartrate data
     */
    public Data getHeartrateData();

    public void resetHeartrateData();
}
