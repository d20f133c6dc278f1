package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;

/**
 * Generic grade capability. The latest value is returned by getGradeData.
 */
public interface GenericGrade extends Capability {

    /**
     * Grade is an Angle. Its sign gives the direction: positive is upward, negative is downward.
     */
    public interface Data extends Capability.Data {

        /**
         * @return The latest grade. Positive values indicate upward grade while negative ones
         * indicate downward.
         */
        @NonNull
        public Angle getGrade();
    }

    public interface Listener {
        public void onGradeData(@NonNull Data data);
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
     * @return The latest grade data
     */
    public Data getGradeData();
}
