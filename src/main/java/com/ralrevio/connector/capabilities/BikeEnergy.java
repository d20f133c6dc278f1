package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * The underlying sensor provides cycling energy information.
 */
public interface BikeEnergy extends Capability {

    /** Various types of cycling energy data */
    public interface Data extends Capability.Data {

        /**
         * Returns the amount of energy accumulated
         * 
         * @return energy
         */
        @NonNull
        Energy getAccumulatedEnergy();

        /**
         * Returns the amount of time spanning accumulated energy
         * 
         * @return energy accumulation period
         */
        @NonNull
        TimePeriod getAccumulatedEnergyPeriod();

    }

    /** A callback triggered when the sensor emits historical cycling energy data */
    public interface Listener {

        /**
         * The device has emitted energy data
         * 
         * @param energyData
         */
        void onBikeEnergyData(@NonNull BikeEnergy.Data energyData);

    }

    /**
     * Install a listener to be notified upon the reception of historical cycling energy data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical cycling energy data if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikeEnergy.Data getBikeEnergyData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
