// Stand-in for the ANT client library class of the same name: a received ACKNOWLEDGED_DATA message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public final class AcknowledgedDataMessage extends DataMessage {

    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(MessageFromAntType.ACKNOWLEDGED_DATA, parcel);
    }

    @Override
    public MessageFromAntType getMessageType() {
        return MessageFromAntType.ACKNOWLEDGED_DATA;
    }
}
