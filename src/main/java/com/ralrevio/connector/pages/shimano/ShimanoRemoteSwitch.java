package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

/**
 * Declaration order follows payload byte order: RIGHT_ONE is byte 1 and LEFT_TWO is byte 4.
 */
public enum ShimanoRemoteSwitch {

    RIGHT_ONE,  // Right remote switch (first push button)
    LEFT_ONE,   // Left remote switch (first push button)
    RIGHT_TWO,  // Right remote switch (second push button)
    LEFT_TWO;   // Left remote switch (second push button)

    public static final ShimanoRemoteSwitch[] VALUES = ShimanoRemoteSwitch.values();

    @NonNull
    public ButtonInput.ButtonPosition asButtonInputPosition() {
        switch (this) {
        case LEFT_ONE:
            return ButtonInput.ButtonPosition.LEFT_1;
        case LEFT_TWO:
            return ButtonInput.ButtonPosition.LEFT_2;
        case RIGHT_ONE:
            return ButtonInput.ButtonPosition.RIGHT_1;
        case RIGHT_TWO:
            return ButtonInput.ButtonPosition.RIGHT_2;
        }

        // Reached only if a constant is added without a case; it asserts, then falls back to
        // LEFT_1.
        Logger.assert_(name());
        return ButtonInput.ButtonPosition.LEFT_1;
    }

}
