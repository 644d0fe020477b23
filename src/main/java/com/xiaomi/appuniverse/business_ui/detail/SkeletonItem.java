/*
 * Draws a solid placeholder shape that fills the view. The shape is a centered circle when the
 * circle attribute is set, and a rounded rectangle otherwise. The fill color is chosen once, in
 * the three-argument constructor, from the light or dark color.
 */
package com.xiaomi.appuniverse.business_ui.detail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.Client;

public class SkeletonItem extends View {
    boolean circle;
    int color;
    int cornerRadius;
    int darkColor;
    Paint paint;
    RectF rectF;

    public SkeletonItem(Context context) {
        this(context, null);
    }

    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // For example, a 100x60 view with circle set gets radius min(100,60)/2 = 30, centered at
        // (50,30). Integer division drops a half pixel on odd sizes.
        if (this.circle) {
            int radius = Math.min(viewWidth, viewHeight) / 2;
            canvas.drawCircle((float) (viewWidth / 2), (float) (viewHeight / 2), (float) radius, this.paint);
            return;
        }
        this.rectF.set(0.0f, 0.0f, (float) viewWidth, (float) viewHeight);
        canvas.drawRoundRect(this.rectF, (float) this.cornerRadius, (float) this.cornerRadius, this.paint);
    }

    public SkeletonItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SkeletonItem(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.rectF = new RectF();
        // Indices 0 to 3 are read as circle, color, corner radius and dark color. A missing
        // attribute falls back to false or 0.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SkeletonItem);
        this.circle = typedArray.getBoolean(0, false);
        this.cornerRadius = typedArray.getDimensionPixelOffset(2, 0);
        this.color = typedArray.getColor(1, 0);
        // The direct-mail style replaces the dark color from the attributes with a fixed resource
        // color.
        if (AppDetailUtils.Companion.isDirectMailStyle(this)) {
            this.darkColor = context.getResources().getColor(R.color.color_333333);
        } else {
            this.darkColor = typedArray.getColor(3, 0);
        }
        typedArray.recycle();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        // The dark-mode check runs only here, so a paint color already chosen stays as it is until
        // the view is built again.
        if (Client.isEnableDarkMode()) {
            this.paint.setColor(this.darkColor);
        } else {
            this.paint.setColor(this.color);
        }
    }
}
