/*
 * Wraps a native state machine created from a preferences folder path and the current uptime. The
 * handle* methods forward event codes stamped with uptime, and two of them also carry wall-clock
 * seconds. The putCruxResponse* overrides dispatch by request id to abstract upcalls for a network
 * check, file info, fetching, pushing and deleting files, their cancels, and an up-to-date report
 * with two numbers. Each upcall's boolean is returned as 1 or 0, and the native state number is
 * used as the log prefix.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxRnnrEpoSm extends CruxObject implements Logger.Provider {

    @NonNull
    private static final String TAG = "CruxRnnrEpoSm";

    // requestIds
    static final int NETWORK_CHECK_REQUEST_ID = 0;
    /**
     * Together with the id above, these are the request ids the dispatch switches match on.
     * UP_TO_DATE is matched only in putCruxResponseDouble2, the four non-cancel file ids only in
     * the string path, and NETWORK_CHECK and the cancel ids only in the void path.
     */
    static final int FILE_INFO_REQUEST_ID = 1;
    static final int FILE_INFO_CANCEL_REQUEST_ID = 2;
    static final int FETCH_EPO_REQUEST_ID = 3;
    static final int FETCH_EPO_CANCEL_REQUEST_ID = 4;
    static final int PUSH_FILE_REQUEST_ID = 5;
    static final int PUSH_FILE_CANCEL_REQUEST_ID = 6;
    static final int DELETE_EXPIRED_REQUEST_ID = 7;
    static final int DELETE_EXPIRED_CANCEL_REQUEST_ID = 8;
    static final int UP_TO_DATE_REQUEST_ID = 9;

    /**
     * Groups the event codes and their lint annotation; the codes are passed unchanged as
     * eventType to the native handle_event* calls.
     */
    public static class CruxRnnrEpoSmEvent {

        // Native events
        public static final int ON_ENTRY = 0;
        public static final int ON_POLL = 1;
        public static final int NETWORK_AVAILABLE = 2;
        public static final int ON_CONNECT = 3;
        public static final int ON_CONNECT_LOST = 4;
        public static final int FILE_INFO_OK = 5;
        public static final int FILE_INFO_FAIL = 6;
        public static final int FETCH_FILE_OK = 7;
        public static final int FETCH_FILE_FAIL = 8;
        public static final int PUSH_EPO_OK = 9;
        public static final int PUSH_EPO_FAIL = 10;
        public static final int START_NOW = 11;
        public static final int DAILY_ALARM = 12;
        public static final int DELETE_EXPIRED_OK = 13;
        public static final int DELETE_EXPIRED_FAIL = 14;
        public static final int ON_FILE_PROGRESS = 15;

        /**
         * Source-only; the native methods take a plain int, so only lint checks the values.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(flag = true, value = {
                ON_ENTRY, ON_POLL, NETWORK_AVAILABLE, ON_CONNECT, ON_CONNECT_LOST,
                FILE_INFO_OK, FILE_INFO_FAIL, FETCH_FILE_OK, FETCH_FILE_FAIL,
                PUSH_EPO_OK, PUSH_EPO_FAIL, START_NOW, DAILY_ALARM,
                DELETE_EXPIRED_OK, DELETE_EXPIRED_FAIL, ON_FILE_PROGRESS})
        public @interface CruxRnnrEpoSmEventEnum {

        }
    }

    public CruxRnnrEpoSm(@NonNull String prefsFolderPath) {
        // Creates the native object, then registers its handle through initCppObj before any event
        // can use mCppObj.
        long cppObj = create_cpp_obj(getUpTimeMs(), prefsFolderPath);
        initCppObj(cppObj);
    }

    @Override // Logger.Provider
    @NonNull
    public String getLogPrefix() {
        return "" + get_state(mCppObj);
    }

    public boolean handleEvent(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int eventType) {
        return handle_event(mCppObj, getUpTimeMs(), eventType);
    }

    public void handleEventPushEpoOk() {
        // Sends PUSH_EPO_OK with the wall-clock time in seconds as its value; the native boolean
        // is dropped.
        handleEventWithInt(CruxRnnrEpoSmEvent.PUSH_EPO_OK, getTimeSec());
    }

    public boolean handleEventWithInt(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int eventType, int value) {
        return handle_event_with_int(mCppObj, getUpTimeMs(), eventType, value);
    }

    public boolean handleEventWithString(@CruxRnnrEpoSmEvent.CruxRnnrEpoSmEventEnum int eventType, @NonNull String str) {
        return handle_event_with_string(mCppObj, getUpTimeMs(), eventType, str);
    }

    public void handleOnConnect() {
        // ON_CONNECT carries wall-clock seconds the same way, while ON_CONNECT_LOST below is sent
        // without a value.
        handleEventWithInt(CruxRnnrEpoSmEvent.ON_CONNECT, getTimeSec());
    }

    public void handleOnConnectionLost() {
        handleEvent(CruxRnnrEpoSmEvent.ON_CONNECT_LOST);
    }

    @Override
    public int putCruxResponseDouble2(int requestId, @NonNull String key, double d0, double d1) {
        // Only UP_TO_DATE is handled. The key is ignored, and any other id is logged and answered
        // with 0.
        switch (requestId) {
            case UP_TO_DATE_REQUEST_ID: {
                // The casts truncate toward zero, so d0 = 2.9 becomes 2. d0 goes to onUpToDate's
                // first parameter and d1 to its second, each boxed as an Integer.
                Integer gpsStartTime = (int) d0;
                Integer gpsDuration = (int) d1;
                return onUpToDate(gpsStartTime, gpsDuration) ? 1 : 0;
            }
            default:
                Log.e(TAG, "putCruxResponseDouble2 unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseString(int requestId, @NonNull String key, @NonNull String value) {

        // The key is ignored; the value string is the sole argument passed to each upcall, and
        // true becomes 1.
        switch (requestId) {

            case FILE_INFO_REQUEST_ID:
                return onFileInfo(value) ? 1 : 0;

            case FETCH_EPO_REQUEST_ID:
                return onFetchEpo(value) ? 1 : 0;

            case PUSH_FILE_REQUEST_ID:
                return onPushFile(value) ? 1 : 0;

            case DELETE_EXPIRED_REQUEST_ID:
                return onDeleteExpired(value) ? 1 : 0;

            default:
                Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
                return 0;
        }
    }

    @Override
    public int putCruxResponseVoid(int requestId, @NonNull String key) {

        // None of these ids carries data, so the upcalls take no arguments; unknown ids are logged
        // and answered with 0.
        switch (requestId) {

            case NETWORK_CHECK_REQUEST_ID:
                return onNetworkCheck() ? 1 : 0;

            case FILE_INFO_CANCEL_REQUEST_ID:
                return onFileInfoCancel() ? 1 : 0;

            case FETCH_EPO_CANCEL_REQUEST_ID:
                return onFetchEpoCancel() ? 1 : 0;

            case PUSH_FILE_CANCEL_REQUEST_ID:
                return onPushFileCancel() ? 1 : 0;

            case DELETE_EXPIRED_CANCEL_REQUEST_ID:
                return onDeleteExpiredCancel() ? 1 : 0;

            default:
                Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
                return 0;
        }

    }

    @Override
    public String toString() {
        return "CruxRnnrEpoSm []";
    }

    @NonNull
    @Override
    protected Logger L() {
        // Creates a new Logger on every call.
        return new Logger(TAG);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object for the given handle.
        destroy_cpp_obj(cppObj);
    }

    protected abstract boolean onUpToDate(@NonNull Integer gpsWeek, @NonNull Integer gpsWeekCountDown);

    protected abstract boolean onNetworkCheck();

    protected abstract boolean onFileInfo(@NonNull String epoDir);

    protected abstract boolean onFileInfoCancel();

    protected abstract boolean onFetchEpo(@NonNull String path);

    protected abstract boolean onFetchEpoCancel();

    protected abstract boolean onPushFile(@NonNull String localPath);

    protected abstract boolean onPushFileCancel();

    protected abstract boolean onDeleteExpired(@NonNull String localPath);

    protected abstract boolean onDeleteExpiredCancel();

    private native long create_cpp_obj(long upTimeMs, @NonNull String prefsFolderPath);

    private native void destroy_cpp_obj(long cppObj);

    private native int get_state(long cppObj);

    private native boolean handle_event(long cppObj, long upTimeMs, int eventType);

    private native boolean handle_event_with_int(long cppObj, long upTimeMs, int eventType, int value);

    private native boolean handle_event_with_string(long cppObj, long upTimeMs, int eventType, @NonNull String str);

    private static long getUpTimeMs() {
        // Uptime stamp for the constructor and each native event call, separate from the
        // wall-clock seconds of getTimeSec.
        return TimePeriod.upTimeMs();
    }

    private static int getTimeSec() {
        // Wall-clock milliseconds are divided by 1000 with truncation, so 123456 ms gives 123, and
        // the result is then narrowed to int.
        return (int) (TimeInstant.nowMs() / 1000L);
    }
}
