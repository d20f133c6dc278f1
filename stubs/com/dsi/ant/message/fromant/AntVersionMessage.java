// Stand-in for the ANT client library class of the same name: the radio's version, a
// null-terminated ASCII string.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

public final class AntVersionMessage extends AntMessageFromAnt {

    public AntVersionMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.ANT_VERSION, parcel);
    }

    public String getVersionString() {
        int end = 0;
        while (end < mMessageContent.length && mMessageContent[end] != 0) {
            end++;
        }
        return new String(mMessageContent, 0, end, StandardCharsets.US_ASCII);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.ANT_VERSION;
    }

    @Override
    public String toString() {
        return getMessageType() + " " + getVersionString();
    }
}
