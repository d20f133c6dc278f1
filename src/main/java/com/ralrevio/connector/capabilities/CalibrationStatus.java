package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Provides what type of calibrations are required to support the connected device.
 */
public interface CalibrationStatus {

    /** The various types of calibration provided */
    public enum CalibrationType {

        /** Pedals in motion or spindown required*/
        WHEEL_CIRCUMFERENCE, //

        /** SYSTEM DRAG spindown, no brake, no loading */
        SYSTEM_DRAG_SPINDOWN, //

        /** BRAKE STRENGTH full spindown */
        BRAKE_STRENGTH_SPINDOWN, //

        /** MANUAL ZERO Calibration */
        MANUAL_ZERO, //

        /** FACTORY, High Precison */
        FACTORY_CALIBRATION, //

        /**
         * Adding a constant anywhere but the end shifts the ordinal() of every later constant,
         * including these two.
         */
        SLOPE, TEMPERATURE_SLOPE;

        /**
         * Cached because values() allocates a new array per call. It lists every type in
         * declaration order, for querying isRequired and isSupported one by one.
         */
        @NonNull
        public final static CalibrationType[] VALUES = CalibrationType.values();
    }

    /** Which calibration types are required and supported */
    public interface Data {

        /** @return is the specified calibration type required */
        public boolean isRequired(@NonNull CalibrationType type);

        /** @return is the specified calibration type provided */
        public boolean isSupported(@NonNull CalibrationType type);

    }

    /** A callback triggered when the sensor emits calibration data */
    public interface Listener {

        /**
         * The device has completed adding a get calibration status request
         * 
         * @param calibrationStatus
         */
        void onCalibrationStatus(@Nullable Data calibrationStatus);

    }

    /**
     * Install a listener to be notified upon the reception of calibration data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * @param calibrationType the calibration to check
     * @return If the specified calibration is required
     */
    @Nullable Boolean isRequired(@NonNull CalibrationStatus.CalibrationType calibrationType);

    /**
     * @param calibrationType the calibration to check
     * @param defaultValue returned if status unknown
     * @return If the specified calibration is required
     */
    public boolean isRequired(@NonNull CalibrationType calibrationType, boolean defaultValue);

    /**
     * @param calibrationType the calibration to check
     * @return If the specified calibration is supported
     */
    @Nullable Boolean isSupported(@NonNull CalibrationStatus.CalibrationType calibrationType);

    /**
     * @param calibrationType the calibration to check
     * @param defaultValue returned if status unknown
     * @return If the specified calibration is supported
     */
    public boolean isSupported(@NonNull CalibrationType calibrationType, boolean defaultValue);

    /**
     * Remove a listener to be notified upon the reception of calibration data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

    /**
     * Request calibration data from the device
     * 
     * @return true if request successfully added to queue
     */
    boolean sendGetCalibrationStatus();

}
