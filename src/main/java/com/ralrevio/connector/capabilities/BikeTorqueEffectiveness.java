package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The underlying sensor provides cycling torque effectiveness information.
 */
public interface BikeTorqueEffectiveness extends Capability {

    /** Various types of cycling torque effectiveness data */
    public interface Data extends Capability.Data {

        /**
         * Returns the percentage of left pedal torque effectiveness
         * 
         * @return percent
         */
        float getTorqueEffectivenessLeftPercent();

        /**
         * Returns the percentage of right pedal torque effectiveness
         * 
         * @return percent
         */
        float getTorqueEffectivenessRightPercent();

    }

    /** A callback triggered when the sensor emits torque effectiveness data */
    public interface Listener {

        /**
         * The device has emitted torque effectiveness data
         * 
         * @param torqueEffectivenessData
         */
        void onBikeTorqueEffectivenessData(@NonNull Data torqueEffectivenessData);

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
    BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
