/*
 * Abstract header for a search zone. After inflation it finds the title text view and the icon
 * view. refreshView stores the fragment and fills both views from the subclass's getTitle and
 * getIcon.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.IPageFragment;

/**
 * 搜索页面展示的zone header
 */
public abstract class SearchTitle extends RelativeLayout {
    /**
     * Assigned by refreshView before getTitle and getIcon are called, so subclasses can read it
     * inside those methods.
     */
    protected IPageFragment fragment;
    protected TextView zoneTitle;
    protected ImageView zoneIcon;

    public SearchTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        zoneTitle = (TextView) findViewById(R.id.search_title);
        zoneIcon = (ImageView) findViewById(R.id.search_icon);
    }

    /**
     * Must run after onFinishInflate; before that, zoneTitle and zoneIcon are null.
     */
    public void refreshView(IPageFragment fragment) {
        this.fragment = fragment;
        zoneTitle.setText(getTitle());
        zoneIcon.setImageBitmap(getIcon());
    }

    /*
     * 返回用于展示的顶部icon
     * */
    protected abstract Bitmap getIcon();


    /*
     * 返回用于展示的title
     * */
    protected abstract String getTitle();

}
