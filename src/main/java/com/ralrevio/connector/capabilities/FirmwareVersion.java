package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Capability for the firmware version.
 */
public interface FirmwareVersion {

    /**
     * Unlike most capabilities here, this interface does not extend Capability.
     */
    public interface Listener {

        public void onFirmwareVersion(@NonNull String firmwareVersion);

        /**
         * Reports both the current and the recommended version, the same values returned by
         * getFirmwareVersion and getRecommendedFirmwareVersion.
         */
        public void onFirmwareUpgradeRequired(@NonNull String currFirmwareVersion, @NonNull String recFirmwareVersion);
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
     * @return The current firmware version of the devices main FW component if known, else {@code
     * null}.
     */
    @Nullable
    public String getFirmwareVersion();

    /**
     * @return The current firmware version of the device if known, else {@code null}.
     */
    @Nullable
    public String getFirmwareVersion(@NonNull SensorComponent sensorComponent);

    /**
     * @return Returns a map of firmware versions for the sensor components.
     */
    @NonNull
    public Map<SensorComponent, String> getFirmwareVersions();

    /**
     * @return {@code true} if a firmware upgrade is required for the sensor.
     */
    public boolean isFirmwareUpgradeRequired();

    /**
     * @return The firmware version recommended for use with the sensor if firmware upgrade required is {@code true}.
     */
    @Nullable
    public String getRecommendedFirmwareVersion();

    /**
     * @return The description of the given firmware version, if known.
     */
    @Nullable
    public String getFirmwareDescription(String version);
}
