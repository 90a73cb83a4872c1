// Stand-in for a Google Maps marker: its position, icon and flags, and whether it is still on its map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map does when a marker leaves it. */
    public interface Owner {
        void onRemove(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private final BitmapDescriptor icon;
    private boolean draggable;
    private boolean visible = true;
    private boolean removed;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.onRemove(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }
}
