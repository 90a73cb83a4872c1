// Stand-in for the ANT Radio library: an ANT message (id and content) as a parcelable.
package com.dsi.ant.message.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public class AntMessageParcel implements Parcelable {

    private int messageId;
    private byte[] messageContent = new byte[0];

    public AntMessageParcel() {
    }

    public AntMessageParcel(int messageId, byte[] messageContent) {
        this.messageId = messageId;
        this.messageContent = messageContent;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeByteArray(messageContent);
    }

    public static final Creator<AntMessageParcel> CREATOR = new Creator<AntMessageParcel>() {
        @Override
        public AntMessageParcel createFromParcel(Parcel in) {
            return new AntMessageParcel(in.readInt(), in.createByteArray());
        }

        @Override
        public AntMessageParcel[] newArray(int size) {
            return new AntMessageParcel[size];
        }
    };
}
