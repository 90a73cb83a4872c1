// Stand-in for the ANT Radio library: the reset system command (0x4A).
package com.dsi.ant.message.fromhost;

public class ResetSystemMessage extends AntMessageFromHost {

    @Override
    public int getMessageId() {
        return 0x4A;
    }

    @Override
    public byte[] getMessageContent() {
        return new byte[]{0x00};
    }
}
