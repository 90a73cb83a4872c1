// Stand-in for LibVLC (its native libraries cannot load on this host): the video output a player draws into.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setWindowSize(int width, int height);

    void setVideoView(SurfaceView videoView);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();
}
