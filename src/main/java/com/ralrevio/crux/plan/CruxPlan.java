/*
 * Pairs a native plan object, created from the plan file's path, with a Java CruxPlanEditor.
 * Action values, the path, trigger values and start go to the native object through mCppObj. The
 * description, durations, distance, intervals, graph points, scale and schedule come from the
 * editor, and reflect the file only after load() has read and exploded the plan on a worker
 * thread. copy builds a fresh instance from the same id and file, which needs its own load.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import java.io.File;

/**
 * Represents an "exploded" plan which is ready to run.
 */
public class CruxPlan extends CruxObject {

    /**
     * Per-instance logger rather than static, because the constructor sets its prefix to this
     * plan's id.
     */
    @NonNull
    private final Logger L = new Logger("CruxPlan");

    @NonNull
    private final CruxPlanId mCruxPlanId;

    @NonNull
    private final File mFile;

    /**
     * Starts empty; load fills and explodes it.
     */
    @NonNull
    private final CruxPlanEditor mCruxPlanEditor = new CruxPlanEditor();

    public CruxPlan(@NonNull CruxPlanId cruxPlanId,
                    @NonNull File file) {
        mCruxPlanId = cruxPlanId;
        mFile = file;
        initCppObj(create_cpp_obj(file.getAbsolutePath()));
        L.setPrefix(mCruxPlanId.toString());
    }

    @NonNull
    public CruxPlan copy() {
        // Makes a new native object and a new editor, so a scale percent set on this instance is
        // not carried over.
        return new CruxPlan(mCruxPlanId, mFile);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double def) {
        return get_action_value_num(mCppObj, actionType.getCode(), def);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        String str = get_action_value_str(mCppObj, actionType.getCode());
        // An empty string is treated like null; literal backslash-n pairs become real newlines, so
        // "Warm\\nup" displays on two lines.
        if ((str != null) && !str.isEmpty()) {
            str = str.replace("\\n", "\n");
            return str;
        }
        return null;
    }

    @NonNull
    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    @NonNull
    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanId.getCruxPlanProviderType();
    }

    @Nullable
    public String getDescription() {
        return mCruxPlanEditor.getDescription();
    }

    public double getDistanceM(boolean allowEstimate) {
        return mCruxPlanEditor.getExplodedDistanceM(allowEstimate);
    }

    public long getDurationMs(boolean allowEstimate) {
        double sec = getDurationSec(allowEstimate);
        // A negative seconds value means unknown and maps to -1; otherwise the result is
        // truncated, for example 90.5 s gives 90500 ms.
        return sec < 0 ? -1 : (long) (sec * 1000);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        return mCruxPlanEditor.getProgressType();
    }

    public double getDurationSec(boolean allowEstimate) {
        return mCruxPlanEditor.getExplodedDurationSec(allowEstimate);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIndex) {
        return mCruxPlanEditor.getExplodedInterval(intervalIndex);
    }

    public int getExplodedIntervalCount() {
        return mCruxPlanEditor.getExplodedIntervalCount();
    }

    @NonNull
    public File getFile() {
        return mFile;
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int index) {
        return mCruxPlanEditor.getGraphPoint(index);
    }

    public int getGraphPointCount() {
        return mCruxPlanEditor.getGraphPointCount();
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public String getNameNonNull() {
        String name = getActionValueStr(CruxPlanActionType.NAME);
        // Falls back to the file name when the name action is missing or empty.
        return name != null ? name : mFile.getName();
    }

    @NonNull
    public String getPath() {
        String path = get_path(mCppObj);
        // A null path from native becomes an empty string, which load then passes to the editor
        // unchanged.
        return path != null ? path : "";
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanEditor.getPrimaryActionType();
    }

    public int getScalePercent() {
        return mCruxPlanEditor.getScalePercent();
    }

    public void setScalePercent(int scalePercent) {
        mCruxPlanEditor.setScalePercent(scalePercent);
    }

    @Nullable
    public TimeInstant getScheduledStartTime() {
        return mCruxPlanEditor.getScheduledStartTime();
    }

    @WorkerThread
    public void load() {
        // Fails when called off a worker thread, because loading reads and processes the plan
        // file.
        ThreadChecker.assertWorker();
        long funcMs = TimePeriod.upTimeMs();
        String path = getPath();
        mCruxPlanEditor.load(path);
        // Must come after load so the exploded intervals, durations and distance are built from
        // the loaded plan.
        mCruxPlanEditor.explode();
        L.v("load took", TimePeriod.upTimeElapsedMs(funcMs), "ms");
    }

    public void setValue(@NonNull CruxTriggerType triggerType, double trigger_value) {
        set_value(mCppObj, triggerType.getCode(), trigger_value);
    }

    public int start() {
        L.i("start");
        // The native result is returned unchanged.
        return start(mCppObj);
    }

    @Override
    public String toString() {
        return "CruxPlan [" + mCruxPlanId + ']';
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxPlan - Internal
    //

    private native long create_cpp_obj(String path);

    private native void destroy_cpp_obj(long cppObj);

    private native String get_path(long cppObj);

    private native int start(long cppObj);

    private native void set_value(long cppObj, int triggerTypeCode, double trigger_value);

    private native double get_action_value_num(long cppObj, int actionTypeCode, double def);

    private native String get_action_value_str(long cppObj, int actionTypeCode);
}
