// Stand-in for the ANT Radio library: ANT channel types.
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_SLAVE(0x00);

    private final int rawValue;

    ChannelType(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
