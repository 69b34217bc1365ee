/*
 * Loads the Font Awesome typeface from the app's assets folder once and keeps it in a static field
 * for every later caller.
 */
package de.torvavio.sportapp.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    private static final String ROOT        = "fonts/";
    private static final String FONTAWESOME = ROOT + "fontawesome-webfont.ttf";
    private static Typeface _fontAwesomeTypeface;

    private static Typeface getTypeface(Context context, String font) {

        return Typeface.createFromAsset(context.getAssets(), font);
    }

    public static Typeface getFontAwesomeTypeface(Context context) {

        // Lazy initialisation: the first call reads the asset, and later calls return the cached
        // Typeface whatever context they pass.
        if (_fontAwesomeTypeface == null) {
            _fontAwesomeTypeface = getTypeface(context, FONTAWESOME);
        }
        return _fontAwesomeTypeface;
    }
}
