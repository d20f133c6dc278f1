// Stand-in for the ANT client library enum of the same name: the commands and data messages the
// host sends to the ANT radio, with their ANT message IDs.
package com.dsi.ant.message.fromhost;

public enum MessageFromHostType {
    UNASSIGN_CHANNEL(0x41),
    ASSIGN_CHANNEL(0x42),
    CHANNEL_PERIOD(0x43),
    SEARCH_TIMEOUT(0x44),
    CHANNEL_RF_FREQUENCY(0x45),
    OPEN_CHANNEL(0x4B),
    CLOSE_CHANNEL(0x4C),
    REQUEST_MESSAGE(0x4D),
    BROADCAST_DATA(0x4E),
    ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50),
    CHANNEL_ID(0x51),
    ADD_CHANNEL_ID_TO_LIST(0x59),
    CONFIG_ID_LIST(0x5A),
    OPEN_RX_SCAN_MODE(0x5B),
    SET_CHANNEL_TRANSMIT_POWER(0x60),
    LOW_PRIORITY_SEARCH_TIMEOUT(0x63),
    LIB_CONFIG(0x6E),
    FREQUENCY_AGILITY(0x70),
    PROXIMITY_SEARCH(0x71),
    CONFIGURE_EVENT_BUFFER(0x74),
    CHANNEL_SEARCH_PRIORITY(0x75),
    OTHER(0xFFFF);

    private final int messageId;

    MessageFromHostType(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public static MessageFromHostType create(int messageId) {
        for (MessageFromHostType type : values()) {
            if (type.messageId == messageId) {
                return type;
            }
        }
        return OTHER;
    }
}
