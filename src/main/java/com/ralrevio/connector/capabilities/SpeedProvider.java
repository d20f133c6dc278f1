/*
 * Publishes speed samples to registered listeners and also returns the latest sample on request.
 * Each sample pairs a millisecond timestamp with a Speed, and turns that timestamp into a
 * TimeInstant only when someone asks for it.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

public interface SpeedProvider {

    public static interface Listener {

        public void onSpeedData(@NonNull Data data);
    }

    public static class Data {

        private final long timeMs;

        @NonNull
        private final Speed speed;

        /**
         * Holds the result of getTime. It stays null until that getter first runs, and the same
         * instance is returned after that.
         */
        @Nullable
        private TimeInstant time;

        public Data(long timeMs, @NonNull Speed speed) {
            this.timeMs = timeMs;
            this.speed = speed;
        }

        @NonNull
        public Speed getSpeed() {
            return speed;
        }

        @Deprecated
        @NonNull
        public TimeInstant getTime() {
            if (time == null)
                time = TimeInstant.fromMs(timeMs);

            return time;
        }

        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public String toString() {
            return "Data [time=" + time + ", speed=" + speed + "]";
        }
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * May return null, so callers must check it before reading the speed or the time.
     */
    @Nullable
    public Data getSpeedData();
}
