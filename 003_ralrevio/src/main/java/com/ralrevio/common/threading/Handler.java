/*
 * Wraps android.os.Handler with the same constructors plus a log tag, which becomes the prefix of
 * its own Logger. Each construction and each dispatched message is logged at verbose level, and
 * main builds one on the main Looper.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class Handler extends android.os.Handler {

    @NonNull
    private final Logger L = new Logger("Handler");

    /**
     * The no-argument super constructor binds to the calling thread's Looper.
     */
    public Handler(@NonNull String logTag) {
        super();
        L.setPrefix(logTag);
        L.v(this);
    }

    public Handler(Callback callback, String logTag) {
        super(callback);
        L.setPrefix(logTag);
        L.v(this);
    }

    public Handler(Looper looper, Callback callback, String logTag) {
        super(looper, callback);
        L.setPrefix(logTag);
        L.v(this);
    }

    public Handler(Looper looper, String logTag) {
        super(looper);
        L.setPrefix(logTag);
        L.v(this);
    }

    @Override
    public void dispatchMessage(Message msg) {
        L.v("dispatchMessage");
        super.dispatchMessage(msg);
    }

    @NonNull
    public static Handler main(@NonNull String logTag) {
        return new Handler(Looper.getMainLooper(), logTag);
    }
}
