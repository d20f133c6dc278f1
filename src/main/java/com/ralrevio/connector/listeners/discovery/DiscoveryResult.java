package com.ralrevio.connector.listeners.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for the result of a discovery.
 * <p>
 * If discovery is supported on multiple hardware, this contains the result for each hardware.
 * Use {@link #getResult(NetworkType)} to get the result for a specific hardware.
 * <p>
 */
public class DiscoveryResult {

    /**
     * Outcome of a discovery request for one hardware type. Each constant carries a one-byte code,
     * and fromCode maps a code back to its constant.
     */
    public enum DiscoveryResultCode {
        /**
         * Success
         */
        SUCCESS(0x00),
        /**
         * The hardware is not supported by the phone or it was not enabled at time of scanning.
         */
        HARDWARE_NOT_SUPPORTED(0x01),
        /**
         * Discovery is already in progress.
         * <p>
         * NOTE this is treated as a fail-soft, i.e. {@link #success()} returns true for it.
         */
        DISCOVERY_ALREADY_IN_PROGRESS(0x02),
        /**
         * The hardware must be powered on by the user before scanning can begin
         */
        HARDWARE_NOT_ENABLED(0x03),
        /**
         * In the case of an error the {@link DiscoveryResultCode} which is returned to the app is FAILED
         */
        FAILED(0x04),
        /**
         * The permissions required for discovery have not been granted.
         */
        INSUFFICIENT_PERMISSIONS(0x05),
        /**
         * Location services are disabled
         */
        LOCATION_SERVICES_DISABLED(0x06),
        ;

        @NonNull
        public static final DiscoveryResultCode[] VALUES = values();

        private final byte code;

        DiscoveryResultCode(int code) {
            // Every code here is 0x00 to 0x06, so the byte cast keeps the value, and fromCode's
            // int comparison matches it exactly.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            // Callers checking only success() cannot tell a new scan from one already running;
            // compare with the constant when that matters.
            return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
        }
        
        @Nullable
        public static DiscoveryResultCode fromCode(int code) {
            // Linear search over the constants. A code not listed, such as 0x07, gives null rather
            // than an exception.
            for (DiscoveryResultCode val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * A network type with no entry reads as HARDWARE_NOT_SUPPORTED through getResult.
     */
    @NonNull
    private final Map<NetworkType, DiscoveryResultCode> results = new HashMap<NetworkType, DiscoveryResultCode>();

    public DiscoveryResult(@NonNull DiscoveryResultCode btleResult,
                           @NonNull DiscoveryResultCode antResult) {
        results.put(NetworkType.BTLE, btleResult);
        results.put(NetworkType.ANT, antResult);
    }

    /**
     * Empty result: every network type reports HARDWARE_NOT_SUPPORTED.
     */
    public DiscoveryResult() {
    }

    public DiscoveryResult(@NonNull Map<NetworkType, DiscoveryResultCode> results) {
        // Entries are copied here, so later changes to the passed map do not show up in this
        // result.
        this.results.putAll(results);
    }

    @NonNull
    public DiscoveryResultCode getResult(@NonNull NetworkType networkType) {
        // getResult never returns null; a missing entry falls back below.
        DiscoveryResultCode res = results.get(networkType);
        if (res != null)
            return res;
        else
            return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + results + "]";
    }
}
