// Stand-in for the ANT client library enum of the same name: the kinds of message the ANT radio
// sends to the host, with their ANT message IDs. Channel events and channel responses share ID
// 0x40 and differ in their second content byte (1 for an event).
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA(0x4E),
    ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50),
    CHANNEL_EVENT(0x40),
    CHANNEL_RESPONSE(0x40),
    CHANNEL_STATUS(0x52),
    CHANNEL_ID(0x51),
    ANT_VERSION(0x3E),
    CAPABILITIES(0x54),
    SERIAL_NUMBER(0x61),
    OTHER(0xFFFF);

    static final int EVENT_MESSAGE_ID = 0x01;

    private final int messageId;

    MessageFromAntType(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public static MessageFromAntType create(int messageId, byte[] messageContent) {
        if (messageId == CHANNEL_EVENT.messageId) {
            return (messageContent.length > 1 && messageContent[1] == EVENT_MESSAGE_ID) ? CHANNEL_EVENT : CHANNEL_RESPONSE;
        }
        for (MessageFromAntType type : values()) {
            if (type.messageId == messageId) {
                return type;
            }
        }
        return OTHER;
    }
}
