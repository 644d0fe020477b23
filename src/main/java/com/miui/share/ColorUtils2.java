package com.miui.share;

/**
 * Pulls the red, green and blue bytes out of a packed 0xAARRGGBB color int; the alpha byte is
 * ignored.
 */
public class ColorUtils2 {
    public static int red(int color) {
        return (16711680 & color) >> 16;
    }

    public static int green(int color) {
        return (65280 & color) >> 8;
    }

    public static int blue(int color) {
        return (color & 255) >> 0;
    }
}
