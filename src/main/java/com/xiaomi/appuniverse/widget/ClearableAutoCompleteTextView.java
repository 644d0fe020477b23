/*
 * Adds a clear button to an autocomplete field by placing a drawable in the end compound-drawable
 * slot. A TextWatcher calls updateClearButton after each edit, and that shows the drawable only
 * while the text is non-empty. onTouchEvent treats an ACTION_UP inside the end area as a tap on
 * the button and empties the text; the watcher fires again and hides the button. Window-focus
 * changes go to one optional listener, and recycle detaches the watcher and the listeners.
 */
package com.xiaomi.appuniverse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

/**
 * A search input with a clear button at its end, shown while it holds text. A tap on the button
 * empties the input. Listeners can also hear when the window gains or loses focus.
 */
public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Only one listener is held; each set call replaces the previous one.
     */
    public interface OnWindowFocusChangedListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    private Drawable mClearDrawable;
    private OnWindowFocusChangedListener mOnWindowFocusChangedListener;

    private final TextWatcher mClearButtonWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClearButton();
        }
    };

    public ClearableAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The drawable may be null; updateClearButton then puts null in the end slot, so no button
        // shows and touches fall through to super.
        mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        if (mClearDrawable != null) {
            // setCompoundDrawablesRelative uses the bounds already set on the drawable, so they
            // are fixed here at 1.2 times the text size; 40 px text gives a 48 px square.
            int size = (int) (getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        addTextChangedListener(mClearButtonWatcher);
        // Text set from attributes during super's constructor came before the watcher existed, so
        // the button state is set once here.
        updateClearButton();
    }

    public void setOnWindowFocusChangeListener(OnWindowFocusChangedListener listener) {
        mOnWindowFocusChangedListener = listener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOnWindowFocusChangedListener != null) {
            mOnWindowFocusChangedListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * Drops the listeners this view holds, when the page that owns it goes away.
     */
    public void recycle() {
        removeTextChangedListener(mClearButtonWatcher);
        mOnWindowFocusChangedListener = null;
        // Also clears the item click listener of the dropdown.
        setOnItemClickListener(null);
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawablesRelative();
        Drawable end = getText() != null && getText().length() > 0 ? mClearDrawable : null;
        // Index 2 is the end slot in relative order (start, top, end, bottom). Comparing first
        // skips re-setting the drawables on edits that keep the text non-empty.
        if (drawables[2] != end) {
            // The other three slots are passed back unchanged.
            setCompoundDrawablesRelative(drawables[0], drawables[1], end, drawables[3]);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getAction() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // The hit area is measured in from the end edge. For example, 48 + 8 + 16 gives 72 px,
            // so in LTR on a 600 px wide view any x above 528 hits the button.
            int buttonWidth = end.getBounds().width() + getCompoundDrawablePadding() + getPaddingEnd();
            boolean onButton = rtl ? x < buttonWidth : x > getWidth() - buttonWidth;
            if (onButton) {
                // Returning true consumes the up event, so super does not treat it as a click. The
                // emptied text triggers the watcher, which removes the button.
                setText("");
                return true;
            }
        }
        // Every other action reaches super, including the ACTION_DOWN that starts a tap on the
        // button.
        return super.onTouchEvent(event);
    }
}
