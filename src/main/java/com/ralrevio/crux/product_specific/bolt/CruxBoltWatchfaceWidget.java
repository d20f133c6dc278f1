/*
 * Wraps one native watchface widget by its raw pointer, forwarding each getter and setter to
 * native calls on that pointer; it never frees the pointer, which CruxBoltWatchfaceCfg supplies.
 * The nested type class defines the widget type codes, the six in VALUES of which
 * CruxBoltWatchfaceCfg.clean keeps exactly one each, and their printable names.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltWatchfaceWidget {

    public static class CruxBoltWatchfaceWidgetType {
        public static final int NONE = 0;
        public static final int WORLD_CLOCK = 1;
        public static final int STEP_COUNT = 2;
        public static final int DISTANCE = 3;
        public static final int CALORIES = 4;
        public static final int WEEKLY_ACTIVE_TIME = 5;
        public static final int BATTERY = 6;
        public static final int NEXT = 7;

        /**
         * clean adds any of these that are missing, so adding a type here makes clean create it on
         * every successful decode and every encode.
         */
        @NonNull public static final int[] VALUES = {WORLD_CLOCK, STEP_COUNT, DISTANCE, CALORIES, WEEKLY_ACTIVE_TIME, BATTERY};
        // Note: does NOT incl NONE or NEXT

        public static boolean isValid(int widgetType) {
            // Linear search of VALUES, so NONE, NEXT and any unknown code give false.
            for (int value : VALUES) {
                if (value == widgetType) {
                    return true;
                }
            }
            return false;
        }

        @NonNull
        public static String toString(int widgetType) {
            switch (widgetType) {
                case NONE:
                    return "NONE";
                case WORLD_CLOCK:
                    return "WORLD_CLOCK";
                case STEP_COUNT:
                    return "STEP_COUNT";
                case DISTANCE:
                    return "DISTANCE";
                case CALORIES:
                    return "CALORIES";
                case WEEKLY_ACTIVE_TIME:
                    return "WEEKLY_ACTIVE_TIME";
                case BATTERY:
                    return "BATTERY";
                case NEXT:
                    return "NEXT";
            }

            // Codes outside 0 to 7 log an assertion and print as ERR instead of throwing.
            Logger.assert_(widgetType);
            return "ERR";
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface CruxBoltWatchfaceWidgetTypeEnum {
        }
    }

    @NonNull private static final Logger L = new Logger("CruxBoltWatchfaceWidget");
    @NonNull private static final String TAG = "CruxBoltWatchfaceWidget";

    /**
     * Native widget pointer, fixed at construction; this class has no way to release it.
     */
    private final long mCObj;

    public CruxBoltWatchfaceWidget(long cObj) {
        mCObj = cObj;
    }

    public long getPrefsPtr() {
        return mCObj;
    }

    public int getTimezoneOffsetSec() {
        return get_timezone_offset_sec(mCObj);
    }

    @Nullable
    public String getTitle() {
        String title = get_title(mCObj);
        // An empty native title is reported as null, so null here means the native title was
        // empty.
        if (!title.isEmpty()) {
            return title;
        } else {
            return null;
        }
    }

    public int getWidgetType() {
        return get_widget_type(mCObj);
    }

    public boolean isEnabled() {
        return is_enabled(mCObj);
    }

    public void setEnabled(boolean enabled) {
        Log.v(TAG, "setEnabled", enabled);
        // The boolean from the native setter is discarded here, unlike setTimezoneOffsetSec and
        // setTitle, which return it.
        set_enabled(mCObj, enabled);
    }

    public boolean setTimezoneOffsetSec(int timezoneOffsetSec) {
        Log.v(TAG, "setTimezoneOffsetSec", timezoneOffsetSec);
        return set_timezone_offset_sec(mCObj, timezoneOffsetSec);
    }

    public boolean setTitle(@NonNull String title) {
        Log.v(TAG, "setTitle", title);
        return set_title(mCObj, title);
    }

    @Override
    public String toString() {
        // Shows the numeric type code, not its name; CruxBoltWatchfaceWidgetType.toString gives
        // the name.
        return "CruxBoltWatchfaceWidget [" + getWidgetType() + ']';
    }

    private native int get_timezone_offset_sec(long cObj);

    @NonNull private native String get_title(long cObj);

    private native int get_widget_type(long cObj);

    private native boolean is_enabled(long cObj);

    private native boolean set_enabled(long cObj, boolean enabled);

    private native boolean set_timezone_offset_sec(long cObj, int timezoneOffsetSec);

    private native boolean set_title(long cObj, String title);
}
