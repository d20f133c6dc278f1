/*
 * Maps each CruxDefnType value to one coarse category, so callers can tell which sensor or feature
 * a set of data definitions depends on. The whole mapping lives in the fromDefn switch. Both
 * contains and fromDefnArray go through that switch, so editing it changes all three results
 * together. Types listed as uncategorised and types not listed at all both map to NONE; an
 * unlisted type also has its name passed to Logger.assert_.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.util.EnumSet;
import java.util.Set;

// Useful for grouping CruxDefn's into categories
public enum CruxDefnCategory {
    HEART,
    CADENCE,
    POWER,
    GEAR_SELECTION,
    MUSCLE_OXYGEN,
    PLANNED_WORKOUT,
    TYRE_PRESSURE,
    /**
     * NONE is the catch-all result for types that are deliberately left without a category and
     * also for any type the switch does not list, so getting NONE does not prove a type was
     * mapped.
     */
    NONE;
    
    /**
     * True when fromDefn puts defn in this category. Because unlisted types fall through to NONE,
     * NONE.contains also returns true for any CruxDefnType value that is missing from the switch.
     */
    public boolean contains(@NonNull CruxDefnType defn) {
        return fromDefn(defn) == this;
    }

    /**
     * Collects the distinct categories of the given types. Several types in one category add it
     * only once, an empty input gives an empty set, and NONE appears if any input maps to it. For
     * example, {HEARTRATE, CALORIES, CADENCE_MAX} gives {HEART, CADENCE}, iterated in the enum's
     * declaration order.
     */
    @NonNull
    public static Set<CruxDefnCategory> fromDefnArray(@NonNull Set<CruxDefnType> defns) {
        Set<CruxDefnCategory> cats = EnumSet.noneOf(CruxDefnCategory.class);
        assert (cats != null);

        for (CruxDefnType defn : defns) {
            CruxDefnCategory cat = fromDefn(defn);
            cats.add(cat);
        }

        return cats;
    }

    /**
     * Returns the category for one type using only the case labels below. For example, CALORIES
     * and CALORIE_RATE count as HEART, POWER_KICKR and TORQUE_BIKE count as POWER, and the
     * PLAN_TARGET_* types go to PLANNED_WORKOUT rather than to the category of the quantity they
     * target.
     */
    @NonNull
    public static CruxDefnCategory fromDefn(@NonNull CruxDefnType defn) {
        // Consecutive case labels fall through to the next return, so each block of labels shares
        // the single return that ends it; a return inserted mid-block would split that group in
        // two.
        switch (defn) {
            case HEARTRATE:
            case HEARTRATE_AVG:
            case HEARTRATE_LAP_AVG:
            case HEARTRATE_LAST_LAP_AVG:
            case HEARTRATE_MAX:
            case HEARTRATE_LAP_MAX:
            case HEARTRATE_PERC:
            case HEARTRATE_ZONE:
            case HEARTRATE_TIZ_VISUAL:
            // Calorie values are grouped with heart rate here, so a HEART check also covers them.
            case CALORIES:
            case CALORIE_RATE:
                return HEART;

            case CADENCE:
            case CADENCE_AVG:
            case CADENCE_LAP_AVG:
            case CADENCE_LAST_LAP_AVG:
            case CADENCE_MAX:
            case CADENCE_LAP_MAX:
                return CADENCE;

            case POWER_AVG:
            case POWER_LAP_AVG:
            case POWER_LAST_LAP_AVG:
            case POWER_MAX:
            case POWER_LAP_MAX:
            case POWER_30S:
            case POWER_30S_MAX:
            case POWER_60S:
            case POWER_60S_MAX:
            case POWER_03S:
            case POWER_03S_MAX:
            case POWER_05S:
            case POWER_05S_MAX:
            case POWER_20S:
            case POWER_20S_MAX:
            case POWER_30M:
            case POWER_30M_MAX:
            case POWER_60M:
            case POWER_60M_MAX:
            case POWER_05M:
            case POWER_05M_MAX:
            case POWER_20M:
            case POWER_20M_MAX:
            case POWER_BIKE_TSS:
            case POWER_BIKE_IF:
            case POWER_CMP_AVG:
            case POWER_CMP_LAP_AVG:
            case POWER_KICKR:
            case POWER_ZONE:
            case POWER_TIZ_VISUAL:
            case POWER_TO_WEIGHT:
            case POWER_TO_WEIGHT_AVG:
            case POWER_TO_WEIGHT_LAP_AVG:
            case POWER_TO_WEIGHT_LAST_LAP_AVG:
            case POWER_BIKE_NP:
            case POWER_BIKE_NP_LAP:
            case POWER_BIKE_NP_LAST_LAP:
            case POWER_BIKE_VI:
            case POWER_BIKE_TORQUE_EFFECTIVENESS:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS:
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_AVG:
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
            case TORQUE_BIKE:
            case TORQUE_BIKE_AVG:
            case TORQUE_BIKE_LAP_AVG:
            case TORQUE_BIKE_LAST_LAP_AVG:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            case MECHANICAL_WORK_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_PERCENT_FTP_AVG:
            case POWER_BIKE_PERCENT_FTP_LAP:
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
                return POWER;

            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_VISUAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                return GEAR_SELECTION;

            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
            case MUSCLE_OXYGEN_SATURATED_PERCENT:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                return MUSCLE_OXYGEN;

            // Planned-workout targets for heart rate, cadence and power are kept out of HEART,
            // CADENCE and POWER, so those category checks do not include them.
            case PLAN_WORKOUT_REMAINING:
            case PLAN_INTERVAL_COUNT:
            case PLAN_INTERVAL_REMAINING:
            case PLAN_TARGET_HEARTRATE:
            case PLAN_TARGET_CADENCE:
            case PLAN_TARGET_POWER:
                return PLANNED_WORKOUT;

            // TYRE_PRESSURE is the only type that maps to its category.
            case TYRE_PRESSURE:
                return TYRE_PRESSURE;

            // Speed, grade, time, distance, position, temperature, time-in-zone, route, battery,
            // trainer and effort types all fall through to the single return of NONE below. The
            // blank lines between these groups do not end a case group.
            case SPEED:
            case SPEED_AVG:
            case SPEED_CMP_AVG:
            case SPEED_CMP_LAP_AVG:
            case SPEED_LAST_LAP_AVG:
            case SPEED_LAP_AVG:
            case SPEED_LAP_MAX:
            case SPEED_MAX:
            case VERT_SPEED:
            case GRADE:
            case GRADE_AVG:
            case GRADE_LAP_AVG:
            case GRADE_LAST_LAP_AVG:

            case TIME:
            case SEGMENT_DURATION_ACTIVE:
            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DURATION_TARGET:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case DURATION_PAUSED:
            case DURATION_ACTIVE:
            case DURATION_ACTIVE_LAST:
            case DURATION_ACTIVE_LAP:
            case DURATION_ACTIVE_BEST:
            case DURATION_TOTAL:
            case START_TIME:
            case DISTANCE:
            case DISTANCE_LAST_LAP:
            case DISTANCE_LAP:
            case LAP_NUMBER:
            case ASCENT:
            case ASCENT_LAST_LAP:
            case ASCENT_LAP:
            case DESCENT:
            case DESCENT_LAST_LAP:
            case DESCENT_LAP:

            case LAT:
            case LON:
            case ELEVATION:
            case ELEVATION_MAX:
            case ELEVATION_MIN:
            case HEADING_GPS:
            case WORKOUT_TYPE:
            case HOR_ACC_GPS:
            case TEMPERATURE:
            case TEMPERATURE_MAX:
            case TEMPERATURE_MIN:
            case TEMPERATURE_AVG:

            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:

            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:

            case ROUTE_TARGET_SPEED:
            case ROUTE_TARGET_POWER:
            case ROUTE_DISTANCE_REMAINING:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:

            case SPEED_BEST_AVG:
            case GAP:
            case GAP_AVG:
            case GAP_LAP_AVG:
            case GAP_LAST_LAP_AVG:

            case BATTERY_REMOTE:
            case BATTERY_LOCAL:
            case KICKR_LVL:
            case KICKR_ERG:
            case KICKR_RES:

            case RELATIVE_EFFORT:
                return NONE;

            // Any CruxDefnType value not listed above reaches this branch, for example one newly
            // added to that enum. Its name is passed to Logger.assert_, and NONE is returned if
            // that call returns.
            default:
                Logger.assert_(defn.name());
                return NONE;
        }
    }
}
