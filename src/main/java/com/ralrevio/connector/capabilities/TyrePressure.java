/*
 * Sends tyre pressure readings to listeners and lets callers fetch the newest one, which may be
 * null.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TyrePressure {

    public static interface Listener {
        public void onTyrePressureData(@NonNull TyrePressure.Data data);
    }

    public static interface Data extends Capability.Data {
        /**
         * The pressure is a bare double with no unit type attached.
         */
        public double getPressure();
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    @Nullable
    public Data getTyrePressureData();
}
