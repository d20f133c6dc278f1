package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/** ANT_EVENT_BUFFERING_CONFIG is to be used to configure the event buffering mechanism within the ANT chip.
 */
public final class ConfigureEventBufferMessage extends AntMessageFromHost
{
    // Private
    private static final MessageFromHostType messageType = MessageFromHostType.CONFIGURE_EVENT_BUFFER;

    /** Size of field in message: 1 byte. */
    public static final int SIZE_BUFFER_EVENTS = 1;
    /** Size of field in message: 2 bytes. */
    public static final int SIZE_BUFFER_SIZE = 2;
    /** Size of field in message: 2 bytes. */
    public static final int SIZE_BUFFER_TIME = 2;

    /** Offset within message. */
    public static final int OFFSET_BUFFER_EVENTS = 1;
    /** Offset within message. */
    public static final int OFFSET_BUFFER_SIZE = 2;
    /** Offset within message. */
    public static final int OFFSET_BUFFER_TIME = 4;

    /** Minimum allowable size of event buffer to be flushed when it reaches this amount. */
    public static final int MIN_BUFFER_SIZE = 0x0000;
    /** Maximum allowable size of event buffer to be flushed when it reaches this amount. */
    public static final int MAX_BUFFER_SIZE = 0xFFFF;

    /** Minimum allowable time for which the event buffer will flush content if this time elapses. */
    public static final int MIN_BUFFER_TIME = 0x0000;
    /** Maximum allowable time for which the event buffer will flush content if this time elapses. */
    public static final int MAX_BUFFER_TIME = 0xFFFF;
    /** Factor for use when calculating the real event buffering buffer timeout. */
    public static final int TIME_INCREMENTS = 10;

    /**
     * The NONE raw value (0xFFFF) does not fit the one-byte events field. Disabling is therefore
     * sent as this setting with a buffer size and time of 0, which is also what
     * DISABLE_EVENT_BUFFERING holds.
     */
    private static final BufferEvents disableBufferEvents = BufferEvents.LOW_PRIORITY;

    /** For use when event buffering needs to be disabled. */
    public static final ConfigureEventBufferMessage DISABLE_EVENT_BUFFERING = new ConfigureEventBufferMessage(disableBufferEvents, 0, 0);

    // Instance
    private final BufferEvents bufferEvents;
    private final int bufferSize;
    private final int bufferTime;

    /** The BufferEvents enum indicates which kinds of ANT events should be buffered.
     */
    public enum BufferEvents
    {
        /** Only low-priority messages are stored in event buffer. */
        LOW_PRIORITY(0),
        /** All events buffered. */
        ALL(1),
        /** Disable event buffering. */
        NONE(0xFFFF);

        private final int rawValue;
        /**
         * Cached once because values() returns a new array on every call, and create() would
         * otherwise allocate a copy per lookup.
         */
        private final static BufferEvents[] allValues = BufferEvents.values();

        private BufferEvents(int rawValue)
        {
            this.rawValue = rawValue;
        }

        /** @return The raw value of this setting. */
        public int getRawValue()
        {
            return this.rawValue;
        }

        /** @return The BufferEvents for the given raw value. Unknown raw values will return {@link BufferEvents#NONE}. */
        public static BufferEvents create(int rawValue)
        {
            // Any raw value that matches no constant falls back to NONE. A parsed one-byte field
            // can never equal 0xFFFF, so bytes other than 0 and 1 (2..255) also land here.
            BufferEvents returnValue = NONE;
            for(int i = 0; i < allValues.length; i++)
            {
                if(allValues[i].getRawValue() == rawValue)
                {
                    returnValue = allValues[i];
                    break;
                }
            }

            return returnValue;
        }
    };

    /**
     * Configures the internal event buffering system to buffer particular events.
     * @param bufferEvents Events to begin buffering.
     * @param bufferSize The maximum number of bytes to store before flushing them out.<p/>
     *      Set to {@link #MAX_BUFFER_SIZE} for the maximum possible size.<br/>
     *      Set to {@link #MIN_BUFFER_SIZE} to disable the size threshold.
     * @param bufferTime Periodically flush events out that have been buffered until now.<p/>
     *      Set to {@link #MAX_BUFFER_TIME} for the maximum possible size.<br/>
     *      Set to {@link #MIN_BUFFER_TIME} to disable the timeout condition.
     */
    public ConfigureEventBufferMessage(BufferEvents bufferEvents, int bufferSize, int bufferTime)
    {
        // Range checks apply only when buffering is enabled. With NONE, size and time are kept as
        // given but never serialized, because getMessageContent writes zeros instead.
        if(BufferEvents.NONE != bufferEvents)
        {
            if(!MessageUtils.inRange(bufferSize, MIN_BUFFER_SIZE, MAX_BUFFER_SIZE))
                throw new IllegalArgumentException("Buffer size out of range");
            if(!MessageUtils.inRange(bufferTime, MIN_BUFFER_TIME, MAX_BUFFER_TIME))
                throw new IllegalArgumentException("Buffer time out of range");
        }

        this.bufferEvents = bufferEvents;
        this.bufferSize = bufferSize;
        this.bufferTime = bufferTime;
    }

    /**
     * @param messageContent Content from message
     */
    protected ConfigureEventBufferMessage(byte[] messageContent)
    {
        // Fields are read from offset 1 onward. Byte 0 is not parsed, matching getMessageContent,
        // which always writes 0 there.
        this.bufferEvents = BufferEvents.create((int)MessageUtils.numberFromBytes(messageContent, OFFSET_BUFFER_EVENTS, SIZE_BUFFER_EVENTS));
        this.bufferSize = (int)MessageUtils.numberFromBytes(messageContent, OFFSET_BUFFER_SIZE, SIZE_BUFFER_SIZE);
        this.bufferTime = (int)MessageUtils.numberFromBytes(messageContent, OFFSET_BUFFER_TIME, SIZE_BUFFER_TIME);
    }

    /** @return Events to be buffered. */
    public BufferEvents getBufferEvents()
    {
        return this.bufferEvents;
    }

    /** @return The maximum number of bytes to store before flushing them out.<p/>
     * Max value: 0xFFFF | Min value: 0x0000
     */
    public int getMaxBufferSizeBeforeFlush()
    {
        return this.bufferSize;
    }

    /** @return The raw flush timer value.<p/>
     * Max value: 0xFFFF | Min value: 0x0000 (Disabled)
     * <br/>Note: To calculate real timer value, see {@link #getRealMaxBufferTimeBeforeFlush()}.
     */
    public int getMaxBufferTimeBeforeFlush()
    {
        return this.bufferTime;
    }

    /** Method to calculate the real event buffering buffer timer value (in milliseconds).
     */
    public int getRealMaxBufferTimeBeforeFlush()
    {
        // The raw value counts in units of TIME_INCREMENTS milliseconds. For example, raw 100
        // gives 1000 ms and raw 0xFFFF gives 655350 ms. Raw 0 means the timer is disabled, not an
        // immediate flush.
        return (this.getMaxBufferTimeBeforeFlush()*TIME_INCREMENTS);
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber)
    {
        // The layout is byte 0 = 0, byte 1 = events, bytes 2-3 = size, bytes 4-5 = time. The
        // length must stay consistent with the OFFSET_ and SIZE_ constants.
        byte[] messageContent = new byte[6];

        // Byte 0 is always 0 for this message; the channel and network numbers are ignored.
        MessageUtils.placeInArray(0, messageContent, 0);

        // NONE is encoded the same way as DISABLE_EVENT_BUFFERING: low-priority events with a size
        // and time of 0.
        if(BufferEvents.NONE == this.bufferEvents)
        {
            MessageUtils.placeInArray(disableBufferEvents.getRawValue(), messageContent, OFFSET_BUFFER_EVENTS);
            MessageUtils.placeInArray((long)0, messageContent, SIZE_BUFFER_SIZE, OFFSET_BUFFER_SIZE);
            MessageUtils.placeInArray((long)0, messageContent, SIZE_BUFFER_TIME, OFFSET_BUFFER_TIME);
        }
        else
        {
            MessageUtils.placeInArray(this.bufferEvents.getRawValue(), messageContent, OFFSET_BUFFER_EVENTS);
            MessageUtils.placeInArray((long)this.bufferSize, messageContent, SIZE_BUFFER_SIZE, OFFSET_BUFFER_SIZE);
            MessageUtils.placeInArray((long)this.bufferTime, messageContent, SIZE_BUFFER_TIME, OFFSET_BUFFER_TIME);
        }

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

        // A size of 0 is reported as disabled even when the events setting or the time is nonzero.
        if((BufferEvents.NONE == this.bufferEvents) || (0 == this.bufferSize))
        {
            sb.append("Disable Event Buffering");
        }
        else
        {
            sb.append("Buffered events=").append(this.bufferEvents).append("\n  ");

            sb.append("Buffer flush size=");
            if(MAX_BUFFER_SIZE == this.bufferSize)
                sb.append("Max");
            else
                sb.append(this.bufferSize).append("bytes");
            sb.append("\n  ");

            sb.append("Buffer flush time=");
            // MIN is tested first, so a time of 0 prints as a disabled timer rather than as 0 ms.
            if(MIN_BUFFER_TIME == this.bufferTime)
                sb.append("[Disable timer]");
            else if(MAX_BUFFER_TIME == this.bufferTime)
                sb.append("Max");
            else
                sb.append(this.getRealMaxBufferTimeBeforeFlush()).append("ms").append(" (").append(this.bufferTime).append(")");
        }
        return sb.toString();
    }
}
