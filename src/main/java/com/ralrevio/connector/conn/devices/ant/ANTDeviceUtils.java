/*
 * Translates ANT plugin values into this connector's capability types: library battery statuses
 * become Battery.BatteryLevel, and a sensor type plus a component identifier becomes a
 * SensorComponent.ComponentType. Component lookup branches first on the sensor's network type and
 * then on its device type code. Only for some device codes is the identifier decoded, through the
 * bike power or shifting component tables. Most unrecognised inputs end as UNKNOWN after a
 * Logger.assert_ call; the exception is a bike power constant outside the three handled ones,
 * which throws AssertionError.
 */
package com.ralrevio.connector.conn.devices.ant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;
import com.ralrevio.connector.capabilities.SensorComponent.ComponentType;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

class ANTDeviceUtils {

    @Nullable
    static Battery.BatteryLevel toBatteryLevel(@NonNull BatteryStatus batteryStatus) {
        switch (batteryStatus) {
            case CRITICAL:
                return BatteryLevel.CRITICAL;
            case LOW:
                return BatteryLevel.LOW;
            case OK:
            case GOOD:
            case NEW:
                return BatteryLevel.GOOD;
            default:
                return null;
        }
    }

    @NonNull
    static ComponentType toComponentType(@NonNull ANTSensorType antSensorType, int componentIdentifierCode) {
        ANTNetworkType antNetworkType = antSensorType.getAntNetworkType();
        int deviceType = antSensorType.getDeviceTypeCode();

        switch (antNetworkType) {
            case ANT_PLUS:
                return toComponentTypeAnt(deviceType, componentIdentifierCode);
            case SHIMANO:
                return toComponentTypeShim(deviceType);
            default:
                Logger.assert_(antNetworkType);
                return ComponentType.UNKNOWN;
        }
    }

    @NonNull
    static ComponentType toComponentType(@NonNull ANTPlusBikePowerComponentType bikePowerComponentIdentifier) {
        switch (bikePowerComponentIdentifier) {
            case RIGHT_PEDAL:
                return ComponentType.RIGHT_PEDAL;
            case LEFT_PEDAL:
                return ComponentType.LEFT_PEDAL;
            case UNKNOWN:
                return ComponentType.UNKNOWN;
            default:
                throw new AssertionError("Unhandled Bike Power Component " + bikePowerComponentIdentifier);
        }
    }

    @NonNull
    private static ComponentType toComponentType(@NonNull ANTPlusShiftingComponentType shiftingComponentIdentifier) {
        switch (shiftingComponentIdentifier) {
            case SYSTEM:
                return ComponentType.SYSTEM;
            case FRONT_DERAILLEUR:
                return ComponentType.FRONT_DERAILLEUR;
            case REAR_DERAILLEUR:
                return ComponentType.REAR_DERAILLEUR;
            case LEFT_SHIFTER:
                return ComponentType.LEFT_SHIFTER;
            case RIGHT_SHIFTER:
                return ComponentType.RIGHT_SHIFTER;
            case EXTENSION_SHIFTER_ONE:
                return ComponentType.EXTENSION_SHIFTER_ONE;
            case LEFT_EXTENSION_SHIFTER_ONE:
                return ComponentType.LEFT_EXTENSION_SHIFTER_ONE;
            case RIGHT_EXTENSION_SHIFTER_ONE:
                return ComponentType.RIGHT_EXTENSION_SHIFTER_ONE;
            case EXTENSION_SHIFTER_TWO:
                return ComponentType.EXTENSION_SHIFTER_TWO;
            case LEFT_EXTENSION_SHIFTER_TWO:
                return ComponentType.LEFT_EXTENSION_SHIFTER_TWO;
            case RIGHT_EXTENSION_SHIFTER_TWO:
                return ComponentType.RIGHT_EXTENSION_SHIFTER_TWO;
            case UNKNOWN:
                return ComponentType.UNKNOWN;
            default:
                Logger.assert_(shiftingComponentIdentifier);
                return ComponentType.UNKNOWN;
        }
    }

    /**
     * Device codes fall into four groups: a list mapped straight to SYSTEM, code 11 decoded with
     * the bike power component table, code 34 decoded with the shifting component table, and a
     * list that is always UNKNOWN. Any other code is reported through Logger.assert_ and also
     * gives UNKNOWN, so a new device code needs a case here to avoid that report.
     */
    @NonNull
    private static ComponentType toComponentTypeAnt(int antDeviceTypeAnt, int componentIdentifierCode) {
        switch (antDeviceTypeAnt) {
            // Just use SYSTEM for all of these
            case 1:
            case 15:
            case 18:
            case 19:
            case 21:
            case 23:
            case 25:
            case 26:
            case 28:
            case 31:
            case 40:
            case 48:
            case 115:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                return ComponentType.SYSTEM;

            case 11: {
                ANTPlusBikePowerComponentType bikePowerComponentType =
                        ANTPlusBikePowerComponentType.fromCode(componentIdentifierCode);

                // fromCode yields null for an identifier the bike power table does not know. That
                // case ends as UNKNOWN rather than reaching the overload's AssertionError.
                if (bikePowerComponentType != null) {
                    return ANTDeviceUtils.toComponentType(bikePowerComponentType);
                } else {
                    return ComponentType.UNKNOWN;
                }
            }
            case 16:
            case 35:
            case 17:
            case 65535:
            case 20:
            case 27:
            case 116: {
                return ComponentType.UNKNOWN;
            }
            case 34: {
                ANTPlusShiftingComponentType shiftingComponentType =
                        ANTPlusShiftingComponentType.fromCode(componentIdentifierCode);

                if (shiftingComponentType != null) {
                    // Resolves to the private shifting overload because the argument is an
                    // ANTPlusShiftingComponentType. An identifier that fromCode cannot map ends as
                    // UNKNOWN instead.
                    return toComponentType(shiftingComponentType);
                } else {
                    return ComponentType.UNKNOWN;
                }
            }
            default:
                Logger.assert_(antDeviceTypeAnt);
                return ComponentType.UNKNOWN;
        }
    }

    @NonNull
    private static ComponentType toComponentTypeShim(int antDeviceTypeShim) {
        switch (antDeviceTypeShim) {
            case 1:
                return ComponentType.SYSTEM;
            case 65535:
                return ComponentType.UNKNOWN;
            default:
                Logger.assert_(antDeviceTypeShim);
                return ComponentType.UNKNOWN;
        }
    }

}
