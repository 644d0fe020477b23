package com.xiaomi.appuniverse.ui.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Covers its area with the watermark text, rotated and repeated as WaterMarkManager's info says.
 * It takes no touches, so the page under it works as usual.
 */
public class WaterMarkView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final WaterMarkInfo mInfo;
    private String[] mText;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInfo = WaterMarkManager.getInfo();
        mText = WaterMarkManager.getText();
        mPaint.setColor(mInfo.getTextColor());
        mPaint.setTextSize(mInfo.getTextSize());
        mPaint.setTypeface(mInfo.isTextBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mPaint.setTextAlign(mInfo.getAlign());
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Replaces the text of this view only; one string per line.
     */
    public void setText(String... text) {
        mText = text == null ? new String[0] : text.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (mText.length == 0 || width == 0 || height == 0) {
            return;
        }
        float lineHeight = mPaint.getFontSpacing();
        int dx = Math.max(1, mInfo.getDx());
        int dy = Math.max(1, mInfo.getDy());
        // The rotated grid has to cover the corners too, so it spans the diagonal both ways.
        int diagonal = (int) Math.ceil(Math.hypot(width, height));
        canvas.save();
        canvas.rotate(mInfo.getDegrees(), width / 2f, height / 2f);
        for (int y = -diagonal; y < diagonal + height; y += dy) {
            for (int x = -diagonal; x < diagonal + width; x += dx) {
                for (int i = 0; i < mText.length; i++) {
                    if (mText[i] != null) {
                        canvas.drawText(mText[i], x, y + i * lineHeight, mPaint);
                    }
                }
            }
        }
        canvas.restore();
    }
}
