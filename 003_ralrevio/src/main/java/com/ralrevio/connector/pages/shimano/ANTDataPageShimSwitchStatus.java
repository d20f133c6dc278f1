/*
 * Decodes a Shimano switch status page in which payload bytes 1 to 4 each describe one remote
 * switch, in the order right 1, left 1, right 2, left 2. The constructor splits every byte into a
 * SwitchStatus holding a sequence number and a SwitchCommand. Callers pick a switch by
 * ShimanoRemoteSwitch through getSwitchStatus, and they can turn a command into a ButtonInput
 * action with asButtonInputAction.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public class ANTDataPageShimSwitchStatus extends ANTDataPageShim {

	protected static final int SIZE_RIGHT_SWITCH_1 = 1;
	protected static final int OFFSET_RIGHT_SWITCH_1 = 1;

	protected static final int SIZE_LEFT_SWITCH_1 = 1;
	protected static final int OFFSET_LEFT_SWITCH_1 = 2;

	protected static final int SIZE_RIGHT_SWITCH_2 = 1;
	protected static final int OFFSET_RIGHT_SWITCH_2 = 3;

	protected static final int SIZE_LEFT_SWITCH_2 = 1;
	protected static final int OFFSET_LEFT_SWITCH_2 = 4;

	/**
	 * Inner (non-static) class, so each instance is tied to an enclosing page. The low nibble is
	 * the sequence number and the high nibble is the command; byte 0x23 gives seq 3 and command
	 * 0x20, which is LONG_PRESS.
	 */
	public class SwitchStatus {

		protected static final int MASK_SWITCH_SEQUENCE_NUMBER = 0b00001111;
		protected static final int MASK_SWITCH_COMMAND_NUMBER = 0b11110000;

		private final int mSequenceNumber;

		@NonNull
		private final SwitchCommand mCommand;

		public SwitchStatus(int switchStatusByte) {
			mSequenceNumber = (switchStatusByte & MASK_SWITCH_SEQUENCE_NUMBER);
			// The command is masked but not shifted, so it is compared against constants that
			// already sit in the high nibble.
			mCommand = SwitchCommand.fromRaw(switchStatusByte & MASK_SWITCH_COMMAND_NUMBER);
		}

		public int getSequenceNumber() {
			return mSequenceNumber;
		}

		@NonNull
		public SwitchCommand getCommand() {
			return mCommand;
		}

		/**
		 * Two statuses are equal only when both the sequence number and the command match, and
		 * hashCode combines the same two fields, which keeps equal objects hashing alike.
		 */
		@Override
		public final boolean equals(Object other) {
			if (null == other || !(other instanceof SwitchStatus)) {
				return false;
			}
			SwitchStatus switchInput = (SwitchStatus) other;
			return mSequenceNumber == switchInput.mSequenceNumber && mCommand.equals(switchInput.mCommand);
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 7;
			result = prime * result + mSequenceNumber;
			result = prime * result + mCommand.hashCode();
			return result;
		}

		@Override
		public String toString() {
			return "SwitchStatus [seq=" + mSequenceNumber + " cmd=" + mCommand + "]";
		}
	}

	/**
	 * The raw values are high-nibble patterns (0x00 to 0x40 and 0xF0), matching what SwitchStatus
	 * passes after masking.
	 */
	public enum SwitchCommand {
		RELEASE(0b00000000), SINGLE_CLICK(0b00010000), LONG_PRESS(0b00100000), LONG_PRESS_CONTINUE(0b00110000), DOUBLE_CLICK(0b01000000), NO_SWITCH(
				0b11110000);

		@NonNull
		private static final SwitchCommand[] VALUES = values();

		private final int mRawCommand;

		private SwitchCommand(int maskedCommand) {
			mRawCommand = maskedCommand;
		}

		private boolean equals(int maskedCommand) {
			return maskedCommand == mRawCommand;
		}

		/**
		 * An unmatched nibble, for example 0x50, yields NO_SWITCH, so the result is never null.
		 */
		@NonNull
		public static SwitchCommand fromRaw(int maskedCommand) {
			SwitchCommand position = NO_SWITCH;
			for (SwitchCommand value : SwitchCommand.VALUES) {
				if (value.equals(maskedCommand)) {
					position = value;
					break;
				}
			}
			return position;
		}
		
		/**
		 * NO_SWITCH maps to null, so callers must handle a null action. The default branch logs
		 * the constant name through Logger.assert_ and also returns null; it is reached only by a
		 * constant that has no case here.
		 */
		@Nullable
		public ButtonInput.ButtonAction asButtonInputAction() {
			switch (this) {
			case DOUBLE_CLICK:
				return ButtonInput.ButtonAction.DOUBLE_PRESS;
			case LONG_PRESS:
				return ButtonInput.ButtonAction.LONG_PRESS;
			case LONG_PRESS_CONTINUE:
				return ButtonInput.ButtonAction.LONG_PRESS_CONTINUE;
			case NO_SWITCH:
				return null;
			case RELEASE:
				return ButtonInput.ButtonAction.UP;
			case SINGLE_CLICK:
				return ButtonInput.ButtonAction.PRESS;
			default:
				Logger.assert_(name());
				return null;
			}
		}

	}

	@NonNull
	private final SwitchStatus mRightSwitch1Status;

	@NonNull
	private final SwitchStatus mLeftSwitch1Status;

	@NonNull
	private final SwitchStatus mRightSwitch2Status;

	@NonNull
	private final SwitchStatus mLeftSwitch2Status;

	/**
	 * Each of the four reads takes one byte, at offsets 1 through 4, so the payload needs at least
	 * five bytes.
	 */
	public ANTDataPageShimSwitchStatus(@NonNull byte[] payload) {
		mRightSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_RIGHT_SWITCH_1, SIZE_RIGHT_SWITCH_1));
		mLeftSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_LEFT_SWITCH_1, SIZE_LEFT_SWITCH_1));
		mRightSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_RIGHT_SWITCH_2, SIZE_RIGHT_SWITCH_2));
		mLeftSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_LEFT_SWITCH_2, SIZE_LEFT_SWITCH_2));
	}

	/**
	 * Every ShimanoRemoteSwitch value shown in this document has a case here. Any other value
	 * throws AssertionError, and a null switchId throws NullPointerException when the switch is
	 * entered.
	 */
	@NonNull
	public SwitchStatus getSwitchStatus(@NonNull ShimanoRemoteSwitch switchId) {
		switch (switchId) {
		case LEFT_ONE:
			return mLeftSwitch1Status;
		case LEFT_TWO:
			return mLeftSwitch2Status;
		case RIGHT_ONE:
			return mRightSwitch1Status;
		case RIGHT_TWO:
			return mRightSwitch2Status;
		default:
			throw new AssertionError(switchId.name());
		}
	}

	@Override
	public String toString() {
		return "ANTDataPageShimSwitchStatus [L1=" + mLeftSwitch1Status + " R1=" + mRightSwitch1Status + " L2=" + mLeftSwitch2Status + " R2="
				+ mRightSwitch2Status + "]";
	}

	@NonNull
	@Override
	public ANTDataPageShimType getANTDataPageShimType() {
		return ANTDataPageShimType.SWITCH_STATUS;
	}

}
