/*
 * Wraps android.os.Handler with a Logger whose prefix is the given tag, and logs each handler when
 * constructed and each message before dispatch. Constructors without a Looper bind to the calling
 * thread's looper, while main binds to the main thread's looper.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;

import com.ralrevio.common.log.Logger;

public class Handler extends android.os.Handler {

    private final Logger log = new Logger("Handler");

    public Handler(String logTag) {
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(android.os.Handler.Callback callback, String logTag) {
        super(callback);
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(Looper looper, android.os.Handler.Callback callback, String logTag) {
        super(looper, callback);
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(Looper looper, String logTag) {
        super(looper);
        log.setPrefix(logTag);
        log.v(this);
    }

    @Override
    public void dispatchMessage(Message msg) {
        log.v("dispatchMessage");
        super.dispatchMessage(msg);
    }

    public static Handler main(String logTag) {
        return new Handler(Looper.getMainLooper(), logTag);
    }
}
