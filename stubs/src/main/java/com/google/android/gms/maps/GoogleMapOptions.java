// Stand-in for the Google Maps options: the app passes the defaults only.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions() {
    }
}
