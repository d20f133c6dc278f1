package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

/**
 * Smoothness calculation is off until one of the enableSmoothness overloads is called. One
 * overload takes its speed from a SpeedProvider instead of the sensor.
 */
public interface RunSmoothness extends Capability {

    /**
     * Event Data type.
     */
    public interface Data extends Capability.Data {

        /** @return running smoothness percent as 4 digits (valid values 0-100) */
        public double getSmoothness();

        /** @return smoothness color */
        public int getColor();

        /** @return raw dynamics data */
        @NonNull
        public RunMotion.Data getRunMotionData();
    }

    public interface Listener {

        /**
         * data is non-null, and its getRunMotionData carries the raw motion sample.
         */
        public void onRunSmoothnessData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener listener);

    /**
     * No nullability annotation, so guard the result before use.
     */
    public Data getRunSmoothnessData();

    public void removeListener(@NonNull Listener listener);

    /**
     * Enable smoothness calculation.
     */
    public void enableSmoothness();

    /**
     * Enable smoothness calculation using speed from a different source.
     */
    public void enableSmoothness(@NonNull SpeedProvider speedProvider);

    /**
     * @return true iff enableSmoothness has been called.
     */
    public boolean isSmoothnessEnables();

    /**
     * Disabled smoothness calculation (default)
     */
    public void disableSmoothness();
}
