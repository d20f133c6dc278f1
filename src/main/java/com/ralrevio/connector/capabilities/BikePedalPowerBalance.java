package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The underlying sensor provides cycling power balance information.
 */
public interface BikePedalPowerBalance extends Capability {

    /** Various types of cycling power data */
    public interface Data extends BikePower.Data {

        /**
         * Returns the pedal power balance
         * 
         * @return percent
         */
        float getPedalPowerBalancePercent();

    }

    /** A callback triggered when the sensor emits historical cycling power data */
    public interface Listener {

        /**
         * The device has emitted pedal power balance data
         * 
         * @param pedalPowerBalanceData
         */
        void onBikePedalPowerBalanceData(@NonNull BikePedalPowerBalance.Data pedalPowerBalanceData);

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
    BikePedalPowerBalance.Data getBikePedalPowerBalanceData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
