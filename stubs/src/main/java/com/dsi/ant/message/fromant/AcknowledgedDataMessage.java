// Stand-in for the ANT Radio library: an acknowledged data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class AcknowledgedDataMessage extends DataMessage {

    public AcknowledgedDataMessage(AntMessageParcel parcel) {
        super(parcel);
    }
}
