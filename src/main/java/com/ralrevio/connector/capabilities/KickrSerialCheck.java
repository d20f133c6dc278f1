package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

/**
 * Step-driven check started by begin(). The Listener asks for input, and the caller answers with
 * the matching method: onRequireInputSerial with setInputSerial, and onRequireInputBrakeStrength
 * with setInputBrakeStrength. onRequireAdvSpindown is declined with rejectAdvSpindown. The check
 * ends in onComplete or onFailed.
 */
public interface KickrSerialCheck {

    enum KickrSerialCheckState {
        READY,

        /**
         * Initial board serial check processing
         */
        PROCESSING,

        /**
         * Board serial check awaiting manual user input serial
         */
        AWAITING_SERIAL_INPUT,

        /**
         * Advanced Spindown complete. Brake strength value calculated.
         * One of two scenarios:
         * 1) Expired serial or invalid serial input. Now awaiting user input brake strength.
         * 2) Advanced Spindown required for recalibration. Now awaiting user input brake strength.
         */
        AWAITING_BRAKE_STRENGTH_INPUT,

        /**
         * Board serial check is awaiting the user to begin advanced spindown
         */
        ADV_SPINDOWN,

        /**
         * Rebooting device to apply changes to serial number
         */
        REBOOTING,
    }

    /**
     * Passed to onFailed, one code per failure.
     */
    enum KickrSerialCheckErrorCode {
        /**
         * The serial check was aborted or went out-of-scope.
         */
        ABORTED,

        /**
         * A operation timed out.
         */
        TIMEOUT,

        /**
         * A bluetooth control request resulted in an error.
         */
        BLUETOOTH_ERROR,

        /**
         * Parsing data result in an error
         */
        PARSE_ERROR,

        /**
         * The input serial is invalid
         */
        INVALID_SERIAL_INPUT,

        /**
         * Error setting serial
         */
        ERROR_SETTING_SERIAL,

        /**
         * Spindown completed but did not meet minimum speed and/or duration requirements
         *
         * User must retest equipment and redo spindown
         */
        SPINDOWN_UNSUCCESSFUL,

        /**
         * Error attempting to set the brake strength
         */
        ERROR_SETTING_BRAKE_STRENGTH,

        /**
         * The spindown monitoring service was not available
         */
        SPINDOWN_UNAVAILABLE,

        /**
         * Error attempting to reboot the device
         */
        ERROR_REBOOTING_DEVICE,
    }

    public interface Listener {

        void onRequireInputSerial();

        void onRequireInputBrakeStrength();

        void onRequireAdvSpindown();

        void onComplete();

        /**
         * errorCode is never null.
         */
        void onFailed(@NonNull KickrSerialCheckErrorCode errorCode);
    }

    /**
     * Never null; the result is always one of the KickrSerialCheckState values.
     */
    @NonNull
    public KickrSerialCheckState getState();

    public void begin();

    public void cancel();

    public void setInputSerial(@NonNull String serial);

    public void setInputBrakeStrength(double factor);

    public void rejectAdvSpindown();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);
}
