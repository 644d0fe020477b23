/*
 * Draws the download button in four layers (background, progress, border, text), each over the one
 * before, inside bounds recomputed on every draw. setState redraws only when the state really
 * changes. The DETAIL_V2 type draws no border and uses the full view for its bounds.
 * TRANSPARENT_BG skips the fill except in the installing states, unless ignoreInstallingState is
 * set. Text is sized, ellipsized to fit and centred vertically from the font metrics.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The drawn download button (subclasses give the presets of ActionProgressArea): a rounded box with a border, filled with the background colour, the
 * download progress painted over it from the left while downloading or paused, and the current text
 * centred in the colour of the state (normal, update, progress, finished, disabled).
 */
public abstract class ActionMainProgressButton extends ActionProgressButton {

    private final Path mClipPath = new Path();

    public ActionMainProgressButton(Context context) {
        this(context, null);
    }

    public ActionMainProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.defaultFromStyle(mTextStyle));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void setState(int state) {
        if (mState != state) {
            mState = state;
            invalidate();
        }
    }

    @Override
    protected void drawActionButton(Canvas canvas) {
        // Insetting by half the border keeps the stroke, which is centred on the edge, inside the
        // view: border 2 on a 200 by 60 view gives bounds 1,1 to 199,59.
        float inset = mDownloadButtonType == DownloadButtonType.DETAIL_V2 ? 0 : mBorderWidth / 2;
        mBackgroundBounds.set(inset, inset, getMeasuredWidth() - inset, getMeasuredHeight() - inset);
        // The radius is capped at half the height, so bounds 58 high allow at most 29 and a larger
        // mButtonRadius still draws a pill.
        float radius = Math.min(mButtonRadius, mBackgroundBounds.height() / 2);

        drawBackground(canvas, radius);
        if (mState == STATE_DOWNLOADING || mState == STATE_PAUSE) {
            drawProgress(canvas, radius);
        }
        if (mDownloadButtonType != DownloadButtonType.DETAIL_V2 && mBorderWidth > 0) {
            drawBorder(canvas, radius);
        }
        drawText(canvas);
    }

    private void drawBackground(Canvas canvas, float radius) {
        // Relies on the status constants from STATUS_CONNECTING to STATUS_WAITING_INSTALL being
        // numbered as one unbroken range.
        boolean installing = mState >= STATUS_CONNECTING && mState <= STATUS_WAITING_INSTALL;
        // A transparent button shows no fill, except the installing fill unless told to skip it.
        if (mDownloadButtonType == DownloadButtonType.TRANSPARENT_BG
                && !(installing && !ignoreInstallingState)) {
            return;
        }
        int color = mBackgroundColor;
        if (mDownloadButtonType == DownloadButtonType.DETAIL_V2 && btnBgFillColor != 0
                && (mState == STATE_NORMAL || mState == STATE_FINISH)) {
            color = btnBgFillColor;
        }
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        // The paint's colour is put back after drawing, so the fill colour chosen here does not
        // stay on mBackgroundPaint.
        int oldColor = mBackgroundPaint.getColor();
        mBackgroundPaint.setColor(color);
        canvas.drawRoundRect(mBackgroundBounds, radius, radius, mBackgroundPaint);
        mBackgroundPaint.setColor(oldColor);
    }

    private void drawProgress(Canvas canvas, float radius) {
        mProgressPercent = mProgress / MAX_PROGRESS;
        // The progress edge: with mProgressPercent 0.5, left 1 and width 198, right is 100.
        float right = mBackgroundBounds.left + mBackgroundBounds.width() * mProgressPercent;
        mClipPath.reset();
        mClipPath.addRoundRect(mBackgroundBounds, radius, radius, Path.Direction.CW);
        canvas.save();
        // Clipping to the rounded outline makes the square-ended progress bar follow the rounded
        // corners.
        canvas.clipPath(mClipPath);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mBackgroundProgressColor);
        canvas.drawRect(mBackgroundBounds.left, mBackgroundBounds.top, right, mBackgroundBounds.bottom, paint);
        canvas.restore();
    }

    private void drawBorder(Canvas canvas, float radius) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mBorderWidth);
        paint.setColor(mBorderColor);
        canvas.drawRoundRect(mBackgroundBounds, radius, radius, paint);
    }

    private void drawText(Canvas canvas) {
        if (TextUtils.isEmpty(mCurrentText)) {
            return;
        }
        float textSize = mTextSize;
        // fontScale pins the text to that scale whatever the system font size.
        if (fontScale > 0) {
            // With mTextSize 40, fontScale 1 and a system scale of 1.3, the size becomes about
            // 30.8.
            textSize = mTextSize * fontScale / getResources().getConfiguration().fontScale;
        }
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(getStateTextColor());
        String text = mCurrentText.toString();
        // Room for text is the bounds width minus padding on each side; when it is zero or less
        // the text is drawn whole.
        float available = mBackgroundBounds.width() - 2 * mTextPadding;
        if (available > 0 && mTextPaint.measureText(text) > available) {
            text = TextUtils.ellipsize(text, new android.text.TextPaint(mTextPaint), available,
                    TextUtils.TruncateAt.END).toString();
        }
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Ascent is negative, so ascent -30 and descent 8 put the baseline 11 below centre, which
        // centres the glyphs vertically.
        float baseline = mBackgroundBounds.centerY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, mBackgroundBounds.centerX(), baseline, mTextPaint);
    }

    /**
     * Finished and other states grey out when disabled, progress states pick coverTextColor for
     * DETAIL_V2, and the normal state uses the update colour for an update.
     */
    private int getStateTextColor() {
        switch (mState) {
            case STATE_FINISH:
                return isEnabled() ? mTextEndColor : mTextDisableColor;
            case STATE_DOWNLOADING:
            case STATE_PAUSE:
                return mDownloadButtonType == DownloadButtonType.DETAIL_V2 ? coverTextColor : mProgressTextColor;
            case STATE_NORMAL:
                return isUpdate() ? mUpdateTextColor : mTextColor;
            default:
                return isEnabled() ? mTextColor : mTextDisableColor;
        }
    }
}
