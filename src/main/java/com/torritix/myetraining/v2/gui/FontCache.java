package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the typefaces of the assets once and hands out the same instance afterwards.
 */
public class FontCache {

    private static FontCache instance;

    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private FontCache() {
    }

    public static synchronized FontCache getInstance() {
        if (instance == null) {
            instance = new FontCache();
        }
        return instance;
    }

    /**
     * @param name The file name of a font in the assets folder, for example "OpenSans-Regular.ttf"
     */
    public Typeface getTypefaceByName(String name, Context context) {
        return getTypefaceByPath(name, context);
    }

    /**
     * @param path The path of a font relative to the assets folder
     */
    public synchronized Typeface getTypefaceByPath(String path, Context context) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
