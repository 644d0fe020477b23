/*
 * Passes nearly every Drawable call to a wrapped drawable, so subclasses can change only drawing
 * and geometry. The wrapper registers itself as the wrapped drawable's callback. Invalidation and
 * scheduling requests from inside are re-issued with the wrapper as source, so they reach whatever
 * view hosts the wrapper. Bounds are kept on both objects: setBounds writes them to the wrapped
 * drawable and to the wrapper. Tint, hotspot and mirroring calls go through DrawableCompat so they
 * work across API levels.
 */
package com.xiaomi.appuniverse.ui.bubble;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * Most methods use this without a null check, so a drawable must be set before the wrapper is
     * drawn, sized or queried.
     */
    protected Drawable drawable;

    public DrawableWrapper(Drawable drawable) {
        setWrappedDrawable(drawable);
    }

    public void draw(Canvas canvas) {
        this.drawable.draw(canvas);
    }

    public int getChangingConfigurations() {
        return this.drawable.getChangingConfigurations();
    }

    public Drawable getCurrent() {
        return this.drawable.getCurrent();
    }

    /**
     * Comes from the wrapper's own bounds, not from the wrapped drawable.
     */
    public Rect getDirtyBounds() {
        return super.getDirtyBounds();
    }

    public int getIntrinsicHeight() {
        return this.drawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return this.drawable.getIntrinsicWidth();
    }

    public int getMinimumHeight() {
        return this.drawable.getMinimumHeight();
    }

    public int getMinimumWidth() {
        return this.drawable.getMinimumWidth();
    }

    public int getOpacity() {
        return this.drawable.getOpacity();
    }

    /**
     * Outline exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(Outline outline) {
        this.drawable.getOutline(outline);
    }

    public boolean getPadding(Rect padding) {
        return this.drawable.getPadding(padding);
    }

    public int[] getState() {
        return this.drawable.getState();
    }

    public Region getTransparentRegion() {
        return this.drawable.getTransparentRegion();
    }

    public Drawable getWrappedDrawable() {
        return this.drawable;
    }

    public void invalidateDrawable(Drawable who) {
        // Re-raises the wrapped drawable's invalidation as this wrapper's own, so the host view
        // redraws the wrapper.
        invalidateSelf();
    }

    public boolean isAutoMirrored() {
        // DrawableCompat gives a fallback answer on API levels without auto-mirroring.
        return DrawableCompat.isAutoMirrored(this.drawable);
    }

    public boolean isStateful() {
        return this.drawable.isStateful();
    }

    public void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(this.drawable);
    }

    protected void onBoundsChange(Rect bounds) {
        // Keeps the wrapped drawable's bounds in step when the base class reports a change.
        this.drawable.setBounds(bounds);
    }

    protected boolean onLevelChange(int level) {
        return this.drawable.setLevel(level);
    }

    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // Scheduling is forwarded with the wrapper as the drawable, so the host sees requests from
        // the object it actually holds.
        scheduleSelf(what, when);
    }

    public void setAlpha(int alpha) {
        this.drawable.setAlpha(alpha);
    }

    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.drawable, mirrored);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        // The wrapped drawable is updated first; super.setBounds then stores the same values and,
        // if they changed, calls onBoundsChange with them again.
        this.drawable.setBounds(left, top, right, bottom);
        super.setBounds(left, top, right, bottom);
    }

    public void setChangingConfigurations(int configs) {
        this.drawable.setChangingConfigurations(configs);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.drawable.setColorFilter(colorFilter);
    }

    public void setDither(boolean dither) {
        this.drawable.setDither(dither);
    }

    public void setFilterBitmap(boolean filter) {
        this.drawable.setFilterBitmap(filter);
    }

    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.drawable, x, y);
    }

    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.drawable, left, top, right, bottom);
    }

    public boolean setState(int[] stateSet) {
        return this.drawable.setState(stateSet);
    }

    public void setTint(int tintColor) {
        DrawableCompat.setTint(this.drawable, tintColor);
    }

    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(this.drawable, tint);
    }

    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(this.drawable, tintMode);
    }

    public boolean setVisible(boolean visible, boolean restart) {
        // Reports a change if the wrapper's own visibility changed; otherwise the result comes
        // from the wrapped drawable.
        return super.setVisible(visible, restart) || this.drawable.setVisible(visible, restart);
    }

    public void setWrappedDrawable(Drawable drawable) {
        // Clears the old drawable's callback so it stops invalidating this wrapper; passing null
        // leaves the wrapper empty.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
