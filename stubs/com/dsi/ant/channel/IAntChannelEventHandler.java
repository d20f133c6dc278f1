// Stand-in for the ANT client library interface of the same name: receives the messages the ANT
// radio sends on a channel, and the channel's death.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {

    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);
}
