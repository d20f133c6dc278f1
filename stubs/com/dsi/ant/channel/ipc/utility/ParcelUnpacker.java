// Stand-in for the ANT client library class of the same name: reads the length ParcelPacker wrote
// and, on finish, moves past the whole block, whatever of it was read.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public final class ParcelUnpacker {

    private final Parcel parcel;
    private final int endPosition;

    public ParcelUnpacker(Parcel parcel) {
        this.parcel = parcel;
        int length = parcel.readInt();
        this.endPosition = parcel.dataPosition() + length;
    }

    public void finish() {
        parcel.setDataPosition(endPosition);
    }
}
