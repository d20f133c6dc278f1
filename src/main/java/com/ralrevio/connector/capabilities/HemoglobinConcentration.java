package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

/**
 * Hemoglobin concentration capability. The latest data is returned by
 * getHemoglobinConcentrationData, which is not annotated for nullability.
 */
public interface HemoglobinConcentration extends Capability {

    /**
     * Each THb value comes with the optical measurement state, so read both together when judging
     * the value.
     */
    public interface Data extends Capability.Data {
        /**
         * @return The total Hemoglobin Concentration (THb) measured by the sensor
         */
        public double getTotalHemoglobinConcentration(); // THb

        /**
         * @return The state of the optical measurement
         */
        @NonNull
        public OpticalMeasurementState getOpticalMeasurementState();
    }

    public interface Listener {
        public void onHemoglobinConcentrationData(@NonNull Data data);
    }

    /**
     * Add a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * @return The latest Hemoglobin Concentration DataPoint
     */
    public Data getHemoglobinConcentrationData();

}
