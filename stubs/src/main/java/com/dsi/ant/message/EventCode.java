// Stand-in for the ANT Radio library: codes of channel events.
package com.dsi.ant.message;

public enum EventCode {
    CHANNEL_CLOSED(0x07);

    private final int rawValue;

    EventCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
