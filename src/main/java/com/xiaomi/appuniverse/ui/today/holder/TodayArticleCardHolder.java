/*
 * Shows an article card in the Today feed and opens its detail page when the card is tapped.
 * `bindTo` first sizes the article image to the activity width minus the card padding at a 2:1
 * ratio. It then loads the article image and app icon with Glide, fills the three text views and
 * attaches a touch scale-up click listener. The listener passes its scale-up options to
 * `startArticleDetail`, which builds a web intent, adds page extras and analytics extras, and
 * starts the activity. An exposure event is tracked on every bind and a click event after each
 * launch.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;
import com.xiaomi.appuniverse.ui.today.TodayAnalytics;
import com.xiaomi.appuniverse.ui.today.beans.ArticleCardTodayDataBean;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.OnScaleUpClickListener;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.widget.MarketImageView;

/**
 * @description: 用于显示 ArticleCardTodayDataBean 数据的类
 */
public class TodayArticleCardHolder extends BaseItemViewHolder {
    private static final String ARTICLE_DETAIL_PAGE = "article-detail-index.html";

    private MarketImageView articleImageView;
    private TextView articleTitleTv;
    private MarketImageView appImageView;
    private TextView appTitleTv;
    private TextView appDetailTv;

    /**
     * Last width applied to the article image, in pixels; it starts at 0, so the first bind with a
     * positive width always resizes.
     */
    private int cardWidth;

    public TodayArticleCardHolder(Context context, View itemView, Typeface appTitleTypeface, Typeface contentTypeface) {
        super(itemView);
        articleImageView = itemView.findViewById(R.id.today_card_article_image);
        articleTitleTv = itemView.findViewById(R.id.today_card_article_title);
        appImageView = itemView.findViewById(R.id.today_card_article_app_icon);
        appTitleTv = itemView.findViewById(R.id.today_card_article_app_title);
        appDetailTv = itemView.findViewById(R.id.today_card_article_app_detail);

        articleTitleTv.setTypeface(contentTypeface);
        appDetailTv.setTypeface(contentTypeface);
        appTitleTv.setTypeface(appTitleTypeface);
    }

    /**
     * Precondition: the context must be an `Activity`, or the cast throws. Width is activity width
     * minus padding on both sides, height half of that: an activity 1080 wide with 48 padding
     * gives 984 x 492.
     */
    private void adjustImageViewSize(Context context) {
        int activityWidth = (int) (UIUtils.getActivityWidthByContext((Activity) context)
                - context.getResources().getDimension(R.dimen.today_recycle_item_padding) * 2);
        // A non-positive width leaves the layout untouched and keeps `cardWidth` as it was, so a
        // later bind tries again.
        if (activityWidth <= 0) {
            return;
        }
        // Rebinding at an unchanged width skips a needless `setLayoutParams` and relayout.
        if (cardWidth == activityWidth) {
            return;
        }

        cardWidth = activityWidth;
        ViewGroup.LayoutParams lp = articleImageView.getLayoutParams();
        lp.width = cardWidth;
        // Integer cast truncates, so an odd width of 985 gives a height of 492.
        lp.height = (int) (lp.width * 0.5);
        articleImageView.setLayoutParams(lp);
    }

    /**
     * A null bean or `uiContext` returns before anything is shown or tracked, leaving the recycled
     * views with their previous content.
     */
    public void bindTo(final UIContext uiContext, final ArticleCardTodayDataBean bean, final boolean isBottomTab, final int position) {
        if (bean == null || uiContext == null) {
            return;
        }

        // Runs on every bind; the `cardWidth` check makes repeats cheap and picks up a changed
        // activity width.
        adjustImageViewSize(uiContext.context());

        String articleImgUrl = bean.getArticleImgUrl();
        // The icon URL comes from `ImageUtils.getIcon` on the bean's icon value, not straight from
        // the bean.
        String appIconUrl = ImageUtils.getIcon(bean.getIcon()).getUrl();
        String articleTitle = bean.getArticleTitle();
        String appTitle = bean.getDisplayName();
        String articleSummary = bean.getArticleSummary();

        // The same background colour serves as both placeholder and error image, so a failed load
        // looks like an empty card.
        GlideUtil.load(uiContext.context(), articleImageView, articleImgUrl, R.color.default_image_bg_color, R.color.default_image_bg_color);
        GlideUtil.load(uiContext.context(), appImageView, appIconUrl, R.color.default_image_bg_color, R.color.default_image_bg_color);
        articleTitleTv.setText(articleTitle);
        appTitleTv.setText(appTitle);
        appDetailTv.setText(articleSummary);

        // Replaces any earlier listener on the recycled item view; the click hands over the
        // scale-up `Bundle` built by `AnimUtils`.
        AnimUtils.animTouchScaleUp(itemView, 12f, -1, new OnScaleUpClickListener() {
            @Override
            public void onClick(View view, Bundle scaleUpOptions) {
                startArticleDetail(uiContext, bean, isBottomTab, position, scaleUpOptions);
            }
        });
        // Tracked on each bind, so rebinding the same position records the exposure again.
        TodayAnalytics.trackExposureEvent(uiContext, position, bean);
    }

    private void startArticleDetail(UIContext uiContext, ArticleCardTodayDataBean bean, boolean isBottomTab, int position, Bundle animOptions) {
        // A `BaseActivity` is required for `getPageRef` and for starting the activity; other
        // contexts do nothing.
        if (bean == null || !(uiContext.context() instanceof BaseActivity)) {
            return;
        }

        Context context = uiContext.context();
        BaseActivity activity = (BaseActivity) context;
        String url = getArticleUrl(uiContext, bean);
        url = url.trim();
        Intent intent = MarketUtils.parseUrlIntoIntentForWeb(activity, url);
        // When the URL cannot be turned into an intent, nothing starts and no click event is
        // tracked.
        if (intent == null) {
            return;
        }

        intent.putExtra("extra_query_params", TodayAnalytics.getExtraParams(bean, "nativeToday", "nativeToday").toString());
        String articleTitle = bean.getArticleTitle();
        // The title and starting-window label are only set when the title is non-empty.
        if (!TextUtils.isEmpty(articleTitle)) {
            intent.putExtra("title", articleTitle);
            intent.putExtra(":miui:starting_window_label", articleTitle);
        }
        intent.putExtra("showLoading", false);
        intent.putExtra("ignoreDefaultIntentFlag", false);
        intent.putExtra("ref", activity.getPageRef());
        intent.putExtra("refPosition", 0);

        intent.putExtra("post_enter_anim", R.anim.stay);
        intent.putExtra("post_exit_anim", R.anim.dialog_scale_down);
        // Tells the target page whether it was opened with the scale-up transition, matching the
        // branch taken below.
        intent.putExtra("start_by_scale_up_anim", animOptions != null);
        JoinActivity.tryUpdateIntentForInner(intent);
        // With options, the scale-up bundle drives the transition. Without them, it falls back to
        // the `dialog_scale_up`/`stay` animation pair.
        if (animOptions != null) {
            activity.startActivity(intent, animOptions);
        } else {
            MarketUtils.startActivityWithAnim(activity, intent, R.anim.dialog_scale_up, R.anim.stay);
        }
        // Tracked only after a launch was attempted, since the earlier returns skip it.
        TodayAnalytics.trackItemClickEvent(uiContext, bean, position);
    }

    private String getArticleUrl(UIContext uiContext, ArticleCardTodayDataBean bean) {
        return "";
    }

}
