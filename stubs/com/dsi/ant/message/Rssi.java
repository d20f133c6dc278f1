// Stand-in for the ANT client library class of the same name: the RSSI part of a data message's
// extended data (measurement type, signed value, threshold).
package com.dsi.ant.message;

public final class Rssi {

    public static final int SIZE_RSSI = 3;

    public enum RssiMeasurementType {
        DBM(0x20), UNKNOWN(0xFFFF);

        private final int rawValue;

        RssiMeasurementType(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }

        public static RssiMeasurementType create(int rawValue) {
            return rawValue == DBM.rawValue ? DBM : UNKNOWN;
        }
    }

    private final RssiMeasurementType measurementType;
    private final int rssiValue;
    private final int thresholdConfigurationValue;

    /** Decodes the 3 bytes at {@code offset}. */
    public Rssi(byte[] data, int offset) {
        measurementType = RssiMeasurementType.create(data[offset] & 0xFF);
        rssiValue = data[offset + 1];
        thresholdConfigurationValue = data[offset + 2];
    }

    public RssiMeasurementType getMeasurementType() {
        return measurementType;
    }

    /** Signed; in dBm when the measurement type is DBM. */
    public int getRssiValue() {
        return rssiValue;
    }

    public int getThresholdConfigurationValue() {
        return thresholdConfigurationValue;
    }

    @Override
    public String toString() {
        return "RSSI: " + rssiValue + (measurementType == RssiMeasurementType.DBM ? "dBm" : " (" + measurementType + ")");
    }
}
