package com.xiaomi.appuniverse.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Colour helpers for the colours the server sends as text ("#RRGGBB" or "#AARRGGBB", the "#" may be
 * left out) and for colours derived from them.
 */
public class ColorUtils {
    private static final String TAG = "ColorUtils";

    /**
     * The app's download blue (#0D84FF). The detail page's progress colours are this blue at 0x33
     * and 0x4d alpha; only buttons in one of those two colours get the light sweep animation.
     */
    private static final int DETAIL_DOWNLOAD_PROGRESS_RGB = 0x0D84FF;

    /**
     * Throws NumberFormatException for null, for text that isn't hex and for a length other than
     * 6 or 8 digits. Six digits give an opaque colour.
     */
    public static int stringToColorInt(String colorString) {
        if (colorString == null) {
            throw new NumberFormatException("null colour");
        }
        String hex = colorString.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 6) {
            return (int) (0xff000000L | Long.parseLong(hex, 16));
        } else if (hex.length() == 8) {
            return (int) Long.parseLong(hex, 16);
        }
        throw new NumberFormatException("not a colour: " + colorString);
    }

    /**
     * The colour with its alpha replaced by alphaHex, two hex digits: ("#ff6644", "33") gives
     * 0x33ff6644. Throws NumberFormatException like stringToColorInt(String).
     */
    public static int stringToColorInt(String colorString, String alphaHex) {
        int rgb = stringToColorInt(colorString) & 0x00ffffff;
        int alpha = Integer.parseInt(alphaHex.trim(), 16);
        if (alpha < 0 || alpha > 0xff) {
            throw new NumberFormatException("not an alpha: " + alphaHex);
        }
        return (alpha << 24) | rgb;
    }

    /**
     * Like stringToColorInt(colorString, alphaHex), a null alphaHex keeping the colour's own alpha;
     * a colour that can't be read gives defaultColor.
     */
    public static int stringToColorInt(String colorString, String alphaHex, int defaultColor) {
        try {
            return alphaHex == null ? stringToColorInt(colorString) : stringToColorInt(colorString, alphaHex);
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }
    /**
     * Like stringToColorInt, but a colour that can't be read gives Color.TRANSPARENT.
     */
    public static int parseColor(String colorString) {
        try {
            return stringToColorInt(colorString);
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad colour " + colorString);
            return Color.TRANSPARENT;
        }
    }

    public static boolean isTransparentColor(String colorString) {
        return Color.alpha(parseColor(colorString)) == 0;
    }

    public static boolean isWhiteColor(String colorString) {
        int color = parseColor(colorString);
        return Color.alpha(color) != 0 && (color & 0x00ffffff) == 0x00ffffff;
    }

    /**
     * Tells from a theme's text colour whether the theme is a deep-colour one: light text is set
     * on a deep background, so the status bar then needs light icons. Text that isn't a colour
     * counts as dark text.
     */
    public static boolean isDeepColor(String textColor) {
        int color = parseColor(textColor);
        if (Color.alpha(color) == 0) {
            return false;
        }
        return luminance(color) > 0.5;
    }

    public static int getColorWithAlpha(float alpha, int color) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return (a << 24) | (color & 0x00ffffff);
    }

    /**
     * The pressed shade of a colour: each channel at 80%, alpha kept.
     */
    public static int setColorBurn(int color) {
        return Color.argb(Color.alpha(color), Math.round(Color.red(color) * 0.8f),
                Math.round(Color.green(color) * 0.8f), Math.round(Color.blue(color) * 0.8f));
    }

    /**
     * normalColor normally, selectedColor while the view is selected, focused or pressed.
     */
    public static ColorStateList createColorStateList(int normalColor, int selectedColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        int[] colors = new int[]{selectedColor, selectedColor, selectedColor, normalColor};
        return new ColorStateList(states, colors);
    }

    /**
     * A rounded rectangle filled with colorString (transparent when it can't be read), with a
     * stroke when strokeWidth is above 0.
     */
    public static GradientDrawable createRectangleDrawable(String colorString, int strokeWidth, int strokeColor,
                                                           float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(parseColor(colorString));
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * The average colour of an icon's visible pixels, opaque, for the plate behind the icon.
     * Every fourth pixel in each direction is read; an icon with nothing visible gives white.
     */
    public static int calIconBackaground(Bitmap icon) {
        if (icon == null) {
            return Color.WHITE;
        }
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (int y = 0; y < icon.getHeight(); y += 4) {
            for (int x = 0; x < icon.getWidth(); x += 4) {
                int pixel = icon.getPixel(x, y);
                if (Color.alpha(pixel) < 0x80) {
                    continue;
                }
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) {
            return Color.WHITE;
        }
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    public static int isDetailDownloadProgresEnableColor33() {
        return (0x33 << 24) | DETAIL_DOWNLOAD_PROGRESS_RGB;
    }

    public static int isDetailDownloadProgresEnableColor4d() {
        return (0x4d << 24) | DETAIL_DOWNLOAD_PROGRESS_RGB;
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }
}
