package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Base class for data messages sent from the host.
 */
public abstract class DataMessageFromHost extends AntMessageFromHost
{
    /** Standard ANT message payload length: 8 bytes. */
    public final static int LENGTH_STANDARD_PAYLOAD = 8;

    /** ANT message offset to payload start: 1 byte. */
    public final static int OFFSET_PAYLOAD_START = 1;

    /**
     * Returns 8-byte standard ANT message payload array.
     * @return The message payload.
     */
    public abstract byte[] getPayload();

    /**
     * Returns a standard payload from message.
     * @param messageContent Content from message
     * @return The message payload.
     */
    protected static byte[] getStandardPayload(byte[] messageContent)
    {
        // The payload is always exactly LENGTH_STANDARD_PAYLOAD bytes, regardless of how long
        // messageContent is.
        byte[] payload = new byte[LENGTH_STANDARD_PAYLOAD];

        // Copies bytes 1..8. messageContent must hold at least 9 bytes, otherwise System.arraycopy
        // throws IndexOutOfBoundsException. Bytes past index 8 are ignored.
        System.arraycopy(messageContent, OFFSET_PAYLOAD_START, payload, 0, LENGTH_STANDARD_PAYLOAD);

        return payload;
    }

    /**
     * @param messageType This message's type
     * @param messageContent Content from message
     * @return The retrieved DataMessageFromHost.
     */
    protected static DataMessageFromHost createDataMessageFromHost(MessageFromHostType messageType, byte[] messageContent)
    {
        // Remains null for any type other than the three data types handled below, so callers must
        // expect null.
        DataMessageFromHost returnValue = null;

        switch(messageType)
        {
            case ACKNOWLEDGED_DATA:
            {
                returnValue = new AcknowledgedDataMessageFromHost(DataMessageFromHost.getStandardPayload(messageContent));
                break;
            }
            case BROADCAST_DATA:
            {
                returnValue = new BroadcastDataMessageFromHost(DataMessageFromHost.getStandardPayload(messageContent));
                break;
            }
            case BURST_TRANSFER_DATA:
            {
                // Only the burst case keeps byte 0, passing it to the constructor alongside the
                // payload. The other two cases drop it.
                returnValue = new BurstTransferDataMessageFromHost(MessageUtils.numberFromByte(messageContent, 0), DataMessageFromHost.getStandardPayload(messageContent));
                break;
            }
        }

        return returnValue;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(toStringHeader());
        sb.append("\n  ");
        sb.append("Payload=").append(MessageUtils.getHexString(this.getPayload()));
        return sb.toString();
    }
}
