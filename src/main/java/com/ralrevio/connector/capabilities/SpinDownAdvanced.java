package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface SpinDownAdvanced {

    /**
     * The names follow four patterns. A REQUEST_FAILED code means the request was never sent.
     * RSP_TIMEOUT means no reply came. RSP_FAILED means a reply came but reported failure.
     * SPINUP/SPINDOWN_TIMEOUT means a stage ran out of time.
     */
    public enum ErrorCode {
        KICKR_NOT_PROVIDING_DATA,
        /**
         * You've aborted the spin-down
         */
        ABORTED,
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /**
         * Start warmup request could not be sent due to BLE subsystem conditions
         */
        START_WARMUP_REQUEST_FAILED,

        /**
         * Start brake-off spindown request could not be sent due to BLE subsystem conditions
         */
        START_BRAKE_OFF_REQUEST_FAILED,

        /**
         * Start brake-on spindown request could not be sent due to BLE subsystem conditions
         */
        START_BRAKE_ON_REQUEST_FAILED,

        /**
         * Brake strength set request could not be sent due to BLE subsystem conditions
         */
        SET_BRAKE_STRENGTH_REQUEST_FAILED,

        /**
         * Brake strength read request could not be sent due to BLE subsystem conditions
         */
        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,

        /**
         * Start warmup response timed out
         */
        START_WARMUP_RSP_TIMEOUT,

        /**
         * Start brake-off spindown response request timed out
         */
        START_BRAKE_OFF_RSP_TIMEOUT,

        /**
         * Start brake-on spindown response timed out
         */
        START_BRAKE_ON_RSP_TIMEOUT,

        /**
         * Set brake strength response timed out
         */
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,

        /**
         * Start warmup response failed
         */
        START_WARMUP_RSP_FAILED,

        /**
         * Start brake-off spindown response request failed
         */
        START_BRAKE_OFF_RSP_FAILED,

        /**
         * Start brake-on spindown response failed
         */
        START_BRAKE_ON_RSP_FAILED,

        /**
         * Set brake strength response failed
         */
        SET_BRAKE_STRENGTH_RSP_FAILED,

        /**
         * Read brake model strength response failed
         */
        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,

        /**
         * Time out during brake-off spinup
         */
        BRAKE_OFF_SPINUP_TIMEOUT,

        /**
         * Time out during brake-on spinup
         */
        BRAKE_ON_SPINUP_TIMEOUT,

        /**
         * Time out during brake-off spindown
         */
        BRAKE_OFF_SPINDOWN_TIMEOUT,

        /**
         * Time out during brake-on spindown
         */
        BRAKE_ON_SPINDOWN_TIMEOUT
    }

    /**
     * The constants follow the stage order named in their comments: warm-up, brake-off spin up and
     * down, brake-on spin up and down, then finalizing. Reordering them changes their ordinal()
     * values.
     */
    public enum State {
        /**
         * Spin down is ready to start
         */
        READY,
        /**
         * Spin down warm up stage
         */
        WARMING_UP,
        /**
         * Spindown brake off spin up
         */
        BRAKE_OFF_SPINUP,
        /**
         * Spindown brake off spin down
         */
        BRAKE_OFF_SPINDOWN,
        /**
         * Spindown brake on spin up
         */
        BRAKE_ON_SPINUP,
        /**
         * Spindown brake on spin down
         */
        BRAKE_ON_SPINDOWN,
        /**
         * Finalizing phase
         */
        FINALIZING
    }

    /**
     * Brake-off and brake-on completions arrive through separate callbacks. A caller that wants
     * both results must handle both.
     */
    public interface Listener {

        /**
         * SpinDown has experienced an error
         */
        public void onSpindownFailed(@NonNull ErrorCode reason);

        /**
         * Completed a brake-off spindown.
         */
        public void onBrakeOffSpindownComplete(@NonNull SpinDownResult result);

        /**
         * Completed a brake-on spindown.
         */
        public void onBrakeOnSpindownComplete(@NonNull SpinDownResult result);

        /**
         * The spindown state has changed
         */
        public void onSpinDownStateChanged(@NonNull State state);

        /**
         * Provides a calculated brake factor
         */
        public void onBrakeFactorCalculated(double brakeFactor);
    }

    /**
     * The warm-up stage lasts 180 seconds, which is 3 minutes.
     */
    public static final TimePeriod WARM_UP_DURATION = TimePeriod.fromSeconds(180.0);

    /**
     * The spin-up target is 36 km/h, which is 10 m/s (36 / 3.6).
     */
    public static final Speed SPINUP_TARGET_SPEED = Speed.fromKph(36.0);

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /**
     * Starts the spindown process
     *
     * @param isBrakeOn indicates that the physical brake during spindown up/down should be kept on
     * @return true if the request was submitted, false if the request cant be submitted
     */
    public boolean startSpindown(boolean isBrakeOn);

    /**
     * Sends a request to reset the unit's brake strength to the default.
     *
     * @return true if the request was submitted, false if the request cant be submitted
     */
    public boolean resetBreakStrengthToDefault();

    /**
     * Returns the spindown result without a brake during the spinup/down
     * @return a SpinDown Result or null if one has not been completed
     */
    public SpinDownResult getLastBrakeOffSpinDownResult();

    /**
     * Returns the spindown result with a brake during the spinup/down
     * @return a SpinDown Result or null if one has not been completed
     */
    public SpinDownResult getLastBrakeOnSpinDownResult();

    /**
     * Returns the current spindown state
     * @return a SpinDown State
     */
    public State getSpindownState();

    /**
     * Returns the last calculated brake factor
     * @return a brake factor calculated by the spindown
     */
    public double getLastBrakeFactor();

    public Speed getCurrentBikeSpeed();

    /**
     * Returns a TimePeriod, which is the same unit as WARM_UP_DURATION.
     */
    public TimePeriod getWarmupTimeRemaining();

    public boolean isSpindownInProgress();

    public boolean abortSpindown();

    /**
     * This is a separate type from SpinDown.SpinDownResult, even though the getters are the same.
     * An instance of one is not an instance of the other.
     */
    public interface SpinDownResult {

        public int getResultOffset();

        public float getResultTime();

        public float getResultTemp();

        public String getSerialNumber();

        public String getFirmwareVersion();
    }
}
