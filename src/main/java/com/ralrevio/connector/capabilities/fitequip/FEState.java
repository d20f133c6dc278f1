/*
 * Declares the equipment-state capability. Listeners registered through addListener receive Data
 * via onFEStateData, and sendReadFEState reports whether a read will produce such Data. Each Data
 * carries a detailed FEStateCode, parsed from a raw integer code by fromCode, and an optional
 * FEStateEvent. The code can be collapsed into FEStateCodeSimple to tell stopped, active and
 * paused apart.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FE State characteristic.
 */
public interface FEState extends Capability {

    public enum FEStateCodeSimple {

        STOPPED,

        ACTIVE,

        PAUSED,

        UNKNOWN;

        /**
         * Only ACTIVE and PAUSED count as live, so both STOPPED and UNKNOWN return false.
         */
        public boolean isLive() {
            return (this == ACTIVE || this == PAUSED);
        }
    }

    public enum FEStateCode {

        UNKNOWN(0x00),

        IDLE(0x01),

        PAUSED(0x02),

        INUSE(0x0A),

        INUSE_WARM_UP(0x0B),

        INUSE_LOW_INTENSITY(0x0C),

        INUSE_HIGH_INTENSITY(0x0D),

        INUSE_RECOVERY(0x0E),

        INUSE_CUSTOM_STATE(0x7F),

        FINISHED(0x80);

        /**
         * Maps each raw code to its constant, so fromCode is a single lookup instead of a scan of
         * values().
         */
        @NonNull
        private static SparseArray<FEStateCode> CODE_LOOKUP;

        static {
            // Runs after every constant has been constructed, so getCode already returns each
            // constant's code while the map is filled.
            CODE_LOOKUP = new SparseArray<FEStateCode>();

            for (FEStateCode type : FEStateCode.values()) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }

        private final int mCode;

        private FEStateCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Collapses the detailed codes: all six INUSE variants become ACTIVE, IDLE and FINISHED
         * become STOPPED, PAUSED stays PAUSED, and UNKNOWN stays UNKNOWN.
         */
        @NonNull
        public FEStateCodeSimple getFEStateCodeSimple() {
            switch (this) {
                case INUSE:
                case INUSE_WARM_UP:
                case INUSE_LOW_INTENSITY:
                case INUSE_HIGH_INTENSITY:
                case INUSE_RECOVERY:
                case INUSE_CUSTOM_STATE:
                    return FEStateCodeSimple.ACTIVE;
                case UNKNOWN:
                    return FEStateCodeSimple.UNKNOWN;
                case IDLE:
                case FINISHED:
                    return FEStateCodeSimple.STOPPED;
                case PAUSED:
                    return FEStateCodeSimple.PAUSED;
            }
            // Only reached if a constant is not listed in the switch; Java requires a return after
            // a switch over an enum even when every case returns.
            return FEStateCodeSimple.UNKNOWN;
        }

        /**
         * Returns the {@link FEStateCode} for the given opcode, or UNKNOWN.
         */
        @NonNull
        public static FEStateCode fromCode(int code) {
            // For example, fromCode(0x0B) finds INUSE_WARM_UP, while an unmapped code such as 0x03
            // gets null from the map and falls through to UNKNOWN.
            final FEStateCode type = CODE_LOOKUP.get(code);
            if (type != null)
                return type;

            return UNKNOWN;
        }
    }

    public enum FEStateEvent {

        START,

        PAUSE,

        STOP
    }

    public interface Data extends Capability.Data {

        /**
         * May be null, in which case this Data carries a state code but no event.
         */
        @Nullable
        public FEStateEvent getFEStateEvent();

        @NonNull
        public FEStateCode getFEStateCode();
    }

    public interface Listener {
        public void onFEStateData(@NonNull Data data);
    }

    public void addListener(@NonNull Listener sensorListener);

    public void removeListener(@NonNull Listener sensorListener);

    /**
     * @return whether an {@link Data} will be supplied in response
     */
    public boolean sendReadFEState();

    /**
     * Returns the most recent {@link Data}.
     */
    @Nullable
    public Data getFEStateData();
}
