/*
 * Pushes temperature readings to registered listeners and returns the latest reading, or null, on
 * request. Each reading pairs a nanosecond timestamp with a Temperature.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Temperature;

public interface TemperatureCapability extends Capability {

    public static interface Listener {

        public void onTemperatureData(@NonNull Data data);
    }

    public static interface Data extends Capability.Data {

        public long getTimeNs();

        @NonNull
        public Temperature getTemperature();
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    @Nullable
    public Data getTemperatureData();
}
