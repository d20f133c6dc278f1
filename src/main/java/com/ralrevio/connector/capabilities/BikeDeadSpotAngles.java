package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;

/**
 * The underlying sensor provides cycling dead spot information.
 */
public interface BikeDeadSpotAngles extends Capability {

    /** Various types of historical cycling dead spot angle values */
    public interface Data extends Capability.Data {

        /**
         * Returns a bottom dead spot angle
         * 
         * @return an angle or null if not available
         */
        @Nullable
        Angle getBottomDeadSpotAngle();

        /**
         * Returns a top dead spot angle
         * 
         * @return an angle or null if not available
         */
        @Nullable
        Angle getTopDeadSpotAngle();

    }

    /** A callback triggered when the sensor emits historical cycling dead spot angle data */
    public interface Listener {

        /**
         * The device has emitted dead spot angle data
         * 
         * @param deadSpotAnglesData
         */
        void onBikeDeadSpotAnglesData(@NonNull BikeDeadSpotAngles.Data deadSpotAnglesData);

    }

    /**
     * Install a listener to be notified upon the reception of historical cycling dead spot angle data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical cycling dead spot angles if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
