package com.ralrevio.connector.conn.devices.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Per-device BTLE connection settings.
 */
public interface BTLEGattCfg {

    public enum BTLEGattCfgGattRefreshMode {

        /**
         * Never attempt to clear the GATT cache.
         */
        NEVER(0),

        /**
         * Attempt to clear the GATT cache on a disconnect when DFU is imminent.
         */
        REFRESH_ON_DFU_IMMINENT_DISCONNECT(1),

        /**
         * Attempt to clear the GATT cache on every disconnect.
         */
        REFRESH_EVERY_DISCONNECT(2),;

        // Provide efficient fromCode(int)
        public static final @NonNull
        BTLEGattCfgGattRefreshMode[] VALUES = values();

        /**
         * fromCode matches on this field, not the ordinal.
         */
        private final int code;

        private BTLEGattCfgGattRefreshMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 0, 1 or 2 yields def. The one-argument form yields null instead.
         */
        public static @NonNull
        BTLEGattCfgGattRefreshMode fromCode(int code, @NonNull BTLEGattCfgGattRefreshMode def) {
            BTLEGattCfgGattRefreshMode value = fromCode(code);
            return value != null ? value : def;
        }

        public static @Nullable
        BTLEGattCfgGattRefreshMode fromCode(int code) {
            // Scans the cached VALUES array because values() returns a new array on every call.
            for (BTLEGattCfgGattRefreshMode value : BTLEGattCfgGattRefreshMode.VALUES) {
                if (value.code == code)
                    return value;
            }
            return null;
        }
    }

    /**
     * Determines whether this BTLE device/sensor requires pre-discovery of GATT
     * services.
     * 
     */
    boolean isBtlePreDiscoveryRequired();

    /**
     * Determines if the Android provided autoConnect feature should be used.
     *
     */
    boolean isBtleAutoConnect();

    /**
     * Delay in ms applied before reporting a successful connection event.
     *
     */
    int getBtleConnectionEventDelayMs();

    /**
     * Determines when the GATT cache should be refreshed.
     *
     */
    @NonNull
    BTLEGattCfgGattRefreshMode getBtleGattRefreshMode();

    /**
     * Packet size to use when sending large (MTU limited) packets.
     *
     */
    int getBtleLargeMtuPacketSize();

    /**
     * Determines whether a characteristic change can be expected imminently
     * after subscribing.
     *
     */
    boolean isBtleToggleOnCharChangeImminent();
}
