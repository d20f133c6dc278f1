/*
 * Maps numeric log-sync result codes to readable text through a native lookup, and defines the
 * codes 0 to 14 with a source-only lint annotation that restricts int parameters to them. The
 * static block loads the CruxAndroid library when the class is initialized, and that load must
 * happen before the native toString can run.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxLogSyncResult {
    
    static {
        // Runs once, on class initialization. Reading the constants alone does not trigger it,
        // because static final int constants are inlined at compile time, but calling toString
        // does.
        System.loadLibrary("CruxAndroid");
    }
    
    @NonNull
    public static native String toString(@CruxLogSyncResultEnum int result);
    
    public static final int NONE = 0;
    public static final int BAD_ARGS = 1;
    public static final int ALLOC_FAILED = 2;
    
    public static final int FILE_ERROR = 3;
    public static final int CONNECTION_LOST = 4;
    
    public static final int FETCH_FILE_INFOS_REQ_FAILED = 5;
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 6;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT = 7;
    
    public static final int PULL_FILE_REQ_FAILED = 8;
    public static final int PULL_FILE_FAILED = 9;
    public static final int PULL_FILE_TIMEOUT = 10;
    
    public static final int DELETE_FILES_REQ_FAILED = 11;
    public static final int DELETE_FILES_FAILED = 12;
    public static final int DELETE_FILES_TIMEOUT = 13;
    
    public static final int SUCCESS = 14;
    
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            NONE, BAD_ARGS, ALLOC_FAILED, 
            FILE_ERROR, CONNECTION_LOST, 
            FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED, FETCH_FILE_INFOS_RSP_TIMEOUT,
            PULL_FILE_REQ_FAILED, PULL_FILE_FAILED, PULL_FILE_TIMEOUT,
            DELETE_FILES_REQ_FAILED, DELETE_FILES_FAILED, DELETE_FILES_TIMEOUT, 
            SUCCESS})
    public @interface CruxLogSyncResultEnum {}

}
