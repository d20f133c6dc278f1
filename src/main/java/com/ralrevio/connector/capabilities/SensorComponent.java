/*
 * Identifies one part of a sensor by a component type plus a number. equals and hashCode both use
 * these two fields, so instances work as map keys and set members. SINGLE_COMPONENT_SYSTEM is a
 * shared instance for a sensor that has just one system component.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

public class SensorComponent {

    /**
     * Any new SensorComponent(SYSTEM, 0) equals this constant, so compare with equals rather than
     * ==.
     */
    public static final SensorComponent SINGLE_COMPONENT_SYSTEM = new SensorComponent(ComponentType.SYSTEM, 0);

    public enum ComponentType {
        UNKNOWN,

        SYSTEM,

        FRONT_DERAILLEUR,
        REAR_DERAILLEUR,

        LEFT_SHIFTER,
        RIGHT_SHIFTER,

        EXTENSION_SHIFTER_ONE,
        LEFT_EXTENSION_SHIFTER_ONE,
        RIGHT_EXTENSION_SHIFTER_ONE,

        EXTENSION_SHIFTER_TWO,
        LEFT_EXTENSION_SHIFTER_TWO,
        RIGHT_EXTENSION_SHIFTER_TWO,

        RIGHT_PEDAL,
        LEFT_PEDAL
    }

    @NonNull
    private final SensorComponent.ComponentType mComponentType;

    private final int mComponentNumber;

    public SensorComponent(@NonNull SensorComponent.ComponentType componentType, int componentNumber) {
        mComponentType = componentType;
        mComponentNumber = componentNumber;
    }

    @NonNull
    public ComponentType getComponentType() {
        return mComponentType;
    }

    public int getComponentNumber() {
        return mComponentNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so a subclass instance is never equal to a base instance with
        // the same fields.
        if (o == null || getClass() != o.getClass()) return false;

        SensorComponent that = (SensorComponent) o;

        if (mComponentNumber != that.mComponentNumber) return false;
        if (mComponentType != that.mComponentType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mComponentType.hashCode();
        // The hash is the type's hash times 31 plus the number. Enum hashCode is identity-based
        // and can differ between runs, so the value should not be stored outside the process.
        result = 31 * result + mComponentNumber;
        return result;
    }

    @Override
    public String toString() {
        return "SensorComponent{" + "mComponentType=" + mComponentType + ", mComponentNumber=" + mComponentNumber
                + '}';
    }
}
