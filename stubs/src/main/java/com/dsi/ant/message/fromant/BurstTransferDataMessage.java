// Stand-in for the ANT Radio library: one packet of a burst; byte 0 holds sequence (bits 5-6),
// last packet flag (bit 7) and channel number.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BurstTransferDataMessage extends DataMessage {

    public BurstTransferDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }

    public boolean isFirstMessage() {
        return (content[0] & 0x60) == 0;
    }

    public boolean isLastMessage() {
        return (content[0] & 0x80) != 0;
    }
}
