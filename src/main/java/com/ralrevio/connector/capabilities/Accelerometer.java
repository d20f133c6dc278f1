/*
 * Defines how a sensor offers acceleration samples: listeners added with addListener receive each
 * Data, and getAccelerometerData returns one on demand.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Acceleration along the X, Y and Z axes, with or without gravity.
 */
public interface Accelerometer extends Capability {

    public interface Data extends Capability.Data {

        /**
         * includeGravity selects which of the two readings the axis value comes from.
         */
        public float getAccelerationX(boolean includeGravity);

        public float getAccelerationY(boolean includeGravity);

        public float getAccelerationZ(boolean includeGravity);

        /**
         * @return the sensor's own timestamp in nanoseconds
         */
        public long getTimeNs();
    }

    public interface Listener {

        public void onAccelerometerData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Marked Nullable, so callers must handle a missing sample.
     */
    @Nullable
    public Data getAccelerometerData();
}
