/*
 * Decodes a single battery power state byte into four two-bit fields, each turned into its own
 * enum. The byte constructor splits the fields out by shifting and masking, and each enum's
 * fromCode maps the resulting 0–3 value to a constant. The fields are final, so an instance never
 * changes after construction and is read only through the getters and toString. The protected
 * constructor and the no-argument constructor build an instance from enum values directly, with no
 * byte involved.
 */
package com.ralrevio.connector.data;

/**
 * Bluetooth LE Battery Power State Characteristic.
 */
public class BTLEBatteryPowerState {

    public enum Present {
        UNKNOWN         (0),
        NOT_SUPPORTED   (1),
        NOT_PRESENT     (2),
        PRESENT         (3),
        ;

        /**
         * values() returns a new array on every call, so it is cached once here and reused by
         * every fromCode lookup.
         */
        private final static Present[] allValues = values();

        private final int code;

        Present(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans the constants in order and returns the one whose code matches. Any code outside
         * 0–3 falls through to UNKNOWN, so a lookup never returns null. The byte constructor masks
         * every field to 0–3, so its lookups always find a match.
         */
        public static Present fromCode(int code) {
            for (Present present : allValues) {
                if (present.getCode() == code) {
                    return present;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Charging {
        UNKNOWN         (0),
        NOT_CHARGEABLE  (1),
        NOT_CHARGING    (2),
        CHARGING        (3),
        ;

        private final static Charging[] allValues = values();

        private final int code;

        Charging(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Charging fromCode(int code) {
            for (Charging charging : allValues) {
                if (charging.getCode() == code) {
                    return charging;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Discharging {
        UNKNOWN         (0),
        NOT_SUPPORTED   (1),
        NOT_DISCHARGING (2),
        DISCHARGING     (3),
        ;

        private final static Discharging[] allValues = values();

        private final int code;

        Discharging(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Discharging fromCode(int code) {
            for (Discharging discharging : allValues) {
                if (discharging.getCode() == code) {
                    return discharging;
                }
            }
            return UNKNOWN;
        }
    }

    public enum Critical {
        UNKNOWN           (0),
        NOT_SUPPORTED     (1),
        GOOD_LEVEL        (2),
        CRITICALLY_LOW_LEVEL       (3),
        ;

        private final static Critical[] allValues = values();

        private final int code;

        Critical(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Critical fromCode(int code) {
            for (Critical critical : allValues) {
                if (critical.getCode() == code) {
                    return critical;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * All four fields are assigned in every constructor and never change afterwards.
     */
    protected final Present mPresent;
    protected final Charging mCharging;
    protected final Discharging mDischarging;
    protected final Critical mCritical;

    public BTLEBatteryPowerState(byte value) {
        // The fields sit at bits 0–1 (present), 2–3 (discharging), 4–5 (charging) and 6–7
        // (critical), so discharging is decoded before charging. For example, 0xBB (10111011)
        // gives PRESENT, NOT_DISCHARGING, CHARGING and GOOD_LEVEL.
        mPresent     = Present.fromCode((value) & 0x03);
        mDischarging = Discharging.fromCode((value >> 2) & 0x03);
        mCharging    = Charging.fromCode((value >> 4) & 0x03);
        // A byte with its top bit set is negative, and >> copies the sign bit into the high bits.
        // The & 0x03 drops those copied bits, so the critical field still decodes correctly, as
        // with 0xBB above.
        mCritical    = Critical.fromCode((value >> 6) & 0x03);
    }

    /**
     * Lets code set each field directly instead of packing a byte first. The no-argument
     * constructor below uses it.
     */
    protected BTLEBatteryPowerState(Present present, Discharging discharging, 
                                    Charging charging, Critical critical) {
        mPresent = present;
        mDischarging = discharging;
        mCharging = charging;
        mCritical = critical;
    }

    /**
     * Default ctor (all values are UNKNOWN)
     */
    public BTLEBatteryPowerState() {
        this(Present.UNKNOWN, Discharging.UNKNOWN, Charging.UNKNOWN, Critical.UNKNOWN);
    }

    public Present getPresent() {
        return mPresent;
    }

    public Charging getCharging() {
        return mCharging;
    }

    public Discharging getDischarging() {
        return mDischarging;
    }

    public Critical getCritical() {
        return mCritical;
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState [present=" + mPresent + ", charging=" + mCharging
                + ", discharging=" + mDischarging + ", critical=" + mCritical + "]";
    }
}
