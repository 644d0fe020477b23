/*
 * A placeholder drawable that fills its bounds with the default image background color and draws a
 * half-scale placeholder icon, centered when it fits. The constructor decodes and scales the icon
 * once and builds both paints. setBounds computes the background rectangle and the icon offset
 * that draw then uses, so bounds must be set before the first draw. Alpha and color filter calls
 * are ignored.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.UIUtils;

public class MarketDefaultBgDrawable extends Drawable {

    private Bitmap iconBitmap;
    private Paint iconPaint;
    private Paint bgPaint;
    private RectF bgRectF;
    private float offsetX, offsetY;

    public MarketDefaultBgDrawable(Context context) {
        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_holder_icon);

        // Scaled once here with factors 0.5f and 0.5f, so every draw reuses the same bitmap.
        iconBitmap = UIUtils.zoomImage(sourceBitmap, 0.5f, 0.5f);
        BitmapShader bitmapShader = new BitmapShader(iconBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        iconPaint = new Paint();
        iconPaint.setAntiAlias(true);
        iconPaint.setShader(bitmapShader);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(context.getResources().getColor(R.color.default_image_bg_color));
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Zero corner radii make this a plain filled rectangle.
        canvas.drawRoundRect(bgRectF, 0, 0, bgPaint);
        canvas.drawBitmap(iconBitmap, offsetX, offsetY, iconPaint);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bgRectF = new RectF(left, top, right, bottom);
        int w = iconBitmap.getWidth();
        int h = iconBitmap.getHeight();
        // Centers the icon when its size fits within right and bottom: bounds 0,0,200,100 with a
        // 48x48 icon give offsets 100-24=76 and 50-24=26. w / 2 is integer division, so a 47-pixel
        // width subtracts 23. Otherwise the icon is drawn at -1,-1.
        if (w <= right && h <= bottom) {
            offsetX = bgRectF.centerX() - w / 2;
            offsetY = bgRectF.centerY() - h / 2;
        } else {
            offsetX = -1;
            offsetY = -1;
        }
    }
}
