// Stand-in for the ANT Radio library: extended options of a channel assignment.
package com.dsi.ant.message;

public class ExtendedAssignment {

    private boolean backgroundScanning;

    public void enableBackgroundScanning() {
        backgroundScanning = true;
    }

    public boolean isBackgroundScanningEnabled() {
        return backgroundScanning;
    }
}
