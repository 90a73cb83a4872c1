// Stand-in for LibVLC (its native libraries cannot load on this host): the instance players and media belong to.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {

    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    public void release() {
        released = true;
    }
}
