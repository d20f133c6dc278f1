package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The underlying sensor provides cycling pedal smoothness information.
 */
public interface BikePedalSmoothness extends Capability {

    /** Various types of cycling pedal smoothness data */
    public interface Data extends Capability.Data {

        /**
         * Returns the percentage of left pedal smoothness
         * 
         * @return percent
         */
        float getPedalSmoothnessLeftPercent();

        /**
         * Returns the percentage of right pedal smoothness
         * 
         * @return percent
         */
        float getPedalSmoothnessRightPercent();

        /**
         * Returns the percentage of combined pedal smoothness
         * 
         * @return percent
         */
        float getPedalSmoothnessCombinedPercent();

        /**
         * Returns true if we have a combined power sensor
         * 
         * @return boolean
         */
        boolean isCombinedSystem();

    }

    /** A callback triggered when the sensor emits historical cycling data */
    public interface Listener {

        /**
         * The device has emitted pedal smoothness data
         * 
         * @param pedalSmoothnessData
         */
        void onBikePedalSmoothnessData(@NonNull BikePedalSmoothness.Data pedalSmoothnessData);

    }

    /**
     * Install a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical cycling data if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikePedalSmoothness.Data getBikePedalSmoothnessData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
