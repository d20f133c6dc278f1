/*
 * Maps a ProductType to the capabilities a Bluetooth LE device of that type offers. Each set is
 * built once and cached in a static map under a class-wide lock. When the set is built, three
 * capabilities are removed if their feature flags are off; a later flag change does not affect a
 * set already cached. Rejected product types throw AssertionError and are never cached, so every
 * request for one throws again.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BTLEProductCapabilityLookup {

    /**
     * A plain HashMap, touched only inside the synchronized getCapabilities, which is what keeps
     * concurrent access consistent.
     */
    private static final Map<ProductType, Collection<CapabilityType>> capabilityCache =
            new HashMap<>();

    /**
     * Returns the cached mutable set itself, shared by every caller of the same product type, so
     * callers must not modify it.
     */
    public static synchronized Collection<CapabilityType> getCapabilities(ProductType productType) {
        Collection<CapabilityType> capabilityCollection = capabilityCache.get(productType);

        // A null productType misses the cache and then fails in the enum switch with a
        // NullPointerException.
        if (capabilityCollection == null) {
            // An empty array gives an empty set, which is cached like any other.
            capabilityCollection = new HashSet<CapabilityType>(Arrays.asList(lookupCapabilityTypes(productType)));

            // For example, the only case below that lists ActivityControl, ActivityDownload and
            // RunCalibration together drops from 14 entries to 11 when all three flags are off.
            if(! Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL)) {
                capabilityCollection.remove(CapabilityType.ActivityControl);
            }
            if(! Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD)) {
                capabilityCollection.remove(CapabilityType.ActivityDownload);
            }
            if(! Features.isEnabled(Features.Type.CAPABILITY_RUN_CALIBRATION)) {
                capabilityCollection.remove(CapabilityType.RunCalibration);
            }

            // The flags are read only on the first lookup of each product type.
            capabilityCache.put(productType, capabilityCollection);
        }

        return capabilityCollection;
    }

    /**
     * Builds a new array on each call; an empty array means no capabilities are known for that
     * type.
     */
    private static CapabilityType[] lookupCapabilityTypes(ProductType productType) {
        switch (productType) {
            case WAHOO_BLUEHR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareVersion};
            case WAHOO_BLUESC:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                        CapabilityType.FirmwareVersion};
            case WAHOO_TICKR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion};
            // RunCalibration listed in this case and the next one is still subject to its feature
            // flag.
            case WAHOO_TICKR_RUN:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                        CapabilityType.DeviceTap};
            case WAHOO_TICKR_X:
                return new CapabilityType[]{
                        CapabilityType.Heartrate,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                        CapabilityType.CrankRevs,
                        CapabilityType.ActivityDownload,
                        CapabilityType.ActivityControl,
                        CapabilityType.DeviceTap};
            // The only case listing BikeTrainer.
            case WAHOO_KICKR:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.BikeTrainer,
                        CapabilityType.CyclePowerMeterControl,
                        CapabilityType.DeviceInfo,
                        CapabilityType.BikeTorque};
            case WAHOO_RPM:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion};
            case WAHOO_RFLKT:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion};
            // Extends the previous case's four capabilities with Environment and Elevation.
            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Environment,
                        CapabilityType.Elevation};
            case WAHOO_BALANCE:
                return new CapabilityType[]{
                };
            case MAGELLAN_ECHO:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection};
            case MAGELLAN_BOISE:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection};
            case CASIO_STB1000:
                return new CapabilityType[]{
                };
            case STAGES_POWER:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.BikePower,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion
                };
            case CYCLEOPS_POWERCAL:
                return new CapabilityType[]{
                };
            case CYCLEOPS_POWERTAP:
                return new CapabilityType[]{
                };
            case KINETIC_IN_RIDE:
                return new CapabilityType[] {
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque
                };
            case MIO_GLOBAL_ALPHA:
                return new CapabilityType[]{
                };
            case POLAR_RUN:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case BEETS_BLU:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case CATEYE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case CATEYE_CSC:
                return new CapabilityType[]{
                };
            case MI_COACH_HRM:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case POWER_BEAM_PRO_BT:
                return new CapabilityType[]{
                };
            case PEAR_HRM:
                return new CapabilityType[]{
                };
            case _4iiiiViiiiva:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case SCOSCHE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs
                };
            case SCOSCHE_HRM:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case SLEEP_RATE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case SMART_EASE_HR:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case SPREE_FITNESS_MONITOR:
                return new CapabilityType[]{
                };
            case NORDIC_DFU_MODE:
                return new CapabilityType[]{
                };
            // The generic cases list only data capabilities, without firmware or device-info
            // entries.
            case GENERIC_BIKE_POWER:
                return new CapabilityType[]{
                        CapabilityType.BikePower
                };
            case GENERIC_BIKE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.CrankRevs
                };
            case GENERIC_FOOTPOD:
                return new CapabilityType[]{
                        CapabilityType.RunDistance,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunSteps,
                        CapabilityType.RunStride
                };
            case GENERIC_HEARTRATE:
                return new CapabilityType[]{
                        CapabilityType.Heartrate
                };
            case TIMEX_M054:
                return new CapabilityType[]{
                        CapabilityType.Rflkt,
                        CapabilityType.ConfirmConnection
                };
            // The separate generic cadence and speed types are rejected; only the combined generic
            // speed and cadence type has a set here.
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_SPEED:
                throw new AssertionError("Not supported in BT" + productType);
            // Ten capabilities, including Connection, which no other case here lists.
            case TACX_SATORI:
                return new CapabilityType[]{
                        CapabilityType.Battery,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.CrankRevs,
                        CapabilityType.CyclePowerMeterControl,
                        CapabilityType.DeviceInfo,
                        CapabilityType.WheelRevs
                };
            default:
                // Reached by any ProductType constant without a case above.
                throw new AssertionError("Unexpected enum constant " + productType);
        }
    }
}
