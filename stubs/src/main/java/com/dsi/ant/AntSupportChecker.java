// Stand-in for the ANT Radio library: tells whether the device has the ANT radio feature or add-on.
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AntSupportChecker {

    /** System feature of phones with a built-in ANT radio. */
    public static final String ANT_FEATURE = "com.dsi.ant.feature";
    /** Package of the USB add-on that brings ANT to phones without the radio. */
    public static final String ANT_USB_SERVICE_PACKAGE = "com.dsi.ant.usbservice";

    private AntSupportChecker() {
    }

    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    public static boolean hasAntAddOn(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANT_USB_SERVICE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
