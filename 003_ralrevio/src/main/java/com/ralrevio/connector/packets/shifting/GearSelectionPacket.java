/*
 * Holds the gear status reported for the front and rear positions; either may be null when it was
 * not reported.
 */
package com.ralrevio.connector.packets.shifting;

import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;

public class GearSelectionPacket extends Packet {
    @Nullable
    private final GearSelection.GearStatus mGearStatusFront;

    @Nullable
    private final GearSelection.GearStatus mGearStatusRear;

    public GearSelectionPacket(@Nullable GearSelection.GearStatus gearStatusFront, @Nullable GearSelection.GearStatus gearStatusRear) {
        super(Type.GearSelectionPacket);

        mGearStatusFront = gearStatusFront;
        mGearStatusRear = gearStatusRear;
    }

    /**
     * Reports whether a status exists for the given position. A type that is neither FRONT nor
     * REAR reaches the AssertionError, and a null type throws NullPointerException from the
     * switch.
     */
    public boolean hasGearStatus(GearSelection.GearType type) {
        switch (type) {
            case FRONT:
                return mGearStatusFront != null;
            case REAR:
                return mGearStatusRear != null;
        }
        throw new AssertionError(type.name());
    }

    /**
     * Returns the stored status for the position, or null when it was not reported, and handles
     * other types the same way hasGearStatus does.
     */
    @Nullable
    public GearSelection.GearStatus getStatus(GearSelection.GearType type) {
        switch (type) {
            case FRONT:
                return mGearStatusFront;
            case REAR:
                return mGearStatusRear;
        }
        throw new AssertionError(type.name());
    }

    @Override
    public String toString() {
        return "GearSelectionPacket{" +
                "front=" + mGearStatusFront +
                ", rear=" + mGearStatusRear +
                '}';
    }
}
