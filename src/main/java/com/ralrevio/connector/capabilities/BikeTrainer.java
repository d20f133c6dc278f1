package com.ralrevio.connector.capabilities;

import androidx.annotation.Nullable;

/**
 * The underlying sensor supports the cycling bike trainer functionality.
 *
 */
public interface BikeTrainer {

    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not the most negative one.
     * Test for this marker with ==, because a sign check such as value < 0 will not catch it.
     */
    public final static float BIKE_TRAINER_UNKNOWN_FLOAT = Float.MIN_VALUE;

    /**
     * Holds the same value as BIKE_TRAINER_UNKNOWN_FLOAT, so a value set from either constant
     * compares equal to both.
     */
    public final static float BIKE_TRAINER_UKNOWN_FLOAT = Float.MIN_VALUE;

    /**
     * Unlike the float marker, Integer.MIN_VALUE is the most negative int, -2147483648. Compare
     * with == so that it is not mistaken for a real negative reading.
     */
    public final static int BIKE_TRAINER_UNKNOWN_INT = Integer.MIN_VALUE;

    /**
     * A callback triggered when the sensor emits responses.
     */
    public interface Listener {

        /**
         * The device has completed an accelerometer data request
         *
         * @param success was the request successful
         * @param accelerometerInfo the accelerometer data or null if failed
         */
        void onGetAccelerometerInfoResponse(boolean success, @Nullable AccelerometerInfo accelerometerInfo);

        /**
         * The device has completed a calibration data request
         *
         * @param success was the request successful
         * @param calibrationInfo the calibration data or null if failed
         */
        void onGetCalibrationInfoResponse(boolean success, @Nullable CalibrationInfo calibrationInfo);

        /**
         * The device has completed a device capabilities request
         *
         * @param success was the request successful
         * @param deviceCapabilities the device capabilities data
         */
        void onGetDeviceCapabilitiesResponse(boolean success, int deviceCapabilities);

        /**
         * The device has completed a device info request
         *
         * @param success was the request successful
         * @param deviceInfo the device info data
         */
        void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);

        /**
         * The device has completed a temperature data request
         *
         * @param success was the request successful
         * @param temperature the temperature data
         */
        void onGetTemperatureResponse(boolean success, int temperature);

        /**
         * The device has completed an optical sensor test request
         *
         * @param success was the request successful
         */
        void onTestOpticalResponse(boolean success);

    }

    /** @return the most recently retrieved accelerometer info */
    AccelerometerInfo getAccelerometerInfo();

    /** @return the most recently retrieved calibration info */
    CalibrationInfo getCalibrationInfo();

    /** @return the most recently retrieved device capabilities */
    int getDeviceCapabilities();

    /** @return the most recently retrieved device info */
    DeviceInfo getDeviceInfo();

    /** @return the most recently retrieved temperature */
    int getTemperature();

    /**
     * Install a listener to be notified upon the reception of some info
     *
     * @param listener
     */
    void addListener(Listener listener);

    /**
     * The factory calibration represents the strain measurement when the trainer receives a load equivalent to its rated
     * capacity.
     *
     * @return the factory calibration value in strain ticks
     */
    int getFactoryCalibrateStrainTicks();

    /**
     * Remove a listener to be notified upon the reception of some info
     *
     * @param listener
     */
    void removeListener(Listener listener);

    /**
     * Request accelerometer data from the device
     */
    void sendGetAccelerometerInfo();

    /**
     * Request calibration data from the device
     */
    void sendGetCalibrationInfo();

    /**
     * Request device capabilities from the device
     */
    void sendGetDeviceCapabilities();

    /**
     * Request device info from the device
     */
    void sendGetDeviceInfo();

    /**
     * Request temperature from the device
     */
    void sendGetTemperature();

    /** Accelerometer axis values reported by the device */
    public interface AccelerometerInfo {

        /** Reported x axis value */
        int getXAxis();

        /** Reported y axis value */
        int getYAxis();

        /** Reported z axis value */
        int getZAxis();

    }

    /** Calibration values reported by the device */
    public interface CalibrationInfo {

        /** @return The device DPOT */
        int getDpot();

        /** @return The device slope */
        int getSlope();

        /** @return The device strain gauge slope */
        double getStrainGaugeSlope();

        /** @return The device temperature slope */
        double getTemperatureSlope();

    }

    /** Device identification information */
    public interface DeviceInfo {

        /** @return The device ANT+ ID */
        int getAntId();

        /** @return The device serial number */
        long getSerialNumber();

    }
}
