// Stand-in for the ANT Radio library: a data message from ANT: channel byte, 8 data bytes, extended data.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

public abstract class DataMessage {

    protected final byte[] content;

    protected DataMessage(AntMessageParcel parcel) {
        content = parcel.getMessageContent();
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(content, 1, 9);
    }

    public ExtendedData getExtendedData() {
        return content.length > 9 ? new ExtendedData(content, 9) : null;
    }
}
