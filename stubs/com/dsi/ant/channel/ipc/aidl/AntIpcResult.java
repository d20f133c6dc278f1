// Stand-in for the ANT client library class of the same name: the reply of a generic command to
// the ANT Radio Service, a Bundle of returned values.
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class AntIpcResult implements Parcelable {

    private final Bundle bundleReturned;

    public AntIpcResult(Bundle bundleReturned) {
        this.bundleReturned = bundleReturned;
    }

    public Bundle getBundleReturned() {
        return bundleReturned;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundleReturned);
    }

    public static final Parcelable.Creator<AntIpcResult> CREATOR = new Parcelable.Creator<AntIpcResult>() {
        @Override
        public AntIpcResult createFromParcel(Parcel in) {
            return new AntIpcResult(in.readBundle(AntIpcResult.class.getClassLoader()));
        }

        @Override
        public AntIpcResult[] newArray(int size) {
            return new AntIpcResult[size];
        }
    };
}
