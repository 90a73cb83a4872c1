// Stand-in for the ANT Radio library: capabilities asked of an acquired channel.
package com.dsi.ant.channel;

public class Capabilities {

    private boolean backgroundScanning;

    public void supportBackgroundScanning(boolean support) {
        backgroundScanning = support;
    }

    public boolean hasBackgroundScanning() {
        return backgroundScanning;
    }
}
