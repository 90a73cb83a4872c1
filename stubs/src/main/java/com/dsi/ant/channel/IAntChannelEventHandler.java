// Stand-in for the ANT Radio library: receives the messages and death of an ANT channel.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {

    void onChannelDeath();

    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);
}
