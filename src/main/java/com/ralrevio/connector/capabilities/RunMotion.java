package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface RunMotion extends Capability {

    public interface Data extends Capability.Data {

        /** @return (count since last reset) */
        public long getMotionCount();

        /** @return (the device time associated with the motion data) never null */
        @NonNull
        public TimeInstant getMotionDeviceTime();

        /** @return (x-direction component of the dynamic acceleration of the sensor) */
        public double getMotionPowerX();

        /** @return (y-direction component of the dynamic acceleration of the sensor) */
        public double getMotionPowerY();

        /** @return (z-direction component of the dynamic acceleration of the sensor) */
        public double getMotionPowerZ();

        /** @return (step rate) */
        @NonNull
        public Rate getStepRate();

        /** @return (average Ground Contact Time) never null */
        @NonNull
        public TimePeriod getAvgGroundContactTime();

        /** @return (average Vertical Oscillation) never null */
        @NonNull
        public Distance getAvgVerticalOscillation();
    }

    public interface Listener {

        void onRunMotionData(@NonNull Data data);

        void onRunMotionDataReset();
    }

    /**
     * Nullable, so check the result before reading it.
     */
    @Nullable
    public Data getRunMotionData();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Starts the motion count again, and onRunMotionDataReset reports the reset.
     */
    public void resetRunMotionData();
}
