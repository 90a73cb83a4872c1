// Stand-in for the ANT Radio library: the extended data (flag byte 0x80, then channel ID) after a data page.
package com.dsi.ant.message;

public class ExtendedData {

    private final ChannelId channelId;

    public ExtendedData(byte[] messageContent, int offset) {
        channelId = (messageContent[offset] & 0x80) != 0
            ? new ChannelId((messageContent[offset + 1] & 0xFF) | (messageContent[offset + 2] & 0xFF) << 8,
                messageContent[offset + 3] & 0xFF, messageContent[offset + 4] & 0xFF)
            : null;
    }

    public ChannelId getChannelId() {
        return channelId;
    }
}
