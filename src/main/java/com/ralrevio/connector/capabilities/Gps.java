package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Capability for Gps.
 */
public interface Gps extends Capability {

    /**
     * getFixTime is the time of the GPS fix, which is separate from getTimeMs. Accuracy is an
     * expected distance error.
     */
    public interface Data extends Capability.Data {

        /**
         * @return Distance accumulated from movement
         */
        @NonNull
        public Distance getAccumulatedDistance();

        /**
         * @return Time elapsed from movement
         */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /**
         * @return The time of fix
         */
        @NonNull
        public TimeInstant getFixTime();

        /**
         * @return Expected distance error
         */
        @NonNull
        public Distance getAccuracy();

        /**
         * Latitude and longitude are raw doubles, unlike the other fields, which carry typed
         * units.
         */
        public double getLatitude();

        public double getLongitude();

        @NonNull
        public Distance getAltitude();

        @NonNull
        public Angle getBearing();

        @NonNull
        public Speed getSpeed();

        /**
         * @return Number of Satellites
         */
        public int getNumSats();
    }

    /**
     * Loss of accuracy has its own callback, separate from the data itself. isGpsAccurate reports
     * the current state.
     */
    public interface Listener {

        public void onGpsAccuracyLost();

        public void onGpsData(@NonNull Data data);
    }

    /**
     * Add a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * @return The latest GPS data
     */
    public Data getGpsData();

    /**
     * @return {@code true} if the device is receiving an accurate GPS signal
     */
    public boolean isGpsAccurate();
}
