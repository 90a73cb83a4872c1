// Stand-in for the ANT Radio library: one packet of a burst.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Byte 0 holds the sequence (bits 5-6), the last packet flag (bit 7) and the channel number.
 */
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
