/*
 * Shows a collection card in the Today feed: a large image sized to the card's own aspect ratio,
 * plus an optional install row for the first listed app. `bindTo` shows or hides `installAppView`
 * depending on whether the bean has apps. It then sizes and loads the image and attaches a
 * scale-up click listener that calls `startTopicDetail`. `startTopicDetail` turns the bean's view
 * URL into a web intent, adds title, referrer and animation extras, and starts it either with the
 * scale-up options or with a fallback animation. The id of the shown app, or -1, goes into the
 * exposure event.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;
import com.xiaomi.appuniverse.ui.today.TodayAnalytics;
import com.xiaomi.appuniverse.ui.today.TodayInstallAppView;
import com.xiaomi.appuniverse.ui.today.beans.CollectionCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayAppData;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.OnScaleUpClickListener;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.widget.MarketImageView;

import java.util.List;

/**
 * @description: 用于显示 CollectionCardTodayDataBean 数据的类
 */
public class TodayCollectionCardHolder extends BaseItemViewHolder {
    private MarketImageView imageView;
    private TodayInstallAppView installAppView;

    public TodayCollectionCardHolder(Context context, View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.today_card_image_view);
        installAppView = itemView.findViewById(R.id.today_app_info_view);
    }

    /**
     * Precondition: the context must be an `Activity` for the cast. The image fills the activity
     * width minus padding on both sides. Its height keeps the topic's aspect ratio: for a 750x1000
     * topic and a width of 984, the height is 1000 x 984/750 = 1312. Unlike the article card,
     * nothing is cached, so this runs in full on every bind.
     */
    private void adjustImageViewSize(Context context, int topicWidth, int topicHeight) {
        int activityWidth = (int) (UIUtils.getActivityWidthByContext((Activity) context)
                - context.getResources().getDimension(R.dimen.today_recycle_item_padding) * 2);
        int imgHeight;
        // A zero width or height from the bean falls back to a square image.
        if (topicWidth != 0 && topicHeight != 0) {
            imgHeight = (int) (topicHeight * (activityWidth * 1.0f / topicWidth));
        } else {
            imgHeight = activityWidth;
        }
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = activityWidth;
        lp.height = imgHeight;
        imageView.setLayoutParams(lp);
    }

    public void bindTo(final UIContext uiContext, final CollectionCardTodayDataBean bean, final boolean isBottomTab, final int position) {
        if (bean == null || uiContext == null) {
            return;
        }

        // Stays -1 when the card has no apps, so the exposure event carries no app id.
        int infoViewApp = -1;
        int topicHeight = bean.getHeight();
        List<AppJsonInfo> appJsonInfos = bean.getListApp();
        // Only the first app in the list is shown in the install row; any others are ignored here.
        if (appJsonInfos != null && appJsonInfos.size() > 0) {
            installAppView.setVisibility(View.VISIBLE);
            // Lets the install view track its own exposure and clicks.
            installAppView.setTrackExposureAndClick(true);

            AppJsonInfo data = appJsonInfos.get(0);
            installAppView.rebind(bean, new TodayAppData(uiContext, data, "nativePageToday", bean, position));
            infoViewApp = data.getAppId();
        } else {
            // Hidden rather than left alone, so a recycled holder does not show the previous
            // card's app.
            installAppView.setVisibility(View.GONE);
        }
        adjustImageViewSize(uiContext.context(), bean.getWidth(), topicHeight);
        // The image path is relative and is prefixed with the bean's data host by plain
        // concatenation.
        String url = bean.getDataHost() + bean.getImageUrl();
        GlideUtil.load(uiContext.context(), imageView, url, R.color.default_image_bg_color, R.color.default_image_bg_color);

        // Replaces any earlier listener on the recycled item view with one bound to this bean and
        // position.
        AnimUtils.animTouchScaleUp(itemView, 12, -1, new OnScaleUpClickListener() {
            @Override
            public void onClick(View view, Bundle scaleUpOptions) {
                startTopicDetail(uiContext, bean, isBottomTab, position, scaleUpOptions);
            }
        });
        TodayAnalytics.trackExposureEvent(uiContext, position, bean, infoViewApp);
    }

    /**
     * Maps an empty or null URL to "" and trims the rest.
     */
    private String getTopicUrl(UIContext uiContext, String urlInfo, CollectionCardTodayDataBean bean) {
        if (TextUtils.isEmpty(urlInfo)) {
            return "";
        }
        return urlInfo.trim();
    }

    private void startTopicDetail(UIContext uiContext, CollectionCardTodayDataBean bean, boolean isBottomTab, int position, Bundle animOptions) {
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
        // Tells the target whether the scale-up transition was used, matching the launch branch
        // below.
        intent.putExtra("start_by_scale_up_anim", animOptions != null);
        JoinActivity.tryUpdateIntentForInner(intent);
        if (animOptions != null) {
            activity.startActivity(intent, animOptions);
        } else {
            MarketUtils.startActivityWithAnim(activity, intent, R.anim.dialog_scale_up, R.anim.stay);
        }
        TodayAnalytics.trackItemClickEvent(uiContext, bean, position);
    }
}
