package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Data.getTime is deprecated, and getTimeMs gives the same time as a long.
 */
public interface Capability {

    // when adding a new capability append a new constant only - don't change the order

    public interface Data { @Deprecated @NonNull TimeInstant getTime(); long getTimeMs(); };

    /**
     * Indicates the underlying sensor supports a given generic data providing 'capability' and that capability
     * can provide some type of {@link Data}.
     * <p>
     * These capability interface have a corresponding data interface that can be supplied to any listeners of that
     * capability interface.
     * <p>
     * For example the heartrate capability interface can provide heartrate data type.
     */
    public enum CapabilityType {

        /**
         * Each constant's ordinal() is its position in this list: CrankRevs is 0, Heartrate is 1,
         * WheelRevs is 2. Inserting or moving a constant shifts the ordinal of every later one.
         */
        CrankRevs,

        Heartrate,

        WheelRevs,

        FirmwareUpgrade,

        Battery,

        BatteryPercent,

        Rflkt,

        FirmwareDebug,

        BikeTrainer,

        CalibrationStatus,

        ManualZeroCalibration,

        CrankLength,

        BikeTorque,

        BikePower,

        BikeDeadSpotAngles,

        BikeEnergy,

        BikeExtremeMagnitudes,

        BikePedalPowerBalance,

        BikePedalPowerContribution,

        BikePedalSmoothness,

        BikeTorqueEffectiveness,

        DeviceInfo,

        ConfirmConnection,

        RunStepRate,

        RunSpeed,

        RunDistance,

        RunStride,

        RunSteps,

        RunMotion,

        ActivityDownload,

        RunSmoothness,

        DeviceTap,

        ActivityControl,

        Connection,

        RunCalibration,

        FirmwareVersion,

        Environment,

        Elevation,

        XMotion,

        Gps,

        BoltWifi,

        BoltCfg,

        PressureCapability,

        TemperatureCapability,

        BoltShare,

        BoltWorkout,

        Accelerometer,

        SpinDown,

        Kickr,

        KickrAdvanced,

        KickrCfg,

        BoltNotif,

        BoltSensor,

        FEMeasurement,

        FEType,

        FEState,

        FEStateName,

        FEProgramName,

        FESensorInput,

        ButtonInput,

        FEUserDataControlPoint,

        FEControl,

        GearSelection,

        SaturatedHemoglobin,

        HemoglobinConcentration,

        SpinDownAdvanced,

        BoltFit,

        SessionStateControlPoint,

        GenericSpeed,

        GenericCadence,

        GenericPower,

        GenericGrade,

        KickrSerialCheck,

        TyrePressure,

        BoltFile,

        Headwind,

        /**
         * Currently the last constant. A new one goes after it, with a comma added here.
         */
        FEUserDataInput

    }

}
