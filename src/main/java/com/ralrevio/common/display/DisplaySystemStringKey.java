/*
 * Holds the int codes for system strings and converts between a code and the text of its
 * constant's name. fromString walks VALUES, renders each code through the private toString, and
 * compares lowercased, trimmed text, so names match regardless of case or outer spaces. Codes
 * 0x0001 to 0x0048 form one unbroken run, two more sit at 0x00F1 and 0x00F2, and 0 is UNKNOWN.
 * Each key appears in the constants, the IntDef, VALUES and the switch, and all four must be kept
 * in step when a key is added.
 */
package com.ralrevio.common.display;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * The class has no access modifier, so only code in com.ralrevio.common.display can use these
 * keys, even though the members are public. The IntDef below has source retention, so it only lets
 * lint flag a plain int passed where a key is expected; at run time the keys are ordinary ints.
 * Java allows the annotation to name constants declared further down.
 */
@SuppressWarnings("WeakerAccess")
class DisplaySystemStringKey {

    // Annotation for compile time type safety
    @SuppressWarnings("WeakerAccess")
    @IntDef(value = {
            systemStringStartupCopyright,
            systemStringStartupRights,
            systemStringInitialURL,
            systemStringSearchInform,
            systemStringFactoryResetAsk,
            systemStringAlertConnectionFoundInform,
            systemStringAlertConnectionLostInform,
            systemStringSyncInform,
            systemStringSoftwareUpdateInform,
            systemStringAlertBatteryLowInform,
            systemStringAlertAutoPowerDownTap,
            systemStringAlertAutoPowerDownInform,
            systemStringCalendarDayOfWeekFullSun,
            systemStringCalendarDayOfWeekFullMon,
            systemStringCalendarDayOfWeekFullTue,
            systemStringCalendarDayOfWeekFullWed,
            systemStringCalendarDayOfWeekFullThu,
            systemStringCalendarDayOfWeekFullFri,
            systemStringCalendarDayOfWeekFullSat,
            systemStringCalendarDayOfWeekAbbrSun,
            systemStringCalendarDayOfWeekAbbrMon,
            systemStringCalendarDayOfWeekAbbrTue,
            systemStringCalendarDayOfWeekAbbrWed,
            systemStringCalendarDayOfWeekAbbrThu,
            systemStringCalendarDayOfWeekAbbrFri,
            systemStringCalendarDayOfWeekAbbrSat,
            systemStringCalendarMonthAbbrJan,
            systemStringCalendarMonthAbbrFeb,
            systemStringCalendarMonthAbbrMar,
            systemStringCalendarMonthAbbrApr,
            systemStringCalendarMonthAbbrMay,
            systemStringCalendarMonthAbbrJun,
            systemStringCalendarMonthAbbrJul,
            systemStringCalendarMonthAbbrAug,
            systemStringCalendarMonthAbbrSep,
            systemStringCalendarMonthAbbrOct,
            systemStringCalendarMonthAbbrNov,
            systemStringCalendarMonthAbbrDec,
            systemStringTotalWeeklyVariableName,
            systemStringTotalWeeklyVariableValue,
            systemStringTotalWeeklyVariableUnits,
            systemStringLanguageLocale,
            systemStringLanguageName,
            systemStringDeviceSerialNumber,
            systemStringSoftwareVersion,
            systemStringSystemTime,
            systemStringSystemDate,
            systemStringSoftwareUpdateSuccessfulInform,
            systemStringSoftwareUpdateFailedInform,
            systemStringAlertCloseInstruct,
            systemStringInitialInform,
            systemStringGoal,
            systemStringWeekAverge,
            systemStringMeasurementSteps,
            systemStringMeasurementMeters,
            systemStringMeasurementMeterAbbrU,
            systemStringMeasurementMeterAbbrL,
            systemStringMeasurementKilometers,
            systemStringMeasurementKilometerAbbrU,
            systemStringMeasurementKilometerAbbrL,
            systemStringMeasurementFeet,
            systemStringMeasurementFeetAbbr,
            systemStringMeasurementMile,
            systemStringMeasurementMileAbbr,
            systemStringMeasurementCalories,
            systemStringMeasurementSleep,
            systemStringMeasurementTotal,
            systemStringMeasurementLap,
            systemStringActivitySavingInform,
            systemStringInstructTap,
            systemStringContinueAsk,
            systemStringMeasurementHours,
            systemStringMobileDeviceName,
            systemStringApplicationName,
            UNKNOWN,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplaySystemStringKeyEnum {
    }

    // unknown system string key:
    public static final int UNKNOWN = 0;

    /**
     * Key codes start at 1, so none equals UNKNOWN (0). toString has a case for every code and
     * Java rejects duplicate case labels, so giving two keys the same code would stop the class
     * compiling.
     */
    public static final int systemStringStartupCopyright = 0x0001;
    public static final int systemStringStartupRights = 0x0002;
    /**
     * The startup and search keys fill 0x0001 to 0x0005, in the same order the switch tests them.
     */
    public static final int systemStringInitialURL = 0x0003;
    public static final int systemStringSearchInform = 0x0004;
    public static final int systemStringFactoryResetAsk = 0x0005;
    /**
     * The connection alert pair takes 0x0006 for Found and 0x0007 for Lost.
     */
    public static final int systemStringAlertConnectionFoundInform = 0x0006;
    public static final int systemStringAlertConnectionLostInform = 0x0007;
    public static final int systemStringSyncInform = 0x0008;
    public static final int systemStringSoftwareUpdateInform = 0x0009;
    /**
     * 0x000A is 10. From here the run keeps rising by one per key, with no gap or repeat, up to
     * 0x0048.
     */
    public static final int systemStringAlertBatteryLowInform = 0x000A;

    /**
     * 0x000B follows directly on 0x000A. The matching AutoPowerDownInform key has 0x002D further
     * down, not the next code.
     */
    public static final int systemStringAlertAutoPowerDownTap = 0x000B;

    /**
     * The seven full weekday names take 0x000C to 0x0012 in order from Sun, so Wed is 0x000C + 3 =
     * 0x000F.
     */
    public static final int systemStringCalendarDayOfWeekFullSun = 0x000C;
    public static final int systemStringCalendarDayOfWeekFullMon = 0x000D;
    public static final int systemStringCalendarDayOfWeekFullTue = 0x000E;
    public static final int systemStringCalendarDayOfWeekFullWed = 0x000F;
    public static final int systemStringCalendarDayOfWeekFullThu = 0x0010;
    public static final int systemStringCalendarDayOfWeekFullFri = 0x0011;
    public static final int systemStringCalendarDayOfWeekFullSat = 0x0012;
    /**
     * The abbreviated weekdays repeat the same Sun-first order seven codes later, at 0x0013 to
     * 0x0019. Abbr Wed is therefore 0x0016, exactly 7 above Full Wed.
     */
    public static final int systemStringCalendarDayOfWeekAbbrSun = 0x0013;
    public static final int systemStringCalendarDayOfWeekAbbrMon = 0x0014;
    public static final int systemStringCalendarDayOfWeekAbbrTue = 0x0015;
    public static final int systemStringCalendarDayOfWeekAbbrWed = 0x0016;
    public static final int systemStringCalendarDayOfWeekAbbrThu = 0x0017;
    public static final int systemStringCalendarDayOfWeekAbbrFri = 0x0018;
    public static final int systemStringCalendarDayOfWeekAbbrSat = 0x0019;
    /**
     * The twelve month abbreviations run from 0x001A (Jan) to 0x0025. Month number m (1 for Jan)
     * sits at 0x0019 + m, so Dec is 0x0019 + 12 = 0x0025.
     */
    public static final int systemStringCalendarMonthAbbrJan = 0x001A;
    public static final int systemStringCalendarMonthAbbrFeb = 0x001B;
    public static final int systemStringCalendarMonthAbbrMar = 0x001C;
    public static final int systemStringCalendarMonthAbbrApr = 0x001D;
    public static final int systemStringCalendarMonthAbbrMay = 0x001E;
    public static final int systemStringCalendarMonthAbbrJun = 0x001F;
    public static final int systemStringCalendarMonthAbbrJul = 0x0020;
    public static final int systemStringCalendarMonthAbbrAug = 0x0021;
    public static final int systemStringCalendarMonthAbbrSep = 0x0022;
    public static final int systemStringCalendarMonthAbbrOct = 0x0023;
    public static final int systemStringCalendarMonthAbbrNov = 0x0024;
    public static final int systemStringCalendarMonthAbbrDec = 0x0025;
    /**
     * The TotalWeeklyVariable keys take three consecutive codes, 0x0026 to 0x0028, in the order
     * Name, Value, Units.
     */
    public static final int systemStringTotalWeeklyVariableName = 0x0026;
    public static final int systemStringTotalWeeklyVariableValue = 0x0027;
    public static final int systemStringTotalWeeklyVariableUnits = 0x0028;
    /**
     * LanguageLocale and LanguageName take the next pair, 0x0029 and 0x002A.
     */
    public static final int systemStringLanguageLocale = 0x0029;
    public static final int systemStringLanguageName = 0x002A;
    /**
     * DeviceSerialNumber (0x002B) and SoftwareVersion (0x002C) lead up to 0x002D.
     */
    public static final int systemStringDeviceSerialNumber = 0x002B;
    public static final int systemStringSoftwareVersion = 0x002C;
    /**
     * 0x002D lies between SoftwareVersion and SystemTime by number, yet VALUES and the IntDef list
     * this key right after AlertAutoPowerDownTap. fromString compares names, so that listing order
     * does not change what it returns.
     */
    public static final int systemStringAlertAutoPowerDownInform = 0x002D;
    /**
     * SystemTime and SystemDate continue the run at 0x002E and 0x002F.
     */
    public static final int systemStringSystemTime = 0x002E;
    public static final int systemStringSystemDate = 0x002F;
    /**
     * The two SoftwareUpdate result keys take 0x0030 for Successful and 0x0031 for Failed.
     */
    public static final int systemStringSoftwareUpdateSuccessfulInform = 0x0030;
    public static final int systemStringSoftwareUpdateFailedInform = 0x0031;
    /**
     * AlertCloseInstruct (0x0032) and InitialInform (0x0033) continue the run, and VALUES lists
     * them in the same order.
     */
    public static final int systemStringAlertCloseInstruct = 0x0032;
    public static final int systemStringInitialInform = 0x0033;
    /**
     * Goal takes 0x0034 and systemStringWeekAverge 0x0035, still one step apart.
     */
    public static final int systemStringGoal = 0x0034;
    public static final int systemStringWeekAverge = 0x0035;
    /**
     * The measurement keys start at 0x0036. Each unit is followed by its AbbrU and AbbrL keys, so
     * Meters is 0x0037 and its two abbreviations are 0x0038 and 0x0039.
     */
    public static final int systemStringMeasurementSteps = 0x0036;
    public static final int systemStringMeasurementMeters = 0x0037;
    public static final int systemStringMeasurementMeterAbbrU = 0x0038;
    public static final int systemStringMeasurementMeterAbbrL = 0x0039;
    /**
     * Kilometers repeats the meters layout three codes higher: 0x003A, then AbbrU at 0x003B and
     * AbbrL at 0x003C.
     */
    public static final int systemStringMeasurementKilometers = 0x003A;
    public static final int systemStringMeasurementKilometerAbbrU = 0x003B;
    public static final int systemStringMeasurementKilometerAbbrL = 0x003C;
    /**
     * Feet and Mile each have one abbreviation key, so each takes two codes: Feet 0x003D and
     * 0x003E, Mile 0x003F and 0x0040.
     */
    public static final int systemStringMeasurementFeet = 0x003D;
    public static final int systemStringMeasurementFeetAbbr = 0x003E;
    public static final int systemStringMeasurementMile = 0x003F;
    public static final int systemStringMeasurementMileAbbr = 0x0040;
    /**
     * Calories, Sleep, Total and Lap take 0x0041 to 0x0044, one code each.
     */
    public static final int systemStringMeasurementCalories = 0x0041;
    public static final int systemStringMeasurementSleep = 0x0042;
    public static final int systemStringMeasurementTotal = 0x0043;
    public static final int systemStringMeasurementLap = 0x0044;
    /**
     * ActivitySavingInform, InstructTap and ContinueAsk take 0x0045 to 0x0047.
     */
    public static final int systemStringActivitySavingInform = 0x0045;
    public static final int systemStringInstructTap = 0x0046;
    public static final int systemStringContinueAsk = 0x0047;
    /**
     * 0x0048 (72) ends the unbroken run, so 0x0049 is the first code after it.
     */
    public static final int systemStringMeasurementHours = 0x0048;
    /**
     * MobileDeviceName jumps to 0x00F1 (241) and ApplicationName follows at 0x00F2 (242). No key
     * in this class uses 0x0049 to 0x00F0.
     */
    public static final int systemStringMobileDeviceName = 0x00F1;
    public static final int systemStringApplicationName = 0x00F2;

    /**
     * VALUES drives fromString: its order is the search order, and a key left out of it can still
     * be named by toString but never parsed back. UNKNOWN is listed last, so "unknown" resolves to
     * 0, the same value returned when no name matches.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public static final int[] VALUES = {
            systemStringStartupCopyright,
            systemStringStartupRights,
            systemStringInitialURL,
            systemStringSearchInform,
            systemStringFactoryResetAsk,
            systemStringAlertConnectionFoundInform,
            systemStringAlertConnectionLostInform,
            systemStringSyncInform,
            systemStringSoftwareUpdateInform,
            systemStringAlertBatteryLowInform,
            systemStringAlertAutoPowerDownTap,
            systemStringAlertAutoPowerDownInform,
            systemStringCalendarDayOfWeekFullSun,
            systemStringCalendarDayOfWeekFullMon,
            systemStringCalendarDayOfWeekFullTue,
            systemStringCalendarDayOfWeekFullWed,
            systemStringCalendarDayOfWeekFullThu,
            systemStringCalendarDayOfWeekFullFri,
            systemStringCalendarDayOfWeekFullSat,
            systemStringCalendarDayOfWeekAbbrSun,
            systemStringCalendarDayOfWeekAbbrMon,
            systemStringCalendarDayOfWeekAbbrTue,
            systemStringCalendarDayOfWeekAbbrWed,
            systemStringCalendarDayOfWeekAbbrThu,
            systemStringCalendarDayOfWeekAbbrFri,
            systemStringCalendarDayOfWeekAbbrSat,
            systemStringCalendarMonthAbbrJan,
            systemStringCalendarMonthAbbrFeb,
            systemStringCalendarMonthAbbrMar,
            systemStringCalendarMonthAbbrApr,
            systemStringCalendarMonthAbbrMay,
            systemStringCalendarMonthAbbrJun,
            systemStringCalendarMonthAbbrJul,
            systemStringCalendarMonthAbbrAug,
            systemStringCalendarMonthAbbrSep,
            systemStringCalendarMonthAbbrOct,
            systemStringCalendarMonthAbbrNov,
            systemStringCalendarMonthAbbrDec,
            systemStringTotalWeeklyVariableName,
            systemStringTotalWeeklyVariableValue,
            systemStringTotalWeeklyVariableUnits,
            systemStringLanguageLocale,
            systemStringLanguageName,
            systemStringDeviceSerialNumber,
            systemStringSoftwareVersion,
            systemStringSystemTime,
            systemStringSystemDate,
            systemStringSoftwareUpdateSuccessfulInform,
            systemStringSoftwareUpdateFailedInform,
            systemStringAlertCloseInstruct,
            systemStringInitialInform,
            systemStringGoal,
            systemStringWeekAverge,
            systemStringMeasurementSteps,
            systemStringMeasurementMeters,
            systemStringMeasurementMeterAbbrU,
            systemStringMeasurementMeterAbbrL,
            systemStringMeasurementKilometers,
            systemStringMeasurementKilometerAbbrU,
            systemStringMeasurementKilometerAbbrL,
            systemStringMeasurementFeet,
            systemStringMeasurementFeetAbbr,
            systemStringMeasurementMile,
            systemStringMeasurementMileAbbr,
            systemStringMeasurementCalories,
            systemStringMeasurementSleep,
            systemStringMeasurementTotal,
            systemStringMeasurementLap,
            systemStringActivitySavingInform,
            systemStringInstructTap,
            systemStringContinueAsk,
            systemStringMeasurementHours,
            systemStringMobileDeviceName,
            systemStringApplicationName,
            UNKNOWN
    };

    /**
     * Return the DisplaySystemStringKey type value as a string.
     */
    @NonNull
    private static String toString(@DisplaySystemStringKeyEnum int value) {
        // This method is private, so outside callers reach these names only through fromString.
        // fromString calls it with entries of VALUES, so each such call lands on a case.
        switch (value) {
            // Each case returns its own constant's name, so 0x0001 gives
            // "systemStringStartupCopyright". fromString depends on this text, so renaming a key
            // changes which strings it accepts.
            case systemStringStartupCopyright: {
                return "systemStringStartupCopyright";
            }
            case systemStringStartupRights: {
                return "systemStringStartupRights";
            }
            case systemStringInitialURL: {
                return "systemStringInitialURL";
            }
            case systemStringSearchInform: {
                return "systemStringSearchInform";
            }
            case systemStringFactoryResetAsk: {
                return "systemStringFactoryResetAsk";
            }
            case systemStringAlertConnectionFoundInform: {
                return "systemStringAlertConnectionFoundInform";
            }
            case systemStringAlertConnectionLostInform: {
                return "systemStringAlertConnectionLostInform";
            }
            case systemStringSyncInform: {
                return "systemStringSyncInform";
            }
            case systemStringSoftwareUpdateInform: {
                return "systemStringSoftwareUpdateInform";
            }
            case systemStringAlertBatteryLowInform: {
                return "systemStringAlertBatteryLowInform";
            }
            // 0x000B returns "systemStringAlertAutoPowerDownTap". Its Inform partner is handled
            // after SoftwareVersion, matching its code 0x002D.
            case systemStringAlertAutoPowerDownTap: {
                return "systemStringAlertAutoPowerDownTap";
            }
            // From here the weekday and month cases follow code order, 0x000C upward, matching the
            // constants.
            case systemStringCalendarDayOfWeekFullSun: {
                return "systemStringCalendarDayOfWeekFullSun";
            }
            case systemStringCalendarDayOfWeekFullMon: {
                return "systemStringCalendarDayOfWeekFullMon";
            }
            case systemStringCalendarDayOfWeekFullTue: {
                return "systemStringCalendarDayOfWeekFullTue";
            }
            case systemStringCalendarDayOfWeekFullWed: {
                return "systemStringCalendarDayOfWeekFullWed";
            }
            case systemStringCalendarDayOfWeekFullThu: {
                return "systemStringCalendarDayOfWeekFullThu";
            }
            case systemStringCalendarDayOfWeekFullFri: {
                return "systemStringCalendarDayOfWeekFullFri";
            }
            case systemStringCalendarDayOfWeekFullSat: {
                return "systemStringCalendarDayOfWeekFullSat";
            }
            case systemStringCalendarDayOfWeekAbbrSun: {
                return "systemStringCalendarDayOfWeekAbbrSun";
            }
            case systemStringCalendarDayOfWeekAbbrMon: {
                return "systemStringCalendarDayOfWeekAbbrMon";
            }
            case systemStringCalendarDayOfWeekAbbrTue: {
                return "systemStringCalendarDayOfWeekAbbrTue";
            }
            case systemStringCalendarDayOfWeekAbbrWed: {
                return "systemStringCalendarDayOfWeekAbbrWed";
            }
            case systemStringCalendarDayOfWeekAbbrThu: {
                return "systemStringCalendarDayOfWeekAbbrThu";
            }
            case systemStringCalendarDayOfWeekAbbrFri: {
                return "systemStringCalendarDayOfWeekAbbrFri";
            }
            case systemStringCalendarDayOfWeekAbbrSat: {
                return "systemStringCalendarDayOfWeekAbbrSat";
            }
            // The input "systemstringcalendarmonthabbrjan", in any case, resolves through this
            // case to 0x001A.
            case systemStringCalendarMonthAbbrJan: {
                return "systemStringCalendarMonthAbbrJan";
            }
            case systemStringCalendarMonthAbbrFeb: {
                return "systemStringCalendarMonthAbbrFeb";
            }
            case systemStringCalendarMonthAbbrMar: {
                return "systemStringCalendarMonthAbbrMar";
            }
            case systemStringCalendarMonthAbbrApr: {
                return "systemStringCalendarMonthAbbrApr";
            }
            case systemStringCalendarMonthAbbrMay: {
                return "systemStringCalendarMonthAbbrMay";
            }
            case systemStringCalendarMonthAbbrJun: {
                return "systemStringCalendarMonthAbbrJun";
            }
            case systemStringCalendarMonthAbbrJul: {
                return "systemStringCalendarMonthAbbrJul";
            }
            case systemStringCalendarMonthAbbrAug: {
                return "systemStringCalendarMonthAbbrAug";
            }
            case systemStringCalendarMonthAbbrSep: {
                return "systemStringCalendarMonthAbbrSep";
            }
            case systemStringCalendarMonthAbbrOct: {
                return "systemStringCalendarMonthAbbrOct";
            }
            case systemStringCalendarMonthAbbrNov: {
                return "systemStringCalendarMonthAbbrNov";
            }
            case systemStringCalendarMonthAbbrDec: {
                return "systemStringCalendarMonthAbbrDec";
            }
            case systemStringTotalWeeklyVariableName: {
                return "systemStringTotalWeeklyVariableName";
            }
            case systemStringTotalWeeklyVariableValue: {
                return "systemStringTotalWeeklyVariableValue";
            }
            case systemStringTotalWeeklyVariableUnits: {
                return "systemStringTotalWeeklyVariableUnits";
            }
            case systemStringLanguageLocale: {
                return "systemStringLanguageLocale";
            }
            case systemStringLanguageName: {
                return "systemStringLanguageName";
            }
            case systemStringDeviceSerialNumber: {
                return "systemStringDeviceSerialNumber";
            }
            case systemStringSoftwareVersion: {
                return "systemStringSoftwareVersion";
            }
            // This case sits here because of its code, 0x002D, not because of its place in VALUES.
            case systemStringAlertAutoPowerDownInform: {
                return "systemStringAlertAutoPowerDownInform";
            }
            case systemStringSystemTime: {
                return "systemStringSystemTime";
            }
            case systemStringSystemDate: {
                return "systemStringSystemDate";
            }
            case systemStringSoftwareUpdateSuccessfulInform: {
                return "systemStringSoftwareUpdateSuccessfulInform";
            }
            case systemStringSoftwareUpdateFailedInform: {
                return "systemStringSoftwareUpdateFailedInform";
            }
            case systemStringAlertCloseInstruct: {
                return "systemStringAlertCloseInstruct";
            }
            case systemStringInitialInform: {
                return "systemStringInitialInform ";
            }
            case systemStringGoal: {
                return "systemStringGoal";
            }
            case systemStringWeekAverge: {
                return "systemStringWeekAverge";
            }
            case systemStringMeasurementSteps: {
                return "systemStringMeasurementSteps";
            }
            case systemStringMeasurementMeters: {
                return "systemStringMeasurementMeters";
            }
            case systemStringMeasurementMeterAbbrU: {
                return "systemStringMeasurementMeterAbbrU";
            }
            case systemStringMeasurementMeterAbbrL: {
                return "systemStringMeasurementMeterAbbrL";
            }
            case systemStringMeasurementKilometers: {
                return "systemStringMeasurementKilometers";
            }
            case systemStringMeasurementKilometerAbbrU: {
                return "systemStringMeasurementKilometerAbbrU";
            }
            case systemStringMeasurementKilometerAbbrL: {
                return "systemStringMeasurementKilometerAbbrL";
            }
            case systemStringMeasurementFeet: {
                return "systemStringMeasurementFeet";
            }
            case systemStringMeasurementFeetAbbr: {
                return "systemStringMeasurementFeetAbbr";
            }
            case systemStringMeasurementMile: {
                return "systemStringMeasurementMile";
            }
            case systemStringMeasurementMileAbbr: {
                return "systemStringMeasurementMileAbbr";
            }
            case systemStringMeasurementCalories: {
                return "systemStringMeasurementCalories";
            }
            case systemStringMeasurementSleep: {
                return "systemStringMeasurementSleep";
            }
            case systemStringMeasurementTotal: {
                return "systemStringMeasurementTotal";
            }
            case systemStringMeasurementLap: {
                return "systemStringMeasurementLap";
            }
            case systemStringActivitySavingInform: {
                return "systemStringActivitySavingInform";
            }
            case systemStringInstructTap: {
                return "systemStringInstructTap";
            }
            case systemStringContinueAsk: {
                return "systemStringContinueAsk";
            }
            case systemStringMeasurementHours: {
                return "systemStringMeasurementHours";
            }
            // The two high codes 0x00F1 and 0x00F2 are ordinary cases; switch labels need not be
            // consecutive.
            case systemStringMobileDeviceName: {
                return "systemStringMobileDeviceName";
            }
            case systemStringApplicationName: {
                return "systemStringApplicationName ";
            }
            // UNKNOWN has its own name, so toString(0) yields "UNKNOWN" rather than the empty
            // fallback below.
            case UNKNOWN: {
                return "UNKNOWN";
            }
        }
        // Only a code outside every case, such as 0x0049 or -1, reaches this point. After passing
        // the code to Logger.assert_, the method still returns "", which keeps to @NonNull.
        Logger.assert_(value);
        return "";
    }

    /**
     * Convert string to type
     *
     * @param str string representation of type
     * @return int value for type
     */

    public static int fromString(String str) {
        // For each entry of VALUES, both the stored name and the input are lowercased with
        // Locale.US and trimmed, so " SYSTEMSTRINGGOAL" returns 0x0034. Locale.US keeps the
        // lowercasing the same whatever the device language. str must not be null, because it is
        // dereferenced on the first pass.
        for (int val : VALUES) {
            String typeStr = toString(val).toLowerCase(Locale.US).trim();
            String lStr = str.toLowerCase(Locale.US).trim();
            if (typeStr.equals(lStr))
                return val;
        }
        // 0 is also UNKNOWN, so a caller cannot tell a failed lookup from the input "unknown".
        return 0;
    }

}
