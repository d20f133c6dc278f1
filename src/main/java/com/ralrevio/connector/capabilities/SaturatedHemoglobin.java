/*
 * Declares a muscle oxygen capability. Each Data pairs the saturated hemoglobin percent with the
 * optical measurement state. Listeners or getSaturatedHemoglobinData supply it.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

public interface SaturatedHemoglobin extends Capability {

    public interface Data extends Capability.Data {

        @NonNull
        public OpticalMeasurementState getOpticalMeasurementState();

        /** @return 0-100, -1 indicates invalid */
        public double getSaturatedHemoglobinPercent();
    }

    public interface Listener {

        void onSaturatedHemoglobinData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    /**
     * Not annotated, unlike the listener's NonNull data.
     */
    public SaturatedHemoglobin.Data getSaturatedHemoglobinData();

}
