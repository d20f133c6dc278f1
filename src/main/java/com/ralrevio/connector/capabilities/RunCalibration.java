/*
 * Describes a calibration run that reports as it goes. Starting or sending returns a Result at
 * once, and listener callbacks then report the start, progress with the reference, current and
 * calibrated speeds, the calibration that was sent, and the final Result. Reading or resetting the
 * stored calibration goes through sendGetCalibration and sendResetCalibration.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;

/**
 * Calibrates a running sensor's speed against a reference speed (the phone's GPS or a given
 * SpeedProvider) and sends the fitted calibration to the device.
 */
public interface RunCalibration extends Capability {

    /**
     * Returned at once by the start and send calls, and later through onCalibrationStopped and
     * getLastCalibrationResult.
     */
    public enum Result {
        SUCCESS,
        BUSY,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        TIMEOUT,
        USER_CANCELLED,
    }

    public interface Listener {

        public void onCalibrationStarted();

        /**
         * progress is a percent, the same measure getProgress uses.
         */
        public void onCalibrationProgress(int progress, Speed referenceSpeed, Speed currentSpeed, Speed calibratedSpeed);

        public void onCalibrationSent(ActivityControl.CalibrationData calibrationData);

        public void onCalibrationStopped(Result result);

        /**
         * The calibration type is ActivityControl's, so one CalibrationData type serves both
         * capabilities.
         */
        public void onGetCalibration(boolean success, ActivityControl.CalibrationData calibrationData);

        public void onResetCalibration(boolean success);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * @return the result of the last calibration, or null if none has ended yet
     */
    public Result getLastCalibrationResult();

    /**
     * @return the progress of the running calibration in percent, or -1 when none runs
     */
    public int getProgress();

    public boolean isCalibrating();

    public Speed getLastReferenceSpeed();

    public Speed getLastCurrentSpeed();

    public Speed getLastCalibratedSpeed();

    /**
     * Returns a Result rather than a boolean, so a refusal can say why. The data itself arrives in
     * onGetCalibration.
     */
    public Result sendGetCalibration();

    public Result sendResetCalibration();

    /**
     * Starts a calibration against the phone's GPS speed.
     */
    public Result startAutoCalibration();

    /**
     * The same as the no-argument form, but speedProvider gives the reference speed instead of
     * GPS.
     */
    public Result startAutoCalibration(SpeedProvider speedProvider);

    public void stopAutoCalibration();
}
