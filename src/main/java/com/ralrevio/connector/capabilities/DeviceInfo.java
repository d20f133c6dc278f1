/*
 * Declares a capability for reading device identity strings, such as revisions, names and serial
 * number, one per Type, with a request call, a getter and listener registration.
 */
package com.ralrevio.connector.capabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface DeviceInfo extends Capability {

    public enum Type {
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME,
        SERIAL_NUMBER
    }

    public interface Listener {
        void onDeviceInfo(@NonNull Type type, @NonNull String value);
    }

    boolean sendReadDeviceInfo(@NonNull Type type);

    /**
     * May return null, so callers must handle a Type that has no value.
     */
    @Nullable
    String getDeviceInfo(@NonNull Type type);

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
