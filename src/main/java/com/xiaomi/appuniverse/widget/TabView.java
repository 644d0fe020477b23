/*
 * Builds one bottom-navigation tab from a TabInfo and overlays it with either a count badge, a
 * new-message dot or an intervene icon loaded from a URL. setTab looks up the icon, title and
 * intervene views by id, sizes the tab and starts the icon load; the other methods read those
 * fields, so setTab has to run first. setNumber, showNewMessageTag and setInterveneIcon post to
 * the main thread, store their value and call updateIcon. updateIcon picks one overlay in order:
 * count, then dot, then intervene icon. The intervene icon hides the normal icon and title only
 * after its image loads, and removeInterveneIcon turns it off for good.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.tab.InterveneTabBean;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.ui.ITabView;
import com.xiaomi.appuniverse.ui.imageview.CircularImageView;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TabView extends RelativeLayout implements ITabView {

    private static final String TAG = "TabView";

    /**
     * Set once the badge and dot views have been added, so they are created only on the first
     * updateIcon.
     */
    private boolean hasInitHotPot;
    private boolean mHasNewMessage;
    private String mInterveneIconUrl;
    private int mNumber;
    protected TabInfo mTab;
    private ImageView mIconView;
    private NumberTextView mNumberView;
    private ImageView mNewMessageView;
    private TextView mTitleView;
    private int index;
    private InterveneTabBean mInterveneTabBean;
    /**
     * Once true, the intervene icon is never added again and a late image load does not hide the
     * normal icon and title.
     */
    private boolean removedInterveneTab = false;
    private CircularImageView mInterveneIconView;

    public TabView(Context context) {
        super(context);
    }

    /**
     * Gap under the icon: the tab_icon_bottom_margin size when the title is shown, otherwise 0, so
     * an icon without a title sits flush.
     */
    private int getAdjustOffset() {
        int offset = 0;
        if (mTitleView.getVisibility() == VISIBLE) {
            offset = getResources().getDimensionPixelSize(R.dimen.tab_icon_bottom_margin);
        }
        return offset;
    }

    /**
     * Glide calls the listener with the result; both callbacks return false so Glide still puts
     * the placeholder, error or loaded drawable into the view.
     */
    private void loadInterveneIcon() {
        GlideUtil.load(getContext(), mInterveneIconView, mInterveneIconUrl, new RequestOptions()
                        .placeholder(R.drawable.place_holder_icon)
                        .error(R.drawable.place_holder_icon),
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.i(TAG, "InterveneIcon onLoadFailed");
                        // On failure the normal icon and title come back, so the tab never ends up
                        // with only a hidden intervene view.
                        mInterveneIconView.setVisibility(GONE);
                        mIconView.setVisibility(VISIBLE);
                        mTitleView.setVisibility(VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // A load that finishes after removeInterveneIcon must not swap the views
                        // back.
                        if (!removedInterveneTab) {
                            Log.i(TAG, "InterveneIcon onResourceReady");
                            mIconView.setVisibility(GONE);
                            mTitleView.setVisibility(GONE);
                            mInterveneIconView.setVisibility(VISIBLE);
                        }

                        // The exposure event is sent on every successful load, including one that
                        // lands after the icon was removed.
                        trackEvent("expose", "banner", mTab.getTag(), "icon", mInterveneTabBean);
                        return false;
                    }
                });
    }

    /**
     * Sends one analytics event; item_id and target_tab are added only when a bean is given, the
     * other keys always.
     */
    private void trackEvent(String eventType, String itemType, String itemName, String tabType, InterveneTabBean interveneTabBean) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", itemType);
        params.put("item_name", itemName);
        if (null != interveneTabBean) {
            params.put("item_id", interveneTabBean.getAppId());
            params.put("target_tab", interveneTabBean.getTargetSubTabTag());
        }
        params.put("tab_type", tabType);
        OneTrackAnalyticUtils.trackEvent(eventType, params);
    }

    /**
     * Both overlay views start hidden with wrap-content size; updateIcon later sets their
     * visibility and their top-end position.
     */
    private void tryAddHotPotView() {
        if (!hasInitHotPot) {
            hasInitHotPot = true;
            mNewMessageView = new ImageView(getContext());
            LayoutParams parmas = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mNewMessageView.setVisibility(GONE);
            addView(mNewMessageView, parmas);
            mNumberView = new NumberTextView(getContext());
            parmas = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mNumberView.setPadding(0, ResourceUtils.dp2px(2.0f),
                    0, ResourceUtils.dp2px(2.0f));
            mNumberView.setEllipsize(TextUtils.TruncateAt.END);
            mNumberView.setMinimumWidth(ResourceUtils.dp2px(20.0f));
            mNumberView.setMinimumHeight(ResourceUtils.dp2px(16.72f));
            mNumberView.setGravity(Gravity.CENTER);
            mNumberView.setSingleLine();
            mNumberView.setTextColor(getResources().getColor(R.color.window_background_color));
            mNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            mNumberView.setVisibility(GONE);
            addView(mNumberView, parmas);
        }
    }

    /**
     * Each call replaces the previous intervene view, including the one found in setTab, with a
     * new bottom-centred circular view that stays hidden until loadInterveneIcon succeeds.
     */
    private void tryAddInterveneIconView() {
        if (removedInterveneTab) {
            return;
        }
        if (null != mInterveneIconView) {
            removeView(mInterveneIconView);
        }
        Log.d(TAG, "tryAddInterveneIconView");
        int iconSize = (int) getResources().getDimension(R.dimen.main_bottom_intervene_tab_icon_width);
        mInterveneIconView = new CircularImageView(getContext());
        mInterveneIconView.setBorderWidth(0);
        mInterveneIconView.setShadowEnable(false);
        LayoutParams params = new LayoutParams(iconSize, iconSize);
        mInterveneIconView.setVisibility(GONE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mInterveneIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mInterveneIconView, params);
        loadInterveneIcon();
    }

    /**
     * Nothing is drawn when the tab has a TabInfo with allowHotPot off. A positive count wins over
     * the dot, and the dot wins over the intervene icon; when none applies both overlays are
     * hidden.
     */
    private void updateIcon() {
        if (mTab == null || mTab.allowHotPot) {
            tryAddHotPotView();
            // A count of 5 gets the oval background and the component_app_item_view_margin_top
            // right margin; a count of 42 gets the wider background, the relate_apps_margin right
            // margin and the text 42; anything above 99 is shown as 99.
            if (mNumber > 0) {
                if (mNumber < 10) {
                    mNumberView.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_reddot_bg, R.drawable.action_badge_oval_reddot_bg_dark));
                } else {
                    mNumberView.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_reddot_bg, R.drawable.action_badge_reddot_bg_dark));
                }
                mNumberView.setNumber(Math.min(mNumber, 99));
                mNumberView.setVisibility(VISIBLE);

                mNewMessageView.setVisibility(GONE);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Abnormal tabs are taller, so the badge uses its own top margin there instead of
                // px_12.
                if (mTab != null && mTab.abNormal) {
                    int rightDimenId = (mNumber > 10) ? R.dimen.relate_apps_margin : R.dimen.component_app_item_view_margin_top;
                    params.rightMargin = getResources().getDimensionPixelSize(rightDimenId);
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.abnormal_num_view_badge_margin_top);
                } else {
                    int rightDimenId = (mNumber > 10) ? R.dimen.main_checkin_padding_top : R.dimen.component_hot_words_item_vertical_padding_spacing;
                    params.rightMargin = getResources().getDimensionPixelSize(rightDimenId);
                    params.topMargin = getResources().getDimensionPixelSize(R.dimen.px_12);
                }
                mNumberView.setLayoutParams(params);
            } else if (mHasNewMessage) {
                mNumberView.setVisibility(GONE);

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.new_message_icon_margin_end);
                mNewMessageView.setLayoutParams(params);
                mNewMessageView.setVisibility(VISIBLE);
                mNewMessageView.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_small_bg, R.drawable.action_badge_oval_small_bg_dark));
            } else if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(mInterveneIconUrl)) {
                mNumberView.setVisibility(GONE);
                mNewMessageView.setVisibility(GONE);
                tryAddInterveneIconView();
            } else {
                mNumberView.setVisibility(GONE);
                mNewMessageView.setVisibility(GONE);
            }
        }
    }

    @Override
    public int getIndex() {
        return index;
    }

    public InterveneTabBean getInterveneTabInfo() {
        return mInterveneTabBean;
    }

    public TabInfo getTabInfo() {
        return mTab;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    /**
     * Reads mTab directly, so it needs setTab to have run.
     */
    public boolean isAbnormal() {
        return mTab.abNormal;
    }

    @Override
    public ImageView getIconView() {
        return mIconView;
    }

    @Override
    public View getTabView() {
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Shows the normal icon and title and removes the intervene view; the flag stops later
     * updateIcon or load callbacks from bringing it back.
     */
    public void removeInterveneIcon() {
        removedInterveneTab = true;
        mIconView.setVisibility(VISIBLE);
        mTitleView.setVisibility(VISIBLE);
        removeView(mInterveneIconView);
        Log.d(TAG, "removeInterveneIcon");
    }


    public void setIndex(int index) {
        this.index = index;
    }

    public void setInterveneIcon(InterveneTabBean interveneTabInfo) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The width is cut to an int before scaling, so 40.6 px becomes 40 and then a 60
                // px request size.
                int iconSize = (int) ((int) getResources().getDimension(R.dimen.main_bottom_intervene_tab_icon_width) * 1.5f);
                mInterveneIconUrl = UriUtils.getImageUrl(interveneTabInfo.getThumbnail(), interveneTabInfo.getIcon(), iconSize, iconSize, 100);
                mInterveneTabBean = interveneTabInfo;
                // An empty URL leaves the overlays as they are, although the URL and bean are
                // still stored.
                if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(mInterveneIconUrl)) {
                    Log.d(TAG, "show intervene icon  ");
                    updateIcon();
                }

            }
        });
    }

    @Override
    public void setNumber(final int number) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The count is stored before the redraw so updateIcon sees the new value; 0 or
                // less falls through to the dot or intervene icon.
                mNumber = number;
                updateIcon();
            }
        });
    }

    /**
     * Also sizes the tab itself with LinearLayout params: abnormal tabs after layout, normal tabs
     * right away with the bottom_tabview_height size, bottom gravity and bottom padding.
     */
    public void setTab(TabInfo tab) {
        mInterveneIconView = findViewById(R.id.tab_view_intervene_icon);
        mIconView = findViewById(R.id.tab_view_icon);
        mTitleView = findViewById(R.id.tab_view_title);
        mTab = tab;
        mTitleView.setText(tab.getTitle());
        mTitleView.setVisibility(tab.showTitle ? VISIBLE : GONE);
        Log.d(TAG, "tab.abNormal = " + tab.abNormal + ", tab.showTitle = " + tab.showTitle + ", tab.getTitle() = " + tab.getTitle());
        if (tab.abNormal) {
            // The title height is known only after layout, so sizing waits for the first global
            // layout and removes the listener so it runs once.
            mTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mTitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    //动态设置图标的宽和高
                    int iconWidth = getResources().getDimensionPixelSize(R.dimen.abnormal_tab_icon_width);
                    int iconHeight = getResources().getDimensionPixelSize(R.dimen.abnormal_tab_icon_height);
                    LayoutParams params = new LayoutParams(iconWidth, iconHeight);
                    params.bottomMargin = getAdjustOffset();
                    mIconView.setLayoutParams(params);

                    //拉大底导航高度，容纳图标、标题和底部间距
                    int titleHeight = 0;
                    if (mTitleView.getVisibility() == VISIBLE) {
                        titleHeight = mTitleView.getHeight();
                    }
                    int bottomPadding = getResources().getDimensionPixelSize(R.dimen.abnormal_tab_icon_bottom_padding);
                    // With a 60 px icon, 30 px title, 8 px margin and 10 px padding the tab
                    // becomes 108 px high and as wide as the icon.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconHeight + titleHeight + params.bottomMargin + bottomPadding);
                    setPadding(0, 0, 0, bottomPadding);
                    setLayoutParams(layoutParams);
                }
            });
        } else {
            //普通Tab
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.bottom_tabview_height));
            setGravity(Gravity.BOTTOM);
            setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.abnormal_tab_icon_bottom_padding));
            setLayoutParams(params);
        }
        // The icon load goes through a weak-referencing callback so a pending load does not keep
        // this view alive.
        tab.loadTabIcon(new BottomTabIconLoadCallback(this, mTab), false);
    }

    @Override
    public void showNewMessageTag(final boolean hasNewMessage) {
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mHasNewMessage = hasNewMessage;
                // The flag is stored even while a count is shown, so a later setNumber of 0 brings
                // up the dot; a redraw now would change nothing.
                if (mNumber <= 0) {
                    updateIcon();
                }
            }
        });
    }

    /**
     * Reloads the icon for the current TabInfo, passing on whether the icon has changed.
     */
    public void updateIconView(boolean iconChanged) {
        mTab.loadTabIcon(new BottomTabIconLoadCallback(this, mTab), iconChanged);
    }

    /**
     * Both callbacks drop the update if the tab view has been collected, and run it at once on the
     * main thread or post it there otherwise.
     */
    private static class BottomTabIconLoadCallback implements TabInfo.TabIconLoadCallback {

        private WeakReference<TabView> tabViewRef;
        private TabInfo tabInfo;

        BottomTabIconLoadCallback(TabView tabView, TabInfo tabInfo) {
            this.tabViewRef = new WeakReference<>(tabView);
            this.tabInfo = tabInfo;
        }

        @Override
        public void onLoadFailed(Drawable defaultTabIcon) {
            Runnable updateTask = () -> {
                TabView tabView = tabViewRef.get();
                if (tabView != null) {
                    tabView.mIconView.setImageDrawable(tabInfo.getDefaultTabIconDrawble());
                }
            };
            if (Util.isOnMainThread()) {
                updateTask.run();
            } else {
                // Ensure UI operation is called from main thread
                MarketApp.runOnMainThread(updateTask);
            }
        }

        @Override
        public void onTabIconLoaded(Drawable drawable) {
            Runnable updateTask = () -> {
                TabView tabView = tabViewRef.get();
                if (tabView != null) {
                    tabView.mIconView.setImageDrawable(drawable);
                }
            };
            if (Util.isOnMainThread()) {
                updateTask.run();
            } else {
                // Ensure UI operation is called from main thread
                MarketApp.runOnMainThread(updateTask);
            }
        }
    }

}
