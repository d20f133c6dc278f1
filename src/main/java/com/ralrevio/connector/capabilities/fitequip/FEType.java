/*
 * Declares the equipment-type capability. sendReadFEType reports whether a read will produce Data,
 * which reaches listeners through onFETypeData and stays readable via getFETypeData. Data exposes
 * the model as an FETypeModelCode, which fromCode parses from a raw integer code.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The FEType capability.
 */
public interface FEType extends Capability {

    public enum FETypeModelCode {

        UNKNOWN(0x00),

        TREADMILL(0x01),

        BIKE(0x02),

        STEPPER(0x03),

        STEP_MILL(0x04),

        CROSS_TRAINER_ELLIPTICAL(0x05),

        TOTAL_BODY_TRAINER(0x06),

        TREAD_CLIMBER(0x07),

        ROWER(0x08),

        BIKE_RECUMBENT(0x90);

        /**
         * Built once and reused by the static block below, so the lookup map is filled without a
         * second values() copy.
         */
        @NonNull
        private static final FETypeModelCode[] VALUES = FETypeModelCode.values();
        @NonNull
        private static SparseArray<FETypeModelCode> CODE_LOOKUP;

        static {
            CODE_LOOKUP = new SparseArray<FETypeModelCode>();

            for (FETypeModelCode type : VALUES) {
                CODE_LOOKUP.put(type.getCode(), type);
            }
        }

        private final int mCode;

        private FETypeModelCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Never returns null: for example, 0x90 maps to BIKE_RECUMBENT, while an unlisted code
         * such as 0x09 misses the map and yields UNKNOWN.
         */
        public static FETypeModelCode fromCode(int code) {
            final FETypeModelCode type = CODE_LOOKUP.get(code);
            if (type != null)
                return type;

            return UNKNOWN;
        }
    }

    public interface Data extends Capability.Data {

        public FETypeModelCode getFEModelCode();

        @Override
        public String toString();
    }

    public interface Listener {

        public void onFETypeData(Data data);
    }

    public void addListener(Listener sensorListener);

    public void removeListener(Listener sensorListener);

    /**
     * @return whether an {@link Data} will be supplied in response
     */
    public boolean sendReadFEType();

    /**
     * Returns the most recent {@link Data}.
     */
    public Data getFETypeData();
}
