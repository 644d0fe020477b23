/*
 * Image switcher that paints a mask colour over its icons while a flag is set, and by default sets
 * that flag from its pressed state. The mask is drawn after the children, so it covers only what
 * they drew.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

import com.xiaomi.appuniverse.R;

public class MaskIconView extends ImageSwitcher {
    private boolean mDrawMaskWhenPressed = true;
    private boolean mNeedDrawMask = false;

    public MaskIconView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The own hardware layer lets SRC_ATOP tint only pixels the icon drew, not what lies
        // behind the view.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Without this, a ViewGroup may skip draw and only dispatch drawing to its children, so
        // the mask would never be painted.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (this.mNeedDrawMask) {
            canvas.drawColor(getContext().getResources().getColor(R.color.icon_mask_color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setDrawMaskWhenPressed(boolean drawMaskWhenPressed) {
        this.mDrawMaskWhenPressed = drawMaskWhenPressed;
    }

    public void setNeedDrawMask(boolean needDrawMask) {
        this.mNeedDrawMask = needDrawMask;
        invalidate();
    }

    /**
     * Acts only when pressed masking is on and the pressed state differs from the flag, so
     * repeated calls do not invalidate. With pressed masking off, only setNeedDrawMask controls
     * the mask.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (this.mDrawMaskWhenPressed && isPressed() != this.mNeedDrawMask) {
            this.mNeedDrawMask = isPressed();
            invalidate();
        }
    }
}
