/*
 * Defines integer codes for the six display button positions, which DisplayButtonCfg uses to pick
 * a field. Five are single bits (1, 2, 4, 8 and 16) and FRONT is 0, so all six differ and none
 * overlaps another.
 */
package com.ralrevio.common.display;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Positions of the display buttons.
 */
public class DisplayButtonPosition {
    
    @IntDef({NORTH_EAST,
            NORTH_WEST,
            SOUTH_EAST,
            SOUTH_WEST,
            FRONT,
            SCREEN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayButtonPositionEnum {}

    /**
     * North east button.
     */
    public static final int NORTH_EAST =    1 << 0;

    /**
     * North west button.
     */
    public static final int NORTH_WEST =    1 << 1;

    /**
     * South east button.
     */
    public static final int SOUTH_EAST =    1 << 2;

    /**
     * South west button.
     */
    public static final int SOUTH_WEST =    1 << 3;

    /**
     * Screen touch.
     */
    public static final int SCREEN =    1 << 4;

    /**
     * Front button.
     */
    public static final int FRONT =    0;

    /**
     * Lists all six positions in this order, west before east, which is the order a loop over it
     * sees rather than numeric order.
     */
    @NonNull
    public static final int[] VALUES = new int[] {NORTH_WEST,
            NORTH_EAST,
            SOUTH_WEST,
            SOUTH_EAST,
            SCREEN,
            FRONT};

}
