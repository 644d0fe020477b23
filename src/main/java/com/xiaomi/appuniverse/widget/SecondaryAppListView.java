/*
 * Abstract list container that reads its title, the child item layout and an item-centering flag
 * from XML attributes at construction. After inflation it looks up the title view and applies the
 * XML title when it is non-empty.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

public abstract class SecondaryAppListView extends LinearLayout {

    protected TextView mTitleView;

    protected LayoutInflater mInflater;

    protected String mTitle;
    protected int mChildLayoutRes;


    protected boolean mLayoutItemCenter;

    public SecondaryAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SecondaryAppListView);
        mTitle = arr.getString(R.styleable.SecondaryAppListView_list_title);
        // Falls back to secondary_app_list_item when the attribute is not given.
        mChildLayoutRes = arr.getResourceId(R.styleable.SecondaryAppListView_child_layout,
                R.layout.secondary_app_list_item);
        // Items are centered unless the attribute sets false.
        mLayoutItemCenter = arr.getBoolean(R.styleable.SecondaryAppListView_layout_item_center, true);
        // The values are copied into fields first, so the array can be released here.
        arr.recycle();
        mInflater = LayoutInflater.from(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = findViewById(R.id.secondary_list_title);
        // A missing or empty XML title leaves the title view's layout text untouched.
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
    }

    /**
     * Does nothing before inflation or when the layout has no secondary_list_title view.
     */
    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }


}
