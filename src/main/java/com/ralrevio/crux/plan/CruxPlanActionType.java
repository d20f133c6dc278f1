package com.ralrevio.crux.plan;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Type of values stored internally as doubles - time in seconds, distance in meters, pwr in Watts,
 * hr in bpm, etc.
 * 
 */
public enum CruxPlanActionType {

    /**
     * Special type that indicates no more actions.
     */
    NONE(0),

    /**
     * Displays the text value for {@link CruxPlanAction#getValueStr()} for the number of seconds
     * indicated by the {@link #MSG_DURATION_SEC} action (or the number of seconds that it takes to
     * read it aloud). Note: a message with 0 seconds could be used to time a feature.
     */
    MSG(0x01),

    /**
     * The workout should attempt to maintain the indicated ERG power level, or turn on and
     * connected PWR meter and attempt to hold the indicated power target.
     */
    ERG(0x02),

    /**
     * The workout should attempt to maintain the indicated resistance level, or turn on and
     * connected LEV (resistance) controller and attempt to hold the indicated level.
     */
    LEVEL(0x1F),

    /**
     * When should the action be executed?
     */
    SCHEDULED(0x03),

    /**
     * The name of the workout.
     */
    NAME(0x05),

    /**
     * The description of the workout.
     */
    DESCRIPTION(0x06),

    /**
     * The reason the workout ended.
     */
    EXIT(0x07),

    /**
     * The number of seconds that a message should be displayed. a message with 0 seconds could
     * indicate a haptic alert or audio sound.
     */
    MSG_DURATION_SEC(0x08),

    /**
     * The name of the interval.
     */
    INTERVAL_NAME(0x09),

    /**
     * The description of the interval.
     */
    INTERVAL_DESCRIPTION(0x0A),

    /**
     * Index of this intervals. First interval will have 1 as the value for this action, second will
     * have 2, and so on. If this intervals has sub-intervals, it will have a sub-value for each
     * sub-interval.
     * 
     * <pre>
     * {
     *  ...,
     *  { 0x1B, 2.0, 3.0, 0 },          the 2nd interval has 3 sub-intervals
     *  { 0x1B, 2.1, 1.0, 0 },          the 1st sub-interval of the the 2nd interval
     *  { 0x1B, 2.2, 2.0, 0 },          the 2nd sub-interval of the 2nd interval
     *  { 0x1B, 2.3, 3.0, 0 },          the 3rd sub-interval of the 2nd interval
     *  { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *  { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *  { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *  { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *  { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *  { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *  { 0x14, ..., .., INTERVAL_COMPLETE },
     *  { 0x1B, 3.0, 4.0, 0 },          the 3rd interval and has no sub-intervals
     *  ...
     * }
     * </pre>
     */
    INTERVAL_INDEX(0x1B),

    /**
     * Total number of intervals. First interval will have 1 as the value for this action if the
     * workout has multiple intervals. If the workout is a single interval, this will indicate 0 -
     * indicating this is the only interval.
     * 
     * <pre>
     * {
     *  { 0x1C, ..., 3.0, 0 },      have at least 3 intervals
     *  { 0x1B, 1.0, .., ..}, { 0x14, ..., .., INTERVAL_STARTED },
     *    { 0x14, ..., .., INTERVAL_COMPLETE },
     *  { 0x1B, 2.0, .., ..}, { 0x14, ..., .., INTERVAL_STARTED },
     *    { 0x14, ..., .., INTERVAL_COMPLETE },
     *  { 0x1B, 3.0, .., ..}, { 0x14, ..., .., INTERVAL_STARTED },
     *    { 0x14, ..., .., INTERVAL_COMPLETE },
     * }
     * 
     * {
     *  { 0x1C, ..., 3.0, 0 },      single intervals workout but with sub-intervals
     *  { 0x1B, 1.0, .., ..}, { 0x14, ..., .., INTERVAL_STARTED },
     *  { 0x1B, 1.1, .., ..}, { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *    { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *  { 0x1B, 1.2, .., ..}, { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *    { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *  { 0x1B, 1.3, .., ..}, { 0x14, ..., .., SUB_INTERVAL_STARTED },
     *    { 0x14, ..., .., SUB_INTERVAL_COMPLETE },
     *    { 0x14, ..., .., INTERVAL_COMPLETE },
     *  { 0x14, ..., .., INTERVAL_COMPLETE },
     * } 
     * 
     * {
     *  { 0x1C, ..., 0.0, 0 },      single interval workout
     *  { 0x1B, 0.0, .., ..}, { 0x14, ..., .., INTERVAL_STARTED },
     *  ...
     * }
     * </pre>
     */
    INTERVAL_COUNT(0x1C),

    /**
     * The number of subsequent actions to play.
     */
    REPEAT(0x0B),

    /**
     * Upper bound of the power target, as a percentage of FTP.
     */
    PERCENT_FTP_HI(0x04),

    /**
     * Lower bound of the power target, as a percentage of FTP.
     */
    PERCENT_FTP_LO(0x22),

    /**
     * The workout should attempt to maintain the indicated HR zone, or turn on and connected HR
     * sensor and attempt to hold the indicated HR target.
     */
    HR_LO(0x0C),

    /**
     * The workout should attempt to maintain the indicated HR zone, or turn on and connected HR
     * sensor and attempt to hold the indicated HR target.
     */
    HR_HI(0x0D),

    /**
     * The workout should attempt to maintain the indicated ERG power level, or turn on and
     * connected PWR meter and attempt to hold the indicated power target.
     */
    PWR_LO(0x0E),

    /**
     * The workout should attempt to maintain the indicated ERG power level, or turn on and
     * connected PWR meter and attempt to hold the indicated power target.
     */
    PWR_HI(0x0F),

    /**
     * The workout should attempt to maintain the indicated CAD zone, or turn on and connected CAD
     * sensor and attempt to hold the indicated CAD target.
     */
    CAD_LO(0x10),

    /**
     * The workout should attempt to maintain the indicated CAD zone, or turn on and connected CAD
     * sensor and attempt to hold the indicated CAD target.
     */
    CAD_HI(0x11),

    /**
     * If Crux calculated both TSS and IF ({@link #TSS} && {@link #IF}), then one or both will be set
     * to zero. In that case, INTENSITY is set to 0 for IF, or 1 for TSS. If neither is set to zero,
     * then INTENSITY is not present.
     */
    INTENSITY(0x12),

    /**
     * TSCORE is an estimation of an athlete's workout intensity when no power meter is available.
     * It's a bit like a TSS score, but uses HR instead of power.
     */
    TSCORE(0x13),

    /**
     * The duration of the interval, in seconds.
     */
    DURATION_SEC(0x14),

    /**
     * The distance of the interval, in meters.
     */
    DISTANCE_M(0x1A),

    /**
     * bit 0 = 1 means "this is a run workout", so set up accordingly
     * 
     * bit 1 = 1 means "this is a ride workout", so set up accordingly
     * 
     * bit 2 = 1 means "this is a running workout with power activated"
     * 
     * bit 3 = 1 means "this is a running workout with ANTFS activated"
     * 
     * bit 4 = 1 means "this is an activity workout" (untimed ANT+ recording)
     * 
     * bit 5 = 1 means "this is a trainer workout" (WFTNP recording)
     * 
     * bit 6 = 1 means "this is an orion workout" (Wahoo ANT+)
     * 
     * bit 7 = 1 means "This is a swim workout"
     */
    WORKOUT_TYPE(0x15),

    /**
     * The workout should attempt to maintain the indicated speed zone, or turn on and connected
     * SPD sensor and attempt to hold the indicated SPD target.
     */
    SPD_LO(0x16),

    /**
     * The workout should attempt to maintain the indicated speed zone, or turn on and connected
     * SPD sensor and attempt to hold the indicated SPD target.
     */
    SPD_HI(0x17),

    /**
     * Lower bound of the rate of perceived exertion (RPE) target.
     */
    RPE_LO(0x18),

    /**
     * Upper bound of the rate of perceived exertion (RPE) target.
     */
    RPE_HI(0x19),

    /**
     * When complete, if the workout has computed the Training Stress Score (TSS), this is the score.
     * If Crux calculated both TSS and IF ({@link #TSS} && {@link #IF}), then one or both will be
     * set to zero. In that case, {@link #INTENSITY} is set to 0 for IF, or 1 for TSS. If neither is
     * set to zero, then {@link #INTENSITY} is not present.
     */
    TSS(0x1D),

    /**
     * When complete, if the workout has computed the Intensity Factor (IF), this is the score. If
     * Crux calculated both TSS and IF ({@link #TSS} && {@link #IF}), then one or both will be set to
     * zero. In that case, {@link #INTENSITY} is set to 0 for IF, or 1 for TSS. If neither is set to
     * zero, then {@link #INTENSITY} is not present.
     */
    IF(0x1E),

    /**
     * A Ramp Test is comprised of three main phases; the Incremental phase, the Maximal phase and
     * then the cool down.
     */
    FTP_TEST_FACTOR(0x20),

    /**
     * A Ramp Test action specifies which ramp test phase the user is in.
     */
    FTP_TEST_ACTION(0x21),

    /**
     * A Ramp Test Result is the new FTP value set during the ramp test.
     */
    FTP_TEST_RESULT(0x23),

    /**
     * 1 => Incremental, 2 => Maximal, 3 => Active, 4 => Inactive.
     */
    PROGRESS_TYPE(0x24),
    /**
     * Codes are the values exchanged with native Crux and do not follow declaration order (LEVEL
     * is 0x1F, PERCENT_FTP_LO is 0x22), so look constants up by code, never by ordinal().
     */
    ;

    /**
     * Cached once because values() builds a new array on every call.
     */
    @NonNull
    public static final CruxPlanActionType[] VALUES            = values();

    /**
     * Maps each wire code to its constant. It is filled only by the static block below, which runs
     * before any lookup can.
     */
    @NonNull
    private static SparseArray<CruxPlanActionType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanActionType val : VALUES) {
            // A repeated code would leave one constant unreachable through fromCode. Throwing here
            // fails class initialization, so any later use of this enum throws instead of quietly
            // resolving a code to the wrong type.
            if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                throw new AssertionError("Non unique code " + val.code);
            }
            CODE_LOOKUP.put(val.code, val);
        }
    }

    /**
     * Falls back to def for codes with no constant. For example, fromCode(0x25, NONE) returns
     * NONE, since the highest defined code is 0x24.
     */
    @NonNull
    public static CruxPlanActionType fromCode(int code, @NonNull CruxPlanActionType def) {
        CruxPlanActionType value = fromCode(code);
        return (value != null) ? value : def;
    }

    @Nullable
    public static CruxPlanActionType fromCode(int code) {
        // SparseArray.get yields null for a key that was never put.
        return CODE_LOOKUP.get(code);
    }

    @Nullable
    public static CruxPlanActionType fromCodeStr(@NonNull String codeStr) {
        // A null from Convert.toInt returns null without a lookup.
        Integer code = Convert.toInt(codeStr);
        return code != null ? fromCode(code) : null;
    }

    private final int code;

    private CruxPlanActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the lo/hi target pairs have a data type, and both bounds of a pair give the same one.
     * ERG and LEVEL return null here even though isGraphable is true for them.
     */
    @Nullable
    public CruxDataType getCruxDataType() {
        switch (this) {
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
                return CruxDataType.POWER_BIKE_PERCENT_FTP;

            case HR_LO:
            case HR_HI:
                return CruxDataType.HEARTRATE;

            case PWR_LO:
            case PWR_HI:
                return CruxDataType.POWER;

            case CAD_LO:
            case CAD_HI:
                return CruxDataType.CADENCE;

            case SPD_LO:
            case SPD_HI:
                return CruxDataType.SPEED;

            case ERG:
            case WORKOUT_TYPE:
            case LEVEL:
            case RPE_LO:
            case RPE_HI:
            case MSG_DURATION_SEC:
            case EXIT:
            case NAME:
            case DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case NONE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case MSG:
            case TSCORE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
            case SCHEDULED:
            case INTENSITY:
                return null;

            // Reached only by a constant missing from the lists above. Every new constant must be
            // added to each switch in this enum, or it logs through Logger.assert_ and returns
            // null.
            default:
                Logger.assert_(this);
                return null;
        }
    }

    /**
     * @return [low, high] or null.
     */
    @Nullable
    public CruxPlanActionType[] getLoHi() {
        // Always returns the pair ordered low then high, whichever bound is asked. So
        // PERCENT_FTP_HI also yields { PERCENT_FTP_LO, PERCENT_FTP_HI }. A new array is built on
        // every call.
        switch (this) {
            case HR_LO:
            case HR_HI:
                return new CruxPlanActionType[] { HR_LO, HR_HI };

            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
                return new CruxPlanActionType[] { PERCENT_FTP_LO, PERCENT_FTP_HI };

            case PWR_LO:
            case PWR_HI:
                return new CruxPlanActionType[] { PWR_LO, PWR_HI };

            case CAD_LO:
            case CAD_HI:
                return new CruxPlanActionType[] { CAD_LO, CAD_HI };

            case SPD_LO:
            case SPD_HI:
                return new CruxPlanActionType[] { SPD_LO, SPD_HI };

            case RPE_LO:
            case RPE_HI:
                return new CruxPlanActionType[] { RPE_LO, RPE_HI };

            // Single-valued types, including ERG and LEVEL, have no bound partner.
            case ERG:
            case WORKOUT_TYPE:
            case LEVEL:
            case MSG_DURATION_SEC:
            case EXIT:
            case NAME:
            case DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case NONE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case MSG:
            case TSCORE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
            case SCHEDULED:
            case INTENSITY:
                return null;

            default:
                Logger.assert_(this);
                return null;
        }
    }

    /**
     * Can the values of this action type be graphed?
     */
    public boolean isGraphable() {
        // True for every type with a lo/hi pair, plus ERG and LEVEL.
        switch (this) {
            case HR_LO:
            case HR_HI:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case PWR_LO:
            case PWR_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case ERG:
            case LEVEL:
                return true;

            case WORKOUT_TYPE:
            case MSG_DURATION_SEC:
            case EXIT:
            case NAME:
            case DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case NONE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case MSG:
            case TSCORE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
            case SCHEDULED:
            case INTENSITY:
                return false;

            default:
                Logger.assert_(this);
                return false;
        }
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * Is this a scalable action, i.e. value may change when converting workout units from metric to
     * imperial or vice versa and re-saving the workout.
     */
    public boolean isScalable() {
        // TSS and IF count as scalable although they are not graphable.
        switch (this) {
            case HR_LO:
            case HR_HI:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case PWR_LO:
            case PWR_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case ERG:
            case LEVEL:
            case TSS:
            case IF:
                return true;

            case MSG_DURATION_SEC:
            case EXIT:
            case NAME:
            case DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case NONE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case MSG:
            case TSCORE:
            case WORKOUT_TYPE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
            case SCHEDULED:
            case INTENSITY:
                return false;

            // Unlike the other switches, this default does not log. A constant missing from both
            // lists is quietly treated as not scalable.
            default:
                return false;
        }
    }

    /**
     * Converts a value of this action type to SI units; per-minute rates (HR, cadence) become
     * per-second, everything else is returned unchanged.
     */
    public double toSiUnits(double value) {
        switch (this) {
            case HR_LO:
            case HR_HI:
            case CAD_LO:
            case CAD_HI:
                // Converts per-minute to per-second: 120 bpm becomes 2.0 and 90 rpm becomes 1.5.
                // Speed and power bounds pass through unchanged.
                return (value / 60.0);

            case PWR_LO:
            case PWR_HI:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case ERG:
            case LEVEL:
            case WORKOUT_TYPE:
            case MSG_DURATION_SEC:
            case EXIT:
            case NAME:
            case DESCRIPTION:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case NONE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case MSG:
            case TSCORE:
            case TSS:
            case IF:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
            case SCHEDULED:
            case INTENSITY:
                return value;

            default:
                Logger.assert_(this);
                return value;
        }
    }
}
