/*
 * Maps each product type to the capabilities that a Bluetooth LE device of that type is expected
 * to offer, and caches the answer per type. getCapabilities turns the switch table in
 * getCapabilityTypes into a set, removes the capabilities whose feature flags 1, 2 or 3 are off at
 * that moment, stores the set and returns that same instance on later calls. The static method is
 * synchronized on the class, so only one thread at a time reaches the HashMap cache.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BTLEProductCapabilityLookup {

    /**
     * A plain HashMap that is read and written only inside the synchronized getCapabilities; no
     * entry is ever removed from it.
     */
    private static final Map<ProductType, Collection<CapabilityType>> sCachedLookup = new HashMap<>();

    @NonNull
    public synchronized static Collection<CapabilityType> getCapabilities(@NonNull ProductType productType) {
        Collection<CapabilityType> caps = sCachedLookup.get(productType);

        if (caps == null) {
            // Not found in the cache so we look it up
            caps = new HashSet<>(Arrays.asList(getCapabilityTypes(productType)));

            // Feature flag 1 gates activity control
            if (!Features.isEnabled(1)) {
                // Calling remove on a capability the set lacks changes nothing, so the three flag
                // checks run safely for every type.
                caps.remove(CapabilityType.ActivityControl);
            }

            // Feature flag 2 gates activity download
            if (!Features.isEnabled(2)) {
                caps.remove(CapabilityType.ActivityDownload);
            }

            // Feature flag 3 gates run calibration
            if (!Features.isEnabled(3)) {
                caps.remove(CapabilityType.RunCalibration);
            }

            // The flag state at the first lookup is frozen into the cached set; toggling a flag
            // later does not change a type that has already been cached.
            sCachedLookup.put(productType, caps);
        }

        // Callers receive the cached set itself, so any change they make to it shows up in every
        // later lookup for that type.
        return caps;
    }

    @NonNull
    private static CapabilityType[] getCapabilityTypes(@NonNull ProductType productType) {
        switch (productType) {
            case ANCS:
                // Several cases in this table return an empty array, which ends up as an empty
                // cached set.
                return new CapabilityType[0];

            case WAHOO_BLUEHR:
                // A heart-rate device that also reports its firmware version.
                return new CapabilityType[]{
                    CapabilityType.Heartrate, CapabilityType.FirmwareVersion};

            case WAHOO_BLUESC:
                // Speed and cadence: CrankRevs and WheelRevs, with no firmware entries.
                return new CapabilityType[]{
                    CapabilityType.CrankRevs, CapabilityType.WheelRevs};

            case WAHOO_KICKR_CLIMB:
                return new CapabilityType[]{
                    CapabilityType.DeviceInfo, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion};

            case WAHOO_RPM_SPEED:
                return new CapabilityType[]{
                    CapabilityType.WheelRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion};

            case WAHOO_RPM:
                return new CapabilityType[]{
                    CapabilityType.CrankRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion};

            case WAHOO_HEADWIND:
                return new CapabilityType[]{
                        CapabilityType.DeviceInfo, CapabilityType.FirmwareVersion, CapabilityType.Headwind};

            case WAHOO_KICKR:
                // Fourteen capabilities that combine power, trainer control, spin-down,
                // calibration status and diagnostics.
                return new CapabilityType[]{
                    CapabilityType.WheelRevs, CapabilityType.BikePower, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer, CapabilityType.Kickr, CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo, CapabilityType.BikeTorque,
                        CapabilityType.Connection, CapabilityType.Battery,
                        CapabilityType.FirmwareDebug, CapabilityType.CalibrationStatus, CapabilityType.KickrCfg};

            case WAHOO_KICKR_SNAP:
                // The same as the previous case, with SpinDownAdvanced added, which makes fifteen
                // entries.
                return new CapabilityType[]{
                    CapabilityType.WheelRevs, CapabilityType.BikePower, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer, CapabilityType.Kickr, CapabilityType.SpinDown,
                        CapabilityType.SpinDownAdvanced, CapabilityType.DeviceInfo, CapabilityType.BikeTorque,
                        CapabilityType.Connection, CapabilityType.Battery,
                        CapabilityType.FirmwareDebug, CapabilityType.CalibrationStatus, CapabilityType.KickrCfg};

            case WAHOO_KICKR_CORE:
                // The previous list without BikePower and SpinDownAdvanced, which leaves thirteen
                // entries.
                return new CapabilityType[]{
                    CapabilityType.WheelRevs, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer, CapabilityType.Kickr, CapabilityType.SpinDown,
                        CapabilityType.DeviceInfo, CapabilityType.BikeTorque,
                        CapabilityType.Connection, CapabilityType.Battery,
                        CapabilityType.FirmwareDebug, CapabilityType.CalibrationStatus, CapabilityType.KickrCfg};

            case WAHOO_RFLKT:
                return new CapabilityType[]{
                    CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion};

            case MAGELLAN_ECHO:
                return new CapabilityType[]{
                    CapabilityType.Rflkt, CapabilityType.ConfirmConnection};

            case MAGELLAN_BOISE:
                return new CapabilityType[]{
                        CapabilityType.Rflkt, CapabilityType.ConfirmConnection};

            // Four types fall through to one empty array.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_RIVAL:
                return new CapabilityType[0];

            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[]{
                    CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                        CapabilityType.PressureCapability, CapabilityType.TemperatureCapability };

            case WAHOO_BALANCE:
                return new CapabilityType[0];

            case CASIO_STB1000:
                return new CapabilityType[0];

            case CYCLEOPS_POWERCAL:
                return new CapabilityType[0];

            case CYCLEOPS_POWERTAP:
                return new CapabilityType[0];

            case POLAR_RUN:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case BEETS_BLU:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case CATEYE_HR:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case CATEYE_CSC:
                return new CapabilityType[0];

            case MI_COACH_HRM:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case PEAR_HRM:
                return new CapabilityType[0];

            case VIIIIVA_4IIII_HRM:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case MIO_GLOBAL_ALPHA:
                return new CapabilityType[0];

            case SCOSCHE_SPEED_CADENCE:
                return new CapabilityType[] {CapabilityType.CrankRevs, CapabilityType.WheelRevs};

            case SCOSCHE_HRM:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case SLEEP_RATE_HR:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case SMART_EASE_HR:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case SPREE_FITNESS_MONITOR:
                return new CapabilityType[0];

            case POWER_BEAM_PRO_BT:
                return new CapabilityType[0];

            case WAHOO_TICKR:
                return new CapabilityType[] {
                        CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion
                };
            case WAHOO_TICKR_RUN:
                // Fifteen entries; when flag 3 is off, RunCalibration is removed and fourteen are
                // left.
                return new CapabilityType[] {
                        CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                    CapabilityType.RunCalibration, CapabilityType.RunDistance, CapabilityType.RunMotion, CapabilityType.RunSmoothness,
                    CapabilityType.RunSpeed, CapabilityType.RunStepRate, CapabilityType.RunStride, CapabilityType.DeviceTap,
                    CapabilityType.Connection, CapabilityType.Battery, CapabilityType.FirmwareDebug, CapabilityType.DeviceInfo,
                    };
            case WAHOO_TICKR_FIT:
                return new CapabilityType[] {
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion
                };
            case WAHOO_TICKR_X:
                // Fourteen entries, and this is the only case that lists ActivityDownload and
                // ActivityControl; with flags 1, 2 and 3 all off, only eleven are left.
                return new CapabilityType[] {
                        CapabilityType.Heartrate,
                    CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion,
                    CapabilityType.RunCalibration, CapabilityType.RunDistance, CapabilityType.RunMotion, CapabilityType.RunSmoothness,
                    CapabilityType.RunSpeed, CapabilityType.RunStepRate, CapabilityType.RunStride, 
                     CapabilityType.CrankRevs, CapabilityType.ActivityDownload,
                    CapabilityType.ActivityControl, CapabilityType.DeviceTap
                };

            // Neither firmware-update mode type expects any capability.
            case NORDIC_DFU_MODE: // Firmware Upgrade / DFU Mode
                return new CapabilityType[0];

            case WAHOO_DFU: // Firmware Upgrade / DFU Mode
                return new CapabilityType[0];

            case POWERTAP_P1_LEFT:
                // Left and right return identical pairs.
                return new CapabilityType[] {CapabilityType.BikePower, CapabilityType.CrankRevs};
            case POWERTAP_P1_RIGHT:
                return new CapabilityType[] {CapabilityType.BikePower, CapabilityType.CrankRevs};
            case POWERTAP_P1S:
                // The same pair as the two cases above, plus CrankLength.
                return new CapabilityType[] {CapabilityType.BikePower, CapabilityType.CrankRevs, CapabilityType.CrankLength};

            case STAGES_POWER:
                return new CapabilityType[] {
                    CapabilityType.CrankRevs, CapabilityType.BikePower, CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion
                };

            case GENERIC_BIKE_POWER:
               return new CapabilityType[] {CapabilityType.BikePower};
            case GENERIC_BIKE_SPEED_CADENCE:
                return new CapabilityType[] {CapabilityType.WheelRevs, CapabilityType.CrankRevs};
            case GENERIC_BIKE_CADENCE:
                // An empty initializer gives the same result as new CapabilityType[0].
                return new CapabilityType[] {};
            case GENERIC_BIKE_SPEED:
                return new CapabilityType[] {};
            case GENERIC_FOOTPOD:
                // The only case that lists RunSteps; it has no RunCalibration, so flag 3 never
                // changes it.
                return new CapabilityType[] {
                        CapabilityType.RunDistance,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunSteps,
                        CapabilityType.RunStride,
                };
            case GENERIC_HEARTRATE:
                return new CapabilityType[] {CapabilityType.Heartrate};

            case TIMEX_M054:
                return new CapabilityType[] {CapabilityType.Rflkt, CapabilityType.ConfirmConnection};

            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_GPS:
                // Three internal-sensor types fall through to one empty array.
                return new CapabilityType[0];

            case KINETIC_IN_RIDE:
                return new CapabilityType[] {CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.BikePower,
                        CapabilityType.BikeTorque, CapabilityType.SpinDown};

            case GENERIC_FITNESS_EQUIPMENT:
                // Twelve entries that add Heartrate to the fitness-equipment state, measurement
                // and control capabilities.
                return new CapabilityType[] {
                        CapabilityType.FirmwareUpgrade, CapabilityType.FirmwareVersion, CapabilityType.Connection,
                        CapabilityType.FESensorInput, CapabilityType.DeviceInfo, CapabilityType.FEType,
                        CapabilityType.FEState, CapabilityType.FEStateName, CapabilityType.FEProgramName,
                        CapabilityType.FEMeasurement, CapabilityType.Heartrate,
                        CapabilityType.FEUserDataControlPoint
                };

            case TACX_SATORI:
                // Nine entries, including pedal power balance and contribution.
                return new CapabilityType[] {CapabilityType.Battery, CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution, CapabilityType.BikePower,
                        CapabilityType.BikeTorque, CapabilityType.Connection, CapabilityType.CrankRevs,
                        CapabilityType.DeviceInfo, CapabilityType.WheelRevs};

            case INTERNAL_ACCELEROMETER: 
                // Empty here, although AccelConnectionParams uses its own list and does not go
                // through this lookup.
                return new CapabilityType[0];

            case GENERIC_MUSCLE_OXYGEN:
                return new CapabilityType[]{
                        CapabilityType.HemoglobinConcentration, CapabilityType.SaturatedHemoglobin
                };
            case GENERIC_TYRE_PRESSURE:
                return new CapabilityType[]{
                        CapabilityType.TyrePressure,
                };
            case SHIMANO_DI2:
            // Two types share the single GearSelection entry through fall-through.
            case GENERIC_GEAR_SELECTION:
                return new CapabilityType[]{ CapabilityType.GearSelection };

            case POLAR_LOOK_KEO:
                return new CapabilityType[] {CapabilityType.BikePower, CapabilityType.CrankRevs};

            case _2INPOWER:
                // Eight entries, among them dead-spot angles, extreme magnitudes and
                // ManualZeroCalibration.
                return new CapabilityType[] {
                        CapabilityType.CrankLength, CapabilityType.BikePower, CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution, CapabilityType.BikeDeadSpotAngles,
                        CapabilityType.BikeExtremeMagnitudes, CapabilityType.CrankRevs,
                    CapabilityType.ManualZeroCalibration
                };
            case POWER2MAX_NG:
                // Six entries, including pedal smoothness and torque effectiveness.
                return new CapabilityType[] {CapabilityType.BikePower, CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalSmoothness, CapabilityType.BikeTorqueEffectiveness,
                    CapabilityType.CrankRevs, CapabilityType.ManualZeroCalibration};
            case VIIIIVA_4IIII_PRECISION_PM:
                return new CapabilityType[] {
                        CapabilityType.BikePower, CapabilityType.BikeTorque,
                        CapabilityType.ManualZeroCalibration, CapabilityType.CrankRevs
                    };
            case ASSIOMA_PM:
                return new CapabilityType[] {
                        CapabilityType.BikePower
                };

            case TACX_NEO:
                // This case and the next return the same WheelRevs and CrankRevs pair.
                return new CapabilityType[]{ CapabilityType.WheelRevs, CapabilityType.CrankRevs };
            case ELITE_DIRETO:
                return new CapabilityType[]{ CapabilityType.WheelRevs, CapabilityType.CrankRevs };

            default: {
                // Any type without a case reaches here: Logger.assert_ is called with it and an
                // empty array is returned, which getCapabilities then caches.
                Logger.assert_(productType);
                return new CapabilityType[0];
            }
        }
    }
}
