package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.MessageUtils;

/** ANT Message for controlling ANT library configuration.
 */
public final class LibConfigMessage extends AntMessageFromHost
{
    // Private
    private static final MessageFromHostType messageType = MessageFromHostType.LIB_CONFIG;

    /**
     * Bit mask for enabling RX timestamp value at the end of the ANT message.
     * @see LibConfig
     */
    public static final int BITMASK_RX_TIMESTAMP = 0x20;

    /**
     * Bit mask for enabling RSSI value at the end of the ANT message.
     * @see LibConfig
     */
    public static final int BITMASK_RSSI_OUTPUT = 0x40;

    /**
     * Bit mask for enabling channel ID value at the end of the ANT message.
     * @see LibConfig
     */
    public static final int BITMASK_CHANNEL_ID_OUTPUT = 0x80;

    /**
     * Size of field in message: 1 byte.
     */
    public static final int SIZE_LIBCONFIG_FLAGS = 1;

    /**
     * Offset within message.
     */
    public static final int OFFSET_LIBCONFIG_FLAGS = 1;

    // Instance
    private final LibConfig libConfig;

    /**
     * @param libConfig {@link LibConfig} lib configuration to enable
     *                  and disable various outputs for ANT messages.
     */
    public LibConfigMessage(LibConfig libConfig)
    {
        // libConfig is stored without a null check. A null value makes getMessageContent throw
        // NullPointerException when it reads the flags.
        this.libConfig = libConfig;
    }

    /**
     * @param messageContent Content from message
     */
    protected LibConfigMessage(byte[] messageContent)
    {
        // Only the three masked bits of the flags byte are read; all other bits in it are ignored.
        this(new LibConfig(MessageUtils.isFlagSet(BITMASK_CHANNEL_ID_OUTPUT, messageContent, OFFSET_LIBCONFIG_FLAGS),
                           MessageUtils.isFlagSet(BITMASK_RSSI_OUTPUT, messageContent, OFFSET_LIBCONFIG_FLAGS),
                           MessageUtils.isFlagSet(BITMASK_RX_TIMESTAMP, messageContent, OFFSET_LIBCONFIG_FLAGS)));
    }

    /**
     * @return The library config.
     */
    public LibConfig getLibConfig()
    {
        return this.libConfig;
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber)
    {
        byte[] messageContent = new byte[2];

        // Byte 0 is always 0; the channel and network numbers are ignored.
        MessageUtils.placeInArray(0L, messageContent, 1, 0);
        // The enabled outputs are OR-ed into one byte. For example, all three enabled gives
        // 0x20|0x40|0x80 = 0xE0, and none enabled gives 0x00.
        MessageUtils.placeInArray((this.libConfig.getEnableRxTimestampOutput() ? BITMASK_RX_TIMESTAMP : 0x00)
                                 |(this.libConfig.getEnableRssiOutput() ? BITMASK_RSSI_OUTPUT : 0x00)
                                 |(this.libConfig.getEnableChannelIdOutput() ? BITMASK_CHANNEL_ID_OUTPUT : 0x00), messageContent, OFFSET_LIBCONFIG_FLAGS);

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

        sb.append(this.libConfig);

        return sb.toString();
    }
}
