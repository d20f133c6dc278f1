// Stand-in for the ANT client library class of the same name: prefixes a block written to a
// Parcel with its length, so a reader of an older format can skip what it does not know.
package com.dsi.ant.channel.ipc.utility;

import android.os.Parcel;

public final class ParcelPacker {

    private final Parcel parcel;
    private final int lengthPosition;

    /** Reserves the length field at the parcel's current position. */
    public ParcelPacker(Parcel parcel) {
        this.parcel = parcel;
        this.lengthPosition = parcel.dataPosition();
        parcel.writeInt(0);
    }

    /** Writes the length of what was written since the constructor into the reserved field. */
    public void finish() {
        int end = parcel.dataPosition();
        parcel.setDataPosition(lengthPosition);
        parcel.writeInt(end - lengthPosition - 4);
        parcel.setDataPosition(end);
    }
}
