/*
 * Minimal concrete CruxObject: the constructor asks native code for a new native object and hands
 * its handle to initCppObj, and onDestroyCppObj passes that handle back to native destroy_cpp_obj.
 */
package com.ralrevio.crux;

import androidx.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class CruxObjectTemplate extends CruxObject {

    private final static @NonNull Logger L = new Logger("CruxObjectTemplate");

    public CruxObjectTemplate() {
        initCppObj(create_cpp_obj());
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cpp_obj) {
        destroy_cpp_obj(cpp_obj);
    }

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cpp_obj);

}
