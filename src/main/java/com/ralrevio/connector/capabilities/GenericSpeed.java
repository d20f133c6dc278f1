package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Capability for Speed.
 */
public interface GenericSpeed extends Capability {

    /**
     * Speed, the period it was accumulated over, and the distance covered. All three are always
     * present.
     */
    public interface Data extends Capability.Data {

        @NonNull
        public Speed getSpeed();

        @NonNull
        public TimePeriod getAccumulationPeriod();

        @NonNull
        public Distance getAccumulatedDistance();
    }

    /**
     * Receives each new speed data point. getSpeedData may return null.
     */
    public interface Listener {

        public void onSpeedData(@NonNull GenericSpeed.Data data);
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
     * @return The latest speed data
     */
    @Nullable
    public Data getSpeedData();
}
