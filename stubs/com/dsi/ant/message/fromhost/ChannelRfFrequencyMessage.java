// Stand-in for the ANT client library class of the same name: sets a channel's RF frequency as an
// offset in MHz above 2400 MHz, content [channel, offset].
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

public final class ChannelRfFrequencyMessage extends AntMessageFromHost {

    public static final int MIN_RF_FREQUENCY_OFFSET = 0;
    public static final int MAX_RF_FREQUENCY_OFFSET = 124;
    public static final int BASE_FREQUENCY_MHZ = 2400;

    private final int rfFrequencyOffset;

    public ChannelRfFrequencyMessage(int rfFrequencyOffset) {
        if (!inRange(rfFrequencyOffset)) {
            throw new IllegalArgumentException("RF frequency out of range");
        }
        this.rfFrequencyOffset = rfFrequencyOffset;
    }

    public static boolean inRange(int rfFrequencyOffset) {
        return MessageUtils.inRange(rfFrequencyOffset, MIN_RF_FREQUENCY_OFFSET, MAX_RF_FREQUENCY_OFFSET);
    }

    public static int getRealRfFrequency(int rfFrequencyOffset) {
        return BASE_FREQUENCY_MHZ + rfFrequencyOffset;
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        return new byte[] {(byte) channelNumber, (byte) rfFrequencyOffset};
    }

    @Override
    public MessageFromHostType getMessageType() {
        return MessageFromHostType.CHANNEL_RF_FREQUENCY;
    }
}
