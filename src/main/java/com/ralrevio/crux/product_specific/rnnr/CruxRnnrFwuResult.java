/*
 * Maps numeric result codes 0 to 25 to readable text through a native lookup, with a source-only
 * lint annotation restricting int parameters to these codes. Loading CruxAndroid in the static
 * block makes the native toString callable.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxRnnrFwuResult {

    static {
        // Runs on class initialization, which calling toString triggers but reading the inlined
        // int constants does not.
        System.loadLibrary("CruxAndroid");
    }

    @NonNull
    public static native String toString(@CruxRnnrFwuResultEnum int result);

    public static final int NONE = 0;

    /**
     * Codes ascend stage by stage, most stages having request, response or timeout failures. The
     * numbering differs from CruxLogSyncResult: FILE_ERROR is 3 in both, but DELETE_FILES_TIMEOUT
     * is 20 here and 13 there, so codes from one class must not be decoded with the other.
     */
    public static final int BAD_ARGS = 1;
    public static final int ALLOC_FAILED = 2;
    public static final int FILE_ERROR = 3;
    public static final int CONNECTION_LOST = 4;

    public static final int FETCH_VERSION_REQ_FAILED = 5;
    public static final int FETCH_VERSION_RSP_FAILED = 6;
    public static final int FETCH_VERSION_RSP_DECODE_FAILED = 7;
    public static final int FETCH_VERSION_RSP_TIMEOUT = 8;

    public static final int FETCH_PACKAGE_REQ_FAILED = 9;
    public static final int FETCH_PACKAGE_RSP_FAILED = 10;
    public static final int FETCH_PACKAGE_RSP_TIMEOUT = 11;

    public static final int FETCH_FILE_INFOS_REQ_FAILED = 12;
    public static final int FETCH_FILE_INFOS_RSP_FAILED = 13;
    public static final int FETCH_FILE_INFOS_RSP_TIMEOUT = 14;

    public static final int PUSH_PACKAGE_REQ_FAILED = 15;
    public static final int PUSH_PACKAGE_FAILED = 16;
    public static final int PUSH_PACKAGE_TIMEOUT = 17;

    public static final int DELETE_FILES_REQ_FAILED = 18;
    public static final int DELETE_FILES_FAILED = 19;
    public static final int DELETE_FILES_TIMEOUT = 20;

    public static final int VERIFY_TIMEOUT = 21;
    public static final int VERIFY_FAIL = 22;

    public static final int INSTALL_TIMEOUT = 23;

    /**
     * UP_TO_DATE (25) is a separate code from SUCCESS (24), so a check against SUCCESS alone does
     * not match it.
     */
    public static final int SUCCESS = 24;

    public static final int UP_TO_DATE = 25;

    /**
     * Source-only, so values are checked by lint and not at run time; all 26 constants are listed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true, value = {
            NONE, BAD_ARGS, ALLOC_FAILED, FILE_ERROR, CONNECTION_LOST,
            FETCH_VERSION_REQ_FAILED, FETCH_VERSION_RSP_FAILED, FETCH_VERSION_RSP_DECODE_FAILED, FETCH_VERSION_RSP_TIMEOUT,
            FETCH_PACKAGE_REQ_FAILED, FETCH_PACKAGE_RSP_FAILED, FETCH_PACKAGE_RSP_TIMEOUT,
            FETCH_FILE_INFOS_REQ_FAILED, FETCH_FILE_INFOS_RSP_FAILED, FETCH_FILE_INFOS_RSP_TIMEOUT,
            PUSH_PACKAGE_REQ_FAILED, PUSH_PACKAGE_FAILED, PUSH_PACKAGE_TIMEOUT,
            DELETE_FILES_REQ_FAILED, DELETE_FILES_FAILED, DELETE_FILES_TIMEOUT,
            VERIFY_TIMEOUT, VERIFY_FAIL,
            INSTALL_TIMEOUT,
            SUCCESS, UP_TO_DATE})
    public @interface CruxRnnrFwuResultEnum {
    }

}
