/*
 * Draws an endless horizontal strip of bitmaps that scrolls by mSpeed pixels per frame. The
 * constructor reads styled attributes for either an array of images, each repeated by an optional
 * count, or a single image; for the array it also fills mScene with random indexes into mValues.
 * onDraw tiles bitmaps in mScene order from mArrayIndex starting at mOffset, then, while started,
 * shifts the offset and posts the next frame, so start and stop just toggle that loop.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.xiaomi.appuniverse.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ScrollingImageView extends View {
    /**
     * Public and mutable, so replacing it changes how every later instance decodes images; the
     * default can return null when decoding fails.
     */
    public static ScrollingImageViewBitmapLoader BITMAP_LOADER = new ScrollingImageViewBitmapLoader() {
        @Override
        public Bitmap loadBitmap(Context context, int resourceId) {
            return BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
    };
    private int mArrayIndex = 0;
    private Rect mClipBounds = new Rect();
    private boolean mIsStarted;
    private int mMaxBitmapHeight = 0;
    private float mOffset = 0.0f;
    private int[] mScene;
    private float mSpeed;
    private List<Bitmap> mValues;

    public interface ScrollingImageViewBitmapLoader {
        Bitmap loadBitmap(Context context, int resourceId);
    }

    public ScrollingImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.ParallaxView, 0, 0);
        int autoStart;
        try {
            autoStart = ta.getInt(0, 0);
            this.mSpeed = ta.getDimension(3, 10.0f);
            int idsResourceId = ta.getResourceId(1, 0);
            int sceneSize = ta.getInt(2, 1000);

            int[] times = new int[0];
            if (idsResourceId > 0) {
                times = getResources().getIntArray(idsResourceId);
            }
            // In the layout editor the source is treated as a single image.
            int sourceType = isInEditMode() ? TypedValue.TYPE_STRING : ta.peekValue(4).type;

            List<Bitmap> values;

            if (sourceType == TypedValue.TYPE_REFERENCE) {
                TypedArray ids = getResources().obtainTypedArray(ta.getResourceId(4, 0));
                try {
                    int totalTimes = 0;
                    for (int time : times) {
                        totalTimes += time;
                    }
                    // Example: counts {2, 1} with three images gives mValues [a, a, b, c], the
                    // third image taking the default count of 1, so a random scene picks a half
                    // the time.
                    this.mValues = new ArrayList(Math.max(ids.length(), totalTimes));
                    for (int i = 0; i < ids.length(); i = i + 1) {
                        int imageTimes = 1;
                        if (times.length > 0 && i < times.length) {
                            imageTimes = Math.max(1, times[i]);
                        }
                        Bitmap bitmap = BITMAP_LOADER.loadBitmap(getContext(), ids.getResourceId(i, 0));
                        for (int j = 0; j < imageTimes; j++) {
                            this.mValues.add(bitmap);
                        }
                        this.mMaxBitmapHeight = Math.max(bitmap.getHeight(), this.mMaxBitmapHeight);
                    }
                    Random random = new Random();
                    // sceneSize entries (1000 by default), each a uniform random index into
                    // mValues.
                    this.mScene = new int[sceneSize];
                    for (int i = 0; i < this.mScene.length; i++) {
                        this.mScene[i] = random.nextInt(this.mValues.size());
                    }
                } finally {
                    ids.recycle();
                }
            } else if (sourceType == TypedValue.TYPE_STRING) {
                Bitmap bitmap = BITMAP_LOADER.loadBitmap(getContext(), ta.getResourceId(4, 0));
                // An image that cannot be decoded leaves the list empty, and onDraw then draws
                // nothing.
                if (bitmap == null) {
                    values = Collections.emptyList();
                } else {
                    values = Collections.singletonList(bitmap);
                    this.mScene = new int[]{0};
                    this.mMaxBitmapHeight = values.get(0).getHeight();
                }
                this.mValues = values;
            }
        } finally {
            ta.recycle();
        }
        // 0 starts scrolling at once; other values leave it stopped until start() is called.
        if (autoStart == 0) {
            start();
        }
    }

    private Bitmap getBitmap(int index) {
        return this.mValues.get(this.mScene[index]);
    }

    /**
     * For negative speed, positions are mirrored so the strip moves right. Example: clip 100,
     * width 40, x 0 gives left 60.
     */
    private float getBitmapLeft(float width, float x) {
        if (this.mSpeed < 0.0f) {
            return (((float) this.mClipBounds.width()) - width) - x;
        }
        return x;
    }

    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            super.onDraw(canvas);
            if (canvas != null && !this.mValues.isEmpty()) {
                canvas.getClipBounds(this.mClipBounds);
                // Drops bitmaps that have fully scrolled off: with offset -105 and a 100-wide
                // bitmap, the offset becomes -5 and the index moves to the next scene entry,
                // wrapping at the scene length.
                while (this.mOffset <= ((float) (-getBitmap(this.mArrayIndex).getWidth()))) {
                    this.mOffset = this.mOffset + ((float) getBitmap(this.mArrayIndex).getWidth());
                    this.mArrayIndex = (this.mArrayIndex + 1) % this.mScene.length;
                }
                float x = this.mOffset;
                int i = 0;
                // Keeps drawing the following scene entries until the next start position reaches
                // the clip width.
                while (x < ((float) this.mClipBounds.width())) {
                    Bitmap bmp = getBitmap((this.mArrayIndex + i) % this.mScene.length);
                    float width = (float) bmp.getWidth();
                    canvas.drawBitmap(bmp, getBitmapLeft(width, x), 0.0f, null);
                    x += width;
                    i++;
                }
                if (this.mIsStarted && this.mSpeed != 0.0f) {
                    // The offset always decreases; for negative speed getBitmapLeft mirrors
                    // positions so the strip moves the other way.
                    this.mOffset -= Math.abs(this.mSpeed);
                    postInvalidateOnAnimation();
                }
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is the spec's size whatever its mode; height is the tallest loaded bitmap, 0 when
        // none loaded.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.mMaxBitmapHeight);
    }

    /**
     * A stopped view gets no new frame; the speed takes effect on the next onDraw.
     */
    public void setSpeed(float speed) {
        this.mSpeed = speed;
        if (this.mIsStarted) {
            postInvalidateOnAnimation();
        }
    }

    public void start() {
        if (!this.mIsStarted) {
            this.mIsStarted = true;
            postInvalidateOnAnimation();
        }
    }

    /**
     * One last invalidate redraws the current frame, and with mIsStarted false onDraw posts no
     * further frame.
     */
    public void stop() {
        if (this.mIsStarted) {
            this.mIsStarted = false;
            invalidate();
        }
    }
}
