/*
 * Decodes four switch bytes, at offsets 1 to 4 in the order right 1, left 1, right 2, left 2, into
 * SwitchStatus objects once in the constructor. Each byte splits into a low-nibble sequence number
 * and a high-nibble command. The command can be turned into a ButtonInput action through
 * asButtonInputAction. Callers pick one switch with getSwitchStatus. Every field is set in the
 * constructor, and unknown commands become NO_SWITCH, so the returned status and its command are
 * never null.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public class ShimanoSwitchStatusPage extends ShimanoDataPage {

    /**
     * The payload order is right before left for each pair, unlike the left-first order that
     * toString prints.
     */
    protected static final int SIZE_RIGHT_SWITCH_1 = 1;
    protected static final int OFFSET_RIGHT_SWITCH_1 = 1;

    protected static final int SIZE_LEFT_SWITCH_1 = 1;
    protected static final int OFFSET_LEFT_SWITCH_1 = 2;

    protected static final int SIZE_RIGHT_SWITCH_2 = 1;
    protected static final int OFFSET_RIGHT_SWITCH_2 = 3;

    protected static final int SIZE_LEFT_SWITCH_2 = 1;
    protected static final int OFFSET_LEFT_SWITCH_2 = 4;

    public enum SwitchCommand {
        RELEASE(0),
        /**
         * Raw values use only the high nibble, matching what SwitchStatus passes after masking
         * with 0xF0.
         */
        SINGLE_CLICK(0x10),
        LONG_PRESS(0x20),
        LONG_PRESS_CONTINUE(0x30),
        DOUBLE_CLICK(0x40),
        NO_SWITCH(0xF0);

        @NonNull
        private static final SwitchCommand[] VALUES = values();
        private final int rawValue;

        SwitchCommand(int rawValue) {
            this.rawValue = rawValue;
        }

        private boolean matchesRaw(int rawValue) {
            return rawValue == this.rawValue;
        }

        /**
         * Will never return null, unrecognized values return NO_SWITCH.
         *
         * @param rawValue rawValue & MASK_SWITCH_COMMAND_NUMBER
         */
        @NonNull
        public static SwitchCommand fromRaw(int rawValue) {
            // After masking with 0xF0, only 0x50 through 0xE0 can miss every constant. For
            // example, 0x50 yields NO_SWITCH and cannot be told apart from a real 0xF0.
            SwitchCommand switchCommand = NO_SWITCH;

            for (SwitchCommand aSwitchCommand : VALUES) {
                if (aSwitchCommand.matchesRaw(rawValue)) {
                    switchCommand = aSwitchCommand;
                    break;
                }
            }

            return switchCommand;
        }

        /**
         * @return {@link ButtonInput.ButtonAction} or null if {@link #NO_SWITCH}
         */
        @Nullable
        public ButtonInput.ButtonAction asButtonInputAction() {
            // All six constants have a case, so the default is reached only by a constant added
            // without one. It then logs the name through Logger.assert_ and returns null, just as
            // NO_SWITCH does.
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

    /**
     * A non-static inner class, so creating one needs an enclosing page instance, and each status
     * keeps a reference to it.
     */
    public class SwitchStatus {
        protected static final int MASK_SWITCH_SEQUENCE_NUMBER = 0xf;
        protected static final int MASK_SWITCH_COMMAND_NUMBER = 0xf0;

        private final int sequenceNumber; // MASK_SWITCH_SEQUENCE_NUMBER

        @NonNull
        private final SwitchCommand command;

        public SwitchStatus(int switchStatusRaw) {
            // Example: raw 0x23 gives sequence number 3 and command 0x20, which is LONG_PRESS. Raw
            // 0x05 gives sequence 5 and command RELEASE.
            this.sequenceNumber = switchStatusRaw & MASK_SWITCH_SEQUENCE_NUMBER;
            this.command = SwitchCommand.fromRaw(switchStatusRaw & MASK_SWITCH_COMMAND_NUMBER);
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        /**
         * Will never return null, unrecognized values return {@link SwitchCommand#NO_SWITCH}.
         */
        @NonNull
        public SwitchCommand getCommand() {
            return command;
        }

        @Override
        public final boolean equals(Object o) {
            // Equality uses only the sequence number and command. The instanceof test accepts a
            // SwitchStatus from any page, so statuses from two different pages with the same byte
            // are equal. The method is final, so subclasses cannot change this.
            if (null == o)
                return false;
            if (o instanceof SwitchStatus) {
                SwitchStatus that = (SwitchStatus)o;
                if (this.sequenceNumber != that.sequenceNumber)
                    return false;

                return this.command.equals(that.command);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Combines the same two fields that equals compares, which keeps equal statuses at
            // equal hash codes.
            int result = 7;
            result = 31 * result + sequenceNumber;
            result = 31 * result + command.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SwitchStatus [seq=" + sequenceNumber + " cmd=" + command + "]";
        }
    }

    @NonNull
    private final SwitchStatus rightOne;
    @NonNull
    private final SwitchStatus leftOne;
    @NonNull
    private final SwitchStatus rightTwo;
    @NonNull
    private final SwitchStatus leftTwo;

    /**
     * Each raw byte goes into its own SwitchStatus, so a NO_SWITCH on one switch does not affect
     * the other three.
     */
    public ShimanoSwitchStatusPage(@NonNull byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        int rightOneRaw = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_RIGHT_SWITCH_1, SIZE_RIGHT_SWITCH_1);
        int leftOneRaw  = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_LEFT_SWITCH_1, SIZE_LEFT_SWITCH_1);
        int rightTwoRaw = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_RIGHT_SWITCH_2, SIZE_RIGHT_SWITCH_2);
        int leftTwoRaw  = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_LEFT_SWITCH_2, SIZE_LEFT_SWITCH_2);

        this.rightOne = new SwitchStatus(rightOneRaw);
        this.leftOne  = new SwitchStatus(leftOneRaw);
        this.rightTwo = new SwitchStatus(rightTwoRaw);
        this.leftTwo  = new SwitchStatus(leftTwoRaw);
    }

    /**
     * Will never return null.
     */
    @NonNull
    public SwitchStatus getSwitchStatus(@NonNull ShimanoRemoteSwitch switchId) {
        // A null switchId throws NullPointerException from the switch statement itself. Any
        // constant outside the four handled here throws AssertionError instead of returning null.
        switch (switchId) {
            case LEFT_ONE:
                return leftOne;
            case LEFT_TWO:
                return leftTwo;
            case RIGHT_ONE:
                return rightOne;
            case RIGHT_TWO:
                return rightTwo;
            default:
                throw new AssertionError(switchId.name());
        }
    }

    @Override
    public String toString() {
        // Prints left before right, in contrast to the byte order in the payload.
        return "ShimanoSwitchStatusPage [L1=" + leftOne + " R1=" + rightOne + " L2=" + leftTwo + " R2=" + rightTwo + "]";
    }

    @Override
    @NonNull
    public Type getPageType() {
        return Type.SWITCH_STATUS;
    }
}
