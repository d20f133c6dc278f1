/*
 * Creates a native ruler object for the given latitude and ties its lifetime to this Java object
 * through CruxObject; only creation and destruction are exposed.
 */
package com.ralrevio.crux.location;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public class CruxCheapRuler extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxCheapRuler");

    public CruxCheapRuler(double lat) {
        initCppObj(create_cpp_obj(lat));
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
        // Releases the native object made in the constructor.
        destroy_cpp_obj(cppObj);
    }

    //
    // CruxCheapRuler - Internal
    //

    private native long create_cpp_obj(double lat);

    private native void destroy_cpp_obj(long cppObj);

}
