package com.garvalix.mp3.sansinternet;

import android.graphics.Color;

/**
 * Parses colour strings such as "#bebebe" or "#7f333333".
 */
public final class ColorParser {

    private ColorParser() {
    }

    /**
     * @return the colour as an ARGB int; "#rrggbb" is opaque
     */
    public static int parse(String colorString) {
        return Color.parseColor(colorString);
    }
}
