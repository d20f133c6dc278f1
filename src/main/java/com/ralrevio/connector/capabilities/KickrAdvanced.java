package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Capability for tilt, hub height and wheel base. Each value has a send request, a getter and a
 * Listener callback that carries a KickrAdvancedEventType.
 */
public interface KickrAdvanced {

    /**
     * EVENT marks a change reported by the device. The other four report the outcome of a get or
     * set request.
     */
    enum KickrAdvancedEventType {
        EVENT,      // The Event type is received as a response when there is change in device's state/value.
        SET_SUCCESS,// The Set success type is received when the help set request is successfully completed by kickr subsystem.
        SET_FAILED, // The Set failed type is received when the help set request could not be completed by the kickr subsystem
        GET_SUCCESS,// The Get success type is received as a response for Get help requests.
        GET_FAILED  // The Get failed type is received when the help get request could not be completed by the kickr subsystem
    }

    public interface Listener {

        /**
         * The value arguments of these callbacks are nullable, so read eventType before relying on
         * them.
         */
        void onTiltMode(@NonNull KickrAdvancedEventType eventType, @Nullable TiltMode mode);

        void onTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double tilt);

        void onHubHeight(@NonNull KickrAdvancedEventType eventType, @Nullable Integer hubHeight);

        void onWheelBase(@NonNull KickrAdvancedEventType eventType, @Nullable Integer wheelBase);

        void onDeviceAvailability(boolean deviceAvailability);

        void onTargetTilt(@NonNull KickrAdvancedEventType eventType, @Nullable Double targetTilt);

        /**
         * Either limit may be null independently of the other.
         */
        void onTiltLimits(@NonNull KickrAdvancedEventType eventType,
                          @Nullable Double tiltLimitMax, @Nullable Double tiltLimitMin);
    }

    public boolean sendGetTilt();

    public boolean sendGetTargetTilt();

    public boolean sendGetTiltLimits();

    public boolean sendGetTiltMode();

    public boolean sendGetHubHeight();

    public boolean sendSetHubHeight(int heightMm);

    @Nullable
    public Integer getHubHeight();

    public boolean sendGetWheelBase();

    public boolean sendSetWheelBase(int wheelBaseMm);

    @Nullable
    public Integer getWheelBase();

    /**
     * This returns a boxed Double with no nullability annotation. Unboxing it into a double throws
     * NullPointerException when it is null, and the same applies to getTiltLimitMinimum.
     */
    public Double getTiltLimitMaximum();

    public Double getTiltLimitMinimum();

    @Nullable
    public Double getTargetTilt();

    public boolean sendSetTargetTilt(double degrees);

    @Nullable
    public Double getTilt();

    @Nullable
    public TiltMode getTiltMode();

    /**
     * Boxed Boolean. Compare it with Boolean.TRUE rather than unboxing it.
     */
    public Boolean getDeviceAvailability();

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * The codes are single byte values, and UNKNOWN uses 0xFF (255).
     */
    enum TiltMode {
        // Kickr is unlocked for simulation tilt values
        UNLOCKED(0x00),

        // Kickr is locked to constant tilt values.
        LOCKED(0x01),

        // Kickr sensor tilt mode is unknown
        UNKNOWN(0xFF);

        @NonNull
        public static final TiltMode VALUES[] = values();

        private final int code;

        TiltMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Never null as long as defaultValue is not null. For example, fromCode(2, UNKNOWN) gives
         * UNKNOWN.
         */
        @NonNull
        public static TiltMode fromCode(int code, @NonNull TiltMode defaultValue) {
            TiltMode value = fromCode(code);
            return value != null ? value : defaultValue;
        }

        /**
         * Linear scan of VALUES that returns null for an unlisted code. Unlike the other code
         * enums in this package, duplicate codes are not checked here, and the first match wins.
         */
        @Nullable
        public static TiltMode fromCode(int code) {
            for (TiltMode value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }
}
