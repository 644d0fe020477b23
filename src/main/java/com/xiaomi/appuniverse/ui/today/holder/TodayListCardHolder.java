/*
 * Shows a list card in the Today feed: a banner background, coloured titles and a nested list of
 * apps, each shown as a `TodayInstallAppView`. `bindTo` styles the header from the bean's colour
 * string and clears the container. When the bean has apps, it adds a new `RecyclerView`, vertical
 * for style 1 and horizontal otherwise, backed by `ItemAppListAdapter`. Tapping the card runs
 * `startTopicDetail`, which opens the bean's view URL as a web page with a fixed animation.
 * Tapping an app row opens that app's detail page through `ItemAppListAdapter`.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.ui.OnThrottleClickListener;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;
import com.xiaomi.appuniverse.ui.today.TodayAnalytics;
import com.xiaomi.appuniverse.ui.today.TodayInstallAppView;
import com.xiaomi.appuniverse.ui.today.beans.TodayAppData;
import com.xiaomi.appuniverse.ui.today.beans.TodayListDataBean;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.widget.MarketImageView;

import java.util.List;

/**
 * @description: 用于显示 TodayListDataBean 数据的类
 */
public class TodayListCardHolder extends BaseItemViewHolder {
    private MarketImageView bgImageView;
    private TextView cardThemeTitle;
    private TextView cardTitle;
    private TextView cardMore;
    private AppCompatImageView moreIconView;
    private FrameLayout cardItemContainer;

    /**
     * Used to build the nested `RecyclerView` and its layout managers on each bind.
     */
    private Context context;

    public TodayListCardHolder(Context context, View itemView, Typeface cardThemeTypeface, Typeface cardTitleTypeface) {
        super(itemView);
        this.context = context;
        bgImageView = itemView.findViewById(R.id.today_card_image_view);
        cardThemeTitle = itemView.findViewById(R.id.today_card_hlist_theme);
        cardTitle = itemView.findViewById(R.id.today_card_hlist_title);
        cardMore = itemView.findViewById(R.id.today_card_hlist_more);
        moreIconView = itemView.findViewById(R.id.today_card_hlist_more_icon);
        cardItemContainer = itemView.findViewById(R.id.today_card_hlist_container);

        cardThemeTitle.setTypeface(cardThemeTypeface);
        cardTitle.setTypeface(cardThemeTypeface);
    }

    /**
     * Maps an empty or null URL to "" and trims the rest.
     */
    private String getTopicUrl(UIContext uiContext, String urlInfo, TodayListDataBean bean) {
        if (TextUtils.isEmpty(urlInfo)) {
            return "";
        }
        return urlInfo.trim();
    }

    /**
     * Has no scale-up options, unlike the other cards, so it always starts with the
     * `dialog_scale_up`/`stay` animation pair.
     */
    private void startTopicDetail(UIContext uiContext, TodayListDataBean bean, boolean isBottomTab, int position) {
        if (bean == null || !(uiContext.context() instanceof BaseActivity)) {
            return;
        }

        Context context = uiContext.context();
        BaseActivity activity = (BaseActivity) context;
        String url = getTopicUrl(uiContext, bean.getViewUrl(), bean);
        url = url.trim();
        Intent intent = MarketUtils.parseUrlIntoIntentForWeb(activity, url);
        // If no intent can be built from the URL, nothing starts and no click is tracked.
        if (intent == null) {
            return;
        }
        intent.putExtra("extra_query_params", TodayAnalytics.getExtraParams(bean, "nativeToday", "nativeToday").toString());
        String title = bean.getTitle();
        if(!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
            intent.putExtra(":miui:starting_window_label", title);
        }
        intent.putExtra("showLoading", false);
        intent.putExtra("ignoreDefaultIntentFlag", false);
        intent.putExtra("ref", activity.getPageRef());
        intent.putExtra("refPosition", 0);

        intent.putExtra("post_enter_anim", R.anim.stay);
        intent.putExtra("post_exit_anim", R.anim.dialog_scale_down);
        JoinActivity.tryUpdateIntentForInner(intent);
        MarketUtils.startActivityWithAnim(activity, intent, R.anim.dialog_scale_up, R.anim.stay);
        TodayAnalytics.trackItemClickEvent(uiContext, bean, position);
    }

    public void bindTo(final UIContext uiContext, final TodayListDataBean bean, final boolean isBottomTab, final int position) {
        if (bean == null || uiContext == null) {
            return;
        }
        List<AppJsonInfo> appJsonInfos = bean.getListApp();
        // Without a banner path no load is started, and the background image view is left as it
        // was.
        if (!TextUtils.isEmpty(bean.getBannerV3())) {
            String url = bean.getDataHost() + bean.getBannerV3();
            GlideUtil.load(uiContext.context(), bgImageView, url, R.color.default_image_bg_color, R.color.default_image_bg_color);
        }
        // One colour string sets the title, theme and "more" text together; the arrow icon is
        // white for a white colour and gray otherwise. An empty string leaves all colours
        // unchanged.
        String titleColor = bean.getTitleColor();
        if (!TextUtils.isEmpty(titleColor)) {
            int titleColorInt = ColorUtils.stringToColorInt(titleColor);
            cardTitle.setTextColor(titleColorInt);
            cardThemeTitle.setTextColor(titleColorInt);
            cardMore.setTextColor(titleColorInt);
            if (ColorUtils.isWhiteColor(titleColor)) {
                moreIconView.setImageResource(R.drawable.today_right_white);
            } else {
                moreIconView.setImageResource(R.drawable.today_right_gray);
            }
        }

        cardThemeTitle.setText(bean.getSubTitle());
        cardTitle.setText(bean.getTitle());

        int todayStyle = bean.getTodayStyle();
        // The container is cleared first, so rebinding replaces the old list instead of stacking
        // a second one, and a card without apps shows none.
        cardItemContainer.removeAllViews();
        // A new `RecyclerView` and adapter are created on every bind that has apps.
        if (appJsonInfos != null && appJsonInfos.size() > 0) {
            RecyclerView recyclerView = new RecyclerView(context);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            recyclerView.setLayoutParams(lp);
            // style 1 lists the apps vertically, any other style horizontally
            if (todayStyle == 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                recyclerView.setAdapter(new ItemAppListAdapter(uiContext, bean, position,ItemAppListAdapter.TYPE_V_ITEM));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                recyclerView.setAdapter(new ItemAppListAdapter(uiContext, bean, position, ItemAppListAdapter.TYPE_H_ITEM));
            }
            // With nested scrolling off, the inner list does not take part in the outer feed's
            // scrolling.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setFocusableInTouchMode(false);
            cardItemContainer.addView(recyclerView);
        }

        // The card click only proceeds when `checkPerformClickEnable()` allows it, which guards
        // against rapid repeated taps.
        itemView.setOnClickListener(new OnThrottleClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPerformClickEnable()) {
                    startTopicDetail(uiContext, bean, isBottomTab, position);
                }
            }
        });
        // Tracked on each bind, so rebinding the same position records the exposure again.
        TodayAnalytics.trackExposureEvent(uiContext, position, bean);
    }

    /**
     * Feeds the nested app list; each row is a `TodayInstallAppView` rebound to one app of the
     * card's bean.
     */
    private static class ItemAppListAdapter extends RecyclerView.Adapter<ItemAppListAdapter.ViewHolder> {
        public final static int TYPE_V_ITEM = 1;
        public final static int TYPE_H_ITEM = 2;
        private UIContext uiContext;
        private List<AppJsonInfo> appList;
        private TodayListDataBean bean;
        /**
         * Position of the whole card in the outer feed, used for the rows' tracking data; it
         * differs from the row index.
         */
        private int pos;
        private int type;

        public ItemAppListAdapter(UIContext uiContext, TodayListDataBean bean, int pos, int type) {
            this.uiContext = uiContext;
            this.bean = bean;
            this.pos = pos;
            this.type = type;
            // The list is read from the bean once, when the adapter is built, so row count and
            // contents follow that list.
            this.appList = bean.getListApp();
        }

        /**
         * The referrer carries the row index within this card, not the card's feed position.
         */
        private void startAppDetailInner(String packageName, int position) {
            RefInfo ref = new RefInfo("nativeToday", position);
            MarketUtils.startAppDetailActivity(uiContext.context(), packageName, ref);
        }

        @Override
        public int getItemCount() {
            // A null app list gives an empty adapter.
            return appList == null ? 0 : appList.size();
        }

        @Override
        public ItemAppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than `TYPE_H_ITEM` inflates the vertical row layout.
            return type == TYPE_H_ITEM ?
                    new ViewHolder(LayoutInflater.from(uiContext.context()).inflate(R.layout.today_app_h_item_layout, parent, false)) :
                    new ViewHolder(LayoutInflater.from(uiContext.context()).inflate(R.layout.today_app_v_item_layout, parent, false));
        }

        /**
         * The casts require the root view of both row layouts to be a `TodayInstallAppView`.
         */
        @Override
        public void onBindViewHolder(ItemAppListAdapter.ViewHolder holder, int position) {
            ((TodayInstallAppView)holder.itemView).setTrackExposureAndClick(true);
            ((TodayInstallAppView)holder.itemView).rebind(bean,
                    new TodayAppData(uiContext, appList.get(position), "nativePageToday", bean, pos));

            // A new throttled listener is set on each bind, so a recycled row opens the app it is
            // currently showing.
            holder.itemView.setOnClickListener(new OnThrottleClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkPerformClickEnable()) {
                        // Uses the row index captured at bind time to pick the package and to fill
                        // the referrer.
                        startAppDetailInner(appList.get(position).getPackageName(), position);
                    }
                }
            });
        }

        /**
         * All rows in one adapter share the single type chosen when the adapter was built.
         */
        @Override
        public int getItemViewType(int position) {
            return type;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
