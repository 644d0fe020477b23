/*
 * Rounds a bitmap's corners by drawing it through a shader into a pooled bitmap of the same size,
 * then optionally strokes a border along the rounded edge. CornerBuilder gathers the radius,
 * border and config choice, and the constructor copies them into final fields. equals, hashCode
 * and updateDiskCacheKey all cover the same four fields, so Glide's memory and disk caches keep
 * results of different settings apart.
 */
package com.xiaomi.appuniverse.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A Glide transformation that rounds the image's corners and can draw a border along the rounded
 * edge. Built with CornerBuilder.
 */
public class CornersTransform extends BitmapTransformation {
    private static final String ID = "com.xiaomi.appuniverse.util.CornersTransform";

    private final int mRadius;
    private final int mBorderWidth;
    private final int mBorderColor;
    private final boolean mSupportRGB565;

    private CornersTransform(CornerBuilder builder) {
        mRadius = builder.mRadius;
        mBorderWidth = builder.mBorderWidth;
        mBorderColor = builder.mBorderColor;
        mSupportRGB565 = builder.mSupportRGB565;
    }

    public static class CornerBuilder {
        private final int mRadius;
        private int mBorderWidth;
        private int mBorderColor;
        /**
         * Starts true, so a builder that never calls supportRGB565 keeps RGB_565 sources in
         * RGB_565.
         */
        private boolean mSupportRGB565 = true;

        /**
         * radius in pixels.
         */
        public CornerBuilder(int radius) {
            mRadius = radius;
        }

        /**
         * No border is drawn while width is 0.
         */
        public CornerBuilder createBorder(int width, int color) {
            mBorderWidth = width;
            mBorderColor = color;
            return this;
        }

        /**
         * With true (the default) an RGB_565 source gives an RGB_565 result, which saves memory
         * but can't show the cut corners as transparent; false always gives ARGB_8888.
         */
        public CornerBuilder supportRGB565(boolean support) {
            mSupportRGB565 = support;
            return this;
        }

        public CornersTransform create() {
            return new CornersTransform(this);
        }
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // RGB_565 is chosen only when both the flag is set and the source is RGB_565; an ARGB_8888
        // source always gives ARGB_8888.
        Bitmap.Config config = mSupportRGB565 && toTransform.getConfig() == Bitmap.Config.RGB_565
                ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        // The result keeps the source's own size; outWidth and outHeight are not used here.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, config);
        // Only an ARGB_8888 result is marked as having alpha, so only there do the pixels outside
        // the rounded rect show as transparent.
        result.setHasAlpha(config == Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rect below matches the bitmap exactly, so the shader maps source pixels one to one
        // and CLAMP never stretches an edge.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);

        if (mBorderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(mBorderWidth);
            borderPaint.setColor(mBorderColor);
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the bitmap. With radius 10 and width 4 the inset is 2 and the border
            // radius 8, so the outer edge follows the 10 px corner; radius 1 with width 4 gives
            // max(0, -1) = 0, a square border.
            float inset = mBorderWidth / 2f;
            RectF borderRect = new RectF(inset, inset, width - inset, height - inset);
            canvas.drawRoundRect(borderRect, Math.max(0, mRadius - inset), Math.max(0, mRadius - inset), borderPaint);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CornersTransform)) {
            return false;
        }
        CornersTransform other = (CornersTransform) o;
        return mRadius == other.mRadius && mBorderWidth == other.mBorderWidth
                && mBorderColor == other.mBorderColor && mSupportRGB565 == other.mSupportRGB565;
    }

    @Override
    public int hashCode() {
        // Seeding with ID's hash keeps this apart from other transforms; the fields folded in are
        // those equals compares.
        int hash = ID.hashCode();
        hash = 31 * hash + mRadius;
        hash = 31 * hash + mBorderWidth;
        hash = 31 * hash + mBorderColor;
        return 31 * hash + (mSupportRGB565 ? 1 : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // 13 bytes hold three 4-byte ints plus one flag byte, so a change in any field gives a new
        // disk cache key.
        messageDigest.update(ByteBuffer.allocate(13).putInt(mRadius).putInt(mBorderWidth).putInt(mBorderColor)
                .put((byte) (mSupportRGB565 ? 1 : 0)).array());
    }
}
