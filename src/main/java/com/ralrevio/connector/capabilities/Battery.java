package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyMap;

/**
 * The underlying sensor can sense its battery status.
 */
public interface Battery extends Capability {

    /**
     * Codes 0 to 2 run from worst to best. UNKNOWN's code of 255 sits outside that scale, so codes
     * cannot be compared numerically.
     */
    public enum BatteryLevel {

        CRITICAL(0), LOW(1), GOOD(2), UNKNOWN(255);

        private final int code;

        private BatteryLevel(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public boolean isLow() {
            return (this == LOW || this == CRITICAL);
        }

        /**
         * Returns true when otherValue is worse than this level. For example,
         * GOOD.isLowerLevel(LOW) is true and LOW.isLowerLevel(GOOD) is false. UNKNOWN ranks above
         * everything: UNKNOWN.isLowerLevel(x) is true for every x, including UNKNOWN itself, and
         * no other level treats UNKNOWN as lower.
         */
        public boolean isLowerLevel(@NonNull BatteryLevel otherValue) {
            switch (this) {
            case CRITICAL:
                return false;
            case LOW:
                if (otherValue == CRITICAL) {
                    return true;
                }
                return false;
            case GOOD:
                switch (otherValue) {
                case GOOD:
                    return false;
                case LOW:
                    return true;
                case CRITICAL:
                    return true;
                case UNKNOWN:
                    return false;
                }
                // Reached only if a constant is added that the inner switch does not list. That
                // case falls through to false.
                break;
            case UNKNOWN:
                return true;
            }
            return false;
        }

        /**
         * @param code The battery level code
         * @return The corresponding {@link BatteryLevel} or null if not found
         */
        @Nullable
        public static BatteryLevel fromCode(int code) {
            // Returns null for a code with no constant, for example 3.
            return CODE_LOOKUP.get(code);
        }

        /**
         * Must be declared before the static block below, because static initializers run in
         * textual order.
         */
        @NonNull
        private static SparseArray<BatteryLevel> CODE_LOOKUP = new SparseArray<>();

        @NonNull
        public static final BatteryLevel[] VALUES = values();

        static {
            for (BatteryLevel val : VALUES) {
                // A duplicate code makes class initialization fail with an AssertionError, which
                // surfaces as ExceptionInInitializerError on first use.
                if (CODE_LOOKUP.indexOfKey(val.getCode()) >= 0) {
                    throw new AssertionError("Non unique code " + val.getCode());
                }
                CODE_LOOKUP.put(val.getCode(), val);
            }
        }

    }

    /** Various types of battery data */
    public interface Data extends Capability.Data {

        /** @return the number of batteries to tell you how to iterate */
        int getBatteryCount();

        /**
         * Returns the reported battery level
         * 
         * @return the battery level enum
         */
        @NonNull
        BatteryLevel getBatteryLevel();

        /**
         * Returns the reported battery level associated with the given sensor component
         * 
         * @param sensorComponent the component to return the battery level for
         * @return the battery level enum
         */
        @Nullable
        BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent);

        /**
         * Returns the reported battery levels
         * 
         * @return the battery level data
         */
        @NonNull
        public ReadOnlyMap<SensorComponent, BatteryLevel> getBatteryLevels();

        /**
         * Unlike the per-component overload of getBatteryLevel, this is non-null, so it can return
         * UNKNOWN rather than null.
         */
        @NonNull
        BatteryLevel getLowestBatteryLevel();

        @Nullable
        public Float getLowestBatteryVoltage();

        /** @return the sensor components to tell you how to iterate */
        @NonNull
        ReadOnlyArray<SensorComponent> getSensorComponents();

    }

    /** A callback triggered when the sensor emits battery data */
    public interface Listener {

        /**
         * The device has completed a battery data retrieval
         * 
         * @param batteryData
         */
        void onBatteryData(@NonNull Data batteryData);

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
    Battery.Data getBatteryData();

    /**
     * Remove a listener to be notified upon the reception of battery info
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

    /**
     * Request battery data from the device
     * 
     * @return true if the request was successfully added to the queue
     */
    boolean sendReadBatteryData();

}
