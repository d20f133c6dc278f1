/*
 * Reports gear selection for the FRONT and REAR positions. GearType maps each position to an int
 * code and back through a static SparseArray lookup. GearStatus pairs a position with a current
 * index and a gear count. Data exposes one status per type, both to listeners and through the
 * latest-data getter.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Capability for Gear Selection.
 */
public interface GearSelection extends Capability {

    public enum GearType {
        FRONT(0),
        REAR(1);

        @NonNull
        public static final GearType[] VALUES = values();

        /**
         * Filled once in the static block from VALUES; if two constants share a code, class
         * initialisation fails with an AssertionError.
         */
        @NonNull
        private static SparseArray<GearType> CODE_LOOKUP = new SparseArray<>();

        static {
            for (GearType val : VALUES) {
                // indexOfKey returns a negative value when the key is absent, so a result of zero
                // or more means an earlier constant already used this code.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                }
                CODE_LOOKUP.put(val.code, val);
            }
        }

        private final int code;

        private GearType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
        
        public boolean isFront() {
            return this == FRONT;
        }

        /**
         * Returns null for any code not in the lookup; for example, fromCode(1) gives REAR and
         * fromCode(2) gives null.
         */
        @Nullable
        public static GearType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    public class GearStatus {
        @NonNull
        private final GearType mGearType;

        private final int mGearCount;

        private final int mGearIndex;

        /**
         * The arguments come as index then count, which is the opposite of the order that toString
         * prints them.
         */
        public GearStatus(@NonNull GearType gearType, int gearIndex, int gearCount) {
            this.mGearType = gearType;
            this.mGearCount = gearCount;
            this.mGearIndex = gearIndex;
        }

        /**
         * Compares only count and index and ignores mGearType, so a FRONT and a REAR status with
         * the same numbers are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GearStatus that = (GearStatus) o;

            if (mGearCount != that.mGearCount) return false;
            if (mGearIndex != that.mGearIndex) return false;

            return true;
        }

        public int getGearCount() {
            return mGearCount;
        }

        public int getGearIndex() {
            return mGearIndex;
        }

        @NonNull
        public GearType getGearType() {
            return mGearType;
        }

        /**
         * Uses the same two fields as equals, so equal statuses hash alike; for example, count 11
         * and index 3 give 31*11+3 = 344.
         */
        @Override
        public int hashCode() {
            int result = mGearCount;
            result = 31 * result + mGearIndex;
            return result;
        }

        @Override
        public String toString() {
            return "GearStatus [count=" + mGearCount + " current=" + mGearIndex + ']';
        }
    }

    public interface Data extends Capability.Data {

        /**
         * Lets callers check for a type before calling getStatus, which may return null.
         */
        public boolean hasGearStatus(@NonNull GearType gearType);

        /**
         * @return the gearStatus of the requested GearType
         */
        @Nullable
        public GearStatus getStatus(@NonNull GearType gearType);
    }

    public interface Listener {

        public void onGearSelectionData(@NonNull Data data);
    }

    /**
     * Add a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Removes a {@link Listener}.
     *
     * @param listener {@link Listener}
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * @return The latest gear selection data
     */
    @Nullable
    public Data getGearSelectionData();
}
