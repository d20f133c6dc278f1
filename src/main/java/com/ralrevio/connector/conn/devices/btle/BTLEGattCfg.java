/*
 * Declares the settings the BTLE connection code reads: boolean switches, a connection-event delay
 * in milliseconds, a large-MTU packet size and a GATT refresh mode. The refresh mode enum maps the
 * int codes 0, 1 and 2 to its constants.
 */
package com.ralrevio.connector.conn.devices.btle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BTLEGattCfg {

    public static enum BTLEGattCfgGattRefreshMode {
        NEVER(0), REFRESH_ON_DFU_IMMINENT_DISCONNECT(1), REFRESH_EVERY_DISCONNECT(2);

        /**
         * Cached because values() builds a new array on each call.
         */
        @NonNull
        public static final BTLEGattCfgGattRefreshMode[] VALUES = values();

        /**
         * Falls back to def for an unknown code; fromCode(7, NEVER) returns NEVER.
         */
        @NonNull
        public static BTLEGattCfgGattRefreshMode fromCode(int code, @NonNull BTLEGattCfgGattRefreshMode def) {
            BTLEGattCfgGattRefreshMode value = fromCode(code);
            return value != null ? value : def;
        }

        /**
         * Linear search over the three constants; returns null for any other code.
         */
        @Nullable
        public static BTLEGattCfgGattRefreshMode fromCode(int code) {
            for (BTLEGattCfgGattRefreshMode value : VALUES) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }

        private final int code;

        private BTLEGattCfgGattRefreshMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public boolean isBtleToggleOnCharChangeImminent();

    public boolean isBtleAutoConnect();

    public boolean isBtlePreDiscoveryRequired();

    public int getBtleConnectionEventDelayMs();

    public int getBtleLargeMtuPacketSize();

    @NonNull
    public BTLEGattCfgGattRefreshMode getBtleGattRefreshMode();
}
