/*
 * Shows the detail body of one app: two expandable text blocks for description and change log,
 * screenshots, update date, version, source, a row of rating, permission and developer buttons,
 * and two horizontal lists of related and same-developer apps. The view is built for XML
 * inflation, so every child is looked up in onFinishInflate and all update methods assume that has
 * run. updateViewContent stores the AppInfo whose appId the button listeners later read. The app
 * lists, the permission button and the ref are each filled by separate calls. Apps flagged as
 * coming from a third-party market get a reduced layout without the button row.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.comment.CommentsActivity;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.widget.AppScreenView;
import com.xiaomi.appuniverse.widget.HorizontalScrollableAppListView;

import java.util.Calendar;
import java.util.List;

public class AppDetailView extends LinearLayout {

    public static final String TAG = "AppDetailView";

    /**
     * Both text blocks start clamped to this many lines, ending in an ellipsis, until they are
     * expanded.
     */
    private static final int DEFAULT_DESC_LINE_NUM = 3;

    private View mTopInfoContainer;
    private ExpandableTextView mTopInfo;
    private TextView mTopInfoTitle;

    private View mBottomInfoContainer;
    private ExpandableTextView mBottomInfo;
    private TextView mBottomInfoTitle;

    private View mPermissionButton;
    private View mRatingButton;
    private View mDeveloperButton;
    private View mBottomButtonView;
    private AppScreenView mScreenShots;
    private TextView mUpdateDateText;
    private HorizontalScrollableAppListView mSameDeveloperAppsView;
    private HorizontalScrollableAppListView mRelateAppsView;
    private TextView mAppSourceText;
    private TextView mVersionText;
    private TextView mVersionLabel;
    private View mAppSourceContainer;

    /**
     * Set only by updateViewContent. The button listeners read its appId, so they rely on that
     * call having stored an app.
     */
    private AppInfo mAppInfo;

    /**
     * Passed to the comments screen as the ref extra. It stays null unless setRef is called.
     */
    private String mRef;
    
    /**
     * Opens the same-developer screen for the current app. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * instance already in the task and closes the activities above it. This listener is also
     * installed as the show-all action of the same-developer list.
     */
    private OnClickListener mDeveloperButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), SameDeveloperActivity.class);
            intent.putExtra("appId", mAppInfo.appId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent, MarketUtils.getMiuiActivityOptions());
        }
    };

    private OnClickListener mPermissionButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), PermissionActivity.class);
            intent.putExtra("appId", mAppInfo.appId);
            getContext().startActivity(intent);
        }
    };

    /**
     * Opens the comments screen with both the appId and the ref given to setRef.
     */
    private OnClickListener mRatingButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getContext(), CommentsActivity.class);
            intent.putExtra("appId", mAppInfo.appId);
            intent.putExtra("ref", mRef);
            getContext().startActivity(intent);
        }
    };

    // Expanding a text block lifts the line limit set in initialize, so all of the text shows.
    private ExpandableTextView.OnExpandListener mShowAllLinesListener = new ExpandableTextView.OnExpandListener() {
        @Override
        public void onExpand(ExpandableTextView tv) {
            tv.setMaxLines(Integer.MAX_VALUE);
        }
    };

    /**
     * Only the XML constructor exists. Child views are bound later in onFinishInflate, not here.
     */
    public AppDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initialize() {
        mTopInfoContainer = findViewById(R.id.top_info_container);
        mTopInfo = (ExpandableTextView) findViewById(R.id.top_info);
        mTopInfo.setMaxLines(DEFAULT_DESC_LINE_NUM);
        mTopInfo.setEllipsize(TextUtils.TruncateAt.END);
        mTopInfo.addExpandListener(mShowAllLinesListener);
        mTopInfoTitle = (TextView) findViewById(R.id.top_info_title);

        mBottomInfoContainer = findViewById(R.id.bottom_info_container);
        mBottomInfo = (ExpandableTextView) findViewById(R.id.bottom_info);
        mBottomInfo.setMaxLines(DEFAULT_DESC_LINE_NUM);
        mBottomInfo.setEllipsize(TextUtils.TruncateAt.END);
        mBottomInfo.addExpandListener(mShowAllLinesListener);
        mBottomInfoTitle = (TextView) findViewById(R.id.bottom_info_title);

        mBottomButtonView = findViewById(R.id.detail_view_bottom_button_layout);
        mRatingButton = findViewById(R.id.rating_button);
        mRatingButton.setOnClickListener(mRatingButtonClickListener);
        mPermissionButton = findViewById(R.id.permission_button);
        mPermissionButton.setOnClickListener(mPermissionButtonClickListener);
        mDeveloperButton = findViewById(R.id.developer_button);
        mDeveloperButton.setOnClickListener(mDeveloperButtonClickListener);
        mAppSourceText = (TextView) findViewById(R.id.app_source);
        mUpdateDateText = (TextView) findViewById(R.id.update_date);
        mVersionLabel = (TextView) findViewById(R.id.version_label);
        mVersionText = (TextView) findViewById(R.id.version);
        mAppSourceContainer = findViewById(R.id.app_source_container);
        mScreenShots = (AppScreenView) findViewById(R.id.screen_shots);
        mRelateAppsView = (HorizontalScrollableAppListView) findViewById(R.id.relate_apps);
        // The related-apps title depends on whether personalized recommendation is enabled when
        // the view inflates, and it is not refreshed afterwards.
        mRelateAppsView.setTitle(getContext().getString(
                SettingsUtils.shouldShowPersonalizedRecommend() ? R.string.relate_apps
                        : R.string.relate_apps_no_rec));
        // Both horizontal lists are bound to the same RefInfo before any app data arrives.
        mRelateAppsView.rebind(new RefInfo("relate_app",-1L));
        mSameDeveloperAppsView = (HorizontalScrollableAppListView) findViewById(R.id.same_developer_container);
        mSameDeveloperAppsView.setTitle(getContext().getString(R.string.developer_apps_title));
        mSameDeveloperAppsView.rebind(new RefInfo("relate_app",-1L));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lookups must wait until inflation has finished, because the children do not exist before
        // this point.
        initialize();
    }

    public void setRef(String ref) {
        mRef = ref;
    }

    public void updatePermissions(boolean haveFirstLevelPermission) {
        // GONE removes the button from the layout entirely, so the other buttons take up its
        // space.
        mPermissionButton.setVisibility(haveFirstLevelPermission ? VISIBLE : GONE);
    }

    public void updateRelateApps(List<AppInfo> appInfos) {
        // A null or empty list hides the whole row instead of showing an empty strip.
        if (appInfos != null && !appInfos.isEmpty()) {
            mRelateAppsView.setVisibility(View.VISIBLE);
            mRelateAppsView.updateData(appInfos);
        } else {
            mRelateAppsView.setVisibility(View.GONE);
        }
    }

    public void updateSameDeveloperApps(List<AppInfo> appInfos, boolean hasMore) {
        if (appInfos != null && !appInfos.isEmpty()) {
            mSameDeveloperAppsView.setVisibility(View.VISIBLE);
            mSameDeveloperAppsView.updateData(appInfos);
            // The show-all action is attached only when hasMore is true. An empty or null list
            // detaches it.
            if (hasMore) {
                mSameDeveloperAppsView.setShowAllListener(mDeveloperButtonClickListener);
            }
        } else {
            mSameDeveloperAppsView.setVisibility(View.GONE);
            mSameDeveloperAppsView.setShowAllListener(null);
        }
    }

    public void updateViewContent(AppInfo appInfo, boolean showChangeLogOnTop) {
        // An app with no appId leaves the whole view unchanged, including the stored mAppInfo.
        if (TextUtils.isEmpty(appInfo.appId)) {
            return;
        }

        Context context = getContext();
        mAppInfo = appInfo;
        // A missing description falls back to a placeholder string, so the description block never
        // shows blank.
        String description = TextUtils.isEmpty(appInfo.description) ? context.getString(R.string.no_description) : appInfo.description;
        String changeLog = appInfo.changeLog;
        // showChangeLogOnTop decides which block holds which text. With true and an empty change
        // log, the top block is hidden and the description goes in the bottom block. With false,
        // the description goes on top and the bottom block is hidden when the change log is empty.
        if (showChangeLogOnTop) {
            if (!TextUtils.isEmpty(changeLog)) {
                mTopInfo.setText(changeLog);
                mTopInfoTitle.setText(R.string.update_info);
                mTopInfoContainer.setVisibility(VISIBLE);
            } else { 
                mTopInfoContainer.setVisibility(GONE);
            }
            mBottomInfo.setText(description);
            mBottomInfoTitle.setText(R.string.description_info);
        } else {
            mTopInfo.setText(description);
            mTopInfoTitle.setText(R.string.description_info);
            if (!TextUtils.isEmpty(changeLog)) {
                mBottomInfo.setText(changeLog);
                mBottomInfoTitle.setText(R.string.update_info);
                mBottomInfoContainer.setVisibility(VISIBLE);
            } else {
                mBottomInfoContainer.setVisibility(GONE);
            }
        }
        mScreenShots.bindData(appInfo);

        // Calendar.getInstance uses the device's default time zone. MONTH counts from 0, so
        // January comes back as 0 and is shown as 1 after the +1.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(appInfo.updateTime);
        mUpdateDateText.setText(context.getString(R.string.update_date, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        
        // Third-party-market apps lose the button row and the rating and developer buttons. Their
        // version row shows only when a version name exists.
        if (appInfo.isFromThirdPartMarket()) {
            mBottomButtonView.setVisibility(View.GONE);
            
            if (TextUtils.isEmpty(mAppInfo.versionName)) {
                mVersionText.setVisibility(GONE);
                mVersionLabel.setVisibility(View.GONE);
            } else {
                mVersionLabel.setVisibility(View.VISIBLE);
                mVersionText.setVisibility(View.VISIBLE);
                mVersionText.setText(mAppInfo.versionName);
            }

            mRatingButton.setVisibility(View.GONE);

            mDeveloperButton.setVisibility(View.GONE);
        } else {
            // Other apps always show the version row, and each button's inner title gets its text:
            // the rating count, a fixed developer label, and the size of the permission list.
            mBottomButtonView.setVisibility(View.VISIBLE);
            mVersionText.setVisibility(View.VISIBLE);
            mVersionLabel.setVisibility(View.VISIBLE);
            
            ((TextView) mRatingButton.findViewById(com.youth.banner.R.id.title)).setText(context.getString(
                    R.string.rating_button, appInfo.ratingCount));
            
            ((TextView) mDeveloperButton.findViewById(com.youth.banner.R.id.title)).setText(context.getString(
                    R.string.developer_button));

            ((TextView) mPermissionButton.findViewById(com.youth.banner.R.id.title)).setText(context.getString(
                    R.string.permissions_title, mAppInfo.permission.size()));

            mVersionText.setText(appInfo.versionName);
        }
        // The null check lets this view work with layouts that have no source row.
        if (mAppSourceContainer != null) {
            // The row shows when either field is set, and appSource wins when both are. For
            // example, an empty appSource with a non-empty marketName displays marketName.
            if (!(TextUtils.isEmpty(appInfo.appSource) && TextUtils.isEmpty(appInfo.marketName))) {
                mAppSourceContainer.setVisibility(VISIBLE);
                mAppSourceText.setText(!TextUtils.isEmpty(appInfo.appSource) ? appInfo.appSource : appInfo.marketName);
            } else if (!TextUtils.isEmpty(appInfo.marketName)) {
                mAppSourceContainer.setVisibility(GONE);
            }
        }
    }
}
