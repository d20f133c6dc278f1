package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Unlike most capabilities here, this interface does not extend Capability, though its Data
 * extends Capability.Data.
 */
public interface CrankRevs {

    /**
     * A three-second TimePeriod of the kind setCrankRevsAutoZeroTime accepts. Data not updated for
     * that long is set to zero.
     */
    @NonNull
    public static final TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);

    /**
     * getCrankRevs wraps after 255, so take differences modulo 256: going from 250 to 4 is 10
     * revolutions. Device time is unsigned 32-bit milliseconds and wraps every 4,294,967,296 ms,
     * about 49.7 days. getAccumulatedCrankRevs is a long.
     */
    public interface Data extends Capability.Data {

        /**
         * Cumulative number of crank revolutions on associated ANT+ sensor.
         * Roll over after 255.
         *
         * @return Number of accumulated crank revs
         */
        public int getCrankRevs();

        /**
         * Time of last ANT+ sensor data packet.
         * Note: unsigned 32 bit integer roll over every <Math.pow(2., 32)> milliseconds
         *
         * @return Time of Data in milliseconds
         */
        public long getDeviceTimeMs();

        /**
         * Cumulative number of crank revolutions on associated ANT+ or BTLE sensor.
         *
         * @return Number of accumulated crank revs
         */
        public long getAccumulatedCrankRevs();

        /**
         * Timespan for crank revs computation, value increases with time
         *
         * @return Time of Crank Revolutions accumulation in TimePeriod
         */
        @NonNull
        public TimePeriod getAccumulationPeriod();

        /**
         * @return Time period of crank revs
         */
        public long getAccumulationPeriodMs();

        /**
         * Accumulated cranks revolutions over the time period
         * <br>
         * E.g. in 1 second period we might have 120 crank revolutions (120RPM)
         *
         * @return Accumulated crank revolutions over the time period
         */
        public long getAccumCrankRevs();

        /**
         * @return Time period over which the crank revolutions are accumulated
         */
        @NonNull
        public TimePeriod getAccumCrankRevsPeriod();

        /**
         * Avg Crank Revolutions
         *
         * @return Avg Crank Revolutions
         */
        @NonNull
        public AngularSpeed getCrankSpeed();
    }

    /**
     * Called with each new crank data point. The same value is then available from
     * getCrankRevsData.
     */
    public interface Listener {

        public void onCrankRevsData(@NonNull Data data);
    }

    /**
     * Adds a listener for crank revs updates.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a listener for crank revs updates.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * Get the current cadence data.
     *
     * @return Crank Revolution Data
     */
    @Nullable
    public Data getCrankRevsData();

    /**
     * The time the Crank Revs data must not have been updated
     * before it is set to zero.
     *
     * @param autoZero the time the Crank Revs data must not have been updated
     *                 before it is set to zero.
     */
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod autoZero);
}
