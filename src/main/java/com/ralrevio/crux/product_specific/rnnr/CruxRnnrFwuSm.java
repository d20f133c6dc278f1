/*
 * Wraps a native firmware-update state machine and connects it to Java hooks that subclasses
 * implement. The constructor creates the native object from the current uptime, the app profile
 * and the release channel, then registers its handle. Callers drive the machine through the
 * handleEvent overloads, and every call is stamped with the same uptime clock. Requests come back
 * through the putCruxResponse overrides, which route each request id to one abstract hook and
 * return its boolean result as 1 or 0. The log prefix is the name of the native upgrade state at
 * the moment of logging.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Firmware update state machine backed by a native object. It fetches the available firmware version,
 * fetches the packages and pushes them to the device, calling back into the abstract methods below.
 */
public abstract class CruxRnnrFwuSm extends CruxObject implements Logger.Provider {

    /**
     * Request ids that the three putCruxResponse switches dispatch on, so changing a value changes
     * which hook a request reaches.
     */
    private static class CruxRnnrFwuSmJniRequestId {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                FETCH_VERSION_REQUEST_ID,
                FETCH_VERSION_CANCEL_REQUEST_ID,
                FETCH_PACKAGE_REQUEST_ID,
                FETCH_PACKAGE_CANCEL_REQUEST_ID,
                FETCH_FILE_INFOS_REQUEST_ID,
                FETCH_FILE_INFOS_CANCEL_REQUEST_ID,
                PUSH_PACKAGE_REQUEST_ID,
                PUSH_PACKAGE_CANCEL_REQUEST_ID,
                SEND_UPGRADE_ACTION_REQUEST_ID,
                SEND_VERSION_QUERY_REQUEST_ID,
                COMPLETE_REQUEST_ID,
                NETWORK_CHECK_REQUEST_ID,
                RECOMMENDED_VERSION_REQUEST_ID,
                DELETE_FILES_REQUEST_ID,
                PROGRESS_REQUEST_ID,
        })
        public @interface CruxRnnrFwuSmJniTypeEnum {
        }

        private static final int FETCH_VERSION_REQUEST_ID = 0;
        private static final int FETCH_VERSION_CANCEL_REQUEST_ID = 1;
        private static final int FETCH_PACKAGE_REQUEST_ID = 2;
        private static final int FETCH_PACKAGE_CANCEL_REQUEST_ID = 3;
        private static final int FETCH_FILE_INFOS_REQUEST_ID = 4;
        private static final int FETCH_FILE_INFOS_CANCEL_REQUEST_ID = 5;
        private static final int PUSH_PACKAGE_REQUEST_ID = 6;
        private static final int PUSH_PACKAGE_CANCEL_REQUEST_ID = 7;
        private static final int SEND_UPGRADE_ACTION_REQUEST_ID = 8;
        private static final int SEND_VERSION_QUERY_REQUEST_ID = 9;
        private static final int COMPLETE_REQUEST_ID = 10;
        private static final int NETWORK_CHECK_REQUEST_ID = 11;
        private static final int RECOMMENDED_VERSION_REQUEST_ID = 12;
        private static final int DELETE_FILES_REQUEST_ID = 13;
        private static final int PROGRESS_REQUEST_ID = 14;
    }

    /**
     * Event codes passed to handleEvent; the numbering has gaps (13, 14, 16 and 17 are unused) and
     * is out of order (ON_UPGRADE_STATE is 27), so check every existing value before adding a new
     * code.
     */
    public static class CruxRnnrFwuSmEvent {

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {
                ON_CONNECT,
                ON_CONNECTION_LOST,
                ON_NW_AVAILABLE,
                ON_FETCH_VERSION_OK,
                ON_FETCH_VERSION_FAIL,
                ON_FETCH_PACKAGES_OK,
                ON_FETCH_PACKAGES_FAIL,
                ON_FETCH_FILE_INFOS_OK,
                ON_FETCH_FILE_INFOS_FAIL,
                ON_PUSH_PACKAGES_OK,
                ON_PUSH_PACKAGES_FAIL,
                ON_POLL,
                ON_PACKAGE_USER_UPDATE,
                ON_UPGRADE_STATE,
                ON_SW_VERSION,
                ON_HW_VERSION,
                ON_DELETE_FILES_OK,
                ON_DELETE_FILES_FAIL,
                ON_FILE_PROGRESS,
                START,
                ON_APP_PROFILE,
                ON_RELEASE_CHANNEL,
                ON_INTERACTION,
        })
        public @interface CruxRnnrFwuSmEventEnum {
        }

        public static final int ON_CONNECT = 1;

        public static final int ON_CONNECTION_LOST = 2;


        public static final int ON_NW_AVAILABLE = 3;

        public static final int ON_FETCH_VERSION_OK = 4;
        public static final int ON_FETCH_VERSION_FAIL = 5;

        public static final int ON_FETCH_PACKAGES_OK = 6;
        public static final int ON_FETCH_PACKAGES_FAIL = 7;

        public static final int ON_FETCH_FILE_INFOS_OK = 8;
        public static final int ON_FETCH_FILE_INFOS_FAIL = 9;

        public static final int ON_PUSH_PACKAGES_OK = 10;
        public static final int ON_PUSH_PACKAGES_FAIL = 11;

        public static final int ON_POLL = 12;

        public static final int ON_PACKAGE_USER_UPDATE = 15;

        public static final int ON_UPGRADE_STATE = 27;

        public static final int ON_SW_VERSION = 18;
        public static final int ON_HW_VERSION = 22;

        public static final int ON_DELETE_FILES_OK = 19;
        public static final int ON_DELETE_FILES_FAIL = 20;

        public static final int ON_FILE_PROGRESS = 21;

        public static final int START = 23;

        public static final int ON_APP_PROFILE = 24;

        public static final int ON_RELEASE_CHANNEL = 25;

        public static final int ON_INTERACTION = 26;
    }

    /**
     * Tag for the Logger returned by L() and for the Log.e messages in the dispatch methods.
     */
    private final static String TAG = "CruxRnnrFwuSm";

    /**
     * @param appProfileType the app profile type
     * @param channel        the release channel
     */
    public CruxRnnrFwuSm(int appProfileType, @NonNull String channel) {
        super();

        // The native object gets its start time from getUpTimeMs, the same clock later stamped on
        // each event, so the times it receives stay comparable.
        long cppObj = create_cpp_obj(getUpTimeMs(), appProfileType, channel);
        // The handle must be registered here before any event method runs, because those methods
        // pass mCppObj to native code.
        initCppObj(cppObj);
    }

/// COMMON

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Frees the native object created in the constructor, using the handle passed in by the
        // caller.
        destroy_cpp_obj(cppObj);
    }

/// L

    @NonNull
    @Override
    protected Logger L() {
        // A new Logger is built on each call rather than cached.
        return new Logger(TAG);
    }

    /**
     * Reads the upgrade state from native code on each call and converts it with
     * CruxBoltUpgradeState.toString, so every log line shows the state at that moment.
     */
    @NonNull
    @Override
    public String getLogPrefix() {
        return CruxBoltUpgradeState.toString(getUpgradeState());
    }

/// EVENT METHODS

    public int getUpgradeState() {
        return get_upgrade_state(mCppObj);
    }

    /**
     * Passes an event to the native state machine.
     *
     * @param event one of the {@link CruxRnnrFwuSmEvent} values
     */
    public boolean handleEvent(int event) {
        // Forwards the event code with a fresh uptime stamp, and the native call's result is
        // returned unchanged.
        return handle_event(mCppObj, getUpTimeMs(), event);
    }


    /**
     * Same as handleEvent(int), but carries an integer payload, for example the value for
     * ON_UPGRADE_STATE.
     */
    public boolean handleEvent(int event, int param) {
        return handle_event_with_integer(mCppObj, getUpTimeMs(), event, param);
    }

    public boolean handleEvent(int event, @NonNull String param) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), event, param);
    }

/// PROTECTED

    /**
     * Requested by the state machine to check the network.
     */
    protected abstract boolean onNetworkCheck();

    /**
     * Requested by the state machine to fetch the firmware version.
     *
     * @return true if success.
     */
    protected abstract boolean onFetchVersion(@NonNull String descriptorHash);

    /**
     * Reached through putCruxResponseVoid for FETCH_VERSION_CANCEL_REQUEST_ID (1); a true result
     * becomes 1.
     */
    protected abstract boolean onFetchVersionCancel();

    /**
     * Requested by the state machine to fetch the firmware packages.
     */
    protected abstract boolean onFetchPackage(@NonNull String packageVersions);

    protected abstract boolean onFetchPackageCancel();

    protected abstract boolean onFetchFileInfos(@NonNull String unused);

    protected abstract boolean onFetchFileInfosCancel();

    /**
     * Reached through putCruxResponseString for PUSH_PACKAGE_REQUEST_ID (6) with that call's
     * string payload.
     */
    protected abstract boolean onPushPackage(@NonNull String packageInfo);

    protected abstract boolean onPushPackageCancel();

    /**
     * Requested by the state machine to send an upgrade action to the device.
     */
    protected abstract boolean onSendUpgradeAction(int updateActionVal);

    protected abstract boolean onSendVersionQuery();

    /**
     * Reached through putCruxResponseInteger for COMPLETE_REQUEST_ID (10), with the integer
     * payload as status.
     */
    protected abstract boolean onComplete(int status);

    protected abstract boolean onDeleteFiles(@NonNull String unused);

    /**
     * Called only from the void path for PROGRESS_REQUEST_ID, with the "state" and "percent"
     * values read from the stored response.
     */
    protected abstract boolean onProgress(int state, int progress);

    /**
     * Reached through putCruxResponseString for RECOMMENDED_VERSION_REQUEST_ID (12).
     */
    protected abstract boolean onRecommendedVersion(@NonNull String packageVersions);

    /**
     * Every native call after creation takes the handle as its first argument.
     */
    private native long create_cpp_obj(long upTimeMS, int appProfileType, @NonNull String channel);

    private native void destroy_cpp_obj(long cppObjRef);

    private native int get_upgrade_state(long cppObjRef);

    private native boolean handle_event(long cppObjRef, long upTimeMS, int event);

    private native boolean handle_event_with_integer(long cppObjRef, long upTimeMS, int event, int param);

    private native boolean handle_event_with_string(long cppObjRef, long upTimeMS, int event, @NonNull String param);

    /**
     * One uptime source is used for creation and for all events.
     */
    private static long getUpTimeMs() {
        return TimePeriod.upTimeMs();
    }

    /**
     * Routes integer-payload requests; for example, requestId 8 with integer 3 calls
     * onSendUpgradeAction(3) and returns 1 if it succeeds, else 0.
     */
    @Override
    public int putCruxResponseInteger(int requestId, @NonNull String unused, int integer) {
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.SEND_UPGRADE_ACTION_REQUEST_ID:
                return onSendUpgradeAction(integer) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.COMPLETE_REQUEST_ID:
                return onComplete(integer) ? 1 : 0;
            // An integer-payload progress request goes to the superclass, not to onProgress, which
            // runs only on the void path.
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                return super.putCruxResponseInteger(requestId, unused, integer);
            // Any id not listed, for example FETCH_VERSION_REQUEST_ID (0) arriving with an
            // integer, is logged and answered with 0.
            default:
                Log.e(TAG, "putCruxResponseInteger unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Routes string-payload requests, passing fwuPkg to the matching hook; for
     * FETCH_VERSION_REQUEST_ID it becomes onFetchVersion's descriptorHash.
     */
    @Override
    public int putCruxResponseString(int requestId, @NonNull String unused, @NonNull String fwuPkg) {
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_REQUEST_ID:
                return onFetchVersion(fwuPkg) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_REQUEST_ID:
                return onFetchPackage(fwuPkg) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_REQUEST_ID:
                return onFetchFileInfos(fwuPkg) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_REQUEST_ID:
                return onPushPackage(fwuPkg) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.RECOMMENDED_VERSION_REQUEST_ID:
                return onRecommendedVersion(fwuPkg) ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.DELETE_FILES_REQUEST_ID:
                return onDeleteFiles(fwuPkg) ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    /**
     * Routes requests without a payload: the four cancels, the version query, the network check
     * and progress, each turned from a boolean into 1 or 0.
     */
    @Override
    public int putCruxResponseVoid(int requestId, @NonNull String param) {
        switch (requestId) {
            case CruxRnnrFwuSmJniRequestId.FETCH_VERSION_CANCEL_REQUEST_ID:
                return onFetchVersionCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_PACKAGE_CANCEL_REQUEST_ID:
                return onFetchPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.FETCH_FILE_INFOS_CANCEL_REQUEST_ID:
                return onFetchFileInfosCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PUSH_PACKAGE_CANCEL_REQUEST_ID:
                return onPushPackageCancel() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.SEND_VERSION_QUERY_REQUEST_ID:
                return onSendVersionQuery() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;
            case CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID:
                // The progress values come from the response stored for this id; if none is
                // stored, the method returns 0 and onProgress is not called.
                CruxResponse cr = getCruxResponse(CruxRnnrFwuSmJniRequestId.PROGRESS_REQUEST_ID);
                if (cr == null) {
                    Log.e(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID response");
                    return 0;
                }

                // Both fields are needed; if either is null the method returns 0 before unboxing,
                // so onProgress never receives a null.
                Integer state = cr.getInteger("state");
                Integer percent = cr.getInteger("percent");
                if (state == null || percent == null) {
                    Log.e(TAG, "putCruxResponseVoid unexpected missing PROGRESS_REQUEST_ID info", state, percent);
                    return 0;
                }

                return onProgress(state, percent) ? 1 : 0;
            default:
                Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public String toString() {
        // A fixed string that does not include the upgrade state; getLogPrefix gives that.
        return "CruxRnnrFwuSm []";
    }
}
