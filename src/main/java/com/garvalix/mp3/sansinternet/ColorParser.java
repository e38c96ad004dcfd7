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
     * @throws IllegalArgumentException when the string is no colour
     */
    public static int parse(String colorString) {
        if (colorString == null || colorString.length() == 0)
            throw new IllegalArgumentException("No colour: " + colorString);
        return Color.parseColor(colorString);
    }
}
