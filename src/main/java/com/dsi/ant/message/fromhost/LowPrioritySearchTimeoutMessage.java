package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.MessageUtils;

/** Message that changes the low priority search timeout period for a channel.
 */
public final class LowPrioritySearchTimeoutMessage extends AntMessageFromHost
{
    // Private
    private static final MessageFromHostType messageType = MessageFromHostType.LOW_PRIORITY_SEARCH_TIMEOUT;

    /** Size of field in message: 1 byte. */
    public static final int SIZE_SEARCH_TIMEOUT = 1;

    /** Offset within message. */
    public static final int OFFSET_SEARCH_TIMEOUT = 1;

    // Instance
    private final int rawSearchTimeout;

    /**
     * @param searchTimeout LowPrioritySearchTimeout value.
     */
    public LowPrioritySearchTimeoutMessage(LowPrioritySearchTimeout searchTimeout)
    {
        // Only the raw value is kept, not the enum. A null searchTimeout throws
        // NullPointerException here.
        this.rawSearchTimeout = searchTimeout.getRawValue();
    }

    /**
     * @param messageContent Content from message
     */
    protected LowPrioritySearchTimeoutMessage(byte[] messageContent)
    {
        // Reads the single timeout byte at offset 1; byte 0 is not parsed.
        this.rawSearchTimeout = (int)MessageUtils.numberFromBytes(messageContent, OFFSET_SEARCH_TIMEOUT, SIZE_SEARCH_TIMEOUT);
    }

    /**
     * @return The raw value of the low priority search timeout.
     */
    public int getRawSearchTimeout()
    {
        return this.rawSearchTimeout;
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber)
    {
        byte[] messageContent = new byte[2];

        // Byte 0 carries the channel number; networkNumber is unused.
        MessageUtils.placeInArray(channelNumber, messageContent, 0);

        MessageUtils.placeInArray(this.rawSearchTimeout, messageContent, SIZE_SEARCH_TIMEOUT, OFFSET_SEARCH_TIMEOUT);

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

        // The raw value is multiplied by 2500 before being passed to create(). For example, raw 4
        // is passed as 10000.
        sb.append("Search Timeout=").append(LowPrioritySearchTimeout.create(this.rawSearchTimeout*2500));

        return sb.toString();
    }
}
