// Stand-in for the ANT client library class of the same name: the radio's capabilities, content
// [max channels, max networks, standard options, advanced options, ...].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class CapabilitiesMessage extends AntMessageFromAnt {

    public CapabilitiesMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.CAPABILITIES, parcel);
    }

    public int getNumberOfChannels() {
        return MessageUtils.numberFromByte(mMessageContent, 0);
    }

    public int getNumberOfNetworks() {
        return MessageUtils.numberFromByte(mMessageContent, 1);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CAPABILITIES;
    }

    @Override
    public String toString() {
        return getMessageType() + " channels=" + getNumberOfChannels() + " networks=" + getNumberOfNetworks();
    }
}
