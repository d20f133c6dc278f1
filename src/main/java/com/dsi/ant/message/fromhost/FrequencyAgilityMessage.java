package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/** RF frequency agility message.
 * @see ChannelRfFrequencyMessage
 */
public final class FrequencyAgilityMessage extends AntMessageFromHost
{
    // Private
    private static final MessageFromHostType messageType = MessageFromHostType.FREQUENCY_AGILITY;

    /** Offset within message. */
    public static final int OFFSET_FREQUENCY_ONE = 1;
    /** Offset within message. */
    public static final int OFFSET_FREQUENCY_TWO = 2;
    /** Offset within message. */
    public static final int OFFSET_FREQUENCY_THREE = 3;

    // Instance
    private final int frequencyOne;
    private final int frequencyTwo;
    private final int frequencyThree;

    /** Description: Configures the ANT channels central RF frequencies for frequency agility.
     * @param frequencyOne The first RF frequency offset.
     * @param frequencyTwo The second RF frequency offset.
     * @param frequencyThree The third RF frequency offset.
     */
    public FrequencyAgilityMessage(int frequencyOne, int frequencyTwo, int frequencyThree)
    {
        // Each offset is checked with the same rule ChannelRfFrequencyMessage uses. The byte-array
        // constructor delegates here, so malformed received content also throws
        // IllegalArgumentException.
        if(!ChannelRfFrequencyMessage.inRange(frequencyOne))
            throw new IllegalArgumentException("Frequency 1 out of range");
        if(!ChannelRfFrequencyMessage.inRange(frequencyTwo))
            throw new IllegalArgumentException("Frequency 2 out of range");
        if(!ChannelRfFrequencyMessage.inRange(frequencyThree))
            throw new IllegalArgumentException("Frequency 3 out of range");

        this.frequencyOne = frequencyOne;
        this.frequencyTwo = frequencyTwo;
        this.frequencyThree = frequencyThree;
    }

    /**
     * @param messageContent Content from message
     */
    protected FrequencyAgilityMessage(byte[] messageContent)
    {
        // Delegating to the public constructor ensures parsed offsets pass the same range checks
        // as caller-supplied ones.
        this(MessageUtils.numberFromByte(messageContent, OFFSET_FREQUENCY_ONE),
             MessageUtils.numberFromByte(messageContent, OFFSET_FREQUENCY_TWO),
             MessageUtils.numberFromByte(messageContent, OFFSET_FREQUENCY_THREE));
    }

    /** Method to calculate actual rf frequency from the specified rfFrequency offset (given to constructor, returned by get methods).
     * @param rfFrequencyOffset RF frequency offset.
     * @return The real RF frequency value (in MHz) from the specified value.
     */
    public static int getRealRfFrequency(int rfFrequencyOffset)
    {
        // Shares the conversion with ChannelRfFrequencyMessage so both messages report the same
        // MHz value for the same offset.
        return ChannelRfFrequencyMessage.getRealRfFrequency(rfFrequencyOffset);
    }

    /**
     * @return Frequency one.
     */
    public int getFrequencyOne()
    {
        return this.frequencyOne;
    }

    /**
     * @return Frequency two.
     */
    public int getFrequencyTwo()
    {
        return this.frequencyTwo;
    }

    /**
     * @return Frequency three.
     */
    public int getFrequencyThree()
    {
        return this.frequencyThree;
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber)
    {
        // The layout is byte 0 = channel, bytes 1-3 = the three one-byte frequency offsets.
        byte[] messageContent = new byte[4];

        // The channel number fills byte 0; networkNumber is not used by this message.
        MessageUtils.placeInArray(channelNumber, messageContent, 1, 0);

        MessageUtils.placeInArray(this.frequencyOne, messageContent, OFFSET_FREQUENCY_ONE);
        MessageUtils.placeInArray(this.frequencyTwo, messageContent, OFFSET_FREQUENCY_TWO);
        MessageUtils.placeInArray(this.frequencyThree, messageContent, OFFSET_FREQUENCY_THREE);

        return messageContent;
    }

    @Override
    public MessageFromHostType getMessageType()
    {
        return messageType;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  ");

        sb.append("Frequency 1=");
        sb.append(FrequencyAgilityMessage.getRealRfFrequency(this.frequencyOne)).append("MHz").append(" (").append(this.frequencyOne).append(")");
        sb.append("\n  ");

        sb.append("Frequency 2=");
        sb.append(FrequencyAgilityMessage.getRealRfFrequency(this.frequencyTwo)).append("MHz").append(" (").append(this.frequencyTwo).append(")");
        sb.append("\n  ");

        sb.append("Frequency 3=");
        sb.append(FrequencyAgilityMessage.getRealRfFrequency(this.frequencyThree)).append("MHz").append(" (").append(this.frequencyThree).append(")");

        return sb.toString();
    }
}
