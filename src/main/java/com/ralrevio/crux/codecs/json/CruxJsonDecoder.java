/*
 * Java handle for a native JSON decoder: the constructor creates the native object and passes its
 * pointer to CruxObject, and onDestroyCppObj passes a pointer back to the native destroy call.
 */
package com.ralrevio.crux.codecs.json;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

public class CruxJsonDecoder extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxJsonDecoder");

    public CruxJsonDecoder() {
        initCppObj(create_cpp_obj());
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    /**
     * Returns the native object's pointer as a long, and initCppObj stores it.
     */
    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);
}
