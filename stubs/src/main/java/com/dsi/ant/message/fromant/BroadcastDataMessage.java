// Stand-in for the ANT Radio library: a broadcast data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BroadcastDataMessage extends DataMessage {

    public BroadcastDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
