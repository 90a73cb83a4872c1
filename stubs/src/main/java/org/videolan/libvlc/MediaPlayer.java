// Stand-in for LibVLC (its native libraries cannot load on this host): a player that keeps its media, plays,
// pauses, seeks, runs its clock at the rate set and reports its events on the main thread; it draws no frames.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;

        public final int type;

        protected Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Media media;
    private float rate = 1.0f;
    private boolean playing;
    /** Media time at the last play, seek or rate change, in ms. */
    private long baseTime;
    /** Clock reading at the last play, seek or rate change. */
    private long baseClock;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        baseTime = 0;
        playing = false;
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        baseClock = SystemClock.uptimeMillis();
        playing = true;
        post(Event.Opening);
        post(Event.Playing);
        vout.layout();
    }

    public synchronized void pause() {
        if (playing) {
            baseTime = getTime();
            playing = false;
            post(Event.Paused);
        }
    }

    public synchronized void stop() {
        baseTime = 0;
        boolean was = playing;
        playing = false;
        if (was || media != null) {
            post(Event.Stopped);
        }
    }

    /** Stops and lets go of the media and the listener; the player is not used again. */
    public synchronized void release() {
        playing = false;
        media = null;
        listener = null;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void setRate(float rate) {
        baseTime = getTime();
        baseClock = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    public synchronized void setTime(long time) {
        baseTime = Math.max(0, time);
        baseClock = SystemClock.uptimeMillis();
    }

    /** Media time in ms: the time last set plus the clock time played since, scaled by the rate. */
    public synchronized long getTime() {
        if (media == null) {
            return -1;
        }
        if (!playing) {
            return baseTime;
        }
        return baseTime + (long) ((SystemClock.uptimeMillis() - baseClock) * rate);
    }

    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    private class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private OnNewVideoLayoutListener layoutListener;
        private SurfaceView view;
        private int width;
        private int height;

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.view = videoView;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            layoutListener = listener;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback c : new ArrayList<>(callbacks)) {
                c.onSurfacesDestroyed(this);
            }
            layoutListener = null;
            view = null;
        }

        /** Frames fill the window: the layout reported is the window size. */
        void layout() {
            if (layoutListener != null && width > 0 && height > 0) {
                layoutListener.onNewVideoLayout(this, width, height, width, height, 1, 1);
            }
        }
    }
}
