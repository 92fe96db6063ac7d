/*
 * Averages a bitmap's colour channel by channel. It reads one row at a time into a reused buffer,
 * then formats the three means as hex.
 */
package com.syrenor.spray.util.color;

import android.graphics.Bitmap;

/**
 * Colour helpers for images.
 */
public class ColorUtils {

    /**
     * The mean colour of all pixels as "0xRRGGBB", or null for no bitmap.
     */
    public static String getAverageColor(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        long pixelCount = (long) width * height;
        long red = 0;
        long green = 0;
        long blue = 0;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                // The shifts take red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7
                // of each ARGB int; alpha is ignored.
                red += (pixel >> 16) & 0xFF;
                green += (pixel >> 8) & 0xFF;
                blue += pixel & 0xFF;
            }
        }
        return String.format("0x%02X%02X%02X", red / pixelCount, green / pixelCount, blue / pixelCount);
    }
}
