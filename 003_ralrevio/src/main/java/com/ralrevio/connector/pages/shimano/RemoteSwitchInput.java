/*
 * Decodes one int that packs four 2-bit switch states: right 1 in bits 0–1, left 1 in bits 2–3,
 * right 2 in bits 4–5 and left 2 in bits 6–7. The constructor extracts every field once through
 * readSwitchState, and getSwitchState returns them by ShimanoRemoteSwitch. Bits above 7 are never
 * read. For example, raw 0xE4 (1110 0100) gives R1=PRESS, L1=RELEASE, R2=CONTINUE and
 * L2=NO_SWITCH.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

public class RemoteSwitchInput {

	private static final int MASK_SWITCH_RIGHT_ONE = 0b00000011;
	private static final int SHIFT_SWITCH_RIGHT_ONE = 0;

	private static final int MASK_SWITCH_LEFT_ONE = 0b00001100;
	private static final int SHIFT_SWITCH_LEFT_ONE = 2;

	private static final int MASK_SWITCH_RIGHT_TWO = 0b00110000;
	private static final int SHIFT_SWITCH_RIGHT_TWO = 4;

	private static final int MASK_SWITCH_LEFT_TWO = 0b11000000;
	private static final int SHIFT_SWITCH_LEFT_TWO = 6;

	public enum SwitchState {
		PRESS(0), RELEASE(1), CONTINUE(2), NO_SWITCH(3);

		private static final SwitchState[] VALUES = values();

		private final int mCode;

		private SwitchState(int code) {
			this.mCode = code;
		}

		private boolean equals(int code) {
			return code == mCode;
		}

		/**
		 * Any code outside 0 to 3 falls back to NO_SWITCH. A 2-bit field can only produce 0 to 3,
		 * so each of those codes matches a constant directly.
		 */
		public static SwitchState fromCode(int code) {
			SwitchState state = NO_SWITCH;
			for (SwitchState value : SwitchState.VALUES) {
				if (value.equals(code)) {
					state = value;
					break;
				}
			}
			return state;
		}

		public int getCode() {
			return mCode;
		}
	}

	private SwitchState mRightSwitch1State;

	private SwitchState mLeftSwitch1State;

	private SwitchState mRightSwitch2State;

	private SwitchState mLeftSwitch2State;

	public RemoteSwitchInput(int rawValue) {
		mRightSwitch1State = readSwitchState(ShimanoRemoteSwitch.RIGHT_ONE, rawValue);
		mLeftSwitch1State = readSwitchState(ShimanoRemoteSwitch.LEFT_ONE, rawValue);
		mRightSwitch2State = readSwitchState(ShimanoRemoteSwitch.RIGHT_TWO, rawValue);
		mLeftSwitch2State = readSwitchState(ShimanoRemoteSwitch.LEFT_TWO, rawValue);
	}

	/**
	 * Picks the mask and shift for the requested switch, then lets MessageUtils.numberFromBits
	 * isolate that field. For RIGHT_TWO with raw 0xE4, mask 0x30 keeps 0x20, and a shift of 4
	 * gives 2, which is CONTINUE.
	 */
	private static SwitchState readSwitchState(ShimanoRemoteSwitch switchId, int rawValue) {
		int mask;
		int shift;
		switch (switchId) {
		case LEFT_ONE:
			mask = MASK_SWITCH_LEFT_ONE;
			shift = SHIFT_SWITCH_LEFT_ONE;
			break;
		case LEFT_TWO:
			mask = MASK_SWITCH_LEFT_TWO;
			shift = SHIFT_SWITCH_LEFT_TWO;
			break;
		case RIGHT_ONE:
			mask = MASK_SWITCH_RIGHT_ONE;
			shift = SHIFT_SWITCH_RIGHT_ONE;
			break;
		case RIGHT_TWO:
			mask = MASK_SWITCH_RIGHT_TWO;
			shift = SHIFT_SWITCH_RIGHT_TWO;
			break;
		default:
			mask = 0;
			shift = 0;
			break;
		}
		int numberFromBits = MessageUtils.numberFromBits(rawValue, mask, shift);
		SwitchState state = SwitchState.fromCode(numberFromBits);
		return state;
	}

	/**
	 * A switchId with no case here throws AssertionError instead of returning null.
	 */
	public SwitchState getSwitchState(ShimanoRemoteSwitch switchId) {
		switch (switchId) {
		case LEFT_ONE:
			return mLeftSwitch1State;
		case LEFT_TWO:
			return mLeftSwitch2State;
		case RIGHT_ONE:
			return mRightSwitch1State;
		case RIGHT_TWO:
			return mRightSwitch2State;
		default:
			throw new AssertionError(switchId.name());
		}
	}

	/**
	 * Enum states are compared by identity. Equality needs all four switch states to match, and
	 * hashCode below folds in the same four fields.
	 */
	@Override
	public final boolean equals(Object other) {
		if (null == other || !(other instanceof RemoteSwitchInput))
			return false;
		RemoteSwitchInput switchInput = (RemoteSwitchInput) other;
		return mRightSwitch1State == switchInput.mRightSwitch1State && mLeftSwitch1State == switchInput.mLeftSwitch1State
				&& mRightSwitch2State == switchInput.mRightSwitch2State && mLeftSwitch2State == switchInput.mLeftSwitch2State;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 7;
		result = prime * result + mRightSwitch1State.hashCode();
		result = prime * result + mLeftSwitch1State.hashCode();
		result = prime * result + mRightSwitch2State.hashCode();
		result = prime * result + mLeftSwitch2State.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "RemoteSwitchInput [L1=" + mLeftSwitch1State + " R1=" + mRightSwitch1State + " L2=" + mLeftSwitch2State + " R2="
				+ mRightSwitch2State + "]";
	}

}
