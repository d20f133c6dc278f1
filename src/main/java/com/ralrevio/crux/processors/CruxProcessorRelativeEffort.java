/*
 * Passes heart-beat counts over time intervals to a native processor built from a maximum heart
 * rate and a cycling flag. Each integer result goes to the subclass through onRelativeEffort,
 * which addHeartrateData calls synchronously.
 */
package com.ralrevio.crux.processors;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

/**
 * Converts heartbeats to a 'relative effort' value computed natively.
 */
public abstract class CruxProcessorRelativeEffort extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxProcessorRelativeEffort");

    /**
     * @param isCycling true if cycling, false otherwise
     */
    public CruxProcessorRelativeEffort(int maxHr, boolean isCycling) {
        initCppObj(create_cpp_obj(maxHr, isCycling));
    }

    public void addHeartrateData(int sensorId,
            long timeMs,
            long deltaMs,
            double deltaBeats) {
        // Only intervals from 1 to 29999 ms reach the native side; 0, negative, or 30000 and above
        // are logged and dropped without a callback. sensorId and timeMs are not sent to native,
        // only passed through to the callback.
        if (deltaMs > 0 && deltaMs < 30000) {
            int relativeEffort = add_heartbeats(mCppObj, deltaMs, (float) deltaBeats);
            onRelativeEffort(sensorId, timeMs, relativeEffort);
        } else {
            L.e("addHeartrateData invalid deltaMs", deltaMs);
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * @param relativeEffort effort value returned by the native processor
     */
    protected abstract void onRelativeEffort(int sensorId,
            long timeMs,
            int relativeEffort);

    private native int add_heartbeats(long cppObj,
            long deltaMs,
            float deltaBeats);

    private native long create_cpp_obj(int maxHr,
            boolean isCycling);

    private native void destroy_cpp_obj(long cppObj);

}
