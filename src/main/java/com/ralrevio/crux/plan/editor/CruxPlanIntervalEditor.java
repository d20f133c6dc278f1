package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

/**
 * CruxPlanIntervalEditor holds an intervals attributes and provides getters/setters to modify the attributes.
 */
public class CruxPlanIntervalEditor extends CruxObject {

    /**
     * Logger shared by all interval editors; L() hands it to the base class.
     */
    @NonNull
    private static final Logger L = new Logger("CruxPlanIntervalEditor");

    /**
     * Sentinel passed as the default to the native lookup. A stored Double.MAX_VALUE also reads
     * back as null.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    @NonNull
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    //#########################################################################
    // CTOR

    public CruxPlanIntervalEditor(long cObj) {
        // cObj is a handle returned by a native add or get call. create_cpp_obj builds this
        // editor's own handle from it, and that handle is the one released in onDestroyCppObj.
        initCppObj(create_cpp_obj(cObj));
    }

    //#########################################################################
    // PUBLIC

    /**
     * Adds a sub interval to the interval.
     *
     * @return NULL if unable to add new sub interval.
     */
    @Nullable
    public CruxPlanIntervalEditor addSubInterval() {
        // A handle of 0 means no sub interval was added.
        final long cIntervalEditorObj = add_new_sub_interval(mCppObj);
        if (cIntervalEditorObj == 0) {
            return null;
        } else {
            return new CruxPlanIntervalEditor(cIntervalEditorObj);
        }
    }

    /**
     * Removes the sub interval at the given index.
     *
     * @return true if the sub interval was deleted.
     */
    public boolean deleteSubInterval(int subIdx) {
        return delete_sub_interval(mCppObj, subIdx);
    }

    /**
     * Returns the value for the corresponding action type.
     */
    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        double dVal = getActionValueNum(actionType, UNSET_DOUBLE);
        // Exact comparison is sound because the sentinel is the default passed in, not a computed
        // value.
        return dVal != UNSET_DOUBLE ? dVal : null;
    }

    /**
     * Returns the value for the corresponding action type.
     *
     * @return def if the value is unset.
     */
    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double def) {
        return get_action_value_num(mCppObj, actionType.getCode(), def);
    }

    /**
     * Returns null for an unset or empty value. Empty is what setActionValue stores for null.
     */
    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        final String str = get_action_value_str(mCppObj, actionType.getCode());
        return !TextUtils.isEmpty(str) ? str : null;
    }

    /**
     *
     * @return null if not set.
     */
    @Nullable
    public String getDescription() {
        // Uses INTERVAL_DESCRIPTION, not the plan's DESCRIPTION. Unlike the plan, no tag stripping
        // or line break conversion is done.
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    /**
     * @param allowEstimate If true, the distance may be estimated.
     * @return Distance value in meters, or null if negative.
     */
    @Nullable
    public Double getDistanceM(boolean allowEstimate) {
        final double v = get_distance_m(mCppObj, allowEstimate);
        // A negative native result means no distance. Zero is a real value and is returned as 0.0.
        return v >= 0 ? v : null;
    }

    /**
     * @return Duration value in seconds.
     */
    public double getDurationSec(boolean allowEstimate, double def) {
        final double v = get_duration_sec(mCppObj, allowEstimate);
        // A negative native result means no duration and yields def. Zero is returned as is.
        return v >= 0 ? v : def;
    }

    /**
     * @return Duration value in seconds.
     */
    @Nullable
    public Double getDurationSec(boolean allowEstimate) {
        final double v = get_duration_sec(mCppObj, allowEstimate);
        return v >= 0 ? v : null;
    }

    /**
     *
     * @return null if not set.
     */
    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    /**
     * Returns the sub interval at the given index, or null if there is none.
     */
    @Nullable
    public CruxPlanIntervalEditor getSubInterval(int index) {
        // Each call builds a new wrapper, so two calls for the same index give distinct Java
        // objects.
        final long cObj = get_sub_interval(mCppObj, index);
        if (cObj == 0) {
            return null;
        }

        return new CruxPlanIntervalEditor(cObj);
    }

    /**
     * Returns the total number of sub intervals in this interval.
     */
    public int getSubIntervalCount() {
        return get_sub_interval_count(mCppObj);
    }

    /**
     * Get an array of sub intervals in this interval.
     */
    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getSubIntervals() {
        // The id links the native get_sub_intervals call to the response read below. The native
        // call must run first.
        final int requestId = nextRequestId();

        if (!get_sub_intervals(mCppObj, requestId)) {
            L.e("getSubIntervals get_sub_intervals FAILED");
            // The same shared empty array is returned on every failure, so callers cannot tell a
            // failure from no sub intervals.
            return EMPTY_INTERVALS;
        }

        final CruxResponse cruxResponse = getCruxResponse(requestId);

        if (cruxResponse == null) {
            L.e("getSubIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        // The key must match the name the native side uses when filling the response.
        final CruxResponseArray c_intervals = cruxResponse.getArray("get_sub_intervals");
        if (c_intervals == null) {
            L.e("getSubIntervals no sub intervals");
            return EMPTY_INTERVALS;
        }

        Array<CruxPlanIntervalEditor> j_intervals = new Array<>();
        for (Object o : c_intervals) {
            // Entries that are not Long handles are logged and skipped, so the result can be
            // shorter than getSubIntervalCount.
            if (!(o instanceof Long)) {
                L.e("getSubIntervals not a long", o);
            } else {
                final long nativeIntervalObj = (Long)o;
                final CruxPlanIntervalEditor j_interval = new CruxPlanIntervalEditor(nativeIntervalObj);
                j_intervals.add(j_interval);
            }
        }
        return new ReadOnlyArray<>(j_intervals);
    }

    /**
     * Moves a sub interval at the specified source index to the specified target index.
     *
     * @param fromIndex of source
     * @param toIndex of target
     * @return true if the move was successful and false if not
     */
    public boolean moveSubInterval(int fromIndex, int toIndex) {
        L.v("moveSubInterval", fromIndex, toIndex);
        return move_sub_interval(mCppObj, fromIndex, toIndex);
    }

    /**
     * Set a numeric value for the corresponding action type.
     */
    public boolean setActionValue(@NonNull CruxPlanActionType actionType, double actionValue) {
        return set_action_value_num(mCppObj, actionType.getCode(), actionValue);
    }

    /**
     * Set a string value for the corresponding action type.
     */
    public boolean setActionValue(@NonNull CruxPlanActionType actionType, @Nullable String actionValue) {
        // null is stored as "" because the native setter takes a non-null string.
        // getActionValueStr reports "" as null, so this clears the value.
        if (actionValue == null) actionValue = "";
        return set_action_value_str(mCppObj, actionType.getCode(), actionValue);
    }

    /**
     * Set the interval distance value in meters.
     */
    public boolean setDistanceM(double distanceM) {
        // Uses a dedicated native setter rather than set_action_value_num.
        return set_distance_m(mCppObj, distanceM);
    }

    /**
     * Set the interval duration value in seconds.
     */
    public boolean setDurationSec(double durationSec) {
        return set_duration_sec(mCppObj, durationSec);
    }

    /**
     * Sets the interval description.
     *
     * Setting description to NULL will clear it
     */
    public boolean setDescription(@Nullable String description) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, description);
    }

    /**
     * Sets the interval name.
     *
     * Setting name to NULL will clear it.
     */
    public boolean setName(@Nullable String name) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, name);
    }

    //#########################################################################
    // PROTECTED

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the handle created in the constructor.
        destroy_cpp_obj(cppObj);
    }

    //#########################################################################
    // JNI

    private native long create_cpp_obj(long cObj);

    private native long add_new_sub_interval(long cppObj);
    private native boolean delete_sub_interval(long cppObj, int index);

    private native double get_action_value_num(long cppObj, int actionType, double def);
    private native String get_action_value_str(long cppObj, int actionType);

    private native double get_distance_m(long cppObj, boolean allowEstimate);
    private native double get_duration_sec(long cppObj, boolean allowEstimate);

    private native long get_sub_interval(long cppObj, int index);
    private native int get_sub_interval_count(long cppObj);
    private native boolean get_sub_intervals(long cppObj, int requestId);
    private native boolean move_sub_interval(long cppObj, int fromIndex, int toIndex);

    private native boolean set_action_value_num(long cppObj, int actionType, double value);
    private native boolean set_action_value_str(long cppObj, int actionType, @NonNull String value);

    private native boolean set_distance_m(long cppObj, double distanceM);
    private native boolean set_duration_sec(long cppObj, double durationSec);

    private native void destroy_cpp_obj(long cppObj);

}
