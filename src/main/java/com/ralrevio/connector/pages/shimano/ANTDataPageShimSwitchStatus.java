/*
 * Decodes a Shimano switch status page into four SwitchStatus values, one per remote push button,
 * read from payload bytes 1 to 4 in the order right 1, left 1, right 2, left 2. SwitchStatus
 * splits each byte into a low-nibble sequence number and a high-nibble command.
 * SwitchCommand.fromRaw turns the command bits into a constant, and asButtonInputAction maps that
 * constant to a ButtonInput action. getSwitchStatus lets callers pick a button by
 * ShimanoRemoteSwitch instead of by byte offset. All fields are set once in the constructor.
 */
package com.ralrevio.connector.pages.shimano;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

/**
 * Shimano switch status data page
 * <br>Electronic Switch information
 */
public class ANTDataPageShimSwitchStatus extends ANTDataPageShim {

    protected static final int SIZE_RIGHT_SWITCH_1   = 1; // Right remote switch (first push button)
    protected static final int OFFSET_RIGHT_SWITCH_1 = 1;

    protected static final int SIZE_LEFT_SWITCH_1    = 1; // Left remote switch (first push button)
    protected static final int OFFSET_LEFT_SWITCH_1  = 2;

    protected static final int SIZE_RIGHT_SWITCH_2   = 1; // Right remote switch (second push button)
    protected static final int OFFSET_RIGHT_SWITCH_2 = 3;

    protected static final int SIZE_LEFT_SWITCH_2    = 1; // Left remote switch (second push button)
    protected static final int OFFSET_LEFT_SWITCH_2  = 4;

    public enum SwitchCommand {
        /**
         * Each code is stored already shifted into the high nibble, so it can be compared directly
         * with a status byte masked by MASK_SWITCH_COMMAND_NUMBER without shifting back.
         */
        RELEASE(0), SINGLE_CLICK(1 << 4), LONG_PRESS(2 << 4), LONG_PRESS_CONTINUE(3 << 4), DOUBLE_CLICK(4 << 4), NO_SWITCH(15 << 4);
        @NonNull private static final SwitchCommand[] VALUES = SwitchCommand.values();
        private final int mRawCommand;

        SwitchCommand(int maskedCommand) { mRawCommand = maskedCommand; }
        private boolean equals(int maskedCommand) { return maskedCommand == mRawCommand; }

        @NonNull
        public static SwitchCommand fromRaw(int maskedCommand) {
            // High-nibble values with no constant, such as 5 << 4, fall through to this default.
            SwitchCommand position = NO_SWITCH; // Default
            for (SwitchCommand value : VALUES) {
                if (value.equals(maskedCommand)) {
                    position = value;
                    break;
                }
            }
            return position;
        }

        @Nullable
        public ButtonInput.ButtonAction asButtonInputAction() {
            switch (this) {
                case DOUBLE_CLICK:          return ButtonInput.ButtonAction.DOUBLE_PRESS;
                case LONG_PRESS:            return ButtonInput.ButtonAction.LONG_PRESS;
                case LONG_PRESS_CONTINUE:   return ButtonInput.ButtonAction.LONG_PRESS_CONTINUE;
                // NO_SWITCH has no button action, so callers get null and must check for it.
                case NO_SWITCH:             return null;
                case RELEASE:               return ButtonInput.ButtonAction.UP;
                case SINGLE_CLICK:          return ButtonInput.ButtonAction.PRESS;
            }
            // Reached only if a constant has no case above; it logs the name and returns null, as
            // for NO_SWITCH.
            Logger.assert_(name());
            return null;
        }
    }

    /**
     * Not static, so each instance holds a reference to the enclosing page object.
     */
    public class SwitchStatus {
        protected static final int MASK_SWITCH_SEQUENCE_NUMBER = 15;
        protected static final int MASK_SWITCH_COMMAND_NUMBER  = 15 << 4;

        private final int mSequenceNumber;
        @NonNull
        private final SwitchCommand mCommand;

        /**
         * Example: byte 0x23 gives sequence number 3 (0x23 & 0x0F) and command bits 0x20, which is
         * 2 << 4, so LONG_PRESS.
         */
        public SwitchStatus(int switchStatusByte) {
            mSequenceNumber = switchStatusByte & MASK_SWITCH_SEQUENCE_NUMBER;
            mCommand        = SwitchCommand.fromRaw(switchStatusByte & MASK_SWITCH_COMMAND_NUMBER);
        }
        public int getSequenceNumber() { return mSequenceNumber; }
        @NonNull public SwitchCommand getCommand() { return mCommand; }

        @Override
        public final boolean equals(Object other) {
            // Two statuses are equal when both the sequence number and the command match, so the
            // same byte decoded twice yields equal objects.
            if (null != other && other instanceof SwitchStatus) {
                SwitchStatus switchInput = (SwitchStatus) other;
                return mSequenceNumber == switchInput.mSequenceNumber && mCommand.equals(switchInput.mCommand);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Combines the same two fields that equals compares, keeping equal statuses at equal
            // hash codes for hash-based collections.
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

    @NonNull private final SwitchStatus mRightSwitch1Status;
    @NonNull private final SwitchStatus mLeftSwitch1Status;
    @NonNull private final SwitchStatus mRightSwitch2Status;
    @NonNull private final SwitchStatus mLeftSwitch2Status;

    public ANTDataPageShimSwitchStatus(@NonNull byte[] payload) {
        // Byte 0 is not read here; each of bytes 1 to 4 is a one-byte field decoded on its own.
        mRightSwitch1Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_RIGHT_SWITCH_1, SIZE_RIGHT_SWITCH_1));
        mLeftSwitch1Status  = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_LEFT_SWITCH_1, SIZE_LEFT_SWITCH_1));
        mRightSwitch2Status = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_RIGHT_SWITCH_2, SIZE_RIGHT_SWITCH_2));
        mLeftSwitch2Status  = new SwitchStatus((int) MessageUtils.numberFromBytes(payload, OFFSET_LEFT_SWITCH_2, SIZE_LEFT_SWITCH_2));
    }

    @NonNull
    @Override
    public ANTDataPageShimType getANTDataPageShimType() {
        return ANTDataPageShimType.SWITCH_STATUS;
    }

    @NonNull
    public SwitchStatus getSwitchStatus(@NonNull ShimanoRemoteSwitch switchId) {
        // Maps the ShimanoRemoteSwitch constant to the field decoded from that button's byte.
        switch (switchId) {
        case LEFT_ONE:
            return mLeftSwitch1Status;
        case LEFT_TWO:
            return mLeftSwitch2Status;
        case RIGHT_ONE:
            return mRightSwitch1Status;
        case RIGHT_TWO:
            return mRightSwitch2Status;
        }
        // Reached only if a ShimanoRemoteSwitch constant has no case above.
        throw new AssertionError(switchId.name());
    }

    @Override
    public String toString() {
        return "ANTDataPageShimSwitchStatus [" +
                "L1=" + mLeftSwitch1Status +
                " R1=" + mRightSwitch1Status +
                " L2=" + mLeftSwitch2Status +
                " R2=" + mRightSwitch2Status + "]";
    }
}
