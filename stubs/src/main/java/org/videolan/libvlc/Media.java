// Stand-in for LibVLC (its native libraries cannot load on this host): a media file to play, by path.
package org.videolan.libvlc;

public class Media {

    private final LibVLC libVLC;
    private final String path;
    private boolean released;

    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        this.path = path;
    }

    /** The caller's hold ends; a player the media was given to keeps it. */
    public void release() {
        released = true;
    }
}
