package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

/**
 * Decodes one byte of remote switch states. Each switch uses 2 bits: R1 in bits 0-1, L1 in 2-3, R2
 * in 4-5 and L2 in 6-7.
 */
public class RemoteSwitchInput {
    
    public enum SwitchState {
        
        PRESS(0x0),
        RELEASE(0x1),
        CONTINUE(0x2),
        NO_SWITCH(0x3);
        
        private static final SwitchState[] allValues = values();
        
        private final int code;
        
        private SwitchState(final int code) {
            this.code = code;
        }

        private boolean matchesCode(int code) {
            return code == this.code;
        }
        
        /**
         * Falls back to NO_SWITCH for unlisted codes. Every 2-bit value from 0 to 3 is listed, so
         * decodeSwitchState always gets an exact match.
         */
        public static SwitchState fromCode(int code) {
            
            SwitchState value = SwitchState.NO_SWITCH;
            
            for (SwitchState item : allValues) {
                if (item.matchesCode(code)) {
                    value = item;
                    break;
                }
            }
            
            return value;
        }
        
        /**
         * Returns the code for this SwitchState.
         *
         * @return int containing this object's code.
         */
        public int getCode() {
            return code;
        }
    }

    private SwitchState rightOne, leftOne, rightTwo, leftTwo;
    
    /**
     * Example: 0b10010011 gives R1 = 3 (NO_SWITCH), L1 = 0 (PRESS), R2 = 1 (RELEASE) and L2 = 2
     * (CONTINUE).
     */
    public RemoteSwitchInput(final int rawValue) {
        rightOne = decodeSwitchState(ShimanoRemoteSwitch.RIGHT_ONE, rawValue);
        leftOne = decodeSwitchState(ShimanoRemoteSwitch.LEFT_ONE, rawValue);
        rightTwo = decodeSwitchState(ShimanoRemoteSwitch.RIGHT_TWO, rawValue);
        leftTwo = decodeSwitchState(ShimanoRemoteSwitch.LEFT_TWO, rawValue);
    }

    /**
     * Returns the switch state based on the specified safe switch and raw input value.
     * <p>
     * NOTE: This method is responsible for decoding the raw value bit mask.
     *
     * @param remoteSwitch The switch being checked
     * @param rawValue 8 bit directly encoded input value for the remote states
     * @return The current switch state
     */
    private static SwitchState decodeSwitchState(final ShimanoRemoteSwitch remoteSwitch, final int rawValue) {
        int mask = 0b00000000;
        int offset = 0;

        switch (remoteSwitch) {
            case RIGHT_ONE:
                mask = 0b00000011;
                offset = 0;
                break;
            case LEFT_ONE:
                mask = 0b00001100;
                offset = 2;
                break;
            case RIGHT_TWO:
                mask = 0b00110000;
                offset = 4;
                break;
            case LEFT_TWO:
                mask = 0b11000000;
                offset = 6;
                break;
        }

        // The mask isolates the switch's 2 bits and the offset shifts them down to 0..3.
        int code = MessageUtils.numberFromBits(rawValue, mask, offset);
        return SwitchState.fromCode(code);
    }
    
    /**
     * Public accessor to take in a safe Shimano Switch and spit out the event associated.
     *
     * @param remoteSwitch The switch being checked
     * @return The switch state
     */
    public SwitchState getSwitchState(final ShimanoRemoteSwitch remoteSwitch) {
        switch (remoteSwitch)
        {
            case LEFT_ONE:
                return leftOne;
            case LEFT_TWO:
                return leftTwo;
            case RIGHT_ONE:
                return rightOne;
            case RIGHT_TWO:
                return rightTwo;
            default:
                throw new AssertionError(remoteSwitch.name());
        }
    }
    
    @Override
    public final boolean equals(Object object) {
        // Two inputs are equal when all four switch states match. The states are enum constants,
        // so == compares them.
        if (null != object && object instanceof RemoteSwitchInput) {
            final RemoteSwitchInput rsi = (RemoteSwitchInput) object;
            
            return rightOne == rsi.rightOne &&
                   leftOne == rsi.leftOne && 
                   rightTwo == rsi.rightTwo && 
                   leftTwo == rsi.leftTwo;
        }
        return false;
    }

    /**
     * The fields are never null, because fromCode never returns null. Enum hash codes are
     * identity-based, so this value is stable only within one process.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + rightOne.hashCode();
        result = prime * result + leftOne.hashCode();
        result = prime * result + rightTwo.hashCode();
        result = prime * result + leftTwo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RemoteSwitchInput [L1=" + leftOne + " R1=" + rightOne + " L2=" + leftTwo + " R2=" + rightTwo + "]";
    }
}
