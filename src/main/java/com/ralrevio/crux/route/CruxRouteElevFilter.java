/*
 * Wraps a native elevation filter: the constructor creates the native object and registers its
 * handle, and addPoint sends samples to it. Every two-double response is passed to the subclass's
 * onElevation hook as a section distance and grade.
 */
package com.ralrevio.crux.route;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public abstract class CruxRouteElevFilter extends CruxObject {

    public CruxRouteElevFilter() {
        super();

        long cppObj = create_cpp_obj();
        initCppObj(cppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected Logger L() {
        return new Logger("CruxRouteElevFilter");
    }

    /**
     * Receives the two values reported by the native elevation filter.
     */
    protected abstract void onElevation(double sectionDistM, double sectionGradePct);

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    /**
     * Passes the distance, the elevation and the lastSample flag unchanged to the native filter,
     * using the handle registered in the constructor.
     */
    private native void add_point(long cppObj, float distanceM, float elevationM, boolean lastSample);

    public void addPoint(float distanceM, float elevationM, boolean lastSample) {
        add_point(mCppObj, distanceM, elevationM, lastSample);
    }

    ///////////////
    //
    // JNI Callbacks
    //
    //////////////

    @Override
    public int putCruxResponseDouble2(int requestId, @NonNull String unused, double sectionDistM, double sectionGradePct) {
        // Every two-double response goes to onElevation whatever its requestId, and the method
        // always returns 0.
        onElevation(sectionDistM, sectionGradePct);
        return 0;
    }
}
