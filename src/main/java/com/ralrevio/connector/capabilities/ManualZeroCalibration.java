/*
 * Declares manual zero calibration for a sensor. sendStartManualZeroCalibration starts the run,
 * listeners get the outcome, and getManualZeroCalibrationResult returns the stored result with
 * strain ticks, temperature and torque offset.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ManualZeroCalibration extends Capability {

    public interface ManualZeroCalibrationResult {

        public int getStrainTicks();

        public int getTemperatureDegC();

        public int getTorqueOffset();
    }

    /**
     * Callback for manual zeroing.
     */
    public interface Listener {
        /**
         * The result is nullable, so callers should check it for null before reading its fields.
         */
        public void onManualZeroCalibrationResult(boolean success,
                                                  @Nullable ManualZeroCalibrationResult result);
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public boolean sendStartManualZeroCalibration();

    @Nullable
    public ManualZeroCalibrationResult getManualZeroCalibrationResult();

}
