// Stand-in for the ANT Radio library: a channel event: channel byte, 0x01, event code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage {

    private final byte[] content;

    public ChannelEventMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    /** The event's code, null for a code the stand-in does not know. */
    public EventCode getEventCode() {
        for (EventCode code : EventCode.values())
            if (code.getRawValue() == (content[2] & 0xFF))
                return code;
        return null;
    }
}
