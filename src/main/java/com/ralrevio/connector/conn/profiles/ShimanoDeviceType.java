/*
 * Maps raw device-type numbers to this enum's constants; fromRaw scans the cached VALUES array and
 * falls back to UNKNOWN, so fromRaw(1) gives DI2 and fromRaw(2) gives UNKNOWN.
 */
package com.ralrevio.connector.conn.profiles;

public enum ShimanoDeviceType {
    DI2(1), UNKNOWN(65535);

    public static final ShimanoDeviceType[] VALUES = ShimanoDeviceType.values();

    private final int rawDeviceType;

    private ShimanoDeviceType(int rawDeviceType) {
        this.rawDeviceType = rawDeviceType;
    }

    public int getRawDeviceType() {
        return rawDeviceType;
    }

    public static ShimanoDeviceType fromRaw(int rawDeviceType) {
        for (ShimanoDeviceType deviceType : VALUES) {
            if (deviceType.rawDeviceType == rawDeviceType)
                return deviceType;
        }

        return UNKNOWN;
    }
}
