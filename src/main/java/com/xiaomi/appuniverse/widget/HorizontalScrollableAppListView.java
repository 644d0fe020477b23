/*
 * Shows a horizontal row of app cells that stays hidden until updateData receives a non-empty
 * list. onFinishInflate wires the apps_container grid with an ItemFactory, plus the child width
 * and spacing read in the constructor. updateData wraps each AppInfo in an ItemData, sets one
 * column per item and hands the list to the grid, which asks ItemFactory for views. Clicking a
 * cell opens the app detail screen with the RefInfo stored by rebind.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.AppInfoBindable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.MarketUtils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollableAppListView extends SecondaryAppListView {
    /**
     * The cap is Integer.MAX_VALUE, so generateData turns every app in the list into an item.
     */
    private static final int MAX_APPS_COUNT = Integer.MAX_VALUE;
    /**
     * Read from RelateAppsView attribute index 0, falling back to the display_icon_size dimension;
     * it is applied as the grid's item width.
     */
    private int mChildWidth;
    /**
     * Read from RelateAppsView attribute index 2, falling back to default_relate_app_spacing; it
     * is applied as the grid's horizontal spacing.
     */
    private int mSpacing;
    private UnevenGrid mAppsContainer;
    private TextView mShowAllBtn;
    protected RefInfo mRefInfo;
    
    public HorizontalScrollableAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelateAppsView);
        mChildWidth = a.getDimensionPixelSize(0,
                res.getDimensionPixelSize(R.dimen.display_icon_size));
        mSpacing = a.getDimensionPixelSize(2,
                res.getDimensionPixelSize(R.dimen.default_relate_app_spacing));
        a.recycle();
        this.setOrientation(VERTICAL);
        // Stays gone until updateData gets a non-empty list.
        setVisibility(View.GONE);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain an UnevenGrid with id apps_container and a TextView with id
        // show_all_btn; onFinishInflate and setShowAllListener use them without null checks.
        mAppsContainer = (UnevenGrid) findViewById(R.id.apps_container);
        mShowAllBtn = (TextView) findViewById(R.id.show_all_btn);
        mAppsContainer.setGridItemFactory(new ItemFactory());
        mAppsContainer.setGridWidth(mChildWidth);
        mAppsContainer.setHorizontalSpacing(mSpacing);
        // mTitle is inherited; a title that was set before inflation finished is pushed to the
        // title view here.
        if (!TextUtils.isEmpty(mTitle)) {
            setTitle(mTitle);
        }
    }

    /**
     * Returns null for a null or empty list, so updateData leaves the visibility unchanged in that
     * case.
     */
    private List<ItemData> generateData(List<AppInfo> appList) {
        if (appList == null || appList.size() == 0) {
            return null;
        }
        List<ItemData> dataList = new ArrayList<ItemData>();
        for (AppInfo appInfo : appList) {
            ItemData data = new ItemData();
            data.mAppInfo = appInfo;
            dataList.add(data);
            if (dataList.size() >= MAX_APPS_COUNT) {
                break;
            }
        }
        return dataList;
    }

    @Override
    public void setTitle(String title) {
        mTitleView.setText(title);
    }
    
    public void rebind(RefInfo refInfo) {
    	this.mRefInfo = refInfo;
    }
    
    public void updateData(List<AppInfo> data) {
        // The column count is set from the raw list first; it is set again from the generated
        // items when there are any.
        mAppsContainer.setNumColumns(data.size());
        List<ItemData> dataList = generateData(data);
        if (dataList != null) {
            mAppsContainer.setNumColumns(dataList.size());
            setVisibility(dataList.isEmpty() ? GONE : VISIBLE);
        }
        // A null list from generateData is still passed to the grid.
        mAppsContainer.updateData(dataList);
    }

    /**
     * The base version ignores pos and returns the RefInfo from rebind; subclasses can return a
     * per-position value.
     */
    protected RefInfo getRefInfo(int pos) {
    	return mRefInfo;
    }
    
    private class ItemFactory implements UnevenGrid.GridItemFactory {
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(final UnevenGrid.GridItemData data, View view, final ViewGroup container) {
            if (view == null) {
                // A recycled view is reused as is; only a fresh one is inflated from
                // mChildLayoutRes, which must produce an AppInfoBindable.
                view = LayoutInflater.from(getContext()).inflate(mChildLayoutRes, container,
                        false);
            }
            AppInfo info = ((ItemData) data).mAppInfo;
            ((AppInfoBindable) view).rebind(info);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The app is read back from the clicked view, not from the captured item data,
                    // so a view rebound since then opens its current app.
                    AppInfo appInfo = ((AppInfoBindable) v).getAppInfo();
                    if (appInfo != null) {
                        // data.widthCount is passed as the position to getRefInfo.
                        MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, getRefInfo(data.widthCount));
                    }
                }
            });
            return view;
        }

        @Override
        public void removeView(View view) {
            // Each view the grid drops is unbound from its AppInfo.
            AppInfoBindable appInfoView = (AppInfoBindable)view;
            appInfoView.unbind();
        }
    }

    private class ItemData extends UnevenGrid.GridItemData {
        AppInfo mAppInfo;

        @Override
        public boolean equals(Object o) {
            // Two items are equal only when the base grid item data matches and both point to the
            // same AppInfo instance.
            if (super.equals(o)) {
                if (o instanceof ItemData) {
                    return this.mAppInfo == ((ItemData) o).mAppInfo;
                }
                return false;
            }
            return false;
        }
    }

    public void setShowAllListener(View.OnClickListener listener) {
        // A null listener hides the button; any other listener shows it and handles its clicks.
        mShowAllBtn.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        mShowAllBtn.setOnClickListener(listener);
    }
}
