// Stand-in for the ANT client library class of the same name: a channel's ID, content
// [channel, 4 channel ID bytes].
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ipc.AntMessageParcel;

public final class ChannelIdMessage extends AntMessageFromAnt {

    public ChannelIdMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.CHANNEL_ID, parcel);
    }

    public ChannelId getChannelId() {
        return new ChannelId(mMessageContent, 1);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.CHANNEL_ID;
    }

    @Override
    public String toString() {
        return getMessageType() + " " + getChannelId();
    }
}
