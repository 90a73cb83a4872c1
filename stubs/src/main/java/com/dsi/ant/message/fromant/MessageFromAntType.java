// Stand-in for the ANT Radio library: kinds of message the radio delivers.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_RESPONSE
}
