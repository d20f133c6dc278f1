/*
 * Holds the optional status of the front and rear gear, each of which may be null when the packet
 * carries no value for that gear. Callers pass a gear type and get back either a presence check or
 * the stored status.
 */
package com.ralrevio.connector.packets.shifting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;

public class GearSelectionPacket extends Packet {

    @Nullable
    private final GearSelection.GearStatus mGearStatusFront;

    @Nullable
    private final GearSelection.GearStatus mGearStatusRear;

    public GearSelectionPacket(@Nullable GearSelection.GearStatus gearStatusFront,
                               @Nullable GearSelection.GearStatus gearStatusRear) {
        super(Type.GearSelectionPacket);

        mGearStatusFront = gearStatusFront;
        mGearStatusRear = gearStatusRear;
    }

    /**
     * Answers from the field picked by the gear type, so it is true exactly when getStatus would
     * return non-null for that type.
     */
    public boolean hasGearStatus(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return mGearStatusFront != null;
            case REAR:
                return mGearStatusRear  != null;
        }
        // Reached only if a gear type without a case here is added; the name of that type is
        // reported.
        throw new AssertionError(gearType.name());
    }

    @Nullable
    public GearSelection.GearStatus getStatus(@NonNull GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return mGearStatusFront;
            case REAR:
                return mGearStatusRear;
        }
        throw new AssertionError(gearType.name());
    }

    @Override
    public String toString() {
        return "GearSelectionPacket{" +
                "front=" + mGearStatusFront +
                ", rear=" + mGearStatusRear +
                '}';
    }
}
