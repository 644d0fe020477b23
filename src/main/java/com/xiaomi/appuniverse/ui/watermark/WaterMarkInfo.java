/*
 * Holds the watermark's drawing settings. The private constructor copies each of the builder's
 * seven fields once, and the class offers only getters, so an info keeps the values it was
 * generated with even if the same builder changes later. Builder fields start at the defaults
 * below, so generate() with no setter calls already gives a usable style.
 */
package com.xiaomi.appuniverse.ui.watermark;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * How the watermark text is drawn: rotated by degrees, repeated every dx pixels across and every
 * dy pixels down. Built with create() ... generate().
 */
public class WaterMarkInfo {
    private int mDegrees;
    private int mTextSize;
    private int mTextColor;
    private boolean mTextBold;
    private int mDx;
    private int mDy;
    private Paint.Align mAlign;

    /**
     * Private, so generate() is the only way to get an instance.
     */
    private WaterMarkInfo(Builder builder) {
        mDegrees = builder.mDegrees;
        mTextSize = builder.mTextSize;
        mTextColor = builder.mTextColor;
        mTextBold = builder.mTextBold;
        mDx = builder.mDx;
        mDy = builder.mDy;
        mAlign = builder.mAlign;
    }

    public static Builder create() {
        return new Builder();
    }

    public int getDegrees() {
        return mDegrees;
    }

    public int getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public boolean isTextBold() {
        return mTextBold;
    }

    public int getDx() {
        return mDx;
    }

    public int getDy() {
        return mDy;
    }

    public Paint.Align getAlign() {
        return mAlign;
    }

    public static class Builder {
        private int mDegrees = -30;
        private int mTextSize = 40;
        /**
         * Black with alpha 0x10, that is 16 of 255 or about 6% opacity, so the default text is
         * faint.
         */
        private int mTextColor = Color.argb(0x10, 0, 0, 0);
        private boolean mTextBold = false;
        private int mDx = 160;
        private int mDy = 220;
        private Paint.Align mAlign = Paint.Align.CENTER;

        /**
         * Setters store values as given, with no range check, and return the builder so calls
         * chain.
         */
        public Builder setDegrees(int degrees) {
            mDegrees = degrees;
            return this;
        }

        public Builder setTextSize(int textSize) {
            mTextSize = textSize;
            return this;
        }

        public Builder setTextColor(int textColor) {
            mTextColor = textColor;
            return this;
        }

        public Builder setTextBold(boolean textBold) {
            mTextBold = textBold;
            return this;
        }

        public Builder setDx(int dx) {
            mDx = dx;
            return this;
        }

        public Builder setDy(int dy) {
            mDy = dy;
            return this;
        }

        public Builder setAlign(Paint.Align align) {
            mAlign = align;
            return this;
        }

        /**
         * Each call makes a new info from the builder's current fields; a later setter call
         * affects only infos generated after it.
         */
        public WaterMarkInfo generate() {
            return new WaterMarkInfo(this);
        }
    }
}
