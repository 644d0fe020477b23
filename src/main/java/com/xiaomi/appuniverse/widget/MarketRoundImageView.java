/*
 * Draws its image clipped to a rounded rectangle. On each draw the parent image is drawn into an
 * offscreen layer, and then a filled rounded path is drawn over it with DST_IN, so only the image
 * pixels under the path remain when the layer is merged back. The bounds and the path are cached
 * and rebuilt when the view size changes.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.ResourceUtils;

public class MarketRoundImageView extends AppCompatImageView {
    private RectF bounds;
    private float corner;
    private Paint paint;
    private Path roundPath;
    private PorterDuffXfermode xfermode;

    public MarketRoundImageView(Context context) {
        this(context, null);
    }

    public MarketRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MarketRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MarketRoundImageView);
        try {
            // The corner comes from the first attribute of the styleable and defaults to 14 dp
            // converted to pixels.
            corner = typedArray.getDimension(0, ResourceUtils.dp2px(14.0f));
        } finally {
            typedArray.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // DST_IN keeps the already drawn image pixels only where the path being drawn is opaque.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }

    /**
     * Built while bounds is null and rebuilt when the view size no longer matches bounds.
     * Corners are quadratic curves of radius corner.
     */
    private void initBounds() {
        int width = this.getWidth();
        int height = this.getHeight();
        bounds = new RectF(0, 0, width, height);
        roundPath = new Path();
        roundPath.moveTo(0, corner);
        roundPath.quadTo(0, 0, corner, 0);
        roundPath.lineTo(width - corner, 0);
        roundPath.quadTo(width,0,width,corner);
        roundPath.lineTo(width, height - corner);
        roundPath.quadTo(width, height, width - corner, height);
        roundPath.lineTo(corner, height);
        roundPath.quadTo(0, height, 0, height - corner);
        roundPath.lineTo(0,corner);
        roundPath.close();
    }

    /**
     * The path is built here rather than in the constructor because the size is only known after
     * layout.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bounds == null || bounds.width() != getWidth() || bounds.height() != getHeight()) {
            initBounds();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            canvas.saveLayer(bounds, paint);
        else
            canvas.saveLayer(bounds, paint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        paint.setXfermode(xfermode);
        canvas.drawPath(roundPath, paint);
        // Reset because the next saveLayer call uses this same paint, and that layer must be
        // composited normally.
        paint.setXfermode(null);
        canvas.restore();
    }

}
