/*
 * Trims transparent borders from ARGB_8888 bitmaps as a Glide transformation. Each edge is found
 * by scanning whole rows or columns inward from one side of the pixel bytes until some pixel's
 * alpha exceeds 50. The four edges then size a pooled bitmap, and the content is drawn into it
 * with a one-pixel margin on every side. Other configs pass through unchanged, and every instance
 * adds the same constant to the disk cache key.
 */
package com.xiaomi.appuniverse.common.utils.transition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.xiaomi.appuniverse.util.Log;

import java.lang.reflect.Field;
import java.security.MessageDigest;

public class TrimBorderTrans extends BitmapTransformation {
    private static final String ID = "com.bumptech.glide.load.resource.bitmap.TrimBorderTrans";
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);
    private static final int COLOR_BYTE_SIZE = 4;
    private static final String TAG = "TrimBorderTrans";

    /**
     * Returns bytes laid out as rowBytes per row and four bytes per pixel, with alpha at offset 3.
     * It returns null when memory runs out or the reflective read fails. getEdgePosition indexes
     * the result with that layout.
     */
    private static byte[] getBuffer(Bitmap src) {
        byte[] result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int baseWidth = src.getWidth();
            int baseHeight = src.getHeight();
            int pixelCount = src.getByteCount() / COLOR_BYTE_SIZE;
            // With stride rowBytes / 4, pixel (x, y) sits at index y * stride + x, so its alpha
            // byte lands at y * rowBytes + x * 4 + 3.
            int stride = src.getRowBytes() / COLOR_BYTE_SIZE;
            try {
                int[] pixels = new int[pixelCount];
                src.getPixels(pixels, 0, stride, 0, 0, baseWidth, baseHeight);
                result = new byte[src.getByteCount()];
                for (int idx = 0; idx < pixels.length; idx++) {
                    result[idx * COLOR_BYTE_SIZE + 3] = (byte) ((pixels[idx] >> 24) & 0xFF); //alpha
                    result[idx * COLOR_BYTE_SIZE] = (byte) ((pixels[idx] >> 16) & 0xFF); // R
                    result[idx * COLOR_BYTE_SIZE + 1] = (byte) ((pixels[idx] >> 8) & 0xFF); // G
                    result[idx * COLOR_BYTE_SIZE + 2] = (byte) (pixels[idx] & 0xFF); // B
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "failed to get buffer, baseWidth = " + baseWidth + ", baseHeight = " + baseHeight, e);
            }
        } else {
            try {
                // Older releases hold the pixel bytes in the private field mBuffer, which is read
                // here by reflection.
                Field bufferField = Bitmap.class.getDeclaredField("mBuffer");
                bufferField.setAccessible(true);
                result = (byte[]) bufferField.get(src);
            } catch (Exception e) {
                Log.w(TAG, "get Bitmap.mBuffer failed!", e);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "failed to get Bitmap.mBuffer", e);
            }
        }
        return result;
    }

    /**
     * Returns the first row (isVertical) or column, counted from the top/left or from the
     * bottom/right, that holds a pixel with alpha above 50. If none does, the scan walks off the
     * far side and returns height or width, or -1 when scanning backwards. With no buffer it
     * returns the outer bound, so that side is not trimmed.
     */
    private static int getEdgePosition(Bitmap bitmap, boolean isVertical, boolean fromBottomOrRight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = bitmap.getRowBytes();
        byte[] buffer = getBuffer(bitmap);
        if (buffer == null) { // OOM
            if (isVertical) {
                return fromBottomOrRight ? bitmap.getHeight() : 0;
            } else {
                return fromBottomOrRight ? bitmap.getWidth() : 0;
            }
        }

        int x = 0;
        int y = 0;
        int dx = 0;
        int dy = 0;
        if (fromBottomOrRight) {
            x = width;
            y = height;
            dx = -1;
            dy = -1;
        } else {
            x = -1;
            y = -1;
            dx = 1;
            dy = 1;
        }

        if (isVertical) {
            y += dy;
            while (y >= 0 && y < height) {
                int posOfRow = y * rowBytes;
                for (int i = 0; i < width; i++) {
                    if ((buffer[posOfRow + (i << 2) + 3] & 0xFF) > 50) {
                        return y;
                    }
                }
                y += dy;
            }
            return y;
        } else {
            x += dx;
            while (x >= 0 && x < width) {
                for (int i = 0; i < height; i++) {
                    if ((buffer[i * rowBytes + (x << 2) + 3] & 0xFF) > 50) {
                        return x;
                    }
                }
                x += dx;
            }
            return x;
        }
    }

    private static Bitmap.Config getNonNullConfig(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }

    /**
     * Crops the transparent border around the bitmap content, leaving a one-pixel margin.
     */
    public static Bitmap trimBitmap(BitmapPool pool, Bitmap src) {
        if (src == null) {
            return null;
        }
        int top = getEdgePosition(src, true, false);
        int bottom = getEdgePosition(src, true, true);
        int left = getEdgePosition(src, false, false);
        int right = getEdgePosition(src, false, true);
        // Example: content in columns 10 to 20 gives a width of 20 - 10 + 3 = 13. Drawing at x =
        // -9 puts column 10 at 1 and column 20 at 11, leaving columns 0 and 12 blank.
        Bitmap dst = pool.get(right - left + 3, bottom - top + 3, getNonNullConfig(src));
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, -left + 1, -top + 1, null);
        return dst;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Only ARGB_8888 is trimmed because the scan assumes four bytes per pixel; outWidth and
        // outHeight are ignored.
        return toTransform.getConfig() == Bitmap.Config.ARGB_8888 ? trimBitmap(pool, toTransform) : toTransform;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
