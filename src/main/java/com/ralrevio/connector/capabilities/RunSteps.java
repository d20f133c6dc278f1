/*
 * Declares a step count capability. Data gives the step count since the last reset and the period
 * it covers. Listeners are told of new data and of resets, which resetRunStepsData triggers.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

public interface RunSteps extends Capability {
    
    public interface Data extends Capability.Data {

        /** @return (steps taken since last reset) */
        public long getAccumulatedSteps();

        /** @return (time since last reset) never null */
        @NonNull
        public TimePeriod getAccumulationPeriod();
    }

    public interface Listener {

        void onRunStepsData(@NonNull Data data);

        void onRunStepsDataReset();
    }

    public Data getRunStepsData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public void resetRunStepsData();
}
