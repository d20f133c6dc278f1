// Stand-in for the ANT client library class of the same name: the capabilities of an ANT adapter,
// or those a client asks for when it acquires a channel.
package com.dsi.ant.channel;

import android.os.Parcel;
import android.os.Parcelable;

public final class Capabilities implements Parcelable {

    private boolean rssi;
    private boolean rxMessageTimestamp;
    private boolean eventBuffering;
    private boolean backgroundScanning;

    public Capabilities() {}

    public boolean hasRssi() {
        return rssi;
    }

    public void supportRssi(boolean support) {
        rssi = support;
    }

    public boolean hasRxMessageTimestamp() {
        return rxMessageTimestamp;
    }

    public void supportRxMessageTimestamp(boolean support) {
        rxMessageTimestamp = support;
    }

    public boolean hasEventBuffering() {
        return eventBuffering;
    }

    public void supportEventBuffering(boolean support) {
        eventBuffering = support;
    }

    public boolean hasBackgroundScanning() {
        return backgroundScanning;
    }

    public void supportBackgroundScanning(boolean support) {
        backgroundScanning = support;
    }

    /** True if every capability that {@code required} asks for is present here. */
    public boolean meets(Capabilities required) {
        return required == null || ((!required.rssi || rssi) && (!required.rxMessageTimestamp || rxMessageTimestamp)
                && (!required.eventBuffering || eventBuffering) && (!required.backgroundScanning || backgroundScanning));
    }

    @Override
    public String toString() {
        return "Capabilities [rssi=" + rssi + " rxTimestamp=" + rxMessageTimestamp + " eventBuffering="
                + eventBuffering + " backgroundScanning=" + backgroundScanning + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] {rssi, rxMessageTimestamp, eventBuffering, backgroundScanning});
    }

    public static final Parcelable.Creator<Capabilities> CREATOR = new Parcelable.Creator<Capabilities>() {
        @Override
        public Capabilities createFromParcel(Parcel in) {
            boolean[] flags = in.createBooleanArray();
            Capabilities capabilities = new Capabilities();
            capabilities.rssi = flags[0];
            capabilities.rxMessageTimestamp = flags[1];
            capabilities.eventBuffering = flags[2];
            capabilities.backgroundScanning = flags[3];
            return capabilities;
        }

        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };
}
