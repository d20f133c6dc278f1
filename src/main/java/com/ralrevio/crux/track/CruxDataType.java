package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Each constant carries a numeric code that encode writes and decode reads back. A code must never
 * be reused or changed, or earlier encoded data decodes to another constant or fails. Declaration
 * order is not code order, and the codes have gaps (e.g. POWER_BIKE is 2, POWER_03S is 124), so
 * ordinal() is never the code. Every constant must also be listed in supportsAvgType and
 * supportsInstant, or their default branches assert.
 */
public enum CruxDataType {

    WORKOUT_TYPE(101), // Workout type id

    ACCEL_X(85), // Leg [E] Acceleration in left / right [g]

    ACCEL_Y(86), // Leg [N] Acceleration in up / down [g]

    ACCEL_Z(87), // Leg [N] Acceleration in front / back [g]

    KICKR_ERG(80), // ERG mode target power [Watt]

    KICKR_LVL(81), // LEVEL mode gear setting [no unit]

    KICKR_RES(82), // SIM mode trainer resistance setting [Kg]

    KICKR_MODE(83), // Contains a disambiguator for KICKR_ERG & KICKR_RES. [no unit]

    // ELEVATION

    ASCENT(29), // Ascent (all algos)   [meters]

    ASCENT_BAROM(6), // Ascent (barometric)  [meters]

    ASCENT_GPS(9), // Ascent (GPS)         [meters]

    ASCENT_ROUTE(98), // Ascent (route)       [meters]

    DESCENT(44), // Descent (all algos)   [meters]

    DESCENT_BAROM(45), // Descent (barometric)  [meters]

    DESCENT_GPS(46), // Descent (GPS)         [meters]

    DESCENT_ROUTE(99), // Descent (route)       [meters]

    // CADENCE

    CADENCE(43), // Cadence (all types)     [rpm]

    CADENCE_BIKE(0), // Cadence (bike)          [rpm]

    CADENCE_RUN(23), // Cadence (run placement) [rpm]

    REVS(68), // Revs            [* revolutions]

    CRANK_REVS(35), // Crank revolutions       [* revolutions]

    RUN_STRIDES(26), // Run stride count        [* strides]

    // CALORIES

    CALORIE_RATE(4), // Calories/hr             [kcal]

    CALORIES(5), // Calories                [kcal]

    // DISTANCE

    BATTERY_LOCAL(48), // Head-unit battery level %

    BATTERY_REMOTE(74), // Battery level in %

    DISTANCE(36), // Distance (all algos)    [meters]

    DISTANCE_BIKE(1), // Distance (bike)         [meters]

    DISTANCE_GPS(10), // Distance (GPS)          [meters]

    DISTANCE_RUN(24), // Distance (running)      [meters]

    DURATION_ACTIVE(28), // Duration (active)        [milliseconds]

    DURATION_PAUSED(41), // Duration (paused)        [milliseconds]

    DURATION_TOTAL(32), // Duration (active + paused [milliseconds]

    SEGMENT_DURATION_ACTIVE(141), // Segment active time [milliseconds]

    SEGMENT_AHEAD_BEHIND_TIME(142), // Time behind (positive) or ahead (negative) of best segment time [milliseconds]

    SEGMENT_DURATION_TARGET(143), // Duration based on user power in segment [milliseconds]

    SEGMENT_DISTANCE_REMAINING(144), // Distance remaining in segment [meters]

    SEGMENT_DURATION_ESTIMATED(145), // Duration based on current speed in segment [milliseconds]

    ROUTE_TARGET_POWER(154), // Route target power [watts]

    ROUTE_TARGET_SPEED(155), // Route target speed [meters/sec]

    ROUTE_DISTANCE_NEXT_COURSE_POINT(156), // Route distance remaining to next course point [meters]

    ROUTE_DISTANCE_REMAINING(157), // Route distance remaining [meters]

    // ELEVATION

    ELEVATION(37), // Elevation (all algos)  [meters]

    ELEVATION_BAROM(7), // Elevation (baromtric) [meters]

    ELEVATION_GPS(11), // Elevation (GPS)       [meters]

    ELEVATION_ROUTE(96), // Elevation (route)     [meters]

    // PRESSURE

    PRESSURE_BAROM(84), // Barometric Presure [Pa]

    // GRADE

    GRADE(38), // Grade (all algos)          [%]

    GRADE_BAROM(8), // Grade (barmetric alg only) [%]

    GRADE_GPS(12), // Grade (GPS algo only)      [%]

    GRADE_ROUTE(97), // Grade (route)              [%]

    // LAT LON

    LAT(88), // Latitude (Degrees)   [degrees]

    LAT_GPS(13), // Latitude (Degrees)   [degrees]

    LAT_ROUTE(92), // Latitude (Degrees)   [degrees]

    LON(89), // Longitude (Degrees)  [degrees]

    LON_GPS(14), // Longitude (Degrees)  [degrees]

    LON_ROUTE(93), // Longitude (Degrees)  [degrees]

    // HOR_ACC -- consider renaming to pos_acc

    HOR_ACC(90), // Horizontal Accuracy [meters]

    HOR_ACC_GPS(33), // Horizontal Accuracy [meters]

    HOR_ACC_ROUTE(94), // Horizontal Accuracy [meters]

    // HEADING

    HEADING(91), // Course over ground [* degree]

    HEADING_GPS(47), // Course over ground [degical degree]

    HEADING_ROUTE(95), // Course over ground [* degree]

    // HEART RATE

    HEART_BEATS(16), // Heart beats                                          [* heart beats]

    HEARTRATE(17), // Heartrate                                            [bpm]

    HEARTRATE_PERC(59), // Heartrate as % of max hr e.g. 100%                   [%]

    LAP_INDEX(30), // Index of current lap, starting from 1                [no unit]

    INTERVAL_INDEX(49), // Index of current interval, starting from 1           [no unit]

    MA_GCT_MS(18), // Contact time                                         [ms]

    MA_SMOOTHNESS(19), // Smoothness                                           [no unit]

    MA_SMOOTHNESS_X(169), // Smoothness                                           [no unit]

    MA_SMOOTHNESS_Y(170), // Smoothness                                           [no unit]

    MA_SMOOTHNESS_Z(171), // Smoothness                                           [no unit]

    MA_VERT_OCS_CM(20), // Vertical Oscillation                                  [cm]

    NIKE_FUEL(21), // Nike FuelBand Fuel                                   [Fuel units]

    NIKE_FUEL_RATE(22), // Nike FuelBand Fuel Rate                              [Fuel units / min]

    TIME(42), // Time stamp, milliseconds since GMT Unix epoch [ms]

    // POWER

    POWER(66), // Power (all algos)    [watts]

    POWER_BIKE(2), // Power (bike algo)    [watts]

    POWER_03S(124), // Power 3s average    [watts]

    POWER_05S(125), // Power 5s average    [watts]

    POWER_20S(126), // Power 20s average   [watts]

    POWER_30S(127), // Power 30s average   [watts]

    POWER_60S(128), // Power 60s average   [watts]

    POWER_05M(129), // Power 5m average    [watts]

    POWER_20M(130), // Power 20m average   [watts]

    POWER_30M(131), // Power 30m average   [watts]

    POWER_60M(132), // Power 60m average   [watts]

    WORK(67), // Work (all algos)     [kJoule]

    WORK_BIKE(40), // Work (bike algo)     [kJoule]

    POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED(163), // [%]

    POWER_BIKE_PEDAL_SMOOTHNESS_LEFT(164), // [%]

    POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT(165), // [%]

    POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT(166), // [%]

    POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT(167), // [%]

    POWER_BIKE_LR_BALANCE(75), // LR Balance                      [%]

    POWER_BIKE_LR_BALANCE_03S(133),

    POWER_BIKE_LR_BALANCE_05S(134),

    POWER_BIKE_LR_BALANCE_20S(135),

    POWER_BIKE_LR_BALANCE_30S(136),

    POWER_BIKE_LEFT_PERC(76), // % Left / Right

    POWER_BIKE_RIGHT_PERC(77), // % Left / Right

    POWER_BIKE_LEFT(78), // Left / Right Power

    POWER_BIKE_RIGHT(79), // Left / Right Power

    POWER_TO_WEIGHT(65), // Power to weight [watts / kg]

    POWER_BIKE_NP(69), // Normalized Power

    POWER_BIKE_IF(70),

    POWER_BIKE_TSS(71),

    POWER_BIKE_VI(192), // Variability Index

    POWER_BIKE_PERCENT_FTP(158),

    POWER_BIKE_03S_PERCENT_FTP(159),

    POWER_BIKE_05S_PERCENT_FTP(160),

    POWER_BIKE_20S_PERCENT_FTP(161),

    POWER_BIKE_30S_PERCENT_FTP(162),

    TORQUE_BIKE(104), // Torque (bike algo)    [Watt*S/Rev/4]

    TORQUE_BIKE_03S(137),

    TORQUE_BIKE_05S(138),

    TORQUE_BIKE_20S(139),

    TORQUE_BIKE_30S(140),

    // SPEED

    SPEED(39), // Speed (all algos)    [m/sec]

    SPEED_BIKE(3), // Speed (bike)         [m/sec]

    SPEED_GPS(15), // Speed (GPS)          [m/sec]

    SPEED_RUN(25), // Speed (running)      [m/sec]

    GAP(194), // Speed (grade adjusted pace)  [m/sec]

    // MISC

    GEAR_INDEX_FRONT(108),

    GEAR_COUNT_FRONT(110),

    GEAR_INDEX_REAR(111),

    GEAR_COUNT_REAR(112),

    TEMPERATURE(27), // Temperature [Celsius]

    HEMOGLOBIN_TOTAL_CONCENTRATION(105), // Hemoglobin Total Concentration [%]

    HEMOGLOBIN_SATURATED_PERCENT(106), // Hemoglobin Saturated Tissue [%]

    TIZ_HR1(50), // Time in HR Z1 [milliseconds]

    TIZ_HR2(51), // Time in HR Z2 [milliseconds]

    TIZ_HR3(52), // Time in HR Z3 [milliseconds]

    TIZ_HR4(53), // Time in HR Z4 [milliseconds]

    TIZ_HR5(54), // Time in HR Z5 [milliseconds]

    TIZ_HR_BURN(55), // [milliseconds] bbs

    TIZ_HR_BURST(56), // [milliseconds] bbs

    TIZ_PWR1(146), // Time in PWR Z1 [milliseconds]

    TIZ_PWR2(147), // Time in PWR Z2 [milliseconds]

    TIZ_PWR3(148), // Time in PWR Z3 [milliseconds]

    TIZ_PWR4(149), // Time in PWR Z4 [milliseconds]

    TIZ_PWR5(150), // Time in PWR Z5 [milliseconds]

    TIZ_PWR6(151), // Time in PWR Z6 [milliseconds]

    TIZ_PWR7(152), // Time in PWR Z7 [milliseconds]

    TIZ_PWR8(153), // Time in PWR Z8 [milliseconds]

    HEARTRATE_ZONE(57), // Current heartrate zone

    BB_ZONE(58), // Current bbs

    PWR_ZONE(72), // Current power zone

    SPD_ZONE(73), // Current speed zone

    VERT_SPEED(62), // Vertical speed [m/s]

    VERT_SPEED_GPS(63), // Vertical speed [m/s]

    VERT_SPEED_BAROM(64), // Vertical speed [m/s]

    VERT_SPEED_ROUTE(100), // Vertical speed [m/s]

    PLAN_TARGET_POWER_LO(172), // Plan target power low bound [watts]

    PLAN_TARGET_POWER_HI(173), // Plan target power high bound [watts]

    PLAN_TARGET_CADENCE_LO(174), // Plan target cadence low bound [rpm]

    PLAN_TARGET_CADENCE_HI(175), // Plan target cadence high bound [rpm]

    PLAN_TARGET_HEARTRATE_LO(176), // Plan target heartrate low bound [bpm]

    PLAN_TARGET_HEARTRATE_HI(177), // Plan target heartrate high bound [bpm]

    PLAN_INTERVAL_DURATION_REMAINING(178), // Plan remaining interval time [ms]

    PLAN_INTERVAL_DURATION(182), // Plan interval duration [ms]

    PLAN_INTERVAL_DISTANCE_REMAINING(183), // Plan remaining interval distance [m]

    PLAN_INTERVAL_DISTANCE(184), // Plan interval distance [m]

    PLAN_WORKOUT_DURATION_REMAINING(179), // Plan remaining workout time [ms]

    PLAN_WORKOUT_DURATION(185), // Plan workout duration [ms]

    PLAN_WORKOUT_DISTANCE(186), // Plan workout distance [m]

    PLAN_WORKOUT_DISTANCE_REMAINING(187), // Plan remaining workout distance [m]

    PLAN_INTERVAL_INDEX(180), // Plan current interval

    PLAN_INTERVAL_COUNT(181), // Plan interval count

    TYRE_PRESSURE_FRONT(195),

    TYRE_PRESSURE_REAR(196),

    TYRE_PRESSURE_FRONT_OK(197), // Indicates if TYRE_PRESSURE_FRONT is in range

    TYRE_PRESSURE_REAR_OK(198), // Indicates if TYRE_PRESSURE_REAR is in range

    RELATIVE_EFFORT(199); // Relative Effort

    /**
     * Cached result of values(), in declaration order, since values() builds a new array on each
     * call. The static block below reads it, so this declaration must stay above that block.
     */
    @NonNull
    public static final CruxDataType[] VALUES = values();

    /**
     * Writes the code, not the ordinal, as an unsigned 16-bit value. Codes must therefore stay
     * within 0..65535; the largest in use is 199.
     */
    public void encode(@NonNull Encoder e) {
        e.uint16(code);
    }

    /**
     * @return If this is a rate type, the corresponding accum type, else null.
     */
    @Nullable
    public CruxDataType getAccumType() {
        // Derived from RateAccumLookup, e.g. SPEED_GPS gives DISTANCE_GPS. Types outside that
        // table, such as POWER_03S, give null.
        return RATE_ACCUM_LOOKUP.rateToAccum.get(this);
    }

    public int getCode() {
        return this.code;
    }

    /**
     * @return The generic data type for this type, otherwise {@code null}.
     */
    @Nullable
    public CruxDataType getGenericType() {
        // Each specific type maps back to exactly one generic, e.g. SPEED_RUN gives SPEED. Generic
        // types themselves give null, because none is listed as a specific.
        return GENERIC_SPECIFIC_LOOKUP.specificToGeneric.get(this);
    }

    /**
     * Averaging window in milliseconds for the moving-average types. For example, POWER_05M is 5 *
     * 60000 = 300000 ms, and POWER_60M is 3600000 ms, well inside int range. Every other type
     * returns -1, so callers must check for a negative result before using it as a period.
     */
    public int getMaPeriodMs() {
        switch (this) {
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
                return 3000;
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
                return 5000;
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
                return 20000;
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
                return 30000;
            case POWER_60S:
                return 60000;
            case POWER_05M:
                return 5 * 60000;
            case POWER_20M:
                return 20 * 60000;
            case POWER_30M:
                return 30 * 60000;
            case POWER_60M:
                return 60 * 60000;
            default:
                // Not valid on all other types
                return -1;
        }
    }

    /**
     * @return If this is an accum type, the corresponding rate type, else null.
     */
    @Nullable
    public CruxDataType getRateType() {
        // Inverse of getAccumType, e.g. WORK_BIKE gives POWER_BIKE.
        return RATE_ACCUM_LOOKUP.accumToRate.get(this);
    }

    /**
     * @return The specific data types for this type, otherwise {@code null}.
     */
    @Nullable
    public CruxDataType[] getSpecificTypes() {
        // Returns the array held by GenericSpecificLookup, not a copy, so callers must not modify
        // it. Elements come in the order given to add, e.g. ELEVATION gives BAROM, GPS, then
        // ROUTE. Non-generic types give null, not an empty array.
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.get(this);
    }

    //
    // Misc
    //

    public boolean isAccum() {
        // True only for the twelve accum types paired in RateAccumLookup. Types that allow ACCUM
        // but have no rate, such as ASCENT or TIZ_HR1, return false.
        return RATE_ACCUM_LOOKUP.accumToRate.containsKey(this);
    }

    /**
     * @return {@code true} if this type is cadence
     */
    public boolean isCadence() {
        return this == CADENCE || this == CADENCE_BIKE || this == CADENCE_RUN;
    }

    public boolean isElevation() {
        return this == ELEVATION || this == ELEVATION_BAROM || this == ELEVATION_GPS;
    }

    /**
     * @return {@code true} if this is a generic type with corresponding specific data types.
     */
    public boolean isGeneric() {
        // A type can be both generic and rate. CADENCE is generic over CADENCE_BIKE and
        // CADENCE_RUN and also the rate for REVS.
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.containsKey(this);
    }

    public boolean isPower() {
        return this == POWER || this == POWER_BIKE || this == POWER_BIKE_PERCENT_FTP;
    }

    public boolean isRate() {
        // Membership in RateAccumLookup only, e.g. HEARTRATE is a rate and HEARTRATE_PERC is not.
        return RATE_ACCUM_LOOKUP.rateToAccum.containsKey(this);
    }

    public boolean isRevs() {
        return this == REVS || this == CRANK_REVS || this == RUN_STRIDES;
    }

    /**
     * @return {@code true} if this type is work or biking work
     */
    public boolean isWork() {
        return this == WORK || this == WORK_BIKE;
    }

    public boolean isSpeed() {
        return this == SPEED || this == SPEED_BIKE || this == SPEED_GPS || this == SPEED_RUN;
    }

    /**
     * Tells which aggregations can be derived for this type. Every constant must have a case,
     * since an unlisted one reaches the default branch, which logs an assertion with its name and
     * returns false.
     */
    public boolean supportsAvgType(@NonNull CruxAvgType avg) {
        switch (this) {
            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return false; // avg not supported

            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case KICKR_MODE:
                return false; // not supported

            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
                return false; // not supported

            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
                return false; // not supported

            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
                return false; // not supported

            case HEARTRATE_ZONE:
            case BB_ZONE:
            case PWR_ZONE:
            case SPD_ZONE:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
            case GEAR_COUNT_FRONT:
            case GEAR_COUNT_REAR:
            case GEAR_INDEX_FRONT:
            case GEAR_INDEX_REAR:
                return avg == CruxAvgType.LAST;

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
                return avg == CruxAvgType.ACCUM;

            case SEGMENT_DURATION_ACTIVE:
                return avg == CruxAvgType.ACCUM;

            case ASCENT:
            case DESCENT:
            case ASCENT_BAROM:
            case DESCENT_BAROM:
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                return avg == CruxAvgType.ACCUM;

            // This group is exactly the accum types of RateAccumLookup, and they are the only
            // types that also allow ACCUM_OVER_TIME.
            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case WORK:
            case WORK_BIKE:
            case CALORIES:
            case HEART_BEATS:
            case NIKE_FUEL:
            case CRANK_REVS:
            case RUN_STRIDES:
            case REVS:
                return avg == CruxAvgType.ACCUM || avg == CruxAvgType.ACCUM_OVER_TIME;

            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:
            case TEMPERATURE:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:
                return avg == CruxAvgType.AVG || avg == CruxAvgType.MIN || avg == CruxAvgType.MAX ||
                        avg == CruxAvgType.LAST;


            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case GAP:
            case POWER:
            case POWER_BIKE:
            case POWER_TO_WEIGHT:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case TORQUE_BIKE:
            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
            case PRESSURE_BAROM:
            case CALORIE_RATE:
            case HEARTRATE:
            case HEARTRATE_PERC:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case NIKE_FUEL_RATE:
                return avg == CruxAvgType.AVG || avg == CruxAvgType.MIN || avg == CruxAvgType.MAX ||
                        avg == CruxAvgType.LAST;

            case VERT_SPEED:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_GPS:
            case VERT_SPEED_ROUTE:
                return false; // not supported

            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
                return avg == CruxAvgType.AVG || avg == CruxAvgType.MIN || avg == CruxAvgType.MAX ||
                        avg == CruxAvgType.LAST;

            case RELATIVE_EFFORT:
            case POWER_BIKE_VI:
            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
                return avg == CruxAvgType.LAST;

            // Positions and timestamps keep only their first and last samples, e.g. start and end
            // point. Averages and extremes are not offered.
            case LAT:
            case LAT_GPS:
            case LAT_ROUTE:
            case LON:
            case LON_GPS:
            case LON_ROUTE:
            case TIME:
                return avg == CruxAvgType.FIRST || avg == CruxAvgType.LAST;

            case LAP_INDEX:
            case INTERVAL_INDEX:
                return avg == CruxAvgType.LAST;

            case WORKOUT_TYPE:
                return avg == CruxAvgType.FIRST || avg == CruxAvgType.LAST;

            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
                return avg == CruxAvgType.ACCUM;

            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_COUNT:
            case PLAN_INTERVAL_INDEX:
                return false;

            // These values are already windowed, so only their extremes over a span are offered
            // (e.g. the maximum of POWER_20M), never AVG or LAST.
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return avg == CruxAvgType.MIN || avg == CruxAvgType.MAX;

            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:
                return avg == CruxAvgType.LAST;

            default:
                // Reached only by a constant missing from the cases above; every aggregation is
                // then reported as unsupported.
                Logger.assert_(name());
                return false;
        }
    }

    /**
     * @return {@code true} if this data type has an instant value
     */
    public boolean supportsInstant() {
        // Tells whether a current value exists, as opposed to only aggregates. Totals, zones,
        // time-in-zone, indexes and gear values return false. As in supportsAvgType, every
        // constant must be listed or the default branch asserts.
        switch (this) {
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
            case PLAN_INTERVAL_COUNT:
            case PLAN_INTERVAL_INDEX:
                return true;

            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return true;

            case HEARTRATE_ZONE:
            case HEART_BEATS:
            case ASCENT:
            case ASCENT_BAROM:
            case ASCENT_GPS:
            case ASCENT_ROUTE:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BB_ZONE:
            case CALORIES:
            case CRANK_REVS:
            case RUN_STRIDES:
            case REVS:
            case DESCENT:
            case DESCENT_BAROM:
            case DESCENT_GPS:
            case DESCENT_ROUTE:
            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case WORK:
            case WORK_BIKE:
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
            case NIKE_FUEL:
            case PWR_ZONE:
            case RELATIVE_EFFORT:
            case POWER_BIKE_VI:
            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case SPD_ZONE:
                return false;

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return true;

            case KICKR_ERG:
            case KICKR_LVL:
            case KICKR_RES:
            case KICKR_MODE:
                return true;

            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
                return true;

            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
                return true;

            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
                return true;

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
                return false;

            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case LAT:
            case LAT_GPS:
            case LAT_ROUTE:
            case LON:
            case LON_GPS:
            case LON_ROUTE:
            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:
            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case GAP:
            case SPEED_RUN:
            case TEMPERATURE:
            case POWER:
            case POWER_BIKE:
            case POWER_TO_WEIGHT:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:
            case TORQUE_BIKE:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
            case CALORIE_RATE:
            case HEARTRATE:
            case HEARTRATE_PERC:
            case NIKE_FUEL_RATE:
            case PRESSURE_BAROM:
            case TIME:
            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
                return true;

            case GEAR_INDEX_REAR:
            case GEAR_INDEX_FRONT:
            case GEAR_COUNT_REAR:
            case GEAR_COUNT_FRONT:
                return false;

            case VERT_SPEED:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_GPS:
            case VERT_SPEED_ROUTE:
                return true;

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:
            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:
                return true;

            case WORKOUT_TYPE:
                return true;

            default:
                // Reached only by a constant missing from the cases above.
                Logger.assert_(this);
                return false;
        }
    }

    // HELPERS /////////////////////////////////////////////////////////////////

    private final int code;

    /**
     * Maps wire code to constant. SparseArray gives null for a missing key, which is how fromCode
     * reports an unknown code. Code 0 (CADENCE_BIKE) is an ordinary key here.
     */
    private static final SparseArray<CruxDataType> CODE_LOOKUP = new SparseArray<>();

    CruxDataType(int code) {
        this.code = code;
    }

    static {
        // Static initializers run in source order, so this loop must stay below both VALUES and
        // CODE_LOOKUP. A repeated code throws here and fails class initialization, which makes the
        // whole enum unusable. Without the check, fromCode would quietly return whichever constant
        // with that code was registered last.
        for (CruxDataType v : VALUES) {
            if (CODE_LOOKUP.get(v.code) != null)
                throw new AssertionError("Non unique code " + v.code);

            CODE_LOOKUP.put(v.code, v);
        }
    }

    /**
     * Reads a code written by encode. Unlike fromCode, an unknown code throws EnumDecodingError
     * instead of giving null. For example, 255 matches no constant.
     */
    public static CruxDataType decode(@NonNull Decoder d) throws Decoder.EnumDecodingError {
        int stdDataTypeCode = d.uint16();
        CruxDataType cruxDataType = fromCode(stdDataTypeCode);
        if (cruxDataType == null)
            throw new Decoder.EnumDecodingError("CruxDataType", stdDataTypeCode);
        else
            return cruxDataType;
    }

    /**
     * Returns null for any code without a constant, including negatives and every value above 199.
     */
    @Nullable
    public static CruxDataType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    // BURN BURST /////////////////////////////////////////////////////////////////

    @NonNull
    public static CruxDataType getBbZone(int zoneIndex) {
        // zoneIndex is zero-based: 0 gives TIZ_HR_BURN and 1 gives TIZ_HR_BURST. Any other index
        // logs an assertion and returns TIZ_HR_BURN instead of throwing, so the result is never
        // null.
        switch (zoneIndex) {
            case 0:
                return TIZ_HR_BURN;
            case 1:
                return TIZ_HR_BURST;
            default:
                Logger.assert_(zoneIndex + "");
                return TIZ_HR_BURN;
        }
    }

    // HEART RATE /////////////////////////////////////////////////////////////////

    @NonNull
    public static CruxDataType getHrZone(int zoneIndex) {
        // Zero-based: 0 gives TIZ_HR1 and 4 gives TIZ_HR5. Out-of-range input such as 5 or -1 logs
        // an assertion and returns TIZ_HR1.
        switch (zoneIndex) {
            case 0:
                return TIZ_HR1;
            case 1:
                return TIZ_HR2;
            case 2:
                return TIZ_HR3;
            case 3:
                return TIZ_HR4;
            case 4:
                return TIZ_HR5;
            default:
                Logger.assert_(zoneIndex + "");
                return TIZ_HR1;
        }
    }

    // POWER /////////////////////////////////////////////////////////////////

    @NonNull
    public static CruxDataType getPwrZone(int zoneIndex) {
        // Zero-based over eight zones: 0 gives TIZ_PWR1 and 7 gives TIZ_PWR8. Any other index logs
        // an assertion and returns TIZ_PWR1.
        switch (zoneIndex) {
            case 0:
                return TIZ_PWR1;
            case 1:
                return TIZ_PWR2;
            case 2:
                return TIZ_PWR3;
            case 3:
                return TIZ_PWR4;
            case 4:
                return TIZ_PWR5;
            case 5:
                return TIZ_PWR6;
            case 6:
                return TIZ_PWR7;
            case 7:
                return TIZ_PWR8;
            default:
                Logger.assert_(zoneIndex + "");
                return TIZ_PWR1;
        }
    }

    // RATE ACCUM

    private static class RateAccumLookup {
        /**
         * Each pair is stored in both directions, so the relation must stay one-to-one. A second
         * add that reuses a rate or an accum overwrites one map and leaves a stale entry in the
         * other.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> rateToAccum = new EnumMap<>(CruxDataType.class);

        @NonNull
        final Map<CruxDataType, CruxDataType> accumToRate = new EnumMap<>(CruxDataType.class);

        RateAccumLookup() {
            add(CADENCE, REVS);
            add(CADENCE_BIKE, CRANK_REVS);
            add(CADENCE_RUN, RUN_STRIDES);
            add(CALORIE_RATE, CALORIES);
            add(HEARTRATE, HEART_BEATS);
            add(NIKE_FUEL_RATE, NIKE_FUEL);
            add(POWER, WORK);
            add(POWER_BIKE, WORK_BIKE);
            add(SPEED, DISTANCE);
            add(SPEED_BIKE, DISTANCE_BIKE);
            add(SPEED_GPS, DISTANCE_GPS);
            add(SPEED_RUN, DISTANCE_RUN);
        }

        void add(CruxDataType rate, CruxDataType accum) {
            rateToAccum.put(rate, accum);
            accumToRate.put(accum, rate);
        }
    }

    /**
     * Created during class initialization after all constants, so the constants the constructor
     * adds are already set.
     */
    @NonNull
    private static final RateAccumLookup RATE_ACCUM_LOOKUP = new RateAccumLookup();

    // GENERIC SPECIFIC

    private static class GenericSpecificLookup {
        /**
         * A specific type must appear under only one generic. specificToGeneric keeps the last
         * add, while the earlier generic's array would still list it.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType[]> genericToSpecific = new EnumMap<>(CruxDataType.class);

        @NonNull
        final Map<CruxDataType, CruxDataType> specificToGeneric = new EnumMap<>(CruxDataType.class);

        GenericSpecificLookup() {
            add(CADENCE, CADENCE_BIKE, CADENCE_RUN);
            add(REVS, CRANK_REVS, RUN_STRIDES);
            add(POWER, POWER_BIKE);
            add(WORK, WORK_BIKE);
            add(SPEED, SPEED_BIKE, SPEED_GPS, SPEED_RUN);
            add(DISTANCE, DISTANCE_BIKE, DISTANCE_GPS, DISTANCE_RUN);
            add(ASCENT, ASCENT_BAROM, ASCENT_GPS, ASCENT_ROUTE);
            add(DESCENT, DESCENT_BAROM, DESCENT_GPS, DESCENT_ROUTE);
            add(ELEVATION, ELEVATION_BAROM, ELEVATION_GPS, ELEVATION_ROUTE);
            add(GRADE, GRADE_BAROM, GRADE_GPS, GRADE_ROUTE);
            add(VERT_SPEED, VERT_SPEED_BAROM, VERT_SPEED_GPS, VERT_SPEED_ROUTE);
            add(LAT, LAT_GPS, LAT_ROUTE);
            add(LON, LON_GPS, LON_ROUTE);
            add(HOR_ACC, HOR_ACC_GPS, HOR_ACC_ROUTE);
            add(HEADING, HEADING_GPS, HEADING_ROUTE);
        }

        /**
         * Stores the varargs array itself, so its order is the order getSpecificTypes returns.
         */
        void add(@NonNull CruxDataType generic, @NonNull CruxDataType... specifics) {
            genericToSpecific.put(generic, specifics);
            for (CruxDataType specific : specifics) {
                specificToGeneric.put(specific, generic);
            }
        }
    }

    @NonNull
    private static final GenericSpecificLookup GENERIC_SPECIFIC_LOOKUP = new GenericSpecificLookup();

}
