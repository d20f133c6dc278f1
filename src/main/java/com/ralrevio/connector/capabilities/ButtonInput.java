package com.ralrevio.connector.capabilities;

import androidx.annotation.Nullable;

/**
 * The underlying sensor provides device button input.
 */
public interface ButtonInput extends Capability {

    /**
     * A switch over a null action or position throws NullPointerException, so check the Data
     * getters for null first.
     */
    public enum ButtonAction {
        PRESS, DOWN, UP, LONG_PRESS, LONG_PRESS_CONTINUE, DOUBLE_PRESS
    }

    public enum ButtonPosition {
        LEFT_1, LEFT_2, RIGHT_1, RIGHT_2, CENTER
    }

    /** Button input data */
    public interface Data extends Capability.Data {

        /**
         * The action and position may each be null, independently of the other.
         */
        @Nullable
        ButtonAction getAction();

        @Nullable
        ButtonPosition getPosition();

    }

    /** A callback triggered when the sensor emits button input data */
    public interface Listener {

        /**
         * The device has received button input data
         * 
         * @param buttonInputData
         */
        void onButtonInputData(Data buttonInputData);

    }

    /**
     * Install a listener to be notified upon the reception of button input data
     * 
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * Remove a listener to be notified upon the reception of button input data
     * 
     * @param listener
     */
    void removeListener(Listener listener);

}
