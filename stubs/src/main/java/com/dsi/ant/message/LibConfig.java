// Stand-in for the ANT Radio library: which extended data the radio appends to data messages.
package com.dsi.ant.message;

public class LibConfig {

    private boolean enableChannelIdOutput;

    public void setEnableChannelIdOutput(boolean enable) {
        enableChannelIdOutput = enable;
    }

    public boolean getEnableChannelIdOutput() {
        return enableChannelIdOutput;
    }
}
