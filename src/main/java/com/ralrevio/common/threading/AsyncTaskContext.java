/*
 * AsyncTask base that holds its Context only through a WeakReference, so a running task does not
 * keep the context alive. Subclasses fetch it with getContextWeak, which returns null once it has
 * been collected, or with getActivityWeak.
 */
package com.ralrevio.common.threading;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.ref.WeakReference;

/**
 * @see AsyncTask but keeps a weak reference to a Context.
 */
public abstract class AsyncTaskContext<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @NonNull 
    private final WeakReference<Context> mContextWeak;
    
    protected AsyncTaskContext(@NonNull Context context) {
        mContextWeak = new WeakReference<>(context);
    }
    
    /**
     * Returns null when the context is gone, is not an Activity, or is finishing. A collected
     * context also reaches the assertion branch, because null is never an instance of Activity.
     */
    @Nullable
    protected Activity getActivityWeak() {
        Context context = getContextWeak();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            
            return activity.isFinishing() ? null : activity;
        } else {
            Logger.assert_("Unexpected type");
            return null;
        }
    }
    
    @Nullable
    protected Context getContextWeak() {
        return mContextWeak.get();
    }

}
