/*
 * Reports a device's orientation, the time of its last motion, and running totals: moving time,
 * time in correct and incorrect positions, and motion count. Listeners receive each new Data and
 * also a reset callback. Callers can clear the totals with resetXMotionData. DeviceOrientation
 * maps the integer codes 0 to 6 to named constants.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

public interface XMotion extends Capability {

    public enum DeviceOrientation {
        FaceDown(6),
        FaceUp(5),
        NotAvailable(0),
        RightDown(4),
        RightUp(3),
        TopDown(2),
        TopUp(1)
        ;

        private final int code;

        private DeviceOrientation(int code) {
            this.code = code;
        }

        public int getCode() { return code; }

        @Nullable
        public static DeviceOrientation fromCode(int code) {
            // Returns null for any code that has no constant, such as 7 or -1, because
            // SparseArray.get yields null for absent keys.
            return CODE_LOOKUP.get(code);
        }

        /**
         * The static block below fills this once during class initialisation. That runs after
         * every constant exists, so values() already supplies all seven, one entry per distinct
         * code.
         */
        @NonNull
        private static final SparseArray<DeviceOrientation> CODE_LOOKUP = new SparseArray<>();

        static {
            for (DeviceOrientation type : values()) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }
    }

    public static interface Listener {

        public void onXMotionData(Data data);

        public void onXMotionDataReset();
    }

    public static interface Data extends Capability.Data {

        @NonNull
        public DeviceOrientation getDeviceOrientation();

        @NonNull
        public TimeInstant getLastMotionDeviceTime();

        @NonNull
        public TimePeriod getAccumMovingTime();

        @NonNull
        public TimePeriod getAccumCorrectPosTime();

        @NonNull
        public TimePeriod getAccumIncorrectPosTime();

        public long getAccumMotionCount();
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Data getXMotionData();

    public void resetXMotionData();
}
