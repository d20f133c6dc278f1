/*
 * Decodes the byte at offset 1 of the payload into a suspension mode once, in the constructor, and
 * reports a fixed page type. Raw values outside the known set fall back to NO_SUSPENSION, so the
 * stored mode is never null.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ShimanoSuspensionStatusPage extends ShimanoDataPage {

    protected static final int SIZE_SUSPENSION_POSITION = 1;
    protected static final int OFFSET_SUSPENSION_POSITION = 1;

    public enum SuspensionPosition {
        DESCEND(0),
        TRAIL(1),
        CLIMB(2),
        NO_SUSPENSION(255);

        /**
         * Cached once because values() builds a new array on every call; fromRaw scans this copy.
         */
        private static final SuspensionPosition[] VALUES = values();

        private final int rawPosition;

        SuspensionPosition(int rawPosition) {
            this.rawPosition = rawPosition;
        }

        private boolean matchesRaw(int rawPosition) {
            return rawPosition == this.rawPosition;
        }

        public static final SuspensionPosition fromRaw(int rawPosition) {
            // Any raw value other than 0, 1, 2 or 255 keeps this default. For example, 3 gives
            // NO_SUSPENSION, the same result as 255.
            SuspensionPosition suspensionPosition = NO_SUSPENSION;

            for (SuspensionPosition aSuspensionPosition : VALUES) {
                if (aSuspensionPosition.matchesRaw(rawPosition)) {
                    suspensionPosition = aSuspensionPosition;
                    break;
                }
            }

            return suspensionPosition;
        }
    }

    private final SuspensionPosition suspensionPosition;

    public ShimanoSuspensionStatusPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        int rawPosition = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SUSPENSION_POSITION, SIZE_SUSPENSION_POSITION);
        suspensionPosition = SuspensionPosition.fromRaw(rawPosition);
    }

    /**
     * Returns non-null.
     */
    public SuspensionPosition getSuspensionPosition() {
        return suspensionPosition;
    }

    @Override
    public String toString() {
        return "ShimanoSuspensionStatusPage [pos=" + suspensionPosition + "]";
    }

    @Override
    @NonNull
    public Type getPageType() {
        return Type.SUSPENSION_STATUS;
    }
}
