/*
 * Tab label that can show a "new" drawable after its text while leaving its parent's total width
 * unchanged. showImage lowers the parent's right padding by the drawable's width and sets it as
 * the end drawable; hideImage clears it and adds the width back. mIconVisible makes each a no-op
 * when repeated, so the padding is changed once per switch.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

/**
 * Description:带图片的TabView
 * FileName: TabViewWithIcon
 */
public class TabViewWithIcon extends RelativeLayout {

    private boolean mIconVisible;
    private TextView mText;
    private int mIconWidth;


    public TabViewWithIcon(Context context) {
        super(context);
    }

    public TabViewWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabViewWithIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The width is read from the drawable once and cached; 0 means it has not been read yet.
     */
    private int getNewIconWidth() {
        if (mIconWidth == 0) {
            mIconWidth = getContext().getResources().getDrawable(R.drawable.icon_new).getIntrinsicWidth();
        }
        return mIconWidth;
    }

    public void hideImage() {
        if (mIconVisible) {
            mText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

            ViewParent parent = getParent();
            if (parent instanceof View) {
                View pv = (View) parent;
                // Padding is restored on the parent and not on this view, so the space given up
                // for the icon is handed back.
                int paddingRelative = pv.getPaddingRight();
                int paddingStart = pv.getPaddingLeft();
                int paddingTop = pv.getPaddingTop();
                int paddingBottom = pv.getPaddingBottom();
                pv.setPadding(paddingStart, paddingTop, paddingRelative + getNewIconWidth(), paddingBottom);
            }

            mIconVisible = false;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setText, showImage and hideImage use mText, so the view must be inflated from a layout
        // that has R.id.text.
        mText = findViewById(R.id.text);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void showImage() {
        if (!mIconVisible) {
            ViewParent parent = getParent();
            if (parent instanceof View) {
                View pv = (View) parent;
                int paddingRelative = pv.getPaddingRight();
                int paddingStart = pv.getPaddingLeft();
                int paddingTop = pv.getPaddingTop();
                int paddingBottom = pv.getPaddingBottom();
                // With a 24 px drawable and 40 px right padding the parent's padding becomes 16
                // px, so the text plus icon fills the same width as before.
                pv.setPadding(paddingStart, paddingTop, paddingRelative - getNewIconWidth(), paddingBottom);
            }
            mText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_new, 0);
            mIconVisible = true;
        }
    }
}
