/*
 * Fixes the catalogue of display fields. Each constant pairs a stored int code with a standard
 * CruxDefn built by one of three factories: instant (data type only), overPeriod (data type,
 * averager and period) or currentWithCompare (data type and a comparison). When the class loads,
 * the constants are cached in VALUES and indexed by code in a SparseArray, and loading fails if
 * two constants share a code. getCode and fromCode must round-trip for every constant. Codes now
 * run from 0 to 192 with no gaps.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The data fields a display page can show. Each field has a code, which CruxDisplayPage writes to
 * bytes and JSON, so an existing code must keep its value (a new field takes the next free code);
 * and a standard CruxDefn, the data type, averager and period the field shows. A field that shows
 * a pair (torque effectiveness, gears, a plan target) names the left value, the rear gear or the
 * target's low bound. CruxDefnCategory groups the fields.
 */
public enum CruxDefnType {

    /**
     * This group shows the usual naming: a bare name is instant, _AVG and _MAX are over WORKOUT,
     * _LAP_ is over CURRENT_LAP and _LAST_LAP_ is over LAST_LAP. There are exceptions, such as
     * DURATION_ACTIVE_LAST over LAST_LAP, so read the CruxDefn rather than the name.
     */
    HEARTRATE(0, CruxDefn.instant(CruxDataType.HEARTRATE)),
    HEARTRATE_AVG(1, CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    HEARTRATE_LAP_AVG(2, CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    HEARTRATE_LAST_LAP_AVG(3, CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    HEARTRATE_MAX(4, CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    HEARTRATE_LAP_MAX(5, CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    HEARTRATE_PERC(6, CruxDefn.instant(CruxDataType.HEARTRATE_PERC)),
    HEARTRATE_ZONE(7, CruxDefn.instant(CruxDataType.HEARTRATE_ZONE)),
    /**
     * HEARTRATE_TIZ_VISUAL has the same standard CruxDefn as HEARTRATE_ZONE, and the two differ
     * only in code and constant. Anything that shows them differently must therefore switch on the
     * CruxDefnType, not on getStdDefn. The same holds for POWER_TIZ_VISUAL and POWER_ZONE.
     */
    HEARTRATE_TIZ_VISUAL(8, CruxDefn.instant(CruxDataType.HEARTRATE_ZONE)),
    /**
     * ACCUM over WORKOUT is also how DISTANCE, ASCENT, DESCENT, DURATION_TOTAL, DURATION_ACTIVE,
     * DURATION_PAUSED and all the TIZ fields are defined.
     */
    CALORIES(9, CruxDefn.overPeriod(CruxDataType.CALORIES, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    CALORIE_RATE(10, CruxDefn.instant(CruxDataType.CALORIE_RATE)),
    CADENCE(11, CruxDefn.instant(CruxDataType.CADENCE)),
    CADENCE_AVG(12, CruxDefn.overPeriod(CruxDataType.CADENCE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    CADENCE_LAP_AVG(13, CruxDefn.overPeriod(CruxDataType.CADENCE, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    CADENCE_LAST_LAP_AVG(14, CruxDefn.overPeriod(CruxDataType.CADENCE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    CADENCE_MAX(15, CruxDefn.overPeriod(CruxDataType.CADENCE, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    CADENCE_LAP_MAX(16, CruxDefn.overPeriod(CruxDataType.CADENCE, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * No constant here is the instant CruxDataType.POWER. POWER appears only under averagers and
     * in the two compare fields, and the live power field is POWER_KICKR (code 44), which is built
     * on POWER_BIKE.
     */
    POWER_AVG(17, CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    POWER_LAP_AVG(18, CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_LAST_LAP_AVG(19, CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    POWER_MAX(20, CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_LAP_MAX(21, CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * The rolling power windows come in pairs: an instant value, then its MAX over WORKOUT. Their
     * codes are not in window-length order: 30s and 60s take 22 to 25, then come 03s, 05s and 20s,
     * then the minute windows 30m, 60m, 05m and 20m. Any ordering by window length must come from
     * the data type, not from the code.
     */
    POWER_30S(22, CruxDefn.instant(CruxDataType.POWER_30S)),
    POWER_30S_MAX(23, CruxDefn.overPeriod(CruxDataType.POWER_30S, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_60S(24, CruxDefn.instant(CruxDataType.POWER_60S)),
    POWER_60S_MAX(25, CruxDefn.overPeriod(CruxDataType.POWER_60S, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_03S(26, CruxDefn.instant(CruxDataType.POWER_03S)),
    POWER_03S_MAX(27, CruxDefn.overPeriod(CruxDataType.POWER_03S, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_05S(28, CruxDefn.instant(CruxDataType.POWER_05S)),
    POWER_05S_MAX(29, CruxDefn.overPeriod(CruxDataType.POWER_05S, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_20S(30, CruxDefn.instant(CruxDataType.POWER_20S)),
    POWER_20S_MAX(31, CruxDefn.overPeriod(CruxDataType.POWER_20S, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_30M(32, CruxDefn.instant(CruxDataType.POWER_30M)),
    POWER_30M_MAX(33, CruxDefn.overPeriod(CruxDataType.POWER_30M, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_60M(34, CruxDefn.instant(CruxDataType.POWER_60M)),
    POWER_60M_MAX(35, CruxDefn.overPeriod(CruxDataType.POWER_60M, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_05M(36, CruxDefn.instant(CruxDataType.POWER_05M)),
    POWER_05M_MAX(37, CruxDefn.overPeriod(CruxDataType.POWER_05M, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    POWER_20M(38, CruxDefn.instant(CruxDataType.POWER_20M)),
    POWER_20M_MAX(39, CruxDefn.overPeriod(CruxDataType.POWER_20M, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    /**
     * TSS and IF reduce the workout with LAST, where the sampled values above use AVG or MAX.
     */
    POWER_BIKE_TSS(40, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT)),
    POWER_BIKE_IF(41, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT)),
    /**
     * currentWithCompare takes a data type and a CruxDataCompareType instead of an averager and a
     * period. WORKOUT_AVG and LAP_AVG are the only comparisons used: here for POWER, and at codes
     * 119 and 120 for SPEED.
     */
    POWER_CMP_AVG(42, CruxDefn.currentWithCompare(CruxDataType.POWER, CruxDataCompareType.WORKOUT_AVG)),
    POWER_CMP_LAP_AVG(43, CruxDefn.currentWithCompare(CruxDataType.POWER, CruxDataCompareType.LAP_AVG)),
    POWER_KICKR(44, CruxDefn.instant(CruxDataType.POWER_BIKE)),
    POWER_ZONE(45, CruxDefn.instant(CruxDataType.PWR_ZONE)),
    POWER_TIZ_VISUAL(46, CruxDefn.instant(CruxDataType.PWR_ZONE)),
    POWER_TO_WEIGHT(47, CruxDefn.instant(CruxDataType.POWER_TO_WEIGHT)),
    POWER_TO_WEIGHT_AVG(48, CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    POWER_TO_WEIGHT_LAP_AVG(49, CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_TO_WEIGHT_LAST_LAP_AVG(50, CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    /**
     * NP has workout, current-lap and last-lap forms, all with LAST; codes 51, 52 and 53 differ
     * only in period.
     */
    POWER_BIKE_NP(51, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT)),
    POWER_BIKE_NP_LAP(52, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.CURRENT_LAP)),
    POWER_BIKE_NP_LAST_LAP(53, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.LAST_LAP)),
    POWER_BIKE_VI(54, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT)),
    /**
     * The torque-effectiveness and pedal-smoothness groups both follow the order instant, WORKOUT,
     * CURRENT_LAP, LAST_LAP, all with AVG. Smoothness uses the COMBINED data type and
     * effectiveness uses the LEFT one.
     */
    POWER_BIKE_TORQUE_EFFECTIVENESS(55, CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT)),
    POWER_BIKE_TORQUE_EFFECTIVENESS_AVG(56, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG(57, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG(58, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    POWER_BIKE_PEDAL_SMOOTHNESS(59, CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED)),
    POWER_BIKE_PEDAL_SMOOTHNESS_AVG(60, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG(61, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG(62, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    POWER_BIKE_LR_BALANCE(63, CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE)),
    POWER_BIKE_LR_BALANCE_AVG(64, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    POWER_BIKE_LR_BALANCE_LAP_AVG(65, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_BIKE_LR_BALANCE_LAST_LAP_AVG(66, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    TORQUE_BIKE(67, CruxDefn.instant(CruxDataType.TORQUE_BIKE)),
    TORQUE_BIKE_AVG(68, CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    TORQUE_BIKE_LAP_AVG(69, CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    TORQUE_BIKE_LAST_LAP_AVG(70, CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    /**
     * The windowed balance fields (71 to 74), the torque fields (76 to 79) and the %FTP fields (84
     * to 87) are all instant. Each window is its own data type, so their CruxDefn carries no
     * averager or period.
     */
    POWER_BIKE_LR_BALANCE_03S(71, CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE_03S)),
    POWER_BIKE_LR_BALANCE_05S(72, CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE_05S)),
    POWER_BIKE_LR_BALANCE_20S(73, CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE_20S)),
    POWER_BIKE_LR_BALANCE_30S(74, CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE_30S)),
    /**
     * The constant is named MECHANICAL_WORK_BIKE but its data type is WORK_BIKE; code 75 falls
     * between the balance and torque windows.
     */
    MECHANICAL_WORK_BIKE(75, CruxDefn.overPeriod(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TORQUE_BIKE_03S(76, CruxDefn.instant(CruxDataType.TORQUE_BIKE_03S)),
    TORQUE_BIKE_05S(77, CruxDefn.instant(CruxDataType.TORQUE_BIKE_05S)),
    TORQUE_BIKE_20S(78, CruxDefn.instant(CruxDataType.TORQUE_BIKE_20S)),
    TORQUE_BIKE_30S(79, CruxDefn.instant(CruxDataType.TORQUE_BIKE_30S)),
    POWER_BIKE_PERCENT_FTP(80, CruxDefn.instant(CruxDataType.POWER_BIKE_PERCENT_FTP)),
    POWER_BIKE_PERCENT_FTP_AVG(81, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    /**
     * POWER_BIKE_PERCENT_FTP_LAP and _LAST_LAP drop the _AVG suffix, yet they are AVG over
     * CURRENT_LAP and LAST_LAP, just as POWER_BIKE_PERCENT_FTP_AVG is AVG over WORKOUT.
     */
    POWER_BIKE_PERCENT_FTP_LAP(82, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    POWER_BIKE_PERCENT_FTP_LAST_LAP(83, CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    POWER_BIKE_03S_PERCENT_FTP(84, CruxDefn.instant(CruxDataType.POWER_BIKE_03S_PERCENT_FTP)),
    POWER_BIKE_05S_PERCENT_FTP(85, CruxDefn.instant(CruxDataType.POWER_BIKE_05S_PERCENT_FTP)),
    POWER_BIKE_20S_PERCENT_FTP(86, CruxDefn.instant(CruxDataType.POWER_BIKE_20S_PERCENT_FTP)),
    POWER_BIKE_30S_PERCENT_FTP(87, CruxDefn.instant(CruxDataType.POWER_BIKE_30S_PERCENT_FTP)),
    /**
     * All eight gear fields are instant. Six share GEAR_INDEX_REAR and two share GEAR_INDEX_FRONT,
     * so codes 88, 89, 90, 91, 94 and 95 have an identical standard CruxDefn. Whether a total, a
     * visual or a teeth ratio is shown depends on the constant, not on the definition; 88 and 90
     * differ only by code.
     */
    GEAR_SELECTION_NUMBER(88, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    GEAR_SELECTION_NUMBER_WITH_TOTAL(89, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    GEAR_SELECTION_NUMBER_REAR(90, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL(91, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    GEAR_SELECTION_NUMBER_FRONT(92, CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT)),
    GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL(93, CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT)),
    GEAR_SELECTION_NUMBER_VISUAL(94, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    GEAR_SELECTION_RATIO_NUMBER_OF_TEETH(95, CruxDefn.instant(CruxDataType.GEAR_INDEX_REAR)),
    /**
     * The MUSCLE_OXYGEN_ fields use the HEMOGLOBIN_ data types. Each has an instant form, then
     * MIN, AVG and MAX over WORKOUT, then the same three over CURRENT_LAP. Apart from
     * ELEVATION_MIN and TEMPERATURE_MIN, they are the only fields that use MIN.
     */
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION(96, CruxDefn.instant(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN(97, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG(98, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX(99, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN(100, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN, CruxPeriodDefn.CURRENT_LAP)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG(101, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX(102, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    MUSCLE_OXYGEN_SATURATED_PERCENT(103, CruxDefn.instant(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MIN(104, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_AVG(105, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MAX(106, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN(107, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN, CruxPeriodDefn.CURRENT_LAP)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG(108, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX(109, CruxDefn.overPeriod(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * Plan fields are all instant; the two _REMAINING fields map to the _DURATION_REMAINING data
     * types.
     */
    PLAN_WORKOUT_REMAINING(110, CruxDefn.instant(CruxDataType.PLAN_WORKOUT_DURATION_REMAINING)),
    PLAN_INTERVAL_COUNT(111, CruxDefn.instant(CruxDataType.PLAN_INTERVAL_COUNT)),
    PLAN_INTERVAL_REMAINING(112, CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING)),
    PLAN_TARGET_HEARTRATE(113, CruxDefn.instant(CruxDataType.PLAN_TARGET_HEARTRATE_LO)),
    PLAN_TARGET_CADENCE(114, CruxDefn.instant(CruxDataType.PLAN_TARGET_CADENCE_LO)),
    PLAN_TARGET_POWER(115, CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_LO)),
    /**
     * Only the front tyre's data type is named here.
     */
    TYRE_PRESSURE(116, CruxDefn.instant(CruxDataType.TYRE_PRESSURE_FRONT)),
    /**
     * In the speed group the codes are not in the same order as in the heart-rate group.
     * LAST_LAP_AVG (121) comes before LAP_AVG (122), and MAX (124) comes after LAP_MAX (123). A
     * field's position in its group says nothing about its period.
     */
    SPEED(117, CruxDefn.instant(CruxDataType.SPEED)),
    SPEED_AVG(118, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    SPEED_CMP_AVG(119, CruxDefn.currentWithCompare(CruxDataType.SPEED, CruxDataCompareType.WORKOUT_AVG)),
    SPEED_CMP_LAP_AVG(120, CruxDefn.currentWithCompare(CruxDataType.SPEED, CruxDataCompareType.LAP_AVG)),
    SPEED_LAST_LAP_AVG(121, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    SPEED_LAP_AVG(122, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    SPEED_LAP_MAX(123, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP)),
    SPEED_MAX(124, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    VERT_SPEED(125, CruxDefn.instant(CruxDataType.VERT_SPEED)),
    GRADE(126, CruxDefn.instant(CruxDataType.GRADE)),
    GRADE_AVG(127, CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    GRADE_LAP_AVG(128, CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    GRADE_LAST_LAP_AVG(129, CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    /**
     * TIME and START_TIME (142) share CruxDataType.TIME; START_TIME differs only in applying FIRST
     * over WORKOUT.
     */
    TIME(130, CruxDefn.instant(CruxDataType.TIME)),
    /**
     * SEGMENT_DURATION_ACTIVE is the only segment field with an averager (ACCUM over WORKOUT); the
     * other segment fields are instant.
     */
    SEGMENT_DURATION_ACTIVE(131, CruxDefn.overPeriod(CruxDataType.SEGMENT_DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    SEGMENT_AHEAD_BEHIND_TIME(132, CruxDefn.instant(CruxDataType.SEGMENT_AHEAD_BEHIND_TIME)),
    SEGMENT_DURATION_TARGET(133, CruxDefn.instant(CruxDataType.SEGMENT_DURATION_TARGET)),
    SEGMENT_DISTANCE_REMAINING(134, CruxDefn.instant(CruxDataType.SEGMENT_DISTANCE_REMAINING)),
    SEGMENT_DURATION_ESTIMATED(135, CruxDefn.instant(CruxDataType.SEGMENT_DURATION_ESTIMATED)),
    DURATION_PAUSED(136, CruxDefn.overPeriod(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    DURATION_ACTIVE(137, CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    DURATION_ACTIVE_LAST(138, CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)),
    DURATION_ACTIVE_LAP(139, CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * Best is not a single rule. DURATION_ACTIVE_BEST uses the LOWEST_LAP period, while
     * SPEED_BEST_AVG (182) uses HIGHEST_LAP. Both pick the lap through CruxPeriodDefn and compute
     * the value with ACCUM or AVG, not with MIN or MAX.
     */
    DURATION_ACTIVE_BEST(140, CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.LOWEST_LAP)),
    DURATION_TOTAL(141, CruxDefn.overPeriod(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    START_TIME(142, CruxDefn.overPeriod(CruxDataType.TIME, CruxAvgType.FIRST, CruxPeriodDefn.WORKOUT)),
    DISTANCE(143, CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    DISTANCE_LAST_LAP(144, CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)),
    DISTANCE_LAP(145, CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * LAP_NUMBER is built on the LAP_INDEX data type, so the two names differ.
     */
    LAP_NUMBER(146, CruxDefn.instant(CruxDataType.LAP_INDEX)),
    ASCENT(147, CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    ASCENT_LAST_LAP(148, CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)),
    ASCENT_LAP(149, CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LAP)),
    DESCENT(150, CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    DESCENT_LAST_LAP(151, CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP)),
    DESCENT_LAP(152, CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LAP)),
    /**
     * LAT, LON, HEADING_GPS and HOR_ACC_GPS are instant only; of the position fields, only
     * ELEVATION has MAX and MIN forms.
     */
    LAT(153, CruxDefn.instant(CruxDataType.LAT)),
    LON(154, CruxDefn.instant(CruxDataType.LON)),
    ELEVATION(155, CruxDefn.instant(CruxDataType.ELEVATION)),
    ELEVATION_MAX(156, CruxDefn.overPeriod(CruxDataType.ELEVATION, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    ELEVATION_MIN(157, CruxDefn.overPeriod(CruxDataType.ELEVATION, CruxAvgType.MIN, CruxPeriodDefn.WORKOUT)),
    HEADING_GPS(158, CruxDefn.instant(CruxDataType.HEADING_GPS)),
    WORKOUT_TYPE(159, CruxDefn.instant(CruxDataType.WORKOUT_TYPE)),
    HOR_ACC_GPS(160, CruxDefn.instant(CruxDataType.HOR_ACC_GPS)),
    TEMPERATURE(161, CruxDefn.instant(CruxDataType.TEMPERATURE)),
    TEMPERATURE_MAX(162, CruxDefn.overPeriod(CruxDataType.TEMPERATURE, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT)),
    TEMPERATURE_MIN(163, CruxDefn.overPeriod(CruxDataType.TEMPERATURE, CruxAvgType.MIN, CruxPeriodDefn.WORKOUT)),
    TEMPERATURE_AVG(164, CruxDefn.overPeriod(CruxDataType.TEMPERATURE, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    /**
     * There are five heart-rate zone totals and eight power zone totals, each ACCUM over WORKOUT.
     * Because codes are fixed, a further zone would take the next free code rather than follow
     * TIZ_PWR8's number.
     */
    TIZ_HR1(165, CruxDefn.overPeriod(CruxDataType.TIZ_HR1, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_HR2(166, CruxDefn.overPeriod(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_HR3(167, CruxDefn.overPeriod(CruxDataType.TIZ_HR3, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_HR4(168, CruxDefn.overPeriod(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_HR5(169, CruxDefn.overPeriod(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR1(170, CruxDefn.overPeriod(CruxDataType.TIZ_PWR1, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR2(171, CruxDefn.overPeriod(CruxDataType.TIZ_PWR2, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR3(172, CruxDefn.overPeriod(CruxDataType.TIZ_PWR3, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR4(173, CruxDefn.overPeriod(CruxDataType.TIZ_PWR4, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR5(174, CruxDefn.overPeriod(CruxDataType.TIZ_PWR5, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR6(175, CruxDefn.overPeriod(CruxDataType.TIZ_PWR6, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR7(176, CruxDefn.overPeriod(CruxDataType.TIZ_PWR7, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    TIZ_PWR8(177, CruxDefn.overPeriod(CruxDataType.TIZ_PWR8, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT)),
    ROUTE_TARGET_SPEED(178, CruxDefn.instant(CruxDataType.ROUTE_TARGET_SPEED)),
    ROUTE_TARGET_POWER(179, CruxDefn.instant(CruxDataType.ROUTE_TARGET_POWER)),
    ROUTE_DISTANCE_REMAINING(180, CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_REMAINING)),
    ROUTE_DISTANCE_NEXT_COURSE_POINT(181, CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_NEXT_COURSE_POINT)),
    /**
     * Declaration order follows code, not topic. SPEED_BEST_AVG, at 182, sits after the route
     * fields and away from the speed group at 117 to 124. A new field still takes the next free
     * number, 193.
     */
    SPEED_BEST_AVG(182, CruxDefn.overPeriod(CruxDataType.SPEED, CruxAvgType.AVG, CruxPeriodDefn.HIGHEST_LAP)),
    GAP(183, CruxDefn.instant(CruxDataType.GAP)),
    GAP_AVG(184, CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.WORKOUT)),
    GAP_LAP_AVG(185, CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.CURRENT_LAP)),
    GAP_LAST_LAP_AVG(186, CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP)),
    BATTERY_REMOTE(187, CruxDefn.instant(CruxDataType.BATTERY_REMOTE)),
    BATTERY_LOCAL(188, CruxDefn.instant(CruxDataType.BATTERY_LOCAL)),
    /**
     * The KICKR fields are instant, each with its own data type.
     */
    KICKR_LVL(189, CruxDefn.instant(CruxDataType.KICKR_LVL)),
    KICKR_ERG(190, CruxDefn.instant(CruxDataType.KICKR_ERG)),
    KICKR_RES(191, CruxDefn.instant(CruxDataType.KICKR_RES)),
    /**
     * RELATIVE_EFFORT uses LAST over WORKOUT, like TSS, IF, VI and workout NP.
     */
    RELATIVE_EFFORT(192, CruxDefn.overPeriod(CruxDataType.RELATIVE_EFFORT, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT));

    /**
     * Cached because values() returns a fresh array on every call. The static block reads it, so
     * it must be declared above that block.
     */
    @NonNull
    public static final CruxDefnType[] VALUES = values();

    /**
     * SparseArray from android.util maps int keys to constants without boxing. Like VALUES, it
     * must be declared above the static block, because static initializers run in textual order.
     */
    @NonNull
    private static final SparseArray<CruxDefnType> CODE_LOOKUP = new SparseArray<>();

    static {
        // This runs once at class initialization, after every constant has been built, since enum
        // constants are initialized before the other static fields. The constructor cannot do this
        // registration, because CODE_LOOKUP is still null while the constants are being
        // constructed.
        for (CruxDefnType v : VALUES) {
            // indexOfKey returns a negative value for a missing key, so a non-negative result
            // means an earlier constant already took this code. The AssertionError aborts class
            // initialization. A duplicate, such as a new constant given code 192 (already
            // RELATIVE_EFFORT's), therefore fails on the enum's first use instead of silently
            // overwriting the earlier entry in the lookup.
            if (CODE_LOOKUP.indexOfKey(v.code) >= 0) throw new AssertionError("Non unique code");
            CODE_LOOKUP.put(v.code, v);
        }
    }

    /**
     * This is the persisted identity of the field. Unlike ordinal(), it does not move when
     * constants are reordered or inserted.
     */
    private final int code;

    /**
     * Built once per constant when the class loads; getStdDefn returns this same object every
     * time.
     */
    @NonNull
    private final CruxDefn stdDefn;

    CruxDefnType(int code, @NonNull CruxDefn stdDefn) {
        this.code = code;
        this.stdDefn = stdDefn;
    }

    /**
     * Round-trips with fromCode: SPEED.getCode() is 117, and fromCode(117) returns SPEED.
     */
    public int getCode() {
        return code;
    }

    @NonNull
    public CruxDefn getStdDefn() {
        return stdDefn;
    }

    /**
     * @return null for a code no constant has
     */
    @Nullable
    public static CruxDefnType fromCode(int code) {
        // SparseArray.get returns null for an absent key, so fromCode(193) and fromCode(-1) both
        // return null. A caller reading stored codes must handle a field it does not know.
        return CODE_LOOKUP.get(code);
    }
}
