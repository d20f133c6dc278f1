package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Torque;

/**
 * The underlying sensor provides cycling extreme magnitude information.
 */
public interface BikeExtremeMagnitudes extends Capability {

    /** Various types of historical cycling extreme magnitude values */
    public interface Data extends Capability.Data {

        /**
         * Returns the maximum of some force magnitude
         * 
         * @return a force or null if not available
         */
        @Nullable
        Force getExtremeForceMagnitudeMax();

        /**
         * Returns the minimum of some force magnitude
         * 
         * @return a force or null if not available
         */
        @Nullable
        Force getExtremeForceMagnitudeMin();

        /**
         * Returns the maximum of some torque magnitude
         * 
         * @return a torque or null if not available
         */
        @Nullable
        Torque getExtremeTorqueMagnitudeMax();

        /**
         * Returns the minimum of some torque magnitude
         * 
         * @return a torque or null if not available
         */
        @Nullable
        Torque getExtremeTorqueMagnitudeMin();

        /**
         * Returns the maximum of some angle magnitude
         * 
         * @return an angle or null if not available
         */
        @Nullable
        Angle getExtremeAngleMagnitudeMax();

        /**
         * Returns the minimum of some angle magnitude
         * 
         * @return an angle or null if not available
         */
        @Nullable
        Angle getExtremeAngleMagnitudeMin();

    }

    /** A callback triggered when the sensor emits historical cycling extreme magnitude data */
    public interface Listener {

        /**
         * The device has emitted extreme magnitude data
         * 
         * @param extremeMagnitudesData
         */
        void onBikeExtremeMagnitudesData(@NonNull BikeExtremeMagnitudes.Data extremeMagnitudesData);

    }

    /**
     * Install a listener to be notified upon the reception of historical cycling extreme magnitude data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical cycling extreme magnitudes if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
