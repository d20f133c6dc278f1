package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DeviceTap extends Capability {

    public enum TapType {SINGLE, DOUBLE}

    /**
     * Data is kept separately for each TapType, and getAccumulatedTaps counts taps of that type
     * only.
     */
    public interface Data extends Capability.Data {
        /**
         * @return Type of Tap Data
         */
        @NonNull
        public TapType getTapType();

        /**
         * @return Number of taps
         */
        public long getAccumulatedTaps();
    }

    public interface Listener {

        public void onDeviceTapData(@NonNull Data data);

        /**
         * Because data is held per TapType, each reset names the type it applies to, matching
         * resetDeviceTapData.
         */
        public void onDeviceTapDataReset(TapType tapType);
    }

    /**
     * Adds a listener for Tap Data updates.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a listener for Tap Data updates.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * Get the current Tap data.
     *
     * @return DeviceTap.Data tap data
     */
    @Nullable
    public DeviceTap.Data getDeviceTapData(@NonNull TapType tapType);

    /**
     * Reset Tap Data.
     */
    public void resetDeviceTapData(@NonNull TapType tapType);
}
