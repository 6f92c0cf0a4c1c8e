// Stand-in for the Bukkit API (stubs/): only the members DirtCryptoStore calls, for local runs and tests.
package org.bukkit.map;

import java.awt.Color;

/**
 * The 128x128 pixels a map shows; a pixel no renderer set is light, as on a blank map.
 */
public final class MapCanvas {

    public static final int SIZE = 128;

    private final Color[][] pixels = new Color[SIZE][SIZE];

    public void setPixelColor(int x, int y, Color color) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) {
            pixels[y][x] = color;
        }
    }

    public boolean isDark(int x, int y) {
        Color color = pixels[y][x];
        return color != null && color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114 < 128_000;
    }
}
