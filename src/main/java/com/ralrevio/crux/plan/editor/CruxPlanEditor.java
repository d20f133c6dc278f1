package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import java.util.TimeZone;

/**
 * CruxPlanEditor wraps a native Crux plan and provides access to its streams, action values and exploded form.
 */
public class CruxPlanEditor extends CruxObject {

    /**
     * Logger shared by all plan editors; L() hands it to the base class.
     */
    @NonNull
    private static final Logger L = new Logger("CruxPlanEditor");

    /**
     * Filled only by putCruxResponseDouble2 while get_exploded_graph_points runs, so it stays
     * empty until explode() succeeds.
     */
    @NonNull
    private final Array<CruxPlanGraphPoint> mGraphPoints = new Array<>();

    @NonNull
    private static final ReadOnlyArray<CruxPlanStreamEditor> EMPTY_STREAMS = new ReadOnlyArray<>();

    /**
     * Sentinel passed as the default to the native lookup. A stored value equal to
     * Double.MAX_VALUE therefore also reads back as unset.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;

    //#########################################################################
    // CTOR

    public CruxPlanEditor() {
        // The native plan is created here and owned by this object until onDestroyCppObj releases
        // it.
        initCppObj(create_cpp_obj());
    }

    //#########################################################################
    // PUBLIC

    /**
     * Adds a new stream to the plan.
     * 
     * @return NULL if unable to add new stream.
     */
    @Nullable
    public CruxPlanStreamEditor addStream() {
        // A handle of 0 means no stream was added. Any other value is wrapped in a new editor.
        final long cStreamEditorObj = add_stream(mCppObj);
        if (cStreamEditorObj == 0) {
            return null;
        } else {
            return new CruxPlanStreamEditor(cStreamEditorObj);
        }
    }

    /**
     * Remove the stream at the given index.
     * 
     * @return true if the stream was deleted.
     */
    public boolean deleteSteam(int streamIdx) {
        return delete_stream(mCppObj, streamIdx);
    }

    /**
     * <b>Crux plan exploder:</b> Explode a Crux plan and reload the exploded graph points.
     * 
     * @return true if the plan successfully exploded.
     */
    public boolean explode() {
        // On failure the previous graph points are kept, because the clear below is skipped.
        if (!explode(mCppObj)) {
            return false;
        } else {
            // Clear before reloading, because the native call appends through
            // putCruxResponseDouble2. Without this, each explode would add a second copy of every
            // point.
            mGraphPoints.clear();
            get_exploded_graph_points(mCppObj);
            return true;
        }
    }

    /**
     * Returns the value for the corresponding action type.
     * 
     * @return Null if the value is unset.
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
     * Returns the value for the corresponding action type.
     * @return null if the value is unset or empty.
     */
    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        final String str = get_action_value_str(mCppObj, actionType.getCode());
        // An empty string is reported as null. This pairs with setActionValue storing "" for null,
        // so a cleared value reads back as null.
        return !TextUtils.isEmpty(str) ? str : null;
    }

    /**
     * Returns the plan description, with tags removed and escaped line breaks turned into newlines.
     *
     * Returns NULL if unset.
     */
    @Nullable
    public String getDescription() {
        final String description = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (description == null) return null;

        // Tags are stripped first. Any run from '<' to the next '>' is removed, so "a < b > c"
        // becomes "a  c".
        final String str1 = description.replaceAll("<[^>]+>", "");
        // The escaped pair must be replaced before the single escapes below. Otherwise the text
        // "\r\n" would turn into two newlines instead of one.
        final String str2 = str1.replace("\\r\\n", "\n");
        final String str3 = str2.replace("\\n", "\n");
        return str3.replace("\\r", "\n");
    }

    /**
     * The total distance in meters of the exploded plan.
     *
     * @param allowEstimate If true, the distance may be estimated.
     * @return the total distance in meters.
     */
    public double getExplodedDistanceM(boolean allowEstimate) {
        return get_exploded_distance_m(mCppObj, allowEstimate);
    }

    /**
     * <b>Crux plan exploder:</b> Get the progress type of a Crux plan.
     * Returns NONE if the code is not recognized.
     */
    @NonNull
    public CruxPlanProgressType getProgressType() {
        final int code = get_progress_type(mCppObj);
        // An unrecognised native code maps to NONE rather than failing.
        return CruxPlanProgressType.fromCode(code, CruxPlanProgressType.NONE);
    }

    /**
     * The total duration in seconds of the exploded plan.
     *
     * @param allowEstimate If true, the duration may be estimated.
     * @return total duration in seconds.
     */
    public double getExplodedDurationSec(boolean allowEstimate) {
        return get_exploded_duration_sec(mCppObj, allowEstimate);
    }

    /**
     * <b>Crux plan exploder:</b> Get exploded interval of a plan.
     *
     * @return the exploded interval, or null if there is none at the index.
     */
    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int index) {
        final long cObj = get_exploded_interval(mCppObj, index);
        if (cObj == 0) {
            return null;
        }

        return new CruxPlanIntervalEditor(cObj);
    }

    /**
     * <b>Crux plan exploder:</b> Get total number of exploded interval in a plan.
     */
    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    /**
     * Get an exploded graph point at the corresponding index.
     * 
     * @param index
     *            Index of the graph point.
     * 
     * @return Exploded graph point.
     */
    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int index) {
        // Returns a new (0, 0) point instead of null when get yields nothing. That point is not
        // stored, so getGraphPointCount is unchanged.
        CruxPlanGraphPoint graphPoint = mGraphPoints.get(index);
        if (graphPoint == null) {
            L.e("getGraphPoint no graph point", index);
            graphPoint = new CruxPlanGraphPoint(0, 0);
        }
        return graphPoint;
    }

    /**
     * Returns the total number of exploded graph points in a plan.
     */
    public int getGraphPointCount() {
        return mGraphPoints.size();
    }

    /**
     * Returns the plan name.
     *
     * Returns NULL if unset.
     */
    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    /**
     * Returns the primary action type of a Crux plan.
     * 
     * @return The primary action type.
     */
    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        final int code = get_primary_action_type(mCppObj);
        // An unrecognised native code maps to NONE.
        return CruxPlanActionType.fromCode(code, CruxPlanActionType.NONE);
    }

    /**
     * Returns the scale percentage of the plan.
     */
    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    /**
     * Scale a Crux plan by a percentage value, and explode it again on success.
     *
     * @param scalePct Percentage value to scale the plan by.
     * @return true if the plan successfully scaled.
     */
    public boolean setScalePercent(int scalePct) {
        final boolean result = set_scale_percent(mCppObj, scalePct);

        // Re-explode so the graph points and intervals reflect the new scale. The result returned
        // reports only the scaling, since explode's own result is not checked.
        if (result) explode();

        return result;
    }

    /**
     * Returns the plan scheduled date.
     *
     * Returns NULL if unset.
     */
    @Nullable
    public String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    /**
     * Returns the plan scheduled date as a time instant, parsed from the "yyyyMMdd" format
     * in the device local timezone.
     *
     * Returns NULL if unset or not in the expected yyyyMMdd format.
     */
    @Nullable
    public TimeInstant getScheduledStartTime() {
        final String scheduledStr = getActionValueStr(CruxPlanActionType.SCHEDULED);
        if (scheduledStr == null) return null;

        // The date has no zone of its own, so the same string maps to different instants on
        // devices in different zones.
        final TimeZone deviceTimeZone = TimeZone.getDefault();
        final TimeInstant tiLap = TimeInstant.fromString("yyyyMMdd", scheduledStr, deviceTimeZone);
        // A string that does not parse as yyyyMMdd is logged and treated like an unset date.
        if (tiLap == null) {
            L.w("getScheduledStartTime invalid SCHEDULED", scheduledStr);
            return null;
        }
        return tiLap;
    }

    /**
     * Get a stream at the specified index
     */
    @Nullable
    public CruxPlanStreamEditor getStream(int index) {
        // Each call builds a new wrapper, so two calls for the same index give distinct Java
        // objects.
        long streamEditorObj = get_stream(mCppObj, index);
        if (streamEditorObj == 0) {
            return null;
        } else {
            return new CruxPlanStreamEditor(streamEditorObj);
        }
    }

    /**
     * Get an array of streams in the plan.
     */
    @NonNull
    public ReadOnlyArray<CruxPlanStreamEditor> getStreams() {
        // The id links the native get_streams call to the response collected below. The native
        // call must run before getCruxResponse.
        final int requestId = nextRequestId();

        if (!get_streams(mCppObj, requestId)) {
            L.e("getStreams get_streams FAILED");
            // The same shared empty array is returned on every failure, so callers cannot tell a
            // failure from a plan with no streams.
            return EMPTY_STREAMS;
        }

        final CruxResponse cruxResponse = getCruxResponse(requestId);

        if (cruxResponse == null) {
            L.e("getStreams no cruxResponse", requestId);
            return EMPTY_STREAMS;
        }

        // The key must match the name the native side uses when filling the response.
        final CruxResponseArray c_streams = cruxResponse.getArray("get_streams");
        if (c_streams == null) {
            L.e("getStreams no streams");
            return EMPTY_STREAMS;
        }

        Array<CruxPlanStreamEditor> j_streams = new Array<>();
        for (Object o : c_streams) {
            // Entries that are not Long handles are logged and skipped. The result can then be
            // shorter than the native stream list.
            if (!(o instanceof Long)) {
                L.e("getStreams not a long", o);
            } else {
                final long nativeStreamObj = (Long) o;
                final CruxPlanStreamEditor j_stream = new CruxPlanStreamEditor(nativeStreamObj);
                j_streams.add(j_stream);
            }
        }
        return new ReadOnlyArray<>(j_streams);
    }

    /**
     * Load a Crux plan.
     *
     * @param path Path of the saved Crux plan.
     * @return true if plan successfully loaded.
     */
    public boolean load(@NonNull String path) {
        return load(mCppObj, path);
    }

    /**
     * Moves a stream at the specified source index to the specified target index.
     * 
     * @param fromIndex of source
     * @param toIndex of target
     * @return true if the move was successful and false if not
     */
    public boolean moveStream(int fromIndex, int toIndex) {
        // Index checks are left to the native call; false is returned when the move is not made.
        L.v("moveStream", fromIndex, toIndex);
        return move_stream(mCppObj, fromIndex, toIndex);
    }

    //#########################################################################
    // CruxObject

    @Override
    public int putCruxResponseDouble2(int requestId, @NonNull String key, double value1, double value2) {
        // Graph points arrive with request id 0 only. Any other id or key is logged and ignored,
        // and 0 is returned in every case.
        if (requestId != 0) {
            L.e("putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }

        if (!key.equals("get_exploded_graph_points")) {
            L.e("putCruxResponseDouble2 unexpected key", key);
            return 0;
        }

        // value1 and value2 become the point's two coordinates in that order, appended in arrival
        // order.
        final CruxPlanGraphPoint point = new CruxPlanGraphPoint(value1, value2);
        mGraphPoints.add(point);
        return  0;
    }

    /**
     * Save a Crux plan.
     *
     * @param fileName The file name to save the plan.
     */
    public boolean save(@NonNull String fileName) {
        return save(mCppObj, fileName);
    }

    /**
     * Set a numeric value for the corresponding action type.
     */
    public boolean setActionValue(@NonNull CruxPlanActionType actionType, double value) {
        return set_action_value_num(mCppObj, actionType.getCode(), value);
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
     * Sets the plan description.
     *
     * Setting description to NULL will clear it
     */
    public boolean setDescription(@Nullable String description) {
        return setActionValue(CruxPlanActionType.DESCRIPTION, description);
    }

    /**
     * Sets the plan name.
     *
     * Setting name to NULL will clear it.
     */
    public boolean setName(@Nullable String name) {
        return setActionValue(CruxPlanActionType.NAME, name);
    }

    /**
     * Sets the plan scheduled date.
     *
     * Setting scheduled to NULL will clear it. Expected in yyyyMMdd format.
     */
    public boolean setScheduled(@Nullable String scheduled) {
        return setActionValue(CruxPlanActionType.SCHEDULED, scheduled);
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
        // Releases the native plan created in the constructor.
        destroy_cpp_obj(cppObj);
    }

    //#########################################################################
    // JNI

    private native long create_cpp_obj();

    /**
     * Add a new stream to the plan.
     *
     * @return Native object of the added stream, or 0.
     */
    private native long add_stream(long cppObj);
    private native boolean delete_stream(long cppObj, int index);
    private native boolean explode(long cppObj);

    private native double get_action_value_num(long cppObj, int actionType, double def);
    private native String get_action_value_str(long cppObj, int actionType);

    /**
     * <b>Crux plan exploder:</b> Get the progress type of a Crux plan.
     */
    private native int get_progress_type(long cppObj);

    private native double get_exploded_distance_m(long cppObj, boolean allowEstimate);
    private native double get_exploded_duration_sec(long cppObj, boolean allowEstimate);
    private native void get_exploded_graph_points(long cppObj);
    private native long get_exploded_interval(long cppObj, int index);
    private native int get_exploded_interval_count(long cppObj);
    private native int get_primary_action_type(long cppObj);
    private native int get_scale_percent(long cppObj);

    private native long get_stream(long cppObj, int index);
    private native boolean get_streams(long cppObj, int requestId);

    /**
     * Load a Crux plan.
     */
    private native boolean load(long cppObj, @NonNull String fileName);

    private native boolean move_stream(long cppObj, int fromIndex, int toIndex);

    private native boolean save(long cppObj, @NonNull String name);

    private native boolean set_action_value_num(long cppObj, int actionType, double value);
    private native boolean set_action_value_str(long cppObj, int actionType, @NonNull String str);
    private native boolean set_scale_percent(long cppObj, int scalePct);

    private native void destroy_cpp_obj(long cppObj);
}
