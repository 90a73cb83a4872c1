// Stand-in for the ANT Radio library: low priority search timeouts, in 2.5 s units.
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    TEN_SECONDS(4);

    private final int rawValue;

    LowPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
