// Stand-in for LibVLC (its native libraries cannot load on this host): a media file to play, by path.
package org.videolan.libvlc;

public class Media {

    private final LibVLC libVLC;
    private final String path;

    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        this.path = path;
    }
}
