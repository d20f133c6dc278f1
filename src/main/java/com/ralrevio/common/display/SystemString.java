/*
 * Names the built-in text items a display can show, such as startup messages, alerts, weekday and
 * month names and measurement units, each tied to a fixed integer code. fromName turns a loosely
 * written name into a constant and getValue yields its code, with UNKNOWN (0) standing in for any
 * unrecognised name.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * INTERNAL USE.
 */
enum SystemString {

    /**
     * Codes do not follow declaration order and have gaps: systemStringAlertAutoPowerDownInform is
     * 45 but sits between 11 and 12, 46 and 47 come after 44, and the list jumps from 72 to 241
     * and 242, so a constant's position cannot be used as its code.
     */
    systemStringStartupCopyright(1), systemStringStartupRights(2), systemStringInitialURL(3), systemStringSearchInform(
            4), systemStringFactoryResetAsk(5), systemStringAlertConnectionFoundInform(
            6), systemStringAlertConnectionLostInform(7), systemStringSyncInform(8), systemStringSoftwareUpdateInform(
            9), systemStringAlertBatteryLowInform(10), systemStringAlertAutoPowerDownTap(
            11), systemStringAlertAutoPowerDownInform(45), systemStringCalendarDayOfWeekFullSun(
            12), systemStringCalendarDayOfWeekFullMon(13), systemStringCalendarDayOfWeekFullTue(
            14), systemStringCalendarDayOfWeekFullWed(15), systemStringCalendarDayOfWeekFullThu(
            16), systemStringCalendarDayOfWeekFullFri(17), systemStringCalendarDayOfWeekFullSat(
            18), systemStringCalendarDayOfWeekAbbrSun(19), systemStringCalendarDayOfWeekAbbrMon(
            20), systemStringCalendarDayOfWeekAbbrTue(21), systemStringCalendarDayOfWeekAbbrWed(
            22), systemStringCalendarDayOfWeekAbbrThu(23), systemStringCalendarDayOfWeekAbbrFri(
            24), systemStringCalendarDayOfWeekAbbrSat(25), systemStringCalendarMonthAbbrJan(
            26), systemStringCalendarMonthAbbrFeb(27), systemStringCalendarMonthAbbrMar(
            28), systemStringCalendarMonthAbbrApr(29), systemStringCalendarMonthAbbrMay(
            30), systemStringCalendarMonthAbbrJun(31), systemStringCalendarMonthAbbrJul(
            32), systemStringCalendarMonthAbbrAug(33), systemStringCalendarMonthAbbrSep(
            34), systemStringCalendarMonthAbbrOct(35), systemStringCalendarMonthAbbrNov(
            36), systemStringCalendarMonthAbbrDec(37), systemStringTotalWeeklyVariableName(
            38), systemStringTotalWeeklyVariableValue(39), systemStringTotalWeeklyVariableUnits(
            40), systemStringLanguageLocale(41), systemStringLanguageName(42), systemStringDeviceSerialNumber(
            43), systemStringSoftwareVersion(44), systemStringSystemTime(46), systemStringSystemDate(
            47), systemStringSoftwareUpdateSuccessfulInform(48), systemStringSoftwareUpdateFailedInform(
            49), systemStringAlertCloseInstruct(50), systemStringInitialInform(51), systemStringGoal(
            52), systemStringWeekAverge(53), systemStringMeasurementSteps(54), systemStringMeasurementMeters(
            55), systemStringMeasurementMeterAbbrU(56), systemStringMeasurementMeterAbbrL(
            57), systemStringMeasurementKilometers(58), systemStringMeasurementKilometerAbbrU(
            59), systemStringMeasurementKilometerAbbrL(60), systemStringMeasurementFeet(
            61), systemStringMeasurementFeetAbbr(62), systemStringMeasurementMile(
            63), systemStringMeasurementMileAbbr(64), systemStringMeasurementCalories(
            65), systemStringMeasurementSleep(66), systemStringMeasurementTotal(
            67), systemStringMeasurementLap(68), systemStringActivitySavingInform(
            69), systemStringInstructTap(70), systemStringContinueAsk(
            71), systemStringMeasurementHours(72), systemStringMobileDeviceName(
            241), systemStringApplicationName(242), UNKNOWN(0);

    /**
     * Cached once so that fromName does not get a fresh copy of the constants array on every call,
     * which values() returns each time.
     */
    public static final SystemString[] ALL = values();

    private final int value;

    private SystemString(int value) {
        this.value = value;
    }

    /**
     * Returns the assigned code rather than ordinal(); for example systemStringGoal gives 52.
     */
    public int getValue() {
        return value;
    }

    /**
     * Both sides are lower-cased in Locale.US and trimmed, so "SystemStringGoal " matches
     * systemStringGoal. Constants are tried in declaration order and the first match wins, and no
     * match returns UNKNOWN. A null name throws NullPointerException.
     */
    public static SystemString fromName(String name) {
        for (SystemString systemString : ALL) {
            if (systemString.toString().toLowerCase(Locale.US).trim().equals(name.toLowerCase(Locale.US).trim())) {
                return systemString;
            }
        }

        return UNKNOWN;
    }

}
