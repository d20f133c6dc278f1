package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

/**
 * The underlying sensor provides cycling power information.
 */
public interface BikePower extends Capability {

    /** Various types of cycling power data */
    public interface Data extends Capability.Data {

        /**
         * Returns the amount of work accumulated
         * 
         * @return work
         */
        @NonNull
        Work getAccumulatedWork();

        /**
         * Gets the accumulated work in Joules
         * 
         * @return value
         */
        public double getAccumulatedWorkJoules();

        /**
         * Returns the amount of time spanning accumulated work
         * 
         * @return work accumulation period
         */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * Gets the time spanning the accumulated work in milliseconds
         * 
         * @return value
         */
        public long getAccumulationPeriodMs();

        /**
         * Returns the most recently computed instantaneous power
         * 
         * @return power
         */
        @NonNull
        Power getInstantaneousPower();

        /**
         * Returns the most recently computed power
         * 
         * @return power
         */
        @NonNull
        Power getPower();

        /**
         * Gets the power in Watts
         * 
         * @return value
         */
        public double getPowerWatts();

    }

    /** A callback triggered when the sensor emits historical cycling power data */
    public interface Listener {

        /**
         * The device has emitted power data
         * 
         * @param powerData
         */
        void onBikePowerData(@NonNull BikePower.Data powerData);

    }

    /**
     * Install a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical cycling data if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikePower.Data getBikePowerData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
