/*
 * Wraps a native plan engine, whose handle mCppObj is passed to every native call, and keeps a
 * Java-side cache of plans indexed both by file and by plan id. Plans are found by asking native
 * code for plan paths in a scheduled-day range and turning each path into a CruxPlan from its
 * parent folder code and file name. syncFromFsSync rebuilds both indexes from an unbounded query,
 * and selection, scaling, trigger input and action-value reads go straight to native code.
 * getSelectedPlan maps the native selected path back to a cached plan. Native callbacks arrive
 * through putCruxResponseValue with negative request ids and are sent on to overridable hooks.
 */
package com.ralrevio.crux.plan;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CruxPlanManager extends CruxObject {

    /**
     * Outcome of selectPlanSync, with explicit int codes; fromCode scans VALUES and gives null, or
     * the supplied default, for an unknown code.
     */
    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2);

        @NonNull
        public static final CruxPlanManagerSelectPlanResult[] VALUES = CruxPlanManagerSelectPlanResult.values();

        private final int code;

        CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        @NonNull
        public static CruxPlanManagerSelectPlanResult fromCode(int code, @NonNull CruxPlanManagerSelectPlanResult def) {
            CruxPlanManagerSelectPlanResult rtn = fromCode(code);
            return (rtn != null) ? rtn : def;
        }

        @Nullable
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            for (CruxPlanManagerSelectPlanResult type : VALUES) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return null;
        }
    }

    @NonNull
    private static final Logger L = new Logger("CruxPlanManager");

    /**
     * Equal to Double.MAX_VALUE and used as the default passed to native getters, so a returned
     * value equal to it is read as "no value" and mapped to null; a real value of exactly this
     * size cannot be told apart.
     */
    private static final double UNSETD = 1.7976931348623157E308d;

    // MUST use sync(ML) to access - BEGIN
    private static class MustLock {
        @NonNull
        final Map<File, CruxPlan> plansByFile = new HashMap<>();
        @NonNull
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();
    // MUST use sync(ML) to access - END

    public CruxPlanManager() {
        // The native object is made here, and each later native call passes mCppObj back in.
        initCppObj(create_cpp_obj());
    }

    //
    // PLAN SYNC
    //

    public interface CruxPlanManagerSyncFromFsCallback {
        void onComplete();
    }

    /**
     * The anonymous task holds a reference to this manager, which is why the leak lint is
     * suppressed; AsyncTask runs onPostExecute on the main thread, so the callback fires there
     * after the sync ends.
     */
    @SuppressLint("StaticFieldLeak")
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected @NonNull Void doInBackground(Void... voids) {
                syncFromFsSync();
                return null;
            }

            @Override
            protected void onPostExecute(@NonNull Void result) {
                callback.onComplete();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Always returns true; failures inside the query only show up as fewer cached plans.
     */
    @WorkerThread
    private boolean syncFromFsSync() {
        ThreadChecker.assertWorker();

        final long funcMs = TimePeriod.upTimeMs();
        L.i("syncFromFsSync");

        // The whole native query, the file checks and each plan's load() run while ML is held, so
        // getPlan and getSelectedPlan callers block until the rebuild finishes and never see a
        // half-filled cache.
        synchronized (ML) {
            // Clearing first means plans whose files have disappeared drop out, and every cached
            // CruxPlan is replaced by a new instance, so references held from before become stale.
            ML.plansByFile.clear();
            ML.plansById.clear();

            // Both bounds at -1 become day 0 through toScheduledDay, giving the unbounded query.
            for (final CruxPlan srcPlan : queryPlansSync(-1L, -1L)) {
                ML.plansByFile.put(srcPlan.getFile(), srcPlan);
                ML.plansById.put(srcPlan.getCruxPlanId(), srcPlan);
                srcPlan.load();
            }
        }

        L.v("syncFromFsSync took", TimePeriod.upTimeElapsedMs(funcMs), "ms");

        return true;
    }

    //
    // PLAN CACHE QUERIES
    //

    @Nullable
    public CruxPlan getPlan(@NonNull final File file) {
        synchronized (ML) {
            return ML.plansByFile.get(file);
        }
    }

    @Nullable
    public CruxPlan getPlan(@NonNull final CruxPlanId planId) {
        synchronized (ML) {
            return ML.plansById.get(planId);
        }
    }

    @NonNull
    public Array<CruxPlan> getPlans(final long fromMs, final long toMs) {
        // Only the exact pair -1/-1 returns the whole cache; any other pair filters, and that path
        // drops plans with no scheduled start time even when both bounds are negative.
        if ((fromMs == -1L) && (toMs == -1L)) {
            // ALL
            return getPlans();
        } else {
            synchronized (ML) {
                final Array<CruxPlan> rtn = new Array<>();

                for (final CruxPlan plan : ML.plansByFile.values()) {
                    final TimeInstant time = plan.getScheduledStartTime();

                    if (time == null) {
                        continue;
                    }

                    final long timeMs = time.asMs();
                    // A negative bound means no limit on that side; from is inclusive and to is
                    // exclusive, e.g. fromMs=1000, toMs=2000 keeps a plan at 1000 but not one at
                    // 2000.
                    final boolean fromPass = (fromMs >= 0L) ? (timeMs >= fromMs) : true;
                    final boolean toPass   = (toMs   >= 0L) ? (timeMs <  toMs)   : true;

                    if (fromPass && toPass) {
                        rtn.add(plan);
                    }
                }

                return rtn;
            }
        }
    }

    /**
     * @return All plans in the cache.
     */
    @NonNull
    public Array<CruxPlan> getPlans() {
        synchronized (ML) {
            // Returns a new Array so the caller can iterate after the lock is released.
            return new Array<>(ML.plansByFile.values());
        }
    }

    //
    // PLAN QUERY THAT WILL REFRESH CACHE
    //

    /**
     * @param startMs Start of the range, or -1 for no limit.
     * @param endMs End of the range, or -1 for no limit.
     * @return Paths of the plans that are scheduled within the range.
     */
    @WorkerThread
    @NonNull
    public Array<String> queryPlanPathsSync(final long startMs, final long endMs) {
        ThreadChecker.assertWorker();

        // The request id pairs the native query with the response fetched from getCruxResponse
        // below.
        final int requestId = nextRequestId();

        // The millisecond bounds become yyyyMMdd integers in the local time zone, with negative
        // bounds sent as 0.
        final int scheduled_start_day_min = toScheduledDay(startMs);
        final int scheduled_start_day_max = toScheduledDay(endMs);
        query_plans(mCppObj, requestId, scheduled_start_day_min, scheduled_start_day_max);

        final CruxResponse rsp = getCruxResponse(requestId);

        if (rsp == null) {
            L.e("queryPlanPathsSync no cruxResponse at", requestId);
            return new Array<>();
        }

        final Integer planCount = rsp.getInteger("planCount");

        if (planCount == null) {
            L.e("queryPlanPathsSync no planCount in rsp");
            return new Array<>();
        }

        L.i("queryPlanPathsSync planCount=", planCount);

        // A zero count returns early without reading planPaths.
        if (planCount == 0) {
            return new Array<>();
        } else {
            final CruxResponseArray rspArr = rsp.getArray("planPaths");

            if (rspArr == null) {
                L.e("queryPlanPathsSync no planPaths in rsp");
                return new Array<>();
            }

            Array<String> rtn = new Array<>();
            for (int index = 0, size = rspArr.size(); index < size; ++index) {
                final String str = rspArr.getString(index);
                // Null entries are skipped, so the result may be shorter than planCount.
                if (str != null) {
                    rtn.add(str);
                }
            }
            return rtn;
        }
    }

    /**
     * Queries for plans.
     *
     * @param startMs Start of the range, or -1 for no limit.
     * @param endMs End of the range, or -1 for no limit.
     * @return {@link CruxPlan}s that are scheduled within the range.
     */
    @NonNull
    @WorkerThread
    public Array<CruxPlan> queryPlansSync(final long startMs, final long endMs) {
        ThreadChecker.assertWorker();
        // The resulting plans are not put into the cache here; only syncFromFsSync stores them.
        final Array<String> paths = queryPlanPathsSync(startMs, endMs);
        return createCruxPlans(paths);
    }

    //
    // CONFIG
    //

    /**
     * Register a folder in which to look for plans.
     *
     * @param folder The folder to register.
     */
    public void registerFolder(@NonNull File folder) {
        // Non-directories are rejected and logged before reaching native code.
        if (!folder.isDirectory()) {
            L.e("registerFolder not a folder", folder);
            return;
        }

        final String folderPath = folder.getPath();
        register_folder(mCppObj, folderPath);
    }

    //
    // CONTROL
    //

    /**
     * @param active True if currently active.
     */
    public void setActive(boolean active) {
        L.d("setActive", active);
        // ACTIVE goes through the generic trigger path as 1 or 0.
        setValue(CruxTriggerType.ACTIVE, active ? 1d : 0d);
    }

    /**
     * @param ftp Update ftp.
     */
    public void setFtp(int ftp) {
        set_ftp(mCppObj, ftp);
    }

    /**
     * Applies only to whatever plan native code has selected; the cached CruxPlan's own scale is
     * not touched.
     */
    public boolean setScalePercent(int scalePercent) {
        return set_scale_percent(mCppObj, scalePercent);
    }

    /**
     * Sets the scale percent of a plan, and of the selected plan if it is that plan.
     *
     * @param planId The planId of the plan.
     * @param scalePercent The scale percent (100 = none).
     */
    public void setScalePercent(@NonNull final CruxPlanId planId, int scalePercent) {
        CruxPlan plan = getPlan(planId);
        if (plan == null) {
            L.e("setScalePercent no plan", planId, scalePercent);
            return;
        }

        L.d("setScalePercent", planId, scalePercent);
        // The cached plan always takes the new value, but native code is told only when this plan
        // is the selected one.
        plan.setScalePercent(scalePercent);

        CruxPlan selectedPlan = getSelectedPlan();
        if ((selectedPlan != null) && selectedPlan.getCruxPlanId().equals(planId)) {
            L.d("setScalePercent", planId, scalePercent, "setting in current plan");
            setScalePercent(scalePercent);
        }
    }

    public void setValue(@NonNull final CruxTriggerType triggerType, double triggerValue) {
        set_value(mCppObj, triggerType.getCode(), triggerValue);
    }

    public void addDeltaWork(long deltaMs, double deltaWorkJoules) {
        add_delta_work(mCppObj, deltaMs, deltaWorkJoules);
    }

    //
    // SELECTION
    //

    public interface CruxPlanManagerSelectPlanCallback {
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);
    }

    /**
     * Selects a specific plan in the background.
     *
     * @param planId The planId of the plan.
     * @param scalePercent The scale percent to apply.
     * @param callback The completion callback.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectPlanAsync(@NonNull final CruxPlanId planId,
                                final int scalePercent,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        // Same background pattern as syncFromFsAsync; the callback receives the result on the main
        // thread.
        L.d(">> AsyncTask executeOnExecutor in selectPlanAsync", planId, scalePercent);

        new AsyncTask<Void, Void, CruxPlanManagerSelectPlanResult>() {
            @Override
            protected @NonNull CruxPlanManagerSelectPlanResult doInBackground(Void... voids) {
                L.d("<< AsyncTask doInBackground in selectPlanAsync");
                return selectPlanSync(planId, scalePercent);
            }

            @Override
            protected void onPostExecute(@NonNull CruxPlanManagerSelectPlanResult result) {
                L.de(result.success(),"<< AsyncTask onPostExecute in selectPlanAsync", result);
                callback.onComplete(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Selects a specific plan, syncing the cache from the file system if it is not cached.
     *
     * @param planId The planId of the plan.
     * @param scalePercent The scale percent to apply.
     * @return The result of the selection.
     */
    @WorkerThread
    @NonNull
    public CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull final CruxPlanId planId,
                                                          final int scalePercent) {
        ThreadChecker.assertWorker();

        CruxPlan plan = getPlan(planId);

        // A cache miss triggers a full resync before looking again, so selecting an uncached plan
        // pays for a complete file-system query.
        if (plan == null) {
            L.w("selectPlanSync no cached plan, syncing");
            syncFromFsSync();
        }

        plan = getPlan(planId);

        if (plan == null) {
            L.e("selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        // The file is checked again because it may have gone since the cache was built, which
        // reports PLAN_NOT_FOUND rather than a native FAILED.
        final File file = new File(plan.getPath());

        if (!file.isFile()) {
            L.e("selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        L.d("selectPlanSync", plan, scalePercent);

        if (select_plan(mCppObj, plan.getPath())) {
            // 100 is treated as no scaling and skips the native call; the return of
            // set_scale_percent is ignored, so SUCCESS depends only on select_plan.
            if (scalePercent != 100) {
                set_scale_percent(mCppObj, scalePercent);
            }
            return CruxPlanManagerSelectPlanResult.SUCCESS;
        } else {
            return CruxPlanManagerSelectPlanResult.FAILED;
        }
    }

    public int getScalePercent(@NonNull final CruxPlanId planId) {
        CruxPlan plan = getPlan(planId);

        if (plan != null) {
            return plan.getScalePercent();
        } else {
            // -1 signals that the plan is not in the cache.
            return -1;
        }
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    /**
     * Clears the selected plan.
     */
    public boolean deselectPlan() {
        return deselect_plan(mCppObj);
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // Native code reports the selection as a path; it is matched to the cache by File
        // equality, so a plan that is selected but not cached (for example before any sync) yields
        // null.
        final String selectedPath = get_selected(mCppObj);

        if (selectedPath == null) {
            return null;
        }

        final File selectedFile = new File(selectedPath);

        synchronized (ML) {
            final CruxPlan selectedPlan = ML.plansByFile.get(selectedFile);

            if (selectedPlan == null) {
                L.e("getSelectedPlan selected doesn't exist in cache", selectedPath);
            }

            return selectedPlan;
        }
    }

    public boolean isSelected(@NonNull final CruxPlanId planId) {
        final CruxPlan selected = getSelectedPlan();
        return (selected != null) && selected.getCruxPlanId().equals(planId);
    }

    /**
     * @return true if the plan is live.
     */
    public boolean isLive() {
        return is_live(mCppObj);
    }

    //
    // ACTION VALUES
    //

    public void skipToProgressSec(int progressSec) {
        L.d("skipToProgressSec", progressSec);
        skip_to_progress_sec(mCppObj, progressSec);
    }

    public int getIntervalIndex() {
        // Rounded with Math.round, so 2.5 becomes 3 and the -1 default stays -1.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1));
    }

    public int getIntervalCount() {
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    public double getIntervalDistanceRemainingM() {
        final double distance_remaining_m = get_interval_distance_remaining_m(mCppObj);
        // Any negative native value is normalised to -1.
        return (distance_remaining_m < 0) ? -1 : distance_remaining_m;
    }

    public long getIntervalDurationRemainingMs() {
        final double duration_remaining_sec = get_interval_duration_remaining_sec(mCppObj);
        // Seconds become milliseconds by truncation, e.g. 12.3456 s gives 12345 ms; negatives
        // become -1.
        return (duration_remaining_sec < 0) ? -1 : (long) (duration_remaining_sec * 1000d);
    }

    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        final CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getPrimaryActionType() : null;
    }

    @Nullable
    public Double getPrimaryActionValue() {
        // The type comes from the selected plan, and the value is the native midpoint reading for
        // that type, so both are null when nothing is selected.
        final CruxPlanActionType type = getPrimaryActionType();
        if (type == null) return null;
        return getActionValueMidPoint(type);
    }

    //
    // EXPLODED INTERVALS
    //

    public int getExplodedIntervalCount() {
        final CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getExplodedIntervalCount() : 0;
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIndex) {
        final CruxPlan selectedPlan = getSelectedPlan();
        return (selectedPlan != null) ? selectedPlan.getExplodedInterval(intervalIndex) : null;
    }

    //
    // ACTION VALUES
    //

    @Nullable
    public String getActionValueStr(@NonNull final CruxPlanActionType actionType) {
        String action_value = get_action_value_str(mCppObj, actionType.getCode());

        // An empty string is treated the same as no value.
        if ((action_value == null) || action_value.isEmpty()) {
            return null;
        } else {
            return action_value;
        }
    }

    @Nullable
    public Double getActionValueNum(@NonNull final CruxPlanActionType actionType) {
        double action_value = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return (action_value != UNSETD) ? action_value : null;
    }

    public double getActionValueNum(@NonNull final CruxPlanActionType actionType, double def) {
        return get_action_value_num(mCppObj, actionType.getCode(), def);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull final CruxPlanActionType actionType) {
        double action_value = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        return (action_value != UNSETD) ? action_value : null;
    }

    public double getActionValueMidPoint(@NonNull final CruxPlanActionType actionType, double def) {
        return get_action_value_num_mid(mCppObj, actionType.getCode(), def);
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // The double is truncated by the cast, not rounded like toInt, so 2.9 gives code 2; -1 and
        // unknown codes fall back to NONE.
        int progressTypeCode = (int) getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        return CruxPlanProgressType.fromCode(progressTypeCode, CruxPlanProgressType.NONE);
    }

    public double getValue(@NonNull CruxDataType cruxDataType, double def) {
        return get_value(mCppObj, cruxDataType.getCode(), def);
    }

    @Nullable
    public Double getValue(@NonNull CruxDataType cruxDataType) {
        final double def = UNSETD;
        // The UNSETD sentinel is passed as the default so that an absent value can be returned as
        // null.
        double value = get_value(mCppObj, cruxDataType.getCode(), def);
        return value != def ? value : null;
    }

    /**
     * Subclass hook for string action values from native code, dispatched by putCruxResponseValue
     * for request id -1; does nothing by default.
     */
    protected void onActionValue(@NonNull CruxPlanActionType actionType, @NonNull String actionValue) {}

    /**
     * Subclass hook for numeric action values, dispatched for request id -2; does nothing by
     * default.
     */
    protected void onActionValue(@NonNull CruxPlanActionType actionType, double actionValue) {}

    /**
     * Subclass hook for plan events, dispatched for request id -3; does nothing by default.
     */
    protected void onCruxPlanEvent(@NonNull CruxPlanEventType eventType, int arg) {}

    @Override
    protected @NonNull Logger L() {
        return L;
    }

    @Override
    protected int putCruxResponseValue(int requestId, @NonNull String key, @NonNull Object value) {
        L.v("<< putCruxResponseValue", requestId, key, value );

        // Negative request ids are callbacks from native code
        switch (requestId) {
            case -2:
                if (value instanceof Double) {
                    final CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, (double) value);
                    } else {
                        L.e("onCruxEvent invalid actionType", key);
                    }
                } else {
                    L.e("onCruxEvent unexpected type", key, value);
                }
                break;
            case -1:
                if (value instanceof String) {
                    final CruxPlanActionType actionType = CruxPlanActionType.fromCodeStr(key);
                    if (actionType != null) {
                        onActionValue(actionType, (String) value);
                    } else {
                        L.e("onCruxEvent invalid actionType", key);
                    }
                } else {
                    L.e("onCruxEvent unexpected type", key, value);
                }
                break;
            case -3:
                if (value instanceof PairNonNull) {
                    @SuppressWarnings("unchecked")
                    final PairNonNull<Double, Double> dbls = (PairNonNull<Double, Double>) value;
                    // The pair is (event code, argument) as doubles; both are truncated to int by
                    // intValue.
                    final CruxPlanEventType eventType = CruxPlanEventType.fromCode(dbls.first.intValue());
                    if (eventType != null) {
                        onCruxPlanEvent(eventType, dbls.second.intValue());
                    } else {
                        L.e("onCruxEvent invalid CruxPlanEventType", key, value);
                    }
                } else {
                    L.e("onCruxEvent unexpected type", key, value);
                }
                break;
            default:
                super.putCruxResponseValue(requestId, key, value);
                break;
        }

        return 0;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object made by create_cpp_obj.
        destroy_cpp_obj(cppObj);
    }

    //
    // NATIVE HELPERS
    //

    private native long create_cpp_obj();
    private native void destroy_cpp_obj(long cppObj);

    private native void register_folder(long cppObj, @NonNull String path);

    private native void query_plans(
            long cppObj, int requestId, int scheduled_start_day_min, int scheduled_start_day_max);

    private native boolean select_plan(long cppObj, @NonNull String path);
    private native boolean set_scale_percent(long cppObj, int scale_percent);
    private native boolean deselect_plan(long cppObj);
    private native String get_selected(long cppObj);
    private native boolean is_live(long cppObj);
    private native double get_value(long cppObj, int trigger, double def);
    private native void set_value(long cppObj, int trigger, double value);
    private native void set_ftp(long cppObj, int ftp);
    private native void add_delta_work(long cppObj, long deltaMs, double deltaWorkJoules);

    private native boolean skip_to_progress_sec(long cppObj, int progress_sec);

    private native double get_progress_sec(long cppObj);
    private native double get_interval_distance_remaining_m(long cppObj);
    private native double get_interval_duration_remaining_sec(long cppObj);
    private native double get_action_value_num(long cppObj, int actionType, double def);
    private native double get_action_value_num_mid(long cppObj, int actionType, double def);

    private native String get_action_value_str(long cppObj, int actionType);
    private native int get_scale_percent(long cppObj);

    @NonNull
    private static Array<CruxPlan> createCruxPlans(@NonNull Array<String> paths) {
        final Array<CruxPlan> rtn = new Array<>();

        for (String path : paths) {
            final File file = new File(path);

            if (!file.isFile()) {
                L.e("createCruxPlans no a file", file);
                continue;
            }

            final File parent = file.getParentFile();

            if (parent == null) {
                L.e("createCruxPlans no parent", file);
                continue;
            }

            final String parentName = parent.getName();
            final Integer code = Convert.toInt(parentName);

            if (code == null) {
                L.e("createCruxPlans invalid parentName", file);
                continue;
            }

            final CruxPlanProviderType providerType = CruxPlanProviderType.fromCode(code);

            if (providerType == null) {
                L.e("createCruxPlans unrecognized parentName", file);
                continue;
            }

            // replaceAll takes a regex anchored at the end, so only a trailing suffix is removed
            // and a name without it stays whole.
            final String providerId = file.getName().replaceAll(".plan$", "");
            assert (providerId != null);

            CruxPlanId cruxPlanId = new CruxPlanId(providerType, providerId);
            rtn.add(new CruxPlan(cruxPlanId, file));
        }

        return rtn;
    }

    private static int toInt(double num) {
        // Math.round rounds half up: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(num);
    }

    private static int toScheduledDay(long fromMs) {
        // Negative input, meaning no limit, is sent to native code as day 0.
        if (fromMs < 0L) {
            return 0;
        }

        // The local calendar day is formatted as yyyyMMdd digits and parsed as an int, so later
        // days compare as larger numbers; the device time zone decides where a day begins.
        String pfd = TimeInstant.fromMs(fromMs).format("yyyyMMdd", TimeZone.getDefault());
        Integer rtn = Convert.toInt(pfd);

        if (rtn == null) {
            L.e("toScheduledDay FAILED", pfd);
            return 0;
        }

        return rtn;
    }
}
