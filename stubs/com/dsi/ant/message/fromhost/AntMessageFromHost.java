// Stand-in for the ANT client library class of the same name: base of the messages the host sends
// to the ANT radio; each encodes its own content bytes.
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

public abstract class AntMessageFromHost {

    /** The message content for the given channel and network number. */
    public abstract byte[] getMessageContent(int channelNumber, int networkNumber);

    public abstract MessageFromHostType getMessageType();

    protected String toStringHeader() {
        return getMessageType() + " (0x" + Integer.toHexString(getMessageType().getMessageId()) + ")";
    }

    @Override
    public String toString() {
        return toStringHeader() + " " + MessageUtils.getHexString(getMessageContent(0, 0));
    }
}
