/*
 * Declares a measurement capability for fitness equipment. Listeners registered through
 * addListener receive Data snapshots via onFEMeasurementData. The latest snapshot can also be read
 * on demand with getFEMeasurementData, which returns null when none is cached. Each snapshot is
 * keyed by FEMeasurementDataType.
 */
package com.ralrevio.connector.capabilities.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FEMeasurement capability.
 */
public interface FEMeasurement extends Capability {

    /**
     * The fitness equipment measurement value types.
     */
    public enum FEMeasurementDataType {

        ELAPSED_WORKOUT_TIME,

        REMAINING_WORKOUT_TIME,

        HEARTRATE_BPM,

        LEVEL_INTENSITY,

        RESISTANCE,

        SPEED,

        CADENCE,

        MOVEMENTS,

        HORIZONTAL_DISTANCE,

        VERTICAL_DISTANCE,

        VERTICAL_DISTANCE_NEGATIVE,

        ENERGY,

        ENERGY_RATE,

        METS,

        POWER,

        TORQUE,

        GEAR,

        GRADE,

        ANGLE,

        FLOOR_RATE,

        FLOORS;

        /**
         * Keeps one array from values(), so callers can iterate the types without the new array
         * that each values() call creates.
         */
        @NonNull
        public static final FEMeasurementDataType[] VALUES = values();
    }

    public interface Data {

        public boolean hasValue(@NonNull FEMeasurementDataType feMeasurementDataType);

        /**
         * Returns a plain Object because the value's type varies by measurement type; hasValue
         * lets a caller test for a value before reading it.
         */
        @Nullable
        public Object getValue(@NonNull FEMeasurementDataType feMeasurementDataType);
    }

    public interface Listener {
        public void onFEMeasurementData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener sensorListener);

    public void removeListener(@NonNull Listener sensorListener);

    /**
     * Returns the currently cached {@link Data} if any or null.
     */
    @Nullable
    public Data getFEMeasurementData();
}
