package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunSpeed extends Capability {
    
    /**
     * All four values are non-null. Distance and period count from the last resetRunSpeedData.
     */
    public interface Data extends Capability.Data {

        /** @return (Speed) never null */
        @NonNull
        public Speed getSpeed();

        /** @return (distance traveled since last reset) never null */
        @NonNull
        public Distance getAccumulatedDistance();

        /** @return (time since last reset) never null */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /** @return (Average speed) never null */
        @NonNull
        public Speed getAvgSpeed();
    }

    public interface Listener {

        void onRunSpeedData(@NonNull Data data);

        void onRunSpeedDataReset();
    }

    /**
     * No nullability annotation, so guard the result before use.
     */
    public Data getRunSpeedData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Restarts accumulation, and listeners receive onRunSpeedDataReset.
     */
    public void resetRunSpeedData();
}
