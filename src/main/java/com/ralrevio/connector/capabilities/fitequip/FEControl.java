package com.ralrevio.connector.capabilities.fitequip;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FEControl capability.
 */
public interface FEControl extends Capability {

    /**
     * The fitness equipment control value type.
     */
    public enum FEControlValueType {

        SPEED,

        INCLINATION,

        RESISTANCE,

        TARGET_POWER,

        TARGET_HR,

        /**
         * (Simulation parameters)
         */
        INDOOR_BIKE_SIM_SETTINGS,

        /**
         * (Simulation constants)
         */
        INDOOR_BIKE_SIM_CONSTANTS,
    }


    /**
     * Capability flags reported by the device. Obtain them with sendGetFEControlFeatures() or read
     * the cached copy with getFEControlFeatures().
     */
    public interface FEControlFeatures {

        boolean supportsSpeed();

        boolean supportsIncline();

        boolean supportsResistance();

        boolean supportsTargetPower();

        boolean supportsTargetHeartRate();

        /**
         * (Simulation parameters)
         */
        boolean supportsIndoorBikeSimulation();

        /**
         * (Reporting of supported settings, e.g. min / max / granularity)
         */
        boolean supportsSupportedSettingsReporting();

        boolean supportsWorkoutControl();
    }

    /**
     * Allowed range for one control value type. Only the increment is optional; minimum and
     * maximum are always present as primitives.
     */
    public interface FEControlValueSettings {

        @NonNull
        FEControlValueType getFEControlValueType();

        /**
         * @return the minimum allowed value for this control.
         */
        double getMinimum();

        /**
         * @return the maximum allowed value for this control.
         */
        double getMaximum();

        /**
         * @return the granularity of this control, or null if not set.
         */
        @Nullable
        Double getMinimumIncrement();
    }

    /**
     * Allowed ranges for each parameter taken by sendSetIndoorBikeSimulationSettings and
     * sendSetIndoorBikeSimulationConstants.
     */
    public interface FEControlIndoorBikeValueSettings {

        @NonNull
        FEControlValueSettings getWindSpeedSettings();

        @NonNull
        FEControlValueSettings getGradeSettings();

        @NonNull
        FEControlValueSettings getCRRSettings();

        FEControlValueSettings getCWSettings();
    }

    /**
     * FEControl error codes
     */
    public enum FEControlError {

        INVALID_PARAMETER,

        INVALID_STATE,

        CONTROL_SETTING_UNSUPPORTED,

        OTHER
    }

    /**
     * Every send method reports its outcome through one of these callbacks, so register a listener
     * before sending.
     */
    public interface Listener {

        /**
         * Callback used to report the result of {@link #sendGetFEControlFeatures()}
         */
        void onFEControlFeatures(
                @NonNull FEControlEventType type,
                @Nullable FEControlFeatures features);

        /**
         * Callback used to report the result of {@link #sendGetFEControlValueSettings(FEControlValueType)}
         */
        void onFEControlValueSettings(
                @NonNull FEControlEventType type,
                @NonNull FEControlValueType valueType,
                @Nullable FEControlValueSettings settings);

        /**
         * Callback used to report indoor bike value settings.
         */
        void onFEControlIndoorBikeValueSettings(
                @NonNull FEControlEventType type,
                @Nullable FEControlIndoorBikeValueSettings settings);

        /**
         * Callback used to report the result of setting a new value.
         */
        void onSetValueRsp(
                @NonNull FEControlValueType valueType,
                @Nullable FEControlError error);

        /**
         * Callback used to report the result of sending a workout control.
         */
        void onWorkoutControlRsp(
                @NonNull FEWorkoutControlType workoutControlType,
                @Nullable FEControlError error);
    }

    /**
     * Says whether a get request succeeded. The payload arguments next to it in the callbacks are
     * nullable and must be checked.
     */
    public enum FEControlEventType {

        GET_SUCCESS,

        GET_FAILED
    }

    public enum FEWorkoutControlType {

        START,

        PAUSE,

        RESUME,

        STOP
    }

    /**
     * Register before sending requests, or their results cannot be delivered to this listener.
     */
    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * @return whether sendGetFEControlFeatures() result will come via Listener.onFEControlFeatures()
     */
    public boolean sendGetFEControlFeatures();

    /**
     * @return whether sendGetFEControlValueSettings() result will come via Listener.onFEControlValueSettings()
     */
    public boolean sendGetFEControlValueSettings(@NonNull FEControlValueType feControlFeatureType);

    /**
     * Each set request reports its outcome through Listener.onSetValueRsp, keyed by the matching
     * FEControlValueType.
     */
    public boolean sendSetResistance(int targetResistance);

    public boolean sendSetIncline(double targetIncline);

    public boolean sendSetSpeed(double targetSpeed);

    public boolean sendSetTargetPower(int targetPower);

    public boolean sendSetTargetHeartRate(int targetHeartRate);

    /**
     * Sets only the rolling resistance and wind coefficients. sendSetIndoorBikeSimulationSettings
     * also sets wind speed and grade.
     */
    public boolean sendSetIndoorBikeSimulationConstants(double crr, double cw);

    public boolean sendSetIndoorBikeSimulationSettings(double windSpeed, double grade, double crr, double cw);

    /**
     * The outcome is reported through Listener.onWorkoutControlRsp with the same control type.
     */
    public boolean sendWorkoutControl(@NonNull FEWorkoutControlType feWorkoutControlType);

    /**
     * Returns the currently cached {@link FEControlFeatures}.
     */
    @Nullable
    public FEControlFeatures getFEControlFeatures();

    /**
     * Returns the currently cached {@link FEControlValueSettings}.
     */
    @Nullable
    public FEControlValueSettings getFEControlValueSettings(@NonNull FEControlValueType feControlFeatureType);

    /**
     * Returns the currently cached {@link FEControlIndoorBikeValueSettings}.
     */
    @Nullable
    public FEControlIndoorBikeValueSettings getFEControlIndoorBikeValueSettings();
}
