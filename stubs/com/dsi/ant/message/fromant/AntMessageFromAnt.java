// Stand-in for the ANT client library class of the same name: base of the decoded messages from
// the ANT radio.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public abstract class AntMessageFromAnt {

    protected final byte[] mMessageContent;

    protected AntMessageFromAnt(byte[] messageContent) {
        mMessageContent = messageContent;
    }

    /** Takes the parcel's content, rejecting a parcel of another message type. */
    protected AntMessageFromAnt(MessageFromAntType expectedType, AntMessageParcel parcel) {
        this(parcel.getMessageContent());
        if (MessageFromAntType.create(parcel.getMessageId(), mMessageContent) != expectedType) {
            throw new IllegalArgumentException("Message is not of type " + expectedType + ": " + parcel);
        }
    }

    public abstract MessageFromAntType getMessageType();

    public int getMessageId() {
        return getMessageType().getMessageId();
    }

    public byte[] getMessageContent() {
        return mMessageContent.clone();
    }

    /** Decodes the parcel into the message class of its type, or null for an unknown type. */
    public static AntMessageFromAnt createAntMessage(AntMessageParcel parcel) {
        if (parcel == null) {
            return null;
        }
        switch (MessageFromAntType.create(parcel.getMessageId(), parcel.getMessageContent())) {
            case BROADCAST_DATA:
                return new BroadcastDataMessage(parcel);
            case ACKNOWLEDGED_DATA:
                return new AcknowledgedDataMessage(parcel);
            case BURST_TRANSFER_DATA:
                return new BurstTransferDataMessage(parcel);
            case CHANNEL_EVENT:
                return new ChannelEventMessage(parcel);
            case CHANNEL_RESPONSE:
                return new ChannelResponseMessage(parcel);
            case CHANNEL_STATUS:
                return new ChannelStatusMessage(parcel);
            case CHANNEL_ID:
                return new ChannelIdMessage(parcel);
            case ANT_VERSION:
                return new AntVersionMessage(parcel);
            case CAPABILITIES:
                return new CapabilitiesMessage(parcel);
            case SERIAL_NUMBER:
                return new SerialNumberMessage(parcel);
            default:
                return null;
        }
    }

    protected String toStringHeader() {
        return getMessageType() + " " + MessageUtils.getHexString(mMessageContent);
    }

    @Override
    public String toString() {
        return toStringHeader();
    }
}
