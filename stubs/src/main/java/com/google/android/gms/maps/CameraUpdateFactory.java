// Stand-in for the Google Maps camera factory: new target, zoom to fit bounds (Web Mercator), or a given position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /** Width of the world in dp at zoom 0. */
    private static final double WORLD_DP = 256.0;
    /**
     * Fixed in this stub, while the real map's highest zoom depends on the map type and the place
     * shown.
     */
    private static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, w, h, density) -> position);
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            // A view not yet laid out counts as one world tile wide and high.
            if (w <= 0 || h <= 0) {
                // Google Maps throws IllegalStateException for newLatLngBounds while the map view
                // has no size yet, but this stub assumes a square view 256 dp plus padding on each
                // side.
                w = h = (int) (WORLD_DP * density) + 2 * padding;
            }
            double widthDp = Math.max(1, w - 2 * padding) / density;
            double heightDp = Math.max(1, h - 2 * padding) / density;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double zoomX = lngSpan > 0 ? log2(widthDp * 360.0 / (WORLD_DP * lngSpan)) : MAX_ZOOM;
            double zoomY = ySpan > 0 ? log2(heightDp * 2 * Math.PI / (WORLD_DP * ySpan)) : MAX_ZOOM;
            float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
