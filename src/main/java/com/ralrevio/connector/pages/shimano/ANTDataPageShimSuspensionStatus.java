/*
 * Decodes a Shimano suspension status page: the constructor reads one byte at offset 1 of the
 * payload and maps it through SuspensionPosition.fromRaw. The resulting position is fixed for the
 * life of the object.
 */
package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * Shimano suspension status data page
 */
public class ANTDataPageShimSuspensionStatus extends ANTDataPageShim {

    protected static final int SIZE_SUSPENSION_POSITION   = 1; // Byte 1
    protected static final int OFFSET_SUSPENSION_POSITION = 1;

    public enum SuspensionPosition {

        DESCEND(0), TRAIL(1), CLIMB(2), NO_SUSPENSION(255);

        /**
         * Cached because values() returns a new array on every call, so fromRaw does not allocate
         * on each lookup.
         */
        @NonNull private static final SuspensionPosition[] VALUES = SuspensionPosition.values();
        private final int mRawPosition;

        SuspensionPosition(int rawPosition) { mRawPosition = rawPosition; }
        /**
         * An overload taking an int, not an override of Object.equals, so normal enum identity
         * comparison is unchanged.
         */
        private boolean equals(int rawPosition) { return rawPosition == mRawPosition; }
        public static SuspensionPosition fromRaw(int rawPosition) {
            // Codes with no constant fall through the scan to this default; for example raw 7
            // matches nothing and yields NO_SUSPENSION, the same as 255.
            SuspensionPosition position = NO_SUSPENSION; // Default
            for (SuspensionPosition value : VALUES) {
                if (value.equals(rawPosition)) {
                    position = value;
                    break;
                }
            }
            return position;
        }
    }

    @NonNull private final SuspensionPosition mSuspensionPosition;

    public ANTDataPageShimSuspensionStatus(@NonNull byte[] payload) {
        // Only payload byte 1 is read; a one-byte field fits in an int without loss.
        int rawPosition = (int) MessageUtils.numberFromBytes(payload, OFFSET_SUSPENSION_POSITION, SIZE_SUSPENSION_POSITION);
        mSuspensionPosition = SuspensionPosition.fromRaw(rawPosition);
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.SUSPENSION_STATUS;
    }

    @NonNull
    public SuspensionPosition getSuspensionPosition() {
        return mSuspensionPosition;
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSuspensionStatus [pos=" + mSuspensionPosition + "]";
    }
}
