package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The underlying sensor can sense its battery status.
 */
public interface BatteryPercent extends Capability {

    /** Various types of battery data */
    public interface Data extends Capability.Data {

        /**
         * Returns the reported battery value percent
         * 
         * @return the battery percent
         */
        int getBatteryPercent();

    }

    /** A callback triggered when the sensor emits battery data */
    public interface Listener {

        /**
         * The device has completed a battery data retrieval
         * 
         * @param batteryData
         */
        void onBatteryPercentData(@NonNull Data batteryData);

    }

    /**
     * Install a listener to be notified upon the reception of battery info
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received battery data if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BatteryPercent.Data getBatteryPercentData();

    /**
     * Remove a listener to be notified upon the reception of battery info
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
