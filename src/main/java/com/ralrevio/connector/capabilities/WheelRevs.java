/*
 * Reports wheel revolution samples both to listeners and on request. Each sample carries a device
 * timestamp, a revolution count, totals accumulated over a period, and the wheel's angular speed.
 * AUTO_ZERO is a three-second TimePeriod of the same kind that setWheelRevsAutoZeroTime accepts.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface WheelRevs extends Capability {

    @NonNull
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

    public static interface Listener {
        public void onWheelRevsData(@NonNull WheelRevs.Data data);
    }

    public static interface Data extends Capability.Data {

        public long getDeviceTimeMs();

        public long getWheelRevs();

        public long getAccumulatedWheelRevs();

        @NonNull
        public TimePeriod getAccumulationPeriod();

        @NonNull
        public TimePeriod getAccumWheelRevsPeriod();

        /**
         * @return the wheel's angular speed
         */
        @NonNull
        public AngularSpeed getWheelSpeed();

        /**
         * The accumulation period given as a plain long count of milliseconds instead of a
         * TimePeriod.
         */
        public long getAccumulationPeriodMs();

        public long getAccumWheelRevs();
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public void setWheelRevsAutoZeroTime(@NonNull TimePeriod autoZeroTime);

    @Nullable
    public WheelRevs.Data getWheelRevsData();
}
