package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;

/**
 * Capability for firmware upgrade.
 */
public interface FirmwareUpgrade extends Capability {

    /**
     * Firmware upgrade result.
     */
    public enum FirmwareUpgradeResult {
        /**
         * Each key equals the constant's own name. Renaming a constant does not change its key, so
         * update both together.
         */
        BUSY("BUSY"),
        DEVICE_CONNECTION_ERROR("DEVICE_CONNECTION_ERROR"),
        DEVICE_CRC_ERROR("DEVICE_CRC_ERROR"),
        DEVICE_ERROR("DEVICE_ERROR"),
        DEVICE_NO_DFU_MODE("DEVICE_NO_DFU_MODE"),
        DEVICE_TIMEOUT("DEVICE_TIMEOUT"),
        DOWNLOAD_CONNECTION_ERROR("DOWNLOAD_CONNECTION_ERROR"),
        DOWNLOAD_SERVER_ERROR("DOWNLOAD_SERVER_ERROR"),
        ENCRYPTED_NOT_SUPPORTED("ENCRYPTED_NOT_SUPPORTED"),
        FIRMWARE_MISSING_ERROR("FIRMWARE_MISSING_ERROR"),
        FIRMWARE_PARSE_ERROR("FIRMWARE_PARSE_ERROR"),
        FIRMWARE_UPGRADE_NOT_SUPPORTED("FIRMWARE_UPGRADE_NOT_SUPPORTED"),
        INVALID_TARGET_LOCATION_AB("INVALID_TARGET_LOCATION_AB"),
        NOT_READY("NOT_READY"),
        SUCCESS("SUCCESS"),
        UNRECOGNIZED_DEVICE("UNRECOGNIZED_DEVICE"),
        UPGRADE_ALREADY_IN_PROGRESS("UPGRADE_ALREADY_IN_PROGRESS"),
        USER_CANCELLED("USER_CANCELLED"),
        FILE_ERROR("FILE_ERROR"),
        INSUFFICIENT_BATTERY("INSUFFICIENT_BATTERY");

        @NonNull
        private final String key;

        private FirmwareUpgradeResult(@NonNull String key) {
            this.key = key;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        /**
         * Only SUCCESS counts as success. Every other result, including BUSY and USER_CANCELLED,
         * does not.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Download and flash progress are reported separately, each as a percentage from 0 to 100 with
     * its own completed flag. Failures arrive as a FirmwareUpgradeResult.
     */
    public interface Listener {

        /**
         * Download progress has changed.
         *
         * @param progress  - Progress percentage 0-100
         * @param completed - {@code true} if the update has completed - {@code false} means the
         *                  update is ongoing.
         */
        public void onFirmwareDownloadProgressChanged(int progress, boolean completed);

        /**
         * Flash progress has changed.
         *
         * @param progress  - Progress percentage 0-100
         * @param completed - {@code true} if the update has completed - {@code false} means the
         *                  update is ongoing.
         */
        public void onFirmwareFlashProgressChanged(int progress, boolean completed);

        /**
         * Firmware upgrade failed.
         *
         * @param error - {@link FirmwareUpgradeResult} details why the firmware upgrade failed.
         */
        public void onFirmwareUpgradeFailed(@NonNull FirmwareUpgradeResult error);
    }

    public boolean isFirmwareUpgradeInProgress();

    /**
     * The no-argument form always returns a result. The versioned overload is not annotated as
     * non-null.
     */
    @NonNull
    public FirmwareUpgradeResult upgradeFirmware();

    public FirmwareUpgradeResult upgradeFirmware(String version);

    public void cancelFirmwareUpgrade();

    /**
     * Percentage from 0 to 100, the same scale used in onFirmwareDownloadProgressChanged.
     */
    public int getFirmwareDownloadProgess();

    public int getFirmwareFlashProgess();

    public FirmwareUpgradeResult getLastFirmwareUpgradeResult();

    /**
     * Add a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void addListener(Listener listener);

    /**
     * Removes a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(Listener listener);
}
