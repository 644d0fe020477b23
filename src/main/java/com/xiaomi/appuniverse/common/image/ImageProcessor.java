package com.xiaomi.appuniverse.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.xiaomi.appuniverse.util.Log;

import java.io.File;

/**
 * Fits downloaded screenshots to the screenshot size of the device: a screenshot taller than the
 * screenshot height is scaled down to it, keeping its ratio.
 */
public class ImageProcessor {
    private static final String TAG = "ImageProcessor";

    private static volatile int sScreenshotWidth;
    private static volatile int sScreenshotHeight;

    /**
     * @return false, leaving the size as it was, when either side is not positive.
     */
    public static boolean setScreenshotSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        sScreenshotWidth = width;
        sScreenshotHeight = height;
        return true;
    }

    public static boolean processImage(String srcFileName, String dstFileName) {
        Bitmap src = ImageUtils.decodeFile(srcFileName, null);
        if (src == null) {
            Log.e(TAG, "cannot decode " + srcFileName);
            return false;
        }
        Bitmap scaled = src;
        try {
            int target = sScreenshotHeight;
            if (target > 0 && src.getHeight() > target) {
                float scale = (float) target / src.getHeight();
                scaled = ImageUtils.scaleBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                        Math.max(1, Math.round(src.getHeight() * scale)));
            }
            return ImageUtils.saveBitmap(scaled, new File(dstFileName));
        } finally {
            ImageUtils.safeRecycle(src);
            if (scaled != src) {
                ImageUtils.safeRecycle(scaled);
            }
        }
    }
}
