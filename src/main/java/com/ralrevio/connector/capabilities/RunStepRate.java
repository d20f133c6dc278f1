package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunStepRate extends Capability {
    
    /**
     * getAccumulatedSteps is a double here, while RunSteps reports a long, so convert explicitly
     * when mixing them.
     */
    public interface Data extends Capability.Data {

        /** @return (StepRate) never null */
        @NonNull
        public Rate getStepRate();

        /** @return (steps taken since last reset) */
        public double getAccumulatedSteps();

        /** @return (time since last reset) never null */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /** @return (Average Step Rate) never null */
        @NonNull
        public Rate getAvgStepRate();
    }

    public interface Listener {

        void onRunStepRateData(@NonNull Data data);

        void onRunStepRateDataReset();
    }

    /**
     * No nullability annotation, so guard the result before use.
     */
    public Data getRunStepRateData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public void resetRunStepRateData();
}
