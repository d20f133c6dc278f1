/*
 * Deprecated holder for a power sensor calibration record: an id plus seven reserved short fields,
 * with constants for calibration message types and values. Two getters read status and a 16-bit
 * value out of the reserved fields.
 */
package com.ralrevio.connector.data;

@Deprecated
public class BikePowerCalibrationData {

    public static final byte BPS_CALIBRATION_RESERVE_BYTE = (byte) 0xff;
    public static final byte BPS_CALIBRATION_TYPE_MANUAL = (byte) 0xAA;
    public static final byte BPS_CALIBRATION_TYPE_AUTO_ZERO = (byte) 0xAB;
    public static final byte BPS_CALIBRATION_TYPE_CTF = (byte) 0x10;
    public static final byte BPS_CALIBRATION_CTF_SLOPE_ID = (byte) 0x2;
    public static final byte BPS_CALIBRATION_CTF_SERIAL_ID = (byte) 0x3;
    public static final short BPS_CALIBRATION_SLOPE = (short) 200;
    public static final int BPS_CALIBRATION_SERIAL = 67890;

    public enum BPCalAutoZeroStatus {
        BP_CAL_AUTO_ZERO_NOT_SUPPORTED, 
        BP_CAL_AUTO_ZERO_OFF, 
        BP_CAL_AUTO_ZERO_ON
    }
    
    public short reserved1,
                 calibrationId,
                 reserved2,
                 reserved3,
                 reserved4,
                 reserved5,
                 reserved6,
                 reserved7;    
    
    /**
     * Unset reserved fields hold -1, so a fresh record reports BP_CAL_AUTO_ZERO_NOT_SUPPORTED and
     * calibration data 0xFFFF.
     */
    public BikePowerCalibrationData() {
        calibrationId = 0;
        reserved1 =
        reserved2 =
        reserved3 =
        reserved4 =
        reserved5 =
        reserved6 =
        reserved7 = -1;
    }
    
    /**
     * Copies the id and all seven reserved fields field by field.
     */
    public BikePowerCalibrationData(BikePowerCalibrationData initial) {
        this.calibrationId  = initial.calibrationId;
        this.reserved1 = initial.reserved1;
        this.reserved2 = initial.reserved2;
        this.reserved3 = initial.reserved3;
        this.reserved4 = initial.reserved4;
        this.reserved5 = initial.reserved5;
        this.reserved6 = initial.reserved6;
        this.reserved7 = initial.reserved7;
    }
    
    /**
     * Only 0 and 1 map to OFF and ON; every other value, including the default -1, means not
     * supported.
     */
    public BPCalAutoZeroStatus getAutoZeroStatus() {
        switch (reserved1) {
            case 0: return BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_OFF;
            case 1: return BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_ON;
            default: return BPCalAutoZeroStatus.BP_CAL_AUTO_ZERO_NOT_SUPPORTED;
        }
    }
    
    /**
     * The shift binds tighter than the mask, so the low byte of reserved7 becomes the high byte
     * and the low byte of reserved6 the low byte. For example, reserved7 = 0x12 and reserved6 =
     * 0x34 give 0x1234, which is 4660.
     */
    public int getCalibrationData() {
        return (reserved7 << 8 & 0xFF00) | (reserved6 & 0x00FF);
    }
    
}
