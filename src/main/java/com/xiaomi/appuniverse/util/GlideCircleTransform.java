/*
 * Glide bitmap transformation that center-crops an image to a square on its shorter side. It then
 * paints that square as an antialiased circle onto a bitmap taken from Glide's pool. transform
 * hands straight to circleCrop and ignores the requested output size.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class GlideCircleTransform extends BitmapTransformation {
    public GlideCircleTransform(Context context) {
    }

    private Bitmap circleCrop(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The offsets center the square: a 200x100 image gives min 100 and a crop starting at (50,
        // 0).
        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - min) / 2, (bitmap.getHeight() - min) / 2, min, min);
        Bitmap result = pool.get(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The shader maps the cropped square at 1:1, so for min 100 the circle has radius 50, is
        // centered at (50, 50) and touches all four edges.
        float radius = ((float) min) / 2.0f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return circleCrop(pool, bitmap);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
