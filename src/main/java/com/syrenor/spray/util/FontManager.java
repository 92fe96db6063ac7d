/*
 * Caches typefaces by font id: the first request loads the asset file named by CustomFontType, and
 * later requests reuse the cached one.
 */
package com.syrenor.spray.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Manages the loading of custom fonts.
 */
public class FontManager {
    private Map<Integer, Typeface> typefacesMap = new HashMap<>();

    public FontManager() {
    }

    public Typeface getTypeFace(int fontId, Context context) {
        // The cache is per instance, so each FontManager loads its own copies.
        if (typefacesMap.get(fontId) == null) {
            CustomFontType customFontType = new CustomFontType(fontId);
            typefacesMap.put(fontId, Typeface.createFromAsset(context.getAssets(), customFontType.getTypeFileName()));
        }
        return typefacesMap.get(fontId);
    }
}
