/*
 * Decodes one Shimano suspension status page from an ANT payload, reading a single byte at index 1
 * and turning it into a SuspensionPosition that is kept for the page's lifetime.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ANTDataPageShimSuspensionStatus extends ANTDataPageShim {

	public enum SuspensionPosition {
		DESCEND(0), TRAIL(1), CLIMB(2), NO_SUSPENSION(0xFF);

		/**
		 * values() returns a new array on each call, so one copy is cached here for fromRaw to
		 * scan.
		 */
		@NonNull
		private static final SuspensionPosition[] VALUES = values();

		private final int mRawPosition;

		private SuspensionPosition(int rawPosition) {
			this.mRawPosition = rawPosition;
		}

		/**
		 * This overloads rather than overrides Object.equals, so it is picked only when called
		 * with an int.
		 */
		private boolean equals(int rawPosition) {
			return rawPosition == mRawPosition;
		}

		/**
		 * Linear scan over the four constants; any unmatched byte falls back to NO_SUSPENSION, so
		 * raw 2 gives CLIMB and raw 7 gives NO_SUSPENSION, and the result is never null.
		 */
		public static SuspensionPosition fromRaw(int rawPosition) {
			SuspensionPosition position = NO_SUSPENSION;
			for (SuspensionPosition value : SuspensionPosition.VALUES) {
				if (value.equals(rawPosition)) {
					position = value;
					break;
				}
			}
			return position;
		}

	}

	protected static final int SIZE_SUSPENSION_POSITION = 1;
	protected static final int OFFSET_SUSPENSION_POSITION = 1;

	@NonNull
	private final SuspensionPosition mSuspensionPosition;

	public ANTDataPageShimSuspensionStatus(@NonNull byte[] payload) {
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
