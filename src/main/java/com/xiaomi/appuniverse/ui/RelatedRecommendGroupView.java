/*
 * An expandable card listing apps related to one local app. rebind either switches to a new app or
 * refreshes the current one. Switching drops the old update listener, looks up the app's detail
 * info, registers a listener and expands without animation. Refreshing may animate. Expanding
 * rebuilds one row per recommendation. The animation waits until onMeasure has recorded measure
 * specs, and content updates from the app's listener redraw the title on the main thread.
 */
package com.xiaomi.appuniverse.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelatedRecommendGroupView extends LinearLayout {

    public static final int EXPAND_ANIMATION_DURATION = 300;

    private AppInfo mAppInfo;
    protected Context mContext;
    /**
     * Records whether the card was last expanded, so a later expand with animation does not replay
     * the animation while already open.
     */
    private boolean mIsExpanded = false;
    protected LayoutInflater mInflater;
    /**
     * The rows currently in mList. unbindListItems unbinds and removes them together.
     */
    private List<CommonAppItem> mListItems = new ArrayList<CommonAppItem>();
    private LinearLayout mList;
    private RefInfo mRefInfo;
    private TextView mTitle;
    /**
     * Set when an expand animation is requested before the view has been measured. Both measure
     * specs start at -1 to mean not yet measured.
     */
    private boolean isExpandAnimPending = false;
    private int widthMeasureSpec = -1;
    private int heightMeasureSpec = -1;

    /**
     * Reacts only to updates for the package shown. It posts to the main thread because it touches
     * views. The null list it passes leaves the title unchanged when exactly one row is shown.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        public void onContentUpdate(final AppInfo newAppInfo) {
            if (mAppInfo != null && newAppInfo != null && TextUtils.equals(mAppInfo.packageName, newAppInfo.packageName)) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        updateViewContent(newAppInfo, null);
                    }
                });
            }
        }

        public void onStatusUpdate(AppInfo appInfo) {
        }
    };

    public RelatedRecommendGroupView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
    }

    /**
     * Inflated against mList for its layout params and attached by hand. mContext must be a
     * UIContext. The row's AppInfo gets the ref, the ref position as a string, its index and every
     * extra parameter from mRefInfo, so rebind must set mRefInfo first.
     */
    private void addItem(RecommendAppInfo appInfo, int index) {
        CommonAppItem item = (CommonAppItem) this.mInflater.inflate(R.layout.related_recommend_expanded_item, this.mList, false);
        item.setBackgroundResource(R.drawable.card_secondary_item_bg);
        item.setTag(appInfo);
        appInfo.init((UIContext) mContext).setRef(mRefInfo.getRef()).setPos(String.valueOf(this.mRefInfo.getRefPosition())).setIndex(index);
        for (Map.Entry<String, String> entry : mRefInfo.getExtraParams().entrySet()) {
            appInfo.addParam((String) entry.getKey(), (String) entry.getValue());
        }
        item.setTrackExposureAndClick(true);
        item.rebind(appInfo);
        this.mList.addView(item);
        this.mListItems.add(item);
    }

    private void cancelExpandAnimation() {
        this.clearAnimation();
    }

    /**
     * Collapsing, or an empty list, hides the card and removes its rows. Expanding rebuilds every
     * row from the list and animates only if requested and the card was collapsed. mIsExpanded
     * takes the requested flag even when an empty list forced the card hidden.
     */
    private void setExpand(boolean expand, boolean isWithAnim, List<RecommendAppInfo> list) {
        if (!expand || CollectionUtils.isEmpty(list)) {
            this.setVisibility(View.GONE);
            this.unbindListItems();
        } else {
            this.setVisibility(View.VISIBLE);
            this.unbindListItems();
            for (int i = 0; i < list.size(); ++i) {
                this.addItem(list.get(i), i);
            }
            if (isWithAnim && !this.mIsExpanded) {
                startExpandAnimation();
            }
        }
        this.mIsExpanded = expand;
    }

    /**
     * Without recorded specs it marks the animation pending and invalidates, so onMeasure can
     * start it later. Otherwise it pins mList to its measured height, so rows don't reflow, and
     * grows this view from 0 to its measured height over 300 ms. For example, a 480 px card steps
     * from 0 up to 480. On end or cancel both heights go back to WRAP_CONTENT.
     */
    private void startExpandAnimation() {
        if (this.widthMeasureSpec == -1 || this.heightMeasureSpec == -1) {
            this.isExpandAnimPending = true;
            this.invalidate();
        } else {
            this.isExpandAnimPending = false;
            final int realHeight = this.getMeasuredHeight();
            this.mList.getLayoutParams().height = this.mList.getMeasuredHeight();
            ValueAnimator doScrollAnim = ValueAnimator.ofInt(new int[]{0, realHeight});
            doScrollAnim.setTarget(this);
            doScrollAnim.setDuration(300);
            doScrollAnim.setInterpolator(new DecelerateInterpolator());
            doScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    getLayoutParams().height = ((Integer) animation.getAnimatedValue()).intValue();
                    requestLayout();
                }
            });
            doScrollAnim.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animation) {
                }

                public void onAnimationEnd(Animator animation) {
                    mList.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    requestLayout();
                }

                public void onAnimationCancel(Animator animation) {
                    mList.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    requestLayout();
                }

                public void onAnimationRepeat(Animator animation) {
                }
            });
            doScrollAnim.start();
        }
    }

    /**
     * Heights go back to WRAP_CONTENT, in case an animation pinned mList to a fixed height.
     */
    private void unbindListItems() {
        for (CommonAppItem item : this.mListItems) {
            item.unbind();
        }
        this.mListItems.clear();
        this.mList.removeAllViews();
        this.mList.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    }

    public AppInfo getAppInfo() {
        return this.mAppInfo;
    }

    /**
     * An empty click listener makes the card clickable, so taps on it are consumed rather than
     * passed to the views behind it.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this);
        this.mTitle = (TextView) this.findViewById(R.id.recommend_title);
        this.mList = (LinearLayout) this.findViewById(R.id.recommend_list);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });
    }

    /**
     * Specs are recorded only while an animation is pending. It then retries, and now has
     * measurements to animate from.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.isExpandAnimPending) {
            this.heightMeasureSpec = heightMeasureSpec;
            this.widthMeasureSpec = widthMeasureSpec;
            startExpandAnimation();
        }
    }

    /**
     * A null list becomes empty, which collapses the card. On a first bind or a different package,
     * mIsExpanded is preset to the target state, so that expansion never animates. For the same
     * package, the title is refreshed and the card animates open only if it was collapsed before.
     * localAppInfo must not be null.
     */
    public void rebind(LocalAppInfo localAppInfo, List<RecommendAppInfo> list, RefInfo refInfo) {
        this.mRefInfo = refInfo;
        if (list == null) {
            list = new ArrayList<RecommendAppInfo>();
        }
        boolean expand = !list.isEmpty();
        if (this.mAppInfo == null || !this.mAppInfo.packageName.equals(localAppInfo.packageName)) {
            this.unbind();
            this.mIsExpanded = expand;
            this.mAppInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
            if (this.mAppInfo != null) {
                this.mAppInfo.addUpdateListener(this.mUpdateListener, true);
                this.updateViewContent(this.mAppInfo, list);
            }
            this.setExpand(this.mIsExpanded, false, list);
            return;
        }
        this.updateViewContent(this.mAppInfo, list);
        this.setExpand(expand, true, list);
    }

    public void unbind() {
        if (this.mAppInfo != null) {
            this.mAppInfo.removeUpdateListener(this.mUpdateListener);
        }
        this.cancelExpandAnimation();
        this.unbindListItems();
    }

    /**
     * With a null list and exactly one item, nothing changes. A single recommendation with an
     * intro word uses that as the title. Otherwise an app id is needed, and the resource text is
     * split at "%1%s" with the app name colored in between. The text must contain the placeholder
     * with text after it, since strArray[1] is read.
     */
    protected void updateViewContent(AppInfo appInfo, List<RecommendAppInfo> list) {
        if (list != null || this.mListItems.size() != 1) {
            if (list != null && list.size() == 1) {
                AppInfo realApp = list.get(0).getAppInfo();
                if (realApp != null && !TextUtils.isEmpty(realApp.introWord)) {
                    this.mTitle.setText(realApp.introWord);
                    return;
                }
            }
            if (TextUtils.isEmpty(appInfo.appId)) {
                return;
            }

            // For a text such as "Related to %1%s apps", the split gives "Related to " and "
            // apps". With the name "Notes", the colored span then covers characters 11 to 16.
            String[] strArray = this.getResources().getText(R.string.relate_apps_update).toString().split("%1%s");
            SpannableStringBuilder text = new SpannableStringBuilder(strArray[0] + appInfo.displayName + strArray[1]);
            ForegroundColorSpan span = new ForegroundColorSpan(this.getResources().getColor(R.color.action_button_text_light_normal));
            text.setSpan(span, strArray[0].length(), strArray[0].length() + appInfo.displayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.mTitle.setText(text);
        }
    }
}
