/*
 * Card that lists recently installed apps. onBindItem takes a ModelWrapper.UnActiveApp, keeps its
 * RefInfo, sets the title and calls updateData. updateData rebuilds the container with one
 * SecondaryAppListItem per non-null AppInfo and shows an unread hint where the install record is
 * not active. Tapping an item records the launch and an analytics click with a RefInfo built from
 * the card's ref plus the item's index, then starts the app. With TalkBack on, the list and title
 * are hidden once inflation finishes.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.applist.ModelWrapper;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.widget.SecondaryAppListItem;
import com.xiaomi.appuniverse.widget.SecondaryAppListView;

import java.util.List;

public class UnActiveAppListView extends SecondaryAppListView implements IItemView {
    private TextView mTitleView;
    /**
     * Cleared and refilled on every bind; item views are not reused between binds.
     */
    protected SecondaryContainer mSecondaryList;

    /**
     * Set in onBindItem. The click listener copies its ref and extra parameters into a fresh
     * RefInfo for each tap.
     */
    protected RefInfo mRefInfo;

    public UnActiveAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One listener shared by every item. It identifies the app through the clicked view's AppInfo
     * rather than a captured position.
     */
    protected OnClickListener mOnChildItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SecondaryAppListItem clickedView = (SecondaryAppListItem) v;
            AppInfo appInfo = ((SecondaryAppListItem) v).getAppInfo();
            // A tap on an item without an AppInfo, or whose package has no launch intent, does
            // nothing and records nothing.
            if (appInfo == null) {
                return;
            }
            final Intent intent = LocalAppManager.getManager().getLaunchIntent(appInfo.packageName);
            if (intent == null) {
                return;
            }
            // The index comes from the container's children. Null entries are skipped in
            // updateData, so it can differ from setItemPos. For example, with the list [A, null,
            // B], B has item position 2 but child index 1.
            int itemPos = ((ViewGroup)v.getParent()).indexOfChild(v);
            RefInfo refInfo = new RefInfo(mRefInfo.getRef(), itemPos);
            refInfo.addMultiParams(mRefInfo.getExtraParams());
            // These two keys are added after the card's extra parameters are copied, so they
            // override same-named entries.
            refInfo.addExtraParam("position", "unactiveAppListView");
            refInfo.addExtraParam("outerTraceId", appInfo.outerTraceId);
            AppActiveStatService.recordAppLaunch(appInfo.packageName, refInfo);
            AnalyticsUtils.trackEvent(
                    "COUNT_ONLY_CLICK",
                    refInfo.getRef(),
                    AnalyticParams.commonParams()
                            .addExt("type", "active")
                            .addAll(refInfo.getExtraParams())
                            .add("packageName", appInfo.packageName)
            );
            // The launch happens only after the stat and analytics records, and the item's own
            // click tracking runs last.
            getContext().startActivity(intent);
            clickedView.trackClick();
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night);
        mSecondaryList = (SecondaryContainer) findViewById(R.id.apps_container);
        mTitleView = (TextView) findViewById(R.id.secondary_list_title);
        // In elder mode the title is forced to 24sp, whatever size the layout sets.
        if (ElderChecker.INSTANCE.isElderMode()) {
            mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        // With TalkBack enabled, both the list and the title are hidden once inflation finishes.
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            mSecondaryList.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindItem(IItemModel model, int position) {
        ModelWrapper.UnActiveApp unActiveApp = (ModelWrapper.UnActiveApp) model;
        mRefInfo = unActiveApp.getRefInfo();
        setTitle(getContext().getString(
                R.string.download_list_recent_install));
        updateData(unActiveApp);
    }

    public void updateData(ModelWrapper.UnActiveApp unActiveApp) {
        mSecondaryList.removeAllViews();
        // mLayoutItemCenter comes from the superclass and controls both the container and the
        // per-item weights below.
        mSecondaryList.setLayoutItemCenter(mLayoutItemCenter);
        List<AppInfo> appInfos = (List<AppInfo>) unActiveApp.get();
        int cardPos = unActiveApp.getCardPos();
        for (int i = 0; i < appInfos.size(); i++) {
            AppInfo app = appInfos.get(i);
            if (app != null) {
                // Passing this view as root with attach false gives the item layout params
                // generated by this view; the centering branch casts them to
                // LinearLayout.LayoutParams.
                SecondaryAppListItem item = (SecondaryAppListItem) mInflater.inflate(
                    mChildLayoutRes, this, false);
                item.setTrackExposureAndClick(true);
                item.setItemPos(i).setCardPos(cardPos);
                item.initPageRefInfo();
                item.rebind(app);
                InstallRecord record = InstallRecord.get(app.packageName);
                // The hint shows only when an install record exists and is not active; an app with
                // no record gets no hint.
                item.setUnreadHint(record != null && !record.isActive());
                // Zero width with weight 1 splits the row evenly. For example, three items each
                // take one third.
                if (mLayoutItemCenter) {
                    ((LinearLayout.LayoutParams) item.getLayoutParams()).width = 0;
                    ((LinearLayout.LayoutParams) item.getLayoutParams()).weight = 1F;
                }
                // The field is protected and may be replaced; when it is null the items get no
                // click handler.
                View.OnClickListener clickListener = mOnChildItemClickListener;
                if (clickListener != null) {
                    item.setOnClickListener(clickListener);
                }
                mSecondaryList.addView(item);
            }
        }
    }
}
