package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Pressure;

/**
 * A sensor capability responsible for delivering air pressure values.
 */
public interface PressureCapability extends Capability {

    /**
     * One pressure sample. Only the calibrated elevation may be null, so test it before use.
     */
    public interface Data extends Capability.Data {

        public long getTimeNs();

        /** @return never null. */
        public @NonNull Pressure getPressure();

        /** @return never null. */
        public @NonNull Distance getStandardElevation();

        /** @return null if the sensor cannot be calibrated. */
        public @Nullable Distance getCalibratedElevation();
    }

    public interface Listener {
        /**
         * data is non-null on every call.
         */
        public void onPressureData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener listener);

    /**
     * Unlike the Data getters, this has no nullability annotation, so guard the result before use.
     */
    public Data getPressureData();

    public void removeListener(@NonNull Listener listener);

    /**
     * Calibrate the elevation measurement from spp data.
     *
     * @return true iff the request was sent.
     */
    public boolean calibrateElevation(@NonNull Distance gpsAltitude);

    /**
     * Calibrate the elevation measurement from spp data.
     *
     * @return true iff the request was sent.
     */
    public boolean calibrateElevation(@NonNull Distance gpsAltitude,
                                      @NonNull Pressure sealevelPressure);
}
