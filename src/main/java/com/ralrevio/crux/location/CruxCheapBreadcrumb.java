/*
 * Java handle to a native breadcrumb store: every method passes the native pointer held by
 * CruxObject, and the points themselves live on the native side. getTotalAdds counts add calls and
 * size counts stored points, and toString reports size as a percentage of total adds.
 */
package com.ralrevio.crux.location;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public class CruxCheapBreadcrumb extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxCheapBreadcrumb");

    public CruxCheapBreadcrumb() {
        // The native object is created here and released through onDestroyCppObj.
        initCppObj(create_cpp_obj());
    }

    public void add(long time_ms, double lat, double lon) {
        add(mCppObj, time_ms, lat, lon);
    }

    public double getLat(int index) {
        return get_lat(mCppObj, index);
    }

    public double getLon(int index) {
        return get_lon(mCppObj, index);
    }

    public int getTotalAdds() {
        return get_total_adds(mCppObj);
    }

    public int size() {
        return size(mCppObj);
    }

    //
    // OBJECT
    //

    @Override
    public String toString() {
        int size = size();
        int total = getTotalAdds();
        // Integer percentage, truncated; for example, size 3 and total 8 give 300 / 8 = 37%, and a
        // total of 0 prints 0 to avoid dividing by zero.
        return "CruxCheapBreadcrumb [size=" + size + " total=" + total + " " + (total != 0 ? size * 100 / total : 0) + "%]";
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxCheapBreadcrumb - Internal
    //

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void add(long cppObj, long time_ms, double lat, double lon);

    private native double get_lat(long cppObj, int index);

    private native double get_lon(long cppObj, int index);

    private native int get_total_adds(long cppObj);

    private native int size(long cppObj);

}
