/*
 * Names the bank of a two-bank device that firmware runs from, and maps a bank to the other one so
 * the upgrade target can be chosen from the running side.
 */
package com.ralrevio.connector.firmware;

/**
 * The side of a two-bank device that a firmware image runs from; the revision string's ".a" or
 * ".b" suffix tells it. An upgrade writes to the opposite side.
 */
public enum FirmwareLocation {

    A_SIDE,

    B_SIDE,

    UNKNOWN;

    /**
     * @return B_SIDE for A_SIDE, A_SIDE for B_SIDE, UNKNOWN for UNKNOWN
     */
    public FirmwareLocation opposite() {
        // UNKNOWN has no other side and maps to itself, so a caller must check for it before using
        // the result as the upgrade bank.
        switch (this) {
            case A_SIDE:
                return B_SIDE;
            case B_SIDE:
                return A_SIDE;
            default:
                return UNKNOWN;
        }
    }
}
