package com.xiaomi.appuniverse.util.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link in text that shows pressedColor while a finger is on it and normalColor otherwise, with
 * no underline. LinkTouchMovementMethod tracks the press.
 */
public abstract class TouchableSpan extends ClickableSpan {
    private final int mNormalColor;
    private final int mPressedColor;
    private boolean mPressed;

    public TouchableSpan(int normalColor, int pressedColor) {
        mNormalColor = normalColor;
        mPressedColor = pressedColor;
    }

    void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        textPaint.setColor(mPressed ? mPressedColor : mNormalColor);
        textPaint.setUnderlineText(false);
    }
}
