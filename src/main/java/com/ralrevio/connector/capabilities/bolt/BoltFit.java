/*
 * Capability contract for transferring a workout's FIT data. The caller sends a start request with
 * a workout ID and a byte offset, or a stop request for a workout ID. Listeners receive the start
 * response, data chunks each tagged with their offset in the whole file, and the stop response.
 * Result codes map to enums through fromCode, which returns null for unknown codes.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

public interface BoltFit extends Capability {

    interface Listener {
        void onStartFitTransferRsp(int workoutId, long offset, @NonNull BStartFitTransferResult result, long size);

        void onStopFitTransferRsp(int workoutId, @NonNull BStopFitTransferResult result);

        /**
         * @param workoutId workoutId of this FIT file
         * @param offset    the offset in the total FIT file of this packet
         * @param data      payload
         */
        void onFitData(int workoutId, long offset, @NonNull byte[] data);
    }

    enum BStartFitTransferResult {
        FIT_NOT_FOUND(1), OK(0), FIT_DECODING_ERROR(2);

        /**
         * Cached copy of values(), so fromCode does not allocate a new array on each lookup.
         */
        @NonNull
        public static final BStartFitTransferResult[] VALUES = values();

        private final byte code;

        BStartFitTransferResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return (this == OK);
        }

        @Nullable
        public static BStartFitTransferResult fromCode(int code) {
            // Linear search over the constants. The stored byte is widened to int before
            // comparing, so an argument such as 256 does not alias OK.
            for (BStartFitTransferResult val : VALUES) {
                if (val.code == code) return val;
            }
            return null;
        }

    }

    enum BStopFitTransferResult {
        CANCELLED(4), COMPLETE(3), DECODING_ERROR(2), OK(0), OUT_OF_SEQUENCE(1), WORKOUT_NOT_FOUND(5),
        FIT_DECODING_ERROR(6);

        @NonNull
        public static final BStopFitTransferResult[] VALUES = BStopFitTransferResult.values();

        /**
         * Filled once by the static block below. That block runs after the enum constants and
         * VALUES are initialised, so VALUES is already populated when it iterates.
         */
        @NonNull
        private static SparseArray<BStopFitTransferResult> CODE_LOOKUP = new SparseArray<>();

        private final int code;

        BStopFitTransferResult(int code) {
            this.code = code;
        }

        public boolean complete() {
            return (this == COMPLETE);
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BStopFitTransferResult fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            for (BStopFitTransferResult val : VALUES) {
                // Fails class initialisation if two constants share a code, so a code can never
                // map to two results.
                if (CODE_LOOKUP.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                }
                CODE_LOOKUP.put(val.code, val);
            }
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * Returns the workoutId currently transferring.
     *
     * @return the workoutId currently transferring
     */
    int getTransferringWorkoutId();

    boolean sendStartFitTransfer(int workoutId, long offset);

    boolean sendStopFitTransfer(int workoutId);

}
