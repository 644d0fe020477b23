/*
 * Shows a titled, collapsible list of up to four recommended apps related to one installed app,
 * with a close button. rebind is the entry point: it checks a setting, stores the ref info, looks
 * up the app's detail info through LocalAppManager, registers an update listener that refreshes
 * the title on the main thread, and hands the recommendations to setExpand, which decides
 * visibility and rebuilds the item views. The expand animation needs a measure pass first, so a
 * request made before measuring is parked in isExpandAnimPending and resumed from onMeasure. The
 * close button collapses the group, turns the setting off, logs an analytics event and tells the
 * listener.
 */
package com.xiaomi.appuniverse.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.RecommendVerticalAppItem;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelatedRecommendGroup extends LinearLayout {
    public static final String AD_CLOSE = "ad_close";
    public static final int EXPAND_ANIMATION_DURATION = 300;
    /**
     * Acts as both lower and upper bound in setExpand: with 5 recommendations the first 4 are
     * shown, with 3 the group is hidden.
     */
    private static final int MAX_RECOMMEND_APP_NUM = 4;
    private static final String TAG = "RelatedRecommendGroup";
    private AppInfo mAppInfo;
    private OnCloseButtonClickListener mCloseClickListener;
    protected Context mContext;
    private LinearLayout mList;
    protected LayoutInflater mInflater;
    private List<RecommendVerticalAppItem> mListItems = new ArrayList<>();
    private RefInfo mRefInfo;
    private ImageView mClose;
    private TextView mTitle;
    private boolean mIsExpanded = false;
    /**
     * -1 means no measure pass has happened yet, which makes startExpandAnimation defer until
     * onMeasure stores real specs.
     */
    private int widthMeasureSpec = -1;
    private int heightMeasureSpec = -1;
    private boolean isExpandAnimPending = false;
    /**
     * Copied onto each item as it is added, so a change affects only items created afterwards.
     */
    private boolean ignoreDetachedFromWindow;
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        public void onContentUpdate(final AppInfo info) {
            // Only updates for the bound package refresh the title, and the refresh is posted to
            // the main thread.
            if (mAppInfo != null && info != null &&
                    TextUtils.equals(mAppInfo.packageName, info.packageName)) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        updateViewContent(info, null);
                    }
                });
            }
        }

        public void onStatusUpdate(AppInfo info) {
        }
    };

    public interface OnCloseButtonClickListener {
        void onClick(int position);
    }

    public RelatedRecommendGroup(Context context) {
        super(context);
    }

    /**
     * Sets mContext and mInflater, which addItem, getAnalyticParams and the close handler use;
     * mContext is cast to UIContext there.
     */
    public RelatedRecommendGroup(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Inflates an item without attaching it so it can be configured first, then adds it to both
     * the view list and mListItems in the same order. The recommendation is tagged on the view and
     * stamped with the page ref, the ref position as a string, its index and every extra ref
     * parameter, so the item's exposure and click tracking carry them; mRefInfo must already be
     * set by rebind.
     */
    private void addItem(RecommendAppInfo app, int index) {
        RecommendVerticalAppItem item = (RecommendVerticalAppItem) mInflater
                .inflate(R.layout.recommend_related_item, this.mList, false);
        item.setTag(app);
        app.init((UIContext) mContext).setRef(mRefInfo.getRef())
                .setPos(String.valueOf(mRefInfo.getRefPosition())).setIndex(index);

        for (Map.Entry<String, String> param : mRefInfo.getExtraParams().entrySet()) {
            app.addParam(param.getKey(), param.getValue());
        }

        item.setTrackExposureAndClick(true);
        item.rebind(app);
        item.setIgnoreDetachedFromWindow(ignoreDetachedFromWindow);
        this.mList.addView(item);
        this.mListItems.add(item);
    }

    private void cancelExpandAnimation() {
        clearAnimation();
    }

    private AnalyticParams getAnalyticParams() {
        UIContext uiContext = (UIContext) this.mContext;
        AppInfo appInfo = getAppInfo();
        AnalyticParams params = AnalyticParams.commonParams();
        // appId and pn are added only when an app is bound; sourcePackage, pageRef and pageTag are
        // always added.
        if (appInfo != null) {
            params = params.add("appId", appInfo.appId).add("pn", appInfo.packageName);
        }
        return params.add("sourcePackage", uiContext.getSourcePackage())
                .add("pageRef", this.mRefInfo.getRef()).add("pageTag", TAG);
    }

    /**
     * Hides the group when every recommendation is installed, which also covers an empty list (0
     * installed equals 0 given), or when fewer than MAX_RECOMMEND_APP_NUM are given. Otherwise it
     * rebuilds the items from the first four and animates only if needAnim is set and the group
     * was collapsed before. mIsExpanded records the requested state after the all-installed
     * override, not whether items were shown.
     */
    private void setExpand(boolean isExpanded, boolean needAnim, List<RecommendAppInfo> recommendApps) {
        List<RecommendAppInfo> installedApps = new ArrayList<>();
        for (RecommendAppInfo recommendAppInfo : recommendApps) {
            if (LocalAppManager.getManager().isInstalled(recommendAppInfo.getAppInfo().packageName,
                    true)) {
                installedApps.add(recommendAppInfo);
            }
        }
        if (installedApps.size() == recommendApps.size()) {
            Log.i(TAG, "setExpand false because the recommendApps are all installed");
            isExpanded = false;
        }
        if (isExpanded && !CollectionUtils.isEmpty(recommendApps) && recommendApps.size() >= MAX_RECOMMEND_APP_NUM) {
            setVisibility(VISIBLE);
            unbindListItems();
            int index = 0;
            while (index < recommendApps.size() && index < MAX_RECOMMEND_APP_NUM) {
                addItem(recommendApps.get(index), index);
                index++;
            }
            if (needAnim && !this.mIsExpanded) {
                startExpandAnimation();
            }
        } else {
            setVisibility(GONE);
            unbindListItems();
        }
        this.mIsExpanded = isExpanded;
    }

    /**
     * Grows the group's own height from 0 to its measured height over EXPAND_ANIMATION_DURATION ms
     * with deceleration; before the first measure pass it only marks the request pending and
     * invalidates.
     */
    private void startExpandAnimation() {
        if (this.widthMeasureSpec == -1 || this.heightMeasureSpec == -1) {
            this.isExpandAnimPending = true;
            invalidate();
            return;
        }
        this.isExpandAnimPending = false;
        int distance = getMeasuredHeight();
        // Pins the inner list at its full measured height so its items keep their layout while the
        // parent grows around them.
        this.mList.getLayoutParams().height = this.mList.getMeasuredHeight();
        ValueAnimator expandAnim = ValueAnimator.ofInt(0, distance);
        expandAnim.setTarget(this);
        expandAnim.setDuration(RelatedRecommendGroup.EXPAND_ANIMATION_DURATION);
        expandAnim.setInterpolator(new DecelerateInterpolator());
        expandAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // After the last frame the group's height stays at its final measured value.
                getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        expandAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                // The list is released from its pinned height on both end and cancel.
                mList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        expandAnim.start();
    }

    /**
     * Each item is unbound before the views are removed; the list height is reset to WRAP_CONTENT
     * in case an animation left it pinned.
     */
    private void unbindListItems() {
        for (RecommendVerticalAppItem item : this.mListItems) {
            item.unbind();
        }
        this.mListItems.clear();
        this.mList.removeAllViews();
        this.mList.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public AppInfo getAppInfo() {
        return this.mAppInfo;
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this);
        this.mTitle = (TextView) findViewById(R.id.recommend_my_title);
        this.mClose = (ImageView) findViewById(R.id.recommend_my_close);
        this.mList = (LinearLayout) findViewById(R.id.recommend_my_list);
        // An empty list makes setExpand hide the group, and turning the setting off makes later
        // rebind calls return at once.
        this.mClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setExpand(false, false, new ArrayList<>());
                SettingsUtils.setShowUpdateAppRelatedRecommend(false);
                MarketApp.showToast(mContext, R.string.update_item_x_toast, Toast.LENGTH_SHORT);
                AnalyticParams params = getAnalyticParams();
                params.addExt("adClickClose", AD_CLOSE);
                AnalyticsUtils.trackEvent("CLICK", mRefInfo.getRef(), params);
                if (mCloseClickListener != null) {
                    mCloseClickListener.onClick((int) mRefInfo.getRefPosition());
                }
            }
        });
    }

    public void onMeasure(int width, int height) {
        super.onMeasure(width, height);
        // Specs are stored only while an expansion is pending; once stored they stay, so later
        // expansions start immediately.
        if (this.isExpandAnimPending) {
            this.heightMeasureSpec = height;
            this.widthMeasureSpec = width;
            startExpandAnimation();
        }
    }

    /**
     * appInfo must be non-null. A full reset happens when no app is bound yet, the package
     * changed, or there is nothing to show (empty list or the config flag off), and then the list
     * appears without animation. The same package with something to show only refreshes title and
     * items, animating open if the earlier call left mIsExpanded false.
     */
    public void rebind(LocalAppInfo appInfo, List<RecommendAppInfo> recommendApps, RefInfo refInfo) {
        if (!SettingsUtils.shouldShowUpdateAppRelatedRecommend()) {
            return;
        }
        this.mRefInfo = refInfo;
        if (recommendApps == null) {
            recommendApps = new ArrayList<>();
        }

        boolean shouldShow = !recommendApps.isEmpty() && ClientConfig.get().showRelatedRecommendGroup;
        if (this.mAppInfo == null || !this.mAppInfo.packageName.equals(appInfo.packageName) || !shouldShow) {
            unbind();
            this.mIsExpanded = shouldShow;
            this.mAppInfo = LocalAppManager.getManager().getDetailAppInfo(appInfo.packageName);
            // The detail info may be null; then no listener is registered and the title is not
            // updated, but setExpand still runs.
            if (this.mAppInfo != null) {
                this.mAppInfo.addUpdateListener(this.mUpdateListener, true);
                updateViewContent(this.mAppInfo, recommendApps);
            }
            setExpand(this.mIsExpanded, false, recommendApps);
            return;
        }

        updateViewContent(this.mAppInfo, recommendApps);
        setExpand(true, true, recommendApps);
    }

    public void setCloseClickListener(OnCloseButtonClickListener closeClickListener) {
        this.mCloseClickListener = closeClickListener;
    }

    public void setIgnoreDetachedFromWindow(boolean ignored) {
        this.ignoreDetachedFromWindow = ignored;
    }

    public void unbind() {
        if (this.mAppInfo != null) {
            this.mAppInfo.removeUpdateListener(this.mUpdateListener);
        }
        cancelExpandAnimation();
        unbindListItems();
    }

    protected void updateViewContent(AppInfo appInfo, List<RecommendAppInfo> recommendApps) {
        // Returns early for null recommendations with exactly one list item, or when the app has
        // no appId.
        if (recommendApps == null && this.mListItems.size() == 1) {
            return;
        }
        if (TextUtils.isEmpty(appInfo.appId)) {
            return;
        }

        // The title resource is split on the marker and the display name, in square brackets, is
        // placed between the first two pieces.
        String[] titleStrings = getResources().getText(R.string.relate_apps_update).toString().split("%1%s");
        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(titleStrings[0] + "[" + appInfo.displayName + "]" + titleStrings[1]);
        this.mTitle.setText(spannableStringBuilder);
    }
}
