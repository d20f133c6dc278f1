/*
 * Enum that gives each named system string identifier a one-byte code and looks constants up by
 * name, falling back to UNKNOWN. Codes are assigned per constant and do not follow declaration
 * order. The name lookup iterates a set of all constants built once in a static initializer.
 */
package com.ralrevio.common.display;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

enum SystemStringId {


    // System
    systemStringStartupCopyright((byte) 0x1),
    systemStringStartupRights((byte) 0x2),
    systemStringInitialURL((byte) 0x3),
    systemStringSearchInform((byte) 0x4),
    systemStringFactoryResetAsk((byte) 0x5),
    systemStringAlertConnectionFoundInform((byte) 0x6),
    systemStringAlertConnectionLostInform((byte) 0x7),
    systemStringSyncInform((byte) 0x8),
    systemStringSoftwareUpdateInform((byte) 0x9),
    systemStringAlertBatteryLowInform((byte) 0xA),
    systemStringAlertAutoPowerDownTap((byte) 0xB),
    /**
     * The code 0x2D sits here among the auto power down entries, not in numeric order between 0x2C
     * and 0x2E.
     */
    systemStringAlertAutoPowerDownInform((byte) 0x2D),


    systemStringCalendarDayOfWeekFullSun((byte) 0xC),
    systemStringCalendarDayOfWeekFullMon((byte) 0xD),
    systemStringCalendarDayOfWeekFullTue((byte) 0xE),
    systemStringCalendarDayOfWeekFullWed((byte) 0xF),
    systemStringCalendarDayOfWeekFullThu((byte) 0x10),
    systemStringCalendarDayOfWeekFullFri((byte) 0x11),
    systemStringCalendarDayOfWeekFullSat((byte) 0x12),

    systemStringCalendarDayOfWeekAbbrSun((byte) 0x13),
    systemStringCalendarDayOfWeekAbbrMon((byte) 0x14),
    systemStringCalendarDayOfWeekAbbrTue((byte) 0x15),
    systemStringCalendarDayOfWeekAbbrWed((byte) 0x16),
    systemStringCalendarDayOfWeekAbbrThu((byte) 0x17),
    systemStringCalendarDayOfWeekAbbrFri((byte) 0x18),
    systemStringCalendarDayOfWeekAbbrSat((byte) 0x19),

    systemStringCalendarMonthAbbrJan((byte) 0x1A),
    systemStringCalendarMonthAbbrFeb((byte) 0x1B),
    systemStringCalendarMonthAbbrMar((byte) 0x1C),
    systemStringCalendarMonthAbbrApr((byte) 0x1D),
    systemStringCalendarMonthAbbrMay((byte) 0x1E),
    systemStringCalendarMonthAbbrJun((byte) 0x1F),
    systemStringCalendarMonthAbbrJul((byte) 0x20),
    systemStringCalendarMonthAbbrAug((byte) 0x21),
    systemStringCalendarMonthAbbrSep((byte) 0x22),
    systemStringCalendarMonthAbbrOct((byte) 0x23),
    systemStringCalendarMonthAbbrNov((byte) 0x24),
    systemStringCalendarMonthAbbrDec((byte) 0x25),

    systemStringTotalWeeklyVariableName((byte) 0x26),
    systemStringTotalWeeklyVariableValue((byte) 0x27),
    systemStringTotalWeeklyVariableUnits((byte) 0x28),

    systemStringLanguageLocale((byte) 0x29),
    systemStringLanguageName((byte) 0x2A),

    systemStringDeviceSerialNumber((byte) 0x2B),
    systemStringSoftwareVersion((byte) 0x2C),

    systemStringSystemTime((byte) 0x2E),
    systemStringSystemDate((byte) 0x2F),
    systemStringSoftwareUpdateSuccessfulInform((byte) 0x30),
    systemStringSoftwareUpdateFailedInform((byte) 0x31),
    systemStringAlertCloseInstruct((byte) 0x32),
    systemStringInitialInform((byte) 0x33),

    systemStringGoal((byte) 0x34),
    systemStringWeekAverge((byte) 0x35),

    systemStringMeasurementSteps((byte) 0x36), // 54
    systemStringMeasurementMeters((byte) 0x37), // 55
    systemStringMeasurementMeterAbbrU((byte) 0x38), // 56
    systemStringMeasurementMeterAbbrL((byte) 0x39), // 57
    systemStringMeasurementKilometers((byte) 0x3A), // 58
    systemStringMeasurementKilometerAbbrU((byte) 0x3B), // 59
    systemStringMeasurementKilometerAbbrL((byte) 0x3C), // 60
    systemStringMeasurementFeet((byte) 0x3D), // 61
    systemStringMeasurementFeetAbbr((byte) 0x3E), // 62
    systemStringMeasurementMile((byte) 0x3F), // 63
    systemStringMeasurementMileAbbr((byte) 0x40), // 64
    systemStringMeasurementCalories((byte) 0x41), // 65
    systemStringMeasurementSleep((byte) 0x42), // 66
    systemStringMeasurementTotal((byte) 0x43), // 67
    systemStringMeasurementLap((byte) 0x44), // 68

    systemStringActivitySavingInform((byte) 0x45), // 69
    systemStringInstructTap((byte) 0x46), // 70
    systemStringContinueAsk((byte) 0x47), // 71

    systemStringMeasurementHours((byte) 0x48), // 72

    /**
     * As a signed Java byte (byte) 0xF1 is -15, so getCode returns -15. Mask with 0xFF to get 241,
     * or compare against another (byte) cast.
     */
    systemStringMobileDeviceName((byte) 0xF1), // 241
    systemStringApplicationName((byte) 0xF2), // 242

    /**
     * Returned by fromName when no constant matches; its code is 0.
     */
    UNKNOWN((byte) 0x0),
    ;


    /**
     * Holds every constant. HashSet iteration order is unspecified, but no two names are equal
     * ignoring case, so the order cannot change which constant fromName returns.
     */
    private static final Set<SystemStringId> allConstants = new HashSet<>();

    static {
        for (SystemStringId constant : SystemStringId.values()) {
            allConstants.add(constant);
        }
    }

    private final byte code;

    /**
     * The byte arguments are widened to int with sign extension, so 0xF1 arrives as -15, and the
     * cast back restores the same byte.
     */
    private SystemStringId(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Matching ignores case and surrounding whitespace: " SYSTEMSTRINGGOAL " returns
     * systemStringGoal, and "unknown" returns UNKNOWN. name must not be null, since toLowerCase is
     * called on it for each constant.
     */
    public static SystemStringId fromName(String name) {
        for (SystemStringId constant : allConstants) {
            // toString is not overridden here, so it yields the constant name. Locale.US keeps
            // case folding independent of the device locale.
            if (constant.toString().toLowerCase(Locale.US).trim().equals(name.toLowerCase(Locale.US).trim())) {
                return constant;
            }
        }
        return UNKNOWN;
    }
}
