/*
 * Wraps a native log-sync state machine. The constructor creates the native object from the
 * current uptime, a temporary directory and a device name, and the handle*Event methods forward
 * event codes to it, each stamped with the uptime at call time. The putCruxResponse* overrides
 * route by request id to the abstract upcalls a subclass implements, such as pulling or deleting a
 * file, cancelling, or reporting progress and completion. Each upcall's boolean is turned into 1
 * or 0 for the caller, and the native state number serves as the log prefix.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CruxLogSyncSm extends CruxObject implements Logger.Provider {

    @NonNull
    private static final String TAG = "CruxLogSyncSm";
    
    // requestIds
    static final int FILE_INFO_REQUEST_ID = 0;
    /**
     * Together with the id above, these are the request ids the putCruxResponse* switches match
     * on. FILE_INFO, SYNC_COMPLETE and PROGRESS appear in both the string and the void switch. The
     * cancel ids appear only in the void switch, and PULL_FILE and DELETE_FILE only in the string
     * switch.
     */
    static final int FILE_INFO_CANCEL_REQUEST_ID = 1;
    static final int PULL_FILE_REQUEST_ID = 2;
    static final int PULL_FILE_CANCEL_REQUEST_ID = 3;
    static final int DELETE_FILE_REQUEST_ID = 4;
    static final int DELETE_FILE_CANCEL_REQUEST_ID = 5;
    static final int SYNC_COMPLETE_REQUEST_ID = 6;
    static final int PROGRESS_REQUEST_ID = 7;

    // Native events
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY = 0;
    /**
     * Event codes are passed unchanged as eventType to the native handle_event* calls, so
     * renumbering one changes which event the native object receives.
     */
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_POLL = 1;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT = 2;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST = 3;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK = 4;
    public static final int CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL = 5;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK = 6;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL = 7;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK = 8;
    public static final int CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL = 9;
    public static final int CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS = 10;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_SYNC = 11;
    public static final int CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION = 12;
    public static final int CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM = 13;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE = 14;
    public static final int CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE = 15;

    
    /**
     * Source-only lint annotation restricting eventType parameters to the constants listed; it has
     * no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            CRUX_LOG_SYNC_SM_EVENT_ON_ENTRY,
            CRUX_LOG_SYNC_SM_EVENT_ON_POLL,
            CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT, 
            CRUX_LOG_SYNC_SM_EVENT_ON_CONNECT_LOST,
            CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_OK,
            CRUX_LOG_SYNC_SM_EVENT_FILE_INFO_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_OK,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_OK,
            CRUX_LOG_SYNC_SM_EVENT_DELETE_FILES_FAIL,
            CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS,
            CRUX_LOG_SYNC_SM_EVENT_START_SYNC,
            CRUX_LOG_SYNC_SM_EVENT_ON_INTERACTION,
            CRUX_LOG_SYNC_SM_EVENT_START_TIME_ALARM,
            CRUX_LOG_SYNC_SM_EVENT_WORKOUT_NOT_ACTIVE,
            CRUX_LOG_SYNC_SM_EVENT_WORKOUT_ACTIVE})
    public @interface CruxLogSyncEvent {}

    /**
     * Creates the native object with the uptime at construction, then registers its handle through
     * initCppObj. Every other method passes the inherited mCppObj to native code, so they rely on
     * this having run.
     */
    public CruxLogSyncSm(@NonNull String privateTmpDir, @NonNull String deviceName) {
        long cppObj = create_cpp_obj(getUpTimeMs(), privateTmpDir, deviceName);
        initCppObj(cppObj);
    }

    @Override // Logger.Provider
    @NonNull
    public String getLogPrefix() {
        // String concatenation turns the native state number into the prefix; for example, state 3
        // gives "3".
        return ""+get_state(mCppObj);
    }
    
    public boolean handleEvent(@CruxLogSyncEvent int eventType) {
        // Every event except poll and pull-progress is logged at info level; those two skip
        // logging but are still forwarded below.
        switch (eventType) {
        case CRUX_LOG_SYNC_SM_EVENT_ON_POLL:
        case CRUX_LOG_SYNC_SM_EVENT_PULL_FILES_PROGRESS:
            break;
        default:
            Log.i(TAG, "handleEvent", eventType);
        }
        
        // Uptime is read at each call, so the native side gets the time of this event rather than
        // of construction. The native boolean is returned as is.
        return handle_event(mCppObj, getUpTimeMs(), eventType);
    }
    
    public boolean handleEventWithInteger(@CruxLogSyncEvent int eventType, @NonNull Integer integer) {
        Log.v(TAG, "handleEventWithInteger", eventType, integer);
        // The Integer is unboxed into an int for the native call, so a null would throw
        // NullPointerException despite the annotation.
        return handle_event_with_integer(mCppObj, getUpTimeMs(), eventType, integer);
    }
    
    public boolean handleEventWithString(@CruxLogSyncEvent int eventType, @NonNull String str) {
        Log.v(TAG, "handleEventWithString", eventType, str);
        return handle_event_with_string(mCppObj, getUpTimeMs(), eventType, str);
    }
    
    // ====================================================================================================
    // CruxObject
    // ====================================================================================================
    
    @Override
    public int putCruxResponseString(int requestId, @NonNull String key, @NonNull String value) {
        
        Log.v(TAG, "<< putCruxResponseString", requestId);
        
        // The key is ignored in every case here. For PULL_FILE and DELETE_FILE, the value itself
        // is the path handed to the upcall, and true becomes 1.
        switch (requestId) {
        case FILE_INFO_REQUEST_ID:
            // For FILE_INFO, SYNC_COMPLETE and PROGRESS, the string goes to the base class and its
            // result is inverted: 0 from super yields 1, and any other value yields 0. The void
            // call for the same id then reads named fields through getCruxResponse.
            return super.putCruxResponseString(requestId, key, value) == 0 ? 1 : 0;
        case PULL_FILE_REQUEST_ID:
            return onPullFile(value) ? 1 : 0;
        case DELETE_FILE_REQUEST_ID:
            return onDeleteFile(value) ? 1 : 0;
        case SYNC_COMPLETE_REQUEST_ID:
            return super.putCruxResponseString(requestId, key, value) == 0 ? 1 : 0;
        case PROGRESS_REQUEST_ID:
            return super.putCruxResponseString(requestId, key, value) == 0 ? 1 : 0;
        default:
            // Unknown ids are logged as errors and answered with 0.
            Log.e(TAG, "putCruxResponseString unhandled requestId", requestId);
            return 0;
        }
        
    }
    
    @Override
    public int putCruxResponseVoid(int requestId, @NonNull String key) {
        
        Log.v(TAG, "<< putCruxResponseVoid", requestId);
        
        CruxResponse cruxResponse;
        
        switch (requestId) {
        case FILE_INFO_REQUEST_ID:
            // getCruxResponse may return null, in which case 0 is returned and no upcall runs.
            cruxResponse = getCruxResponse(FILE_INFO_REQUEST_ID);
            if (cruxResponse != null) {

                String path = cruxResponse.getString("remote_path");
                Integer depth = cruxResponse.getInteger("max_depth");

                // Asserts only run when assertions are enabled. Otherwise a missing remote_path or
                // max_depth reaches onFileInfo as null.
                assert path != null;
                assert depth != null;
                
                return onFileInfo(path, depth) ? 1 : 0;

            } else {
                return 0;
            }
            
        case FILE_INFO_CANCEL_REQUEST_ID:
            // Cancel ids carry no fields; the upcall's result is returned as 1 or 0.
            return onFileInfoCancel() ? 1 : 0;
            
        case PULL_FILE_CANCEL_REQUEST_ID:
            return onPullFileCancel() ? 1 : 0;

        case DELETE_FILE_CANCEL_REQUEST_ID:
            return onDeleteFileCancel() ? 1 : 0;
            
        case SYNC_COMPLETE_REQUEST_ID:
            cruxResponse = getCruxResponse(SYNC_COMPLETE_REQUEST_ID);
            if (cruxResponse != null) {
                
                Integer syncType = cruxResponse.getInteger("sync_type");
                Integer result = cruxResponse.getInteger("result");
                String localPath = cruxResponse.getString("local_path");
                
                // With assertions disabled, a missing sync_type or result would be unboxed into
                // onSyncComplete's int parameters and throw NullPointerException.
                assert syncType != null;
                assert result != null;
                assert localPath != null;
                
                // Argument order differs from the read order: localPath is the second argument and
                // result is the third.
                return onSyncComplete(syncType, localPath, result) ? 1 : 0;
                
            } else {
                return 0;
            }
            
        case PROGRESS_REQUEST_ID:
            cruxResponse = getCruxResponse(PROGRESS_REQUEST_ID);
            if (cruxResponse != null) {

                String message = cruxResponse.getString("message");
                Integer percent = cruxResponse.getInteger("percent");
                Integer currentStep = cruxResponse.getInteger("current_step");
                Integer totalSteps = cruxResponse.getInteger("total_steps");
                Boolean indefiniteWait = cruxResponse.getBoolean("indefinite_wait");
                
                // As above, the percent, step and boolean fields are unboxed into primitive
                // parameters of onProgress, so with assertions off a missing one throws
                // NullPointerException.
                assert message != null;
                assert percent != null;
                assert currentStep != null;
                assert totalSteps != null;
                assert indefiniteWait != null;

                return onProgress(message, percent, currentStep, totalSteps, indefiniteWait) ? 1 : 0;
            } else {
                return 0;
            }
            
        default:
            // Unknown ids are logged as errors and answered with 0.
            Log.e(TAG, "putCruxResponseVoid unhandled requestId", requestId);
            return 0;
        }
        
    }
    
    
    @Override
    public String toString() {
        // Fixed text that carries no state, unlike getLogPrefix.
        return "CruxLogSyncSm []";
    }
    
    @NonNull @Override
    protected Logger L() {
        // Creates a new Logger on every call.
        return new Logger(TAG);
    }
    
    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native object for the given handle.
        destroy_cpp_obj(cppObj);
    }

    // ====================================================================================================
    // Upcall - called from native
    // ====================================================================================================
    
    protected abstract boolean onFileInfo(@NonNull String remotePath, @NonNull Integer maxDepth);
    
    /**
     * Each upcall's true or false is returned by the matching putCruxResponse* as 1 or 0.
     * onFileInfo gets remote_path and max_depth, while onPullFile and onDeleteFile get the
     * response value string.
     */
    protected abstract boolean onFileInfoCancel();
    
    protected abstract boolean onDeleteFile(@NonNull String localPath);
    
    protected abstract boolean onDeleteFileCancel();
    
    protected abstract boolean onPullFile(@NonNull String remotePath); 

    protected abstract boolean onPullFileCancel();
    
    /**
     * Receives message, percent, current_step, total_steps and indefinite_wait from the PROGRESS
     * response, in that order.
     */
    protected abstract boolean onProgress(@NonNull String message, int percent, int currentStep, int totalSteps, boolean indefinateWait);

    /**
     * Receives sync_type, local_path and result from the SYNC_COMPLETE response.
     */
    protected abstract boolean onSyncComplete(int syncType, @NonNull String localPath, int result);
    
    // ====================================================================================================
    // JNI
    // ====================================================================================================
    
    private native long create_cpp_obj(long upTimeMs, @NonNull String privateTmpDir, @NonNull String deviceName);
    
    private native void destroy_cpp_obj(long cppObj);
    
    private native int get_state(long cppObj);
    
    /**
     * upTimeMs is supplied by the Java side on every event call, never read by native code on its
     * own here.
     */
    private native boolean handle_event(long cppObj, long upTimeMs, @CruxLogSyncEvent int eventType);
    
    private native boolean handle_event_with_integer(long cppObj, long upTimeMs, @CruxLogSyncEvent int eventType, int integer);
    
    private native boolean handle_event_with_string(long cppObj, long upTimeMs, @CruxLogSyncEvent int eventType, @NonNull String str);

    // ====================================================================================================
    // Util
    // ====================================================================================================
    
    private static long getUpTimeMs() {
        // Single source of the uptime stamp used by the constructor and every event call.
        return TimePeriod.upTimeMs();
    }

}
