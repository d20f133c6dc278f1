package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Power;

/**
 * The underlying sensor provides cycling power contribution information.
 */
public interface BikePedalPowerContribution extends Capability {

    /** Various types of cycling power data */
    public interface Data extends BikePedalPowerBalance.Data {

        /**
         * Returns the power contribution of the left pedal
         * 
         * @return power
         */
        @NonNull
        Power getLeftPedalPowerContribution();

        /**
         * Returns the percentage of total power contributed by the left pedal
         * 
         * @return percent
         */
        float getLeftPedalPowerContributionPercent();

        /**
         * Returns the power contribution of the right pedal
         * 
         * @return power
         */
        @NonNull
        Power getRightPedalPowerContribution();

        /**
         * Returns the percentage of total power contributed by the right pedal
         * 
         * @return percent
         */
        float getRightPedalPowerContributionPercent();

    }

    /** A callback triggered when the sensor emits historical cycling power data */
    public interface Listener {

        /**
         * The device has emitted pedal power contribution data
         * 
         * @param pedalPowerContributionData
         */
        void onBikePedalPowerContributionData(@NonNull Data pedalPowerContributionData);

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
    BikePedalPowerContribution.Data getBikePedalPowerContributionData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
