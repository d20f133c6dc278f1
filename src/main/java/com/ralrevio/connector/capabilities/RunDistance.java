/*
 * Declares a running distance capability. Data pairs distance with the time over which it
 * accumulated. Listeners receive both new data and reset events, and resetRunDistanceData restarts
 * the accumulation.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunDistance extends Capability {

    public interface Data extends Capability.Data {

        /**
         * @return (distance traveled since last reset) never null
         */
        @NonNull
        public Distance getAccumulatedDistance();

        /** @return (time since last reset) never null */
        @NonNull
        public TimePeriod getAccumulationPeriod();
    }

    public interface Listener {

        void onRunDistanceData(@NonNull Data data);

        /**
         * Separate from onRunDistanceData so listeners can clear their accumulated totals.
         */
        void onRunDistanceDataReset();
    }

    /**
     * Not annotated NonNull, unlike the Data getters.
     */
    public Data getRunDistanceData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public void resetRunDistanceData();
}
