package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Provides cycle motion type.
 */
public interface CycleMotion extends Capability {

    /**
     * Only indoor or outdoor, with no codes attached.
     */
    public enum CycleMotionType {
        INDOOR, OUTDOOR
    }

    public enum RiderPosition {
        /**
         * Not available at this time
         */
        NOT_AVAILABLE(0x00),

        /**
         * Cannot determine rider position i.e. neither sitting nor standing
         */
        UNKNOWN(0x01),

        /**
         * Rider is sitting and pedaling the bike.
         */
        SITTING(0x02),

        /**
         * Rider is standing and pedaling the bike.
         */
        STANDING(0x03),

        INVALID(0xFF);

        private static final SparseArray<RiderPosition> positionsByCode = new SparseArray<RiderPosition>();

        static {
            for (RiderPosition position : values()) {
                positionsByCode.put(position.getCode(), position);
            }
        }

        /**
         * Codes are narrowed to a signed byte. So INVALID (0xFF) is stored, and keyed in
         * positionsByCode, as -1.
         */
        private final byte code;

        RiderPosition(int code) {
            this.code = (byte) code;
        }

        private int getCode() {
            return code;
        }

        /**
         * Returns null for codes not in the map. The map is built without a duplicate check.
         */
        public static RiderPosition fromCode(int code) {
            return positionsByCode.get(code);
        }
    }

}
