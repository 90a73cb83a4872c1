// Stand-in for a Google Maps polyline: its points, colour and width, and whether it is still on its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** What the map does when a line leaves it. */
    public interface Owner {
        void onRemove(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    /** A copy, as the maps library gives. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        owner.onRemove(this);
    }
}
