/*
 * Describes which value to read: a data type plus an optional averaging kind, period, compare kind
 * and units, held in final fields. Static factories build the common shapes (instant, over the
 * workout, over the current or an indexed lap, total), and the constants cover frequent cases.
 * Only instant(CruxDataType), and the segment helpers that call it, reuse one object per data type
 * from an EnumMap cache; the other factories allocate on each call. equals and hashCode cover all
 * five fields, so definitions built by different factories can stand in for each other as map
 * keys.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

public final class CruxDefn {

    // Cache of instant CruxDefns, populated by instant()
    @NonNull
    private final static Map<CruxDataType, CruxDefn> INSTANTS = new EnumMap<>(CruxDataType.class);

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // STD CruxDefn's
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static final CruxDefn ELEVATION = CruxDefn.current(CruxDataType.ELEVATION);

    @NonNull
    public final static CruxDefn DISTANCE = CruxDefn.accumOverWorkout(CruxDataType.DISTANCE);

    @NonNull
    public final static CruxDefn DURATION_ACTIVE = CruxDefn.accumOverWorkout(CruxDataType.DURATION_ACTIVE);

    /**
     * This constant and those built the same way come from the caching instant(), so each is the
     * very object that later instant calls return for its type. ELEVATION above uses current() and
     * is a separate but equal object. Because instant() reads INSTANTS while these constants
     * initialize, INSTANTS must stay declared before them.
     */
    @NonNull
    public static final CruxDefn SPEED_BIKE = CruxDefn.instant(CruxDataType.SPEED_BIKE);

    @NonNull
    public static final CruxDefn SPEED_GPS = CruxDefn.instant(CruxDataType.SPEED_GPS);

    @NonNull
    public static final CruxDefn SPEED_RUN = CruxDefn.instant(CruxDataType.SPEED_RUN);

    @NonNull
    public final static CruxDefn SPEED = CruxDefn.instant(CruxDataType.SPEED);

    @NonNull
    public final static CruxDefn ELEVATION_BAROM = CruxDefn.instant(CruxDataType.ELEVATION_BAROM);

    @NonNull
    public final static CruxDefn ELEVATION_GPS = CruxDefn.instant(CruxDataType.ELEVATION_GPS);

    @NonNull
    public final static CruxDefn ELEVATION_ROUTE =
            CruxDefn.instant(CruxDataType.ELEVATION_ROUTE);

    @NonNull
    public final static CruxDefn GRADE_BAROM = CruxDefn.instant(CruxDataType.GRADE_BAROM);

    @NonNull
    public final static CruxDefn GRADE_GPS = CruxDefn.instant(CruxDataType.GRADE_GPS);

    @NonNull
    public final static CruxDefn GRADE_ROUTE = CruxDefn.instant(CruxDataType.GRADE_ROUTE);

    @NonNull
    public final static CruxDefn GRADE = CruxDefn.instant(CruxDataType.GRADE);

    @NonNull
    public static final CruxDefn CADENCE_BIKE = CruxDefn.instant(CruxDataType.CADENCE_BIKE);

    @NonNull
    public static final CruxDefn CADENCE_RUN = CruxDefn.instant(CruxDataType.CADENCE_RUN);

    @NonNull
    public static final CruxDefn CADENCE = CruxDefn.instant(CruxDataType.CADENCE);

    @NonNull
    public final static CruxDefn POWER_BIKE = CruxDefn.instant(CruxDataType.POWER_BIKE);

    @NonNull
    public final static CruxDefn POWER = CruxDefn.instant(CruxDataType.POWER);

    /**
     * The data type here is WORK_BIKE, not POWER_BIKE, reduced with ACCUM_OVER_TIME over the
     * workout, so getCruxDataType on this constant returns WORK_BIKE.
     */
    @NonNull
    public final static CruxDefn POWER_BIKE_AVG =
            CruxDefn.overWorkout(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);

    /**
     * Takes the LAST value of POWER_BIKE_NP over the workout rather than averaging it.
     */
    @NonNull
    public final static CruxDefn POWER_BIKE_NP =
            CruxDefn.overWorkout(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);

    @NonNull
    public static final CruxDefn LAT_GPS = CruxDefn.instant(CruxDataType.LAT_GPS);

    @NonNull
    public static final CruxDefn LAT_ROUTE = CruxDefn.instant(CruxDataType.LAT_ROUTE);

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // STD CruxDefn's - Plan related
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static final CruxDefn PLAN_INTERVAL_COUNT =
            CruxDefn.instant(CruxDataType.PLAN_INTERVAL_COUNT);

    @NonNull
    public static final CruxDefn PLAN_INTERVAL_INDEX =
            CruxDefn.instant(CruxDataType.PLAN_INTERVAL_INDEX);

    @NonNull
    public static final CruxDefn PLAN_TARGET_POWER_HI =
            CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_HI);

    @NonNull
    public static final CruxDefn PLAN_TARGET_POWER_LO =
            CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_LO);

    @NonNull
    public static final CruxDefn PLAN_TARGET_CADENCE_LO =
            CruxDefn.instant(CruxDataType.PLAN_TARGET_CADENCE_LO);

    @NonNull
    public static final CruxDefn PLAN_TARGET_HEARTRATE_LO =
            CruxDefn.instant(CruxDataType.PLAN_TARGET_HEARTRATE_LO);

    @NonNull
    public static final CruxDefn PLAN_INTERVAL_DURATION_REMAINING =
            CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING);

    @NonNull
    public static final CruxDefn PLAN_INTERVAL_DISTANCE_REMAINING =
            CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DISTANCE_REMAINING);

    @NonNull
    public static final CruxDefn PLAN_WORKOUT_DISTANCE_REMAINING =
            CruxDefn.instant(CruxDataType.PLAN_WORKOUT_DISTANCE_REMAINING);

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // STD CruxDefn's - KICKR
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public static final CruxDefn KICKR_ERG = CruxDefn.instant(CruxDataType.KICKR_ERG);

    @NonNull
    public static final CruxDefn KICKR_LVL = CruxDefn.instant(CruxDataType.KICKR_LVL);

    @NonNull
    public static final CruxDefn KICKR_MODE = CruxDefn.instant(CruxDataType.KICKR_MODE);

    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private final CruxDataCompareType mCompareType;

    /**
     * The only field that is never null; hashCode calls hashCode on it directly.
     */
    @NonNull
    private final CruxDataType mCruxDataType;

    /**
     * Null marks an instant definition (see isInstant), even when a period or units are set, as
     * overLap(dt, units) does.
     */
    @Nullable
    private final CruxAvgType mCruxAvgType;

    /**
     * Null for definitions from current and the instant factories; otherwise WORKOUT, CURRENT_LAP,
     * TOTAL or a LAP period with an index.
     */
    @Nullable
    private final CruxPeriodDefn mPeriod;

    /**
     * Boxed so that null means no units were given; equals compares it by value.
     */
    @Nullable
    private final Integer mUnits;

    /**
     * Stores the arguments exactly as given, without combining or checking them, so any mix of the
     * nullable parts is accepted.
     */
    public CruxDefn(@NonNull CruxDataType cruxDataType,
            @Nullable CruxDataCompareType compareType, @Nullable CruxAvgType cruxAvgType,
            @Nullable CruxPeriodDefn period, @Nullable Integer units) {
        mCruxDataType = cruxDataType;
        mCompareType = compareType;
        mCruxAvgType = cruxAvgType;
        mPeriod = period;
        mUnits = units;
    }

    /**
     * Keeps the averaging kind, compare kind, period and units and replaces only the data type.
     * The result is always a new object, even for an instant, so it is never the cached instance
     * from instant(), though it is equal to it.
     */
    public CruxDefn copy(@NonNull CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, mCompareType, mCruxAvgType, mPeriod, mUnits);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CruxDefn cruxDefn = (CruxDefn) o;

        // The three enum fields compare by identity; period and units below fall back to null-safe
        // equals.
        if (mCruxAvgType != cruxDefn.mCruxAvgType) return false;
        if (mCompareType != cruxDefn.mCompareType) return false;
        if (mCruxDataType != cruxDefn.mCruxDataType) return false;
        if (mPeriod != null ? !mPeriod.equals(cruxDefn.mPeriod) : cruxDefn.mPeriod != null)
            return false;
        return mUnits != null ? mUnits.equals(cruxDefn.mUnits) : cruxDefn.mUnits == null;

    }

    @Nullable
    public CruxDataCompareType getCompareType() {
        return mCompareType;
    }

    @Nullable
    public CruxAvgType getCruxAvgType() {
        return mCruxAvgType;
    }

    @NonNull
    public CruxDataType getCruxDataType() {
        return mCruxDataType;
    }

    @Nullable
    public CruxPeriodDefn getPeriod() {
        return mPeriod;
    }

    /**
     * Returns the same field as getPeriod.
     */
    @Nullable
    public CruxPeriodDefn getStdPeriodDefn() {
        return mPeriod;
    }

    @Nullable
    public Integer getUnits() {
        return mUnits;
    }

    /**
     * Mixes the same five fields as equals with multiplier 31, and null fields add 0, which keeps
     * equal objects on equal hashes. For instant(dt) the steps give 0, 0, h, 31h, 961h, where h is
     * dt.hashCode().
     */
    @Override
    public int hashCode() {
        int result = mCruxAvgType != null ? mCruxAvgType.hashCode() : 0;
        result = 31 * result + (mCompareType != null ? mCompareType.hashCode() : 0);
        result = 31 * result + mCruxDataType.hashCode();
        result = 31 * result + (mPeriod != null ? mPeriod.hashCode() : 0);
        result = 31 * result + (mUnits != null ? mUnits.hashCode() : 0);
        return result;
    }

    /**
     * Depends only on the averaging kind, so overLap(dt, units), which sets CURRENT_LAP but no
     * averaging kind, still counts as instant.
     */
    public boolean isInstant() {
        return mCruxAvgType == null;
    }

    /**
     * The period is printed only next to an averaging kind. So instant(dt, 5) prints "CruxDefn [dt
     * units:5]", and overLap(dt, units) hides its CURRENT_LAP period.
     */
    @Override
    public String toString() {
        String str = "CruxDefn [" + mCruxDataType;

        if (mCruxAvgType != null) {
            str += " " + mCruxAvgType + " " + mPeriod;
        }

        if (mCompareType != null) {
            str += " compare:" + mCompareType;
        }

        if (mUnits != null) {
            str += " units:" + mUnits;
        }

        str += "]";

        return str;
    }

    public static CruxDefn accumOverWorkout(@NonNull CruxDataType dt) {
        return new CruxDefn(dt, null, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT, null);
    }

    /**
     * Same as the overload above, except that the given units are stored.
     */
    public static CruxDefn accumOverWorkout(@NonNull CruxDataType dt, int units) {
        return new CruxDefn(dt, null, CruxAvgType.ACCUM, CruxPeriodDefn.WORKOUT, units);
    }

    /**
     * Sums DURATION_ACTIVE over the given period; the two helpers below fix that period to the
     * current lap or the workout.
     */
    public static CruxDefn activeTime(@NonNull CruxPeriodDefn pd) {
        return overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, pd);
    }

    public static CruxDefn activeTimeCurrentLap() {
        return overLap(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    public static CruxDefn activeTimeWorkout() {
        return overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    /**
     * Allocates on every call, unlike instant(dt), but the result equals the cached instance for
     * the same type.
     */
    public static CruxDefn current(@NonNull CruxDataType dt) {
        return new CruxDefn(dt, null, null, null, null);
    }

    public static CruxDefn currentWithCompare(@NonNull CruxDataType dt,
            @NonNull CruxDataCompareType ct) {
        return new CruxDefn(dt, ct, null, null, null);
    }

    /**
     * Not cached: a compare kind makes it unequal to the plain instant of the same type.
     */
    public static CruxDefn instant(@NonNull CruxDataType dt, @NonNull CruxDataCompareType ct) {
        return currentWithCompare(dt, ct);
    }

    /**
     * Returns the cached object for the type, creating and storing it on the first request. Both
     * the constants above and the segment helpers below obtain their instances here.
     */
    @NonNull
    public static CruxDefn instant(@NonNull CruxDataType cruxDataType) {
        CruxDefn cruxDefn = INSTANTS.get(cruxDataType);
        if (cruxDefn == null) {
            cruxDefn = new CruxDefn(cruxDataType, null, null, null, null);
            INSTANTS.put(cruxDataType, cruxDefn);
        }
        return cruxDefn;
    }

    /**
     * Not cached; the units make the result unequal to instant(dt).
     */
    public static CruxDefn instant(@NonNull CruxDataType dt, int units) {
        return new CruxDefn(dt, null, null, null, units);
    }

    /**
     * Both helpers fix the period to WORKOUT and differ only in the averaging kind, LAST or MAX.
     */
    public static CruxDefn lastWorkout(@NonNull CruxDataType dt) {
        return overPeriod(dt, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT);
    }

    public static CruxDefn maxWorkout(@NonNull CruxDataType dt) {
        return overPeriod(dt, CruxAvgType.MAX, CruxPeriodDefn.WORKOUT);
    }

    public static CruxDefn overCurrentLap(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        return overPeriod(dt, at, CruxPeriodDefn.CURRENT_LAP);
    }

    public static CruxDefn overLap(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        return overCurrentLap(dt, at);
    }

    /**
     * Sets CURRENT_LAP with units but no averaging kind, so isInstant() returns true for the
     * result and toString omits the period.
     */
    public static CruxDefn overLap(@NonNull CruxDataType dt, int units) {
        return new CruxDefn(dt, null, null, CruxPeriodDefn.CURRENT_LAP, units);
    }

    /**
     * Builds a new LAP period for the given index instead of CURRENT_LAP; the index is passed to
     * CruxPeriodDefn as is.
     */
    public static CruxDefn overLap(@NonNull CruxDataType dt, @NonNull CruxAvgType at,
            int lapIndex) {
        CruxPeriodDefn p = new CruxPeriodDefn(CruxPeriodType.LAP, lapIndex);
        return overPeriod(dt, at, p);
    }

    public static CruxDefn overPeriod(@NonNull CruxDataType dt, @NonNull CruxAvgType at,
            @NonNull CruxPeriodDefn pd) {
        return new CruxDefn(dt, null, at, pd, null);
    }

    /**
     * Same as the overload above, except that su is stored as the units.
     */
    public static CruxDefn overPeriod(@NonNull CruxDataType dt, @NonNull CruxAvgType at,
            @NonNull CruxPeriodDefn pd, int su) {
        return new CruxDefn(dt, null, at, pd, su);
    }

    public static CruxDefn overWorkout(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        return overPeriod(dt, at, CruxPeriodDefn.WORKOUT);
    }

    /**
     * Equal to overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.WORKOUT, stdUnits).
     */
    @NonNull
    public static CruxDefn overWorkout(@NonNull CruxDataType cruxDataType,
            @NonNull CruxAvgType cruxAvgType, int stdUnits) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.WORKOUT, stdUnits);
    }

    /**
     * These segment helpers go through the caching instant(), so repeated calls return the same
     * object.
     */
    public static CruxDefn segmentAheadBehindTime() {
        return instant(CruxDataType.SEGMENT_AHEAD_BEHIND_TIME);
    }

    @NonNull
    public static CruxDefn segmentDistanceRemaining() {
        return instant(CruxDataType.SEGMENT_DISTANCE_REMAINING);
    }

    public static CruxDefn segmentDurationActive() {
        return instant(CruxDataType.SEGMENT_DURATION_ACTIVE);
    }

    public static CruxDefn segmentDurationTarget() {
        return instant(CruxDataType.SEGMENT_DURATION_TARGET);
    }

    /**
     * Reads SEGMENT_DURATION_ESTIMATED; the data type name differs from the method name.
     */
    @NonNull
    public static CruxDefn segmentEstimatedTimeRemaining() {
        return instant(CruxDataType.SEGMENT_DURATION_ESTIMATED);
    }

    /**
     * Uses the TOTAL period with no units or compare kind.
     */
    public static CruxDefn total(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        return overPeriod(dt, at, CruxPeriodDefn.TOTAL);
    }

}
