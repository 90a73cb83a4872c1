// Stand-in for the ANT Radio library: high priority search timeouts, in 2.5 s units.
package com.dsi.ant.message;

public enum HighPrioritySearchTimeout {
    DISABLED(0);

    private final int rawValue;

    HighPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
