package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;

/**
 * The underlying sensor provides cycling torque and power information.
 */
public interface BikeTorque extends Capability {

    /**
     * With UNKNOWN, both isCrank and isWheel return false, so callers that branch on those two
     * methods need a third path.
     */
    enum TorqueSource {
        CRANK, //
        UNKNOWN, //
        WHEEL;

        /**
         * True only for CRANK. WHEEL and UNKNOWN both give false, so a false result does not imply
         * a wheel source.
         */
        public boolean isCrank() {
            return this == CRANK;
        }

        /**
         * True only for WHEEL. CRANK and UNKNOWN both give false, so a false result does not imply
         * a crank source.
         */
        public boolean isWheel() {
            return this == WHEEL;
        }
    }

    /** Various types of cycling power and torque data */
    public interface Data extends Capability.Data {

        /**
         * Returns the amount of torque accumulated
         * 
         * @return torque
         */
        @NonNull
        Torque getAccumulatedTorque();

        /**
         * Gets the accumulated torque in Nm
         * 
         * @return value
         */
        public double getAccumulatedTorqueNm();

        /**
         * Returns the amount of torque period spanning accumulated torque
         * 
         * @return torque period
         */
        @NonNull
        TimePeriod getAccumulatedTorquePeriod();

        /**
         * Gets the torque period in milliseconds
         * 
         * @return value
         */
        public long getAccumulatedTorquePeriodMs();

        /**
         * Returns the most recently computed angular rotational speed
         * 
         * @return angular speed
         */
        @NonNull
        AngularSpeed getAngularSpeed();

        /**
         * Gets the angular speed in Rad/sec
         * 
         * @return value
         */
        public double getAngularSpeedRadPerSec();

        /**
         * Returns the most recently computed power generated from the torque
         * 
         * @return power
         */
        @NonNull
        Power getPower();

        /**
         * Gets the power in Watts
         * 
         * @return value
         */
        public double getPowerWatts();

        /**
         * Returns the most recently computed torque
         * 
         * @return torque
         */
        @NonNull
        Torque getTorque();

        /**
         * Gets the torque in Nm
         * 
         * @return value
         */
        public double getTorqueNm();

        /**
         * Returns the source of the torque
         * 
         * @return source
         */
        @NonNull
        public TorqueSource getTorqueSource();

    }

    /** A callback triggered when the sensor emits historical cycling torque and power data */
    public interface Listener {

        /**
         * The device has emitted torque data
         * 
         * @param torqueData
         */
        void onBikeTorqueData(@NonNull BikeTorque.Data torqueData);

    }

    /**
     * Install a listener to be notified upon the reception of historical torque and power data
     * 
     * @param listener
     */
    void addListener(@NonNull Listener listener);

    /**
     * Returns the most recently received historical torque and power data if available
     * 
     * @return the {@link Data} or null if not available
     */
    @Nullable
    BikeTorque.Data getBikeTorqueData();

    /**
     * Remove a listener to be notified upon the reception of historical cycling data
     * 
     * @param listener
     */
    void removeListener(@NonNull Listener listener);

}
