package com.ralrevio.connector.capabilities;

/**
 * State of an optical (muscle oxygen) reading: valid, spoiled by ambient light, or invalid.
 */
public enum OpticalMeasurementState {
    VALID,
    AMBIENT_LIGHT_TOO_HIGH,
    INVALID
}
