// Stand-in for the ANT client library class of the same name: a received BROADCAST_DATA message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.BROADCAST_DATA, parcel);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.BROADCAST_DATA;
    }
}
