package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;

public interface SpinDown {

    public enum ErrorCode {
        /**
         * The same name exists in SpinDownAdvanced.ErrorCode, but the two enums are distinct types
         * and their values cannot be swapped.
         */
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /**
         * Bluetooth connectivity was lost
         */
        BLUETOOTH_CONNECTIVITY_ERROR,
        /**
         * Your KICKR was disconnected
         */
        CONNECTION_ERROR,
        /**
         * Time out during wait for target speed setup
         */
        WAIT_TARGET_SPEED_TIMEOUT,
        /**
         * Time out at beginning, but before spinup
         */
        SPIN_UP_TIMEOUT,
        /**
         * Time out after spinup, but before spindown
         */
        SPIN_DOWN_TIMEOUT
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * This is an asynchronous call that funnels a response to the listener.
     *
     * @return true if the message was sent
     */
    public boolean sendStartSpinDown();

    public boolean abortSpindown();

    public boolean isSpindownInProgress();

    /**
     * Both speeds may be null, so check before use.
     */
    @Nullable
    public Speed getSpindownSpeed();

    @Nullable
    public Speed getSpindownTargetSpeed();

    /**
     * @return a spin-down result or null, if unavailable
     */
    @Nullable
    public SpinDownResult getLastSpinDownResult();

    /**
     * Receives the outcome of sendStartSpinDown: a start, one failure with its code, or a
     * completion with its result.
     */
    public interface Listener {
        public void onSpindownStarted();

        public void onSpindownFailed(@NonNull ErrorCode errorCode);

        public void onSpindownComplete(@NonNull SpinDownResult result);

        public void onSpindownStateChanged();
    }

    public interface SpinDownResult {

        public int getResultOffset();

        public float getResultTime();

        public float getResultTemp();

        /**
         * Serial number and firmware version may be null even when a result exists.
         */
        @Nullable
        public String getSerialNumber();

        @Nullable
        public String getFirmwareVersion();
    }
}
