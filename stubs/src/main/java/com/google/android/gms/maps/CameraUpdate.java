// Stand-in for a Google Maps camera move: it computes the camera position it leads to on a given map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        return move.apply(current, widthPx, heightPx, density);
    }
}
