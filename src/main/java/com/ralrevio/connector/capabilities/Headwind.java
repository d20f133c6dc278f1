/*
 * Declares control of a fan device through a mode, a fan speed percentage and a configuration of
 * fan speed limits and four heart-rate ceilings. Listener callbacks carry an int event type that
 * marks a plain event or the success or failure of a get or set. Int constants in
 * HeadwindEventType and HeadwindMode are used in place of enums, tagged with source-retained
 * annotation types. The send methods return a boolean, and the getters return nullable boxed
 * values.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Headwind {

    class HeadwindEventType {
        /**
         * SOURCE retention drops the annotation from compiled classes; it only marks which int
         * parameters take these constants.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface HeadwindEventTypeEnum { }

        public static final int EVENT = 0;
        public static final int SET_SUCCESS = 1;
        @SuppressWarnings("WeakerAccess")
        public static final int SET_FAILED = 2;
        public static final int GET_SUCCESS = 3;
        @SuppressWarnings("WeakerAccess")
        public static final int GET_FAILED = 4;

        /**
         * Maps each constant to its name; any other int is passed to Logger.assert_ and yields
         * "ERR". For example, toString(3) gives GET_SUCCESS and toString(7) gives ERR.
         */
        @NonNull
        public static String toString(@HeadwindEventTypeEnum int eventType) {
            switch (eventType) {
                case EVENT:
                    return "EVENT";
                case SET_SUCCESS:
                    return "SET_SUCCESS";
                case SET_FAILED:
                    return "SET_FAILED";
                case GET_SUCCESS:
                    return "GET_SUCCESS";
                case GET_FAILED:
                    return "GET_FAILED";
                default:
                    Logger.assert_(eventType);
                    return "ERR";
            }
        }
    }

    class HeadwindMode {
        @Retention(RetentionPolicy.SOURCE)
        public @interface HeadwindModeEnum { }

        /**
         * These values 0 to 4 are the ones carried by onMode, getMode and sendSetMode.
         */
        public static final int ERROR = 0;
        public static final int POWER_OFF = 1;
        public static final int HEARTRATE = 2;
        public static final int SPEED = 3;
        public static final int DIRECT = 4;
    }

    public interface Listener {

        /**
         * Mode and percent are boxed and nullable, so a callback can carry an event type with no
         * value.
         */
        public void onMode(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable @HeadwindMode.HeadwindModeEnum Integer mode);

        public void onFanSpeedPercent(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable Double percent);

        /**
         * The arguments follow the same order as sendSetConfiguration: maximum and minimum fan
         * speed, then heart-rate ceilings 1 to 4.
         */
        public void onConfiguration(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable Integer fanSpeedMax, @Nullable Integer fanSpeedMin, @Nullable Integer hrCeiling1, @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3, @Nullable Integer hrCeiling4);

        void onConfigurationReset(boolean success);
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Nullable, so callers must handle an absent mode before comparing it with HeadwindMode
     * constants.
     */
    @Nullable
    public Integer getMode();

    boolean sendGetMode();

    boolean sendSetMode(@HeadwindMode.HeadwindModeEnum int mode);

    @Nullable
    public Double getFanSpeedPercent();

    boolean sendGetFanSpeedPercent();

    boolean sendSetFanSpeedPercent(double percent);

    // CONFIGURATION

    boolean sendGetConfiguration();

    /**
     * Every parameter is a nullable Integer, so a call may give some fields and leave others null.
     */
    boolean sendSetConfiguration(@Nullable Integer fanSpeedMax, @Nullable Integer fanSpeedMin, @Nullable Integer hrCeiling1, @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3, @Nullable Integer hrCeiling4);

    boolean sendResetConfiguration();

    @Nullable
    public Integer getFanSpeedMax();

    @Nullable
    public Integer getFanSpeedMin();

    @Nullable
    public Integer getHrCeiling1();

    @Nullable
    public Integer getHrCeiling2();

    @Nullable
    public Integer getHrCeiling3();

    @Nullable
    public Integer getHrCeiling4();
}
