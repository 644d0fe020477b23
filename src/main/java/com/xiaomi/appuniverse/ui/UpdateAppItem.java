/*
 * A reusable list row for one installed app that has an update, showing its name, icon, version
 * change, size, update tags, change log, an action button and two ignore buttons. rebind is the
 * entry point: it calls unbind to detach the previous app, then looks up cached detail info. When
 * that info exists, it fills the row through updateViewContent and updateViewStatus; otherwise it
 * falls back to data from the installed package. A listener on the cached AppInfo moves content
 * and status changes to the main thread and redraws only while that AppInfo is still bound.
 * Tracking params are built lazily once per bind, and a static flag with one static listener
 * records across all rows that an update button was pressed.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.TrackPositionInfo;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.viewmodels.RelatedAppsViewModel;
import com.xiaomi.appuniverse.widget.BaseAppItem;
import com.xiaomi.appuniverse.widget.RelatedRecommendGroup;
import com.xiaomi.appuniverse.widget.SizeViewWithDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpdateAppItem extends BaseAppItem implements View.OnClickListener {
    public static final String TAG = "UpdateAppItem";
    /**
     * Upper limit of update tags shown in a row. getUpdateTags truncates to it, and
     * addUpdateTagView picks the narrowest name width once the tag count reaches it.
     */
    private static final int SHOW_MAX_SIZE_TAGS = 2;

    /**
     * Shared by every row: it becomes true when any row's action button is about to act, and each
     * change is reported to sUpdateStatusListener.
     */
    private static boolean hasClickUpdateButton = false;
    /**
     * Holds a single listener for the whole class. setUpdateStatusListener replaces the previous
     * one, and unbind does not clear it.
     */
    private static OnUpdateStatusListener sUpdateStatusListener;
    private LocalAppInfo mLocalAppInfo;
    private AppInfo mAppInfo;
    /**
     * Detail info from LocalAppManager that mUpdateListener is registered on. mAppInfo is derived
     * from it through UpdateAppList, and the listener callbacks compare against this field, not
     * mAppInfo.
     */
    private AppInfo mCacheAppInfo;
    private RefInfo mRefInfo;
    /**
     * Page-level ref info. When it is set, getOneTrackParams copies its refs and page fields into
     * the tracking map.
     */
    private RefInfo pageRefInfo;
    private ImageSwitcher mIcon;
    private TextView mName;
    private TextView mSubscribe;
    private ImageView mMajorUpdateTag;
    private LinearLayout mUpdateTagsLayout;
    private ActionContainer actionContainer;
    /**
     * Stored so that a value set before inflation is applied once initResources finds the action
     * container.
     */
    private boolean mIsActionButtonVisible = true;
    private TextView mIgnoreThisButton;
    private TextView mIgnorePermanentlyButton;
    private TextView mHint;
    private TextView mVersion;
    private SizeViewWithDiff mSize;
    private LinearLayout expandExtraView;
    private ExpandableTextView mChangeLog;
    private TextView mChangeLogFullContent;
    private ViewGroup mUpdateDetails;
    /**
     * Applied to the ignore buttons and the details panel. It also decides whether the version
     * text shows the old-to-new range and whether updateViewContent fills the change log.
     */
    private boolean mIsUpdateDetailsVisible = true;
    private RelatedRecommendGroup mRecommendGroup;
    private View bottomDivider;
    private TrackPositionInfo mPositionInfo;
    private RelatedAppsViewModel.Host mHost;
    /**
     * Tracking params cached for the current bind. rebind sets it to null so that
     * getOneTrackParams builds it again for the new app.
     */
    private NonNullMap oneTrackParams;

    public UpdateAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night);
        // The view lookups need the inflated children, so this must run after
        // super.onFinishInflate.
        initResources();
    }


    private void initResources() {
        mIcon = findViewById(R.id.icon);
        mName = findViewById(R.id.name);
        mSubscribe = findViewById(R.id.txtSubscribe);
        mMajorUpdateTag = findViewById(R.id.major_update);
        mUpdateTagsLayout = findViewById(R.id.layout_update_tags);
        actionContainer = findViewById(R.id.download_progress_btn);
        // Applies a visibility that setActionButtonVisible may have stored before inflation.
        actionContainer.setVisibility(mIsActionButtonVisible ? VISIBLE : GONE);
        actionContainer.getBaseViewConfig().setWithDownloadFinishAnim(false); //升级按钮不需要动画
        actionContainer.getBaseViewConfig().setTransparentBg(true);
        // Before the action button acts, the class-wide flag is raised and its listener is
        // notified.
        actionContainer.getHelper().setBeforeArrangeListener((view) -> UpdateAppItem.setHasClickUpdateButton(true));
        mIgnoreThisButton = findViewById(R.id.ignore_this);
        mIgnorePermanentlyButton = findViewById(R.id.ignore_permanently);
        mIgnoreThisButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onIgnoreMenuItemClick();
            }
        });
        mIgnorePermanentlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onIgnorePermanentlyMenuItemClick();
            }
        });
        mVersion = findViewById(R.id.version);
        mSize = findViewById(R.id.size);
        mHint = findViewById(R.id.hint);
        expandExtraView = findViewById(R.id.expand_extra_view);
        mUpdateDetails = findViewById(R.id.update_details);
        // Tapping the details area only expands the change log; the expand listener below then
        // redraws it.
        mUpdateDetails.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeLog.setExpand(true);
            }
        });
        mChangeLog = findViewById(R.id.update_log);
        mChangeLog.setMaxLines(2);
        mChangeLog.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mChangeLog.setTag(mAppInfo);
        // Expanding redraws with animation, which swaps the two-line log for the full text view.
        mChangeLog.addExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(ExpandableTextView view) {
                updateChangeLog(mAppInfo, true);
            }
        });
        mChangeLogFullContent = findViewById(R.id.update_log_full_content);
        setUpdateDetailsVisible(mIsUpdateDetailsVisible);

        mRecommendGroup = findViewById(R.id.related_recommend_group);
        setUpdateDetailsVisible(mIsUpdateDetailsVisible);

        // Tapping anywhere else on the row opens the detail page through onClick.
        setOnClickListener(this);
        bottomDivider = findViewById(R.id.bottom_line);
    }

    @Override
    protected void onTrackExposure() {
        // Exposure is tracked only once detail info is bound, so rows filled from local data alone
        // report nothing.
        if (mAppInfo != null) {
            trackExposure();
        }
    }

    /**
     * Used when LocalAppManager has no detail info for the package. It shows the installed
     * versionName, the local display name and the icon from PackageManager. The action button is
     * still rebound with whatever detail info is looked up now, upgraded through UpdateAppList
     * when present, so that info can be null.
     */
    private void updateViewForLocal(LocalAppInfo localAppInfo) {
        if (mVersion != null) {
            mVersion.setText(getContext().getString(R.string.version_label) + localAppInfo.versionName);
        }

        mName.setText(localAppInfo.getDisplayName());

        if (actionContainer != null) {
            AppInfo appInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
            if (appInfo != null) {
                appInfo = UpdateAppList.getInstance().getUpgradeAppInfo(appInfo.packageName, appInfo);
            }
            actionContainer.rebind(appInfo, mRefInfo);
            actionContainer.getHelper().setAfterArrangeListener(mOnActionButtonArrangeListener);
        }

        bindLocalIcon(localAppInfo.packageName);
    }

    @Override
    protected void updateViewContent(final AppInfo appInfo) {
        // Returns before touching any view when appId is empty, which leaves the row showing what
        // it had before.
        if (TextUtils.isEmpty(appInfo.appId)) {
            return;
        }

        mName.setText(appInfo.displayName);

        // Tags take priority over the major-update badge. With any tag the badge is hidden;
        // without tags the badge shows for major updates. Each branch sets a name width that
        // leaves room for what is visible.
        List<String> updateTags = getUpdateTags(appInfo);
        if (!updateTags.isEmpty()) {
            mMajorUpdateTag.setVisibility(View.GONE);
            addUpdateTagView(updateTags);
        } else if (appInfo.isMajorUpdate) {
            mUpdateTagsLayout.setVisibility(View.GONE);
            mMajorUpdateTag.setVisibility(View.VISIBLE);
            mName.setMaxWidth(getResources().
                    getDimensionPixelOffset(R.dimen.update_max_width_include_major));
        } else {
            mUpdateTagsLayout.setVisibility(View.GONE);
            mMajorUpdateTag.setVisibility(View.GONE);
            mName.setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.update_max_width));
        }

        if (mVersion != null) {
            // Starts from the installed version; the block below overwrites it when the bound
            // detail info is newer.
            mVersion.setText(getContext().getString(R.string.version_label) + mLocalAppInfo.versionName);
        }
        // Loads the server icon when image loading is allowed, otherwise the icon of the installed
        // package.
        if (MarketUtils.isNeedLoadImage()) {
            bindServerIcon();
        } else {
            bindLocalIcon(mLocalAppInfo.packageName);
        }

        // Example: installed versionCode 100 and mAppInfo versionCode 120. With details visible,
        // this shows the label plus the old and new names formatted by version_label_update; with
        // details hidden, it shows only the new versionName. Equal or lower codes keep the
        // installed version.
        if (mVersion != null && mAppInfo != null
                && mLocalAppInfo.versionCode < mAppInfo.versionCode) {
            if (mIsUpdateDetailsVisible) {
                String updateVersionText = getContext().getString(R.string.version_label_update,
                        mLocalAppInfo.versionName, appInfo.versionName);
                mVersion.setText(getContext().getString(R.string.version_label) + updateVersionText);
            } else {
                mVersion.setText(getContext().getString(R.string.version_label) + appInfo.versionName);
            }
        }

        if (mSize != null) {
            mSize.updateSize(appInfo);
        }

        if (mHint != null) {
            // The hint view is shown only when the update needs a reboot.
            if (appInfo.needReboot()) {
                mHint.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.GONE);
            }
        }

        // The change log is filled only while details are visible, and without animation.
        if (mIsUpdateDetailsVisible) {
            updateChangeLog(appInfo, false);
        }
    }

    /**
     * Builds the tag strip again on every bind; removeAllViews drops tags left by the app this
     * reused row showed before.
     */
    private void addUpdateTagView(List<String> updateTags) {
        mUpdateTagsLayout.setVisibility(View.VISIBLE);
        mUpdateTagsLayout.removeAllViews();
        for (int index = 0; index < updateTags.size(); index++) {
            TextView view = (TextView) LayoutInflater.from(getContext()).
                    inflate(R.layout.textview_update_tag, null);
            view.setText(updateTags.get(index));
            mUpdateTagsLayout.addView(view);
            // Views inflated with a null root have no layout params until addView supplies the
            // parent's defaults, so margins and height are set after adding.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) lp;
                lp1.leftMargin = getResources().getDimensionPixelSize(R.dimen.px_17);
                lp1.height = getResources().getDimensionPixelSize(R.dimen.px_45);
            }
        }
        // With two or more tags the name gets the narrower width, and with one tag the wider tips
        // width.
        if (updateTags.size() >= SHOW_MAX_SIZE_TAGS) {
            mName.setMaxWidth(getResources().
                    getDimensionPixelOffset(R.dimen.update_max_width_include_two_tips));
        } else {
            mName.setMaxWidth(getResources().
                    getDimensionPixelOffset(R.dimen.update_max_width_include_tips));
        }
    }

    /**
     * Puts the local update-tips message first, then the server tags, and caps the result at
     * SHOW_MAX_SIZE_TAGS. Example: tips plus three server tags gives four entries, trimmed to the
     * tips message and the first server tag. The trimmed result is a subList view of the local
     * list.
     */
    private List<String> getUpdateTags(AppInfo appInfo) {
        List<String> updateTags = new ArrayList<>();
        if (LocalAppManager.getManager().hasUpdateTips(appInfo.packageName)) {
            updateTags.add(LocalAppManager.updateTipsMessage);
        }
        if (!CollectionUtils.isEmpty(appInfo.getUpdateTags())) {
            updateTags.addAll(appInfo.getUpdateTags());
        }
        if (updateTags.size() > SHOW_MAX_SIZE_TAGS) {
            return updateTags.subList(0, SHOW_MAX_SIZE_TAGS);
        }
        return updateTags;
    }

    //status的更新需要注意新数据是否适用，比如如果appid不同就不应该更新。
    @Override
    protected void updateViewStatus(final AppInfo appInfo) {
        // The action button is rebound only when the info carries an appId.
        if (actionContainer != null && !TextUtils.isEmpty(appInfo.appId)) {
            actionContainer.rebind(appInfo, mRefInfo);
            // unbind clears this listener, so it is set again on every rebind.
            actionContainer.getHelper().setAfterArrangeListener(mOnActionButtonArrangeListener);
        }
        // Visible only in the installed state. This runs after setUpdateDetailsVisible in normal
        // use, so the status decides the final visibility of both ignore buttons.
        if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALLED) {
            mIgnoreThisButton.setVisibility(View.VISIBLE);
            mIgnorePermanentlyButton.setVisibility(View.VISIBLE);
        } else {
            mIgnoreThisButton.setVisibility(View.GONE);
            mIgnorePermanentlyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the log between a short, at most two-line view and a full view with a hint line
     * above the text. animated chooses fades through AnimUtils or direct visibility changes; a
     * null appInfo counts as an empty log.
     */
    private void updateChangeLog(AppInfo appInfo, boolean animated) {
        String changeLog = appInfo == null ? "" : appInfo.changeLog;
        // An empty or null log shows the placeholder text in the short view, with the expanded
        // views hidden, and returns early.
        if (TextUtils.isEmpty(changeLog)) {
            String changeLogHint = getContext().getString(R.string.no_change_log);
            mChangeLog.setText(changeLogHint);
            mChangeLog.setAlpha(1.0f);
            mChangeLogFullContent.setVisibility(View.GONE);
            expandExtraView.setVisibility(View.GONE);
            mChangeLog.setVisibility(View.VISIBLE);
            return;
        }
        mChangeLog.setText(changeLog);
        // Expanded state: the full content view and the extra view show and the short view hides.
        // The details area is then disabled, so tapping it does nothing more.
        if (mChangeLog.isExpand()) {
            if (animated) {
                AnimUtils.animAlphaShow(mChangeLogFullContent);
                AnimUtils.animAlphaShow(expandExtraView);
                AnimUtils.animAlphaHide(mChangeLog);
            } else {
                // Alpha is reset to 1 because an earlier animated switch may have left these views
                // faded.
                mChangeLogFullContent.setAlpha(1.0f);
                expandExtraView.setAlpha(1.0f);
                mChangeLogFullContent.setVisibility(View.VISIBLE);
                expandExtraView.setVisibility(View.VISIBLE);
                mChangeLog.setVisibility(View.GONE);
            }
            String changeLogHint = getResources().getString(R.string.update_log_hint);
            mChangeLogFullContent.setText(String.format("%s\n%s", changeLogHint, changeLog));
            mUpdateDetails.setEnabled(false);
        } else {
            if (animated) {
                AnimUtils.animAlphaShow(mChangeLog);
                AnimUtils.animAlphaHide(mChangeLogFullContent);
                AnimUtils.animAlphaHide(expandExtraView);
            } else {
                mChangeLog.setAlpha(1.0f);
                mChangeLogFullContent.setVisibility(View.GONE);
                expandExtraView.setVisibility(View.GONE);
                mChangeLog.setVisibility(View.VISIBLE);
            }
            // Trims spaces and newlines at both ends. Example: "a\nb\n" becomes "a\nb", which
            // still contains a newline, so the view is forced expandable and shows "a b" on its
            // short line.
            String trimmedContent = TextUtils.trim(changeLog, new char[]{' ', '\n'});
            if (trimmedContent.contains("\n")) {
                mChangeLog.setForceEnabled(true);
                String tmpStr = trimmedContent.replaceAll("\n", " ");
                mChangeLog.setText(tmpStr);
                mUpdateDetails.setEnabled(true);
            } else {
                // A single-line log is not forced expandable and relies on the view's own end
                // ellipsizing.
                mChangeLog.setForceEnabled(false);
            }
        }
    }

    private void bindServerIcon() {
        // Reads mAppInfo, not a parameter, so it shows whatever detail info is currently bound.
        ImageUtils.loadAppIcon(mIcon, mAppInfo, true);
    }

    /**
     * Any failure to look up the icon, such as a package that is not installed, is printed, and
     * the placeholder icon is shown instead.
     */
    private void bindLocalIcon(String pn) {
        Drawable icon = null;
        try {
            icon = getContext().getPackageManager().getApplicationIcon(pn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (icon != null) {
            ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, icon);
        } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);

        }
    }

    /**
     * Puts the placeholder on the icon view and calls cancelLoadingViewImage on it; unbind uses
     * this so a reused row starts with a blank icon.
     */
    private void cancelLoadIcon() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);
        ImageLoader.getImageLoader().cancelLoadingViewImage(mIcon);
    }

    /**
     * Does nothing for a row bound without detail info. mRefInfo is used here without a null
     * check.
     */
    @Override
    public void onClick(View v) {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        // The extras are written into mRefInfo itself, so they stay on that object for later
        // clicks and tracking events.
        mRefInfo.addExtraParam("ex", mAppInfo.ext);
        mRefInfo.addExtraParam("ads", mAppInfo.ads);
        MarketUtils.startAppDetailActivity(getContext(), mAppInfo.appId, mRefInfo);

        HashMap<String, Object> oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(mRefInfo.addLocalOneTrackParams(getOneTrackParams()));
        // The click_area value separates a row tap from taps on the row's buttons.
        oneTrackParams.put("click_area", "none_button");
        OneTrackAnalyticUtils.trackEvent("click", oneTrackParams);

        AnalyticsUtils.trackEvent("CLICK", mRefInfo.getRef(),
                getAnalyticParams().add("oneTrackParams", mRefInfo.getLocalOneTrackParams()));

    }

    public void onUpdateMenuItemClick() {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        // Hands the install to InstallChecker with the UI context found from this view.
        InstallChecker.checkAndInstall(mAppInfo, mRefInfo, ViewUtils.findUIContext(this));
    }

    public void onIgnoreMenuItemClick() {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        // Cancels any download for the package before recording the ignore. The second argument
        // here is 5, while the permanent ignore passes 6.
        DownloadInstallManager.getManager().cancel(mAppInfo.packageName, 5);
        // Ignores only this update's versionCode, whereas the permanent variant passes no version.
        LocalAppController.getInstance().ignoreUpdate(mLocalAppInfo.packageName, mAppInfo.versionCode);
        MarketApp.showToast(getContext(), R.string.ignore_update_toast, Toast.LENGTH_SHORT);
    }

    public void onIgnorePermanentlyMenuItemClick() {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        DownloadInstallManager.getManager().cancel(mAppInfo.packageName, 6);
        LocalAppController.getInstance().ignoreUpdate(mLocalAppInfo.packageName);
        MarketApp.showToast(getContext(), R.string.ignore_permanently_toast, Toast.LENGTH_SHORT);
    }

    public void onDetailMenuItemClick() {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        // Unlike onClick, this adds no extra params to mRefInfo and sends no tracking events.
        MarketUtils.startAppDetailActivity(getContext(), mAppInfo.appId, mRefInfo);
    }

    /**
     * localAppInfo must not be null. The order matters: unbind detaches from the previous cached
     * info before the fields are replaced. With cached info, the subscribe text shows when the app
     * is subscribed and the experiment allows it. Without cached info, the local view is drawn and
     * mRefInfo receives the source chain and the row params, which are empty because mAppInfo is
     * null.
     */
    public void rebind(LocalAppInfo localAppInfo, RefInfo refInfo, boolean removeTopMargin) {
        // true zeroes the top padding; false leaves the current top padding untouched.
        setPadding(getPaddingLeft(), removeTopMargin ? 0 : getPaddingTop(), getPaddingRight(), getPaddingBottom());

        unbind();
        mAppInfo = null;
        oneTrackParams = null;
        mLocalAppInfo = localAppInfo;
        mRefInfo = refInfo;
        mCacheAppInfo = LocalAppManager.getManager().getDetailAppInfo(mLocalAppInfo.packageName);

        if (mCacheAppInfo != null) {
            mCacheAppInfo.addUpdateListener(mUpdateListener, true);
            mAppInfo = UpdateAppList.getInstance().getUpgradeAppInfo(localAppInfo.packageName, mCacheAppInfo);
            if ((mAppInfo.userSubScribeTime > 0 || mAppInfo.isSubscribeApp()) && ExperimentManager.isShowSubscribeExperimentDownload()) {
                mSubscribe.setText(mAppInfo.getSubscribedShowText());
                mSubscribe.setVisibility(VISIBLE);
            } else {
                mSubscribe.setVisibility(GONE);
            }
            // Content is drawn before status, because updateViewContent sets the ignore buttons
            // and tags and updateViewStatus then decides the final visibility of the ignore
            // buttons.
            updateViewContent(mAppInfo);
            updateViewStatus(mAppInfo);
        } else {
            updateViewForLocal(localAppInfo);

            if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
                mRefInfo.addExtraParam("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
            }
            mRefInfo.addLocalOneTrackParams(getOneTrackParams());
        }
    }

    /**
     * Runs after the action button has acted. It sends click analytics and, when a host is set,
     * asks it to load related apps for this package.
     */
    private OnClickListener mOnActionButtonArrangeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsUtils.trackEvent("CLICK", mRefInfo.getRef(),
                    getAnalyticParams().add("oneTrackParams", mRefInfo.getLocalOneTrackParams()));

            if (mHost != null) {
                mHost.loadRelatedApps(mAppInfo.packageName);
            }
        }
    };

    @Override
    public void unbind() {
        if (mCacheAppInfo != null) {
            mCacheAppInfo.removeUpdateListener(mUpdateListener);
        }
        if (actionContainer != null) {
            actionContainer.getHelper().setAfterArrangeListener(null);
            actionContainer.unbind();
        }
        // Only resets text that is non-empty, putting back the no-change-log placeholder.
        if (mChangeLog.getMainTextView() != null && !TextUtils.isEmpty(mChangeLog.getMainTextView().getText())) {
            mChangeLog.setText(getContext().getString(R.string.no_change_log));
        }
        if (!TextUtils.isEmpty(mChangeLogFullContent.getText())) {
            String changeLogHint = getResources().getString(R.string.update_log_hint);
            // The full content keeps the hint line with an empty log after it.
            mChangeLogFullContent.setText(String.format("%s%n%s", changeLogHint, ""));
        }
        cancelLoadIcon();
    }

    /**
     * The second event reads mRefInfo.getLocalOneTrackParams() after the first call has passed the
     * row params to addLocalOneTrackParams.
     */
    public void trackExposure() {
        OneTrackAnalyticUtils.trackEvent("expose",
                OneTrackAnalyticUtils.createOneTrackParams(mRefInfo.addLocalOneTrackParams(getOneTrackParams())));
        AnalyticsUtils.trackEvent("VIEW", mRefInfo.getRef(),
                getAnalyticParams().add("oneTrackParams", mRefInfo.getLocalOneTrackParams()));


    }

    /**
     * Notifies the listener on every call, even when the value does not change.
     */
    public static void setHasClickUpdateButton(boolean value) {
        hasClickUpdateButton = value;
        if (sUpdateStatusListener != null) {
            sUpdateStatusListener.onUpdateChange(hasClickUpdateButton);
        }
    }

    public static boolean getHasClickUpdateButton() {
        return hasClickUpdateButton;
    }

    public static void setUpdateStatusListener(OnUpdateStatusListener updateStatusListener) {
        sUpdateStatusListener = updateStatusListener;
    }

    public void setActionButtonVisible(boolean visible) {
        // Acts only on a change. Before inflation actionContainer is null, so the value is only
        // stored here and applied later by initResources.
        if (visible != mIsActionButtonVisible) {
            mIsActionButtonVisible = visible;
            if (actionContainer != null) {
                actionContainer.setVisibility(mIsActionButtonVisible ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Stores the value and applies it to whichever views exist; it does not redraw the version
     * text or the change log.
     */
    public void setUpdateDetailsVisible(boolean visible) {
        mIsUpdateDetailsVisible = visible;
        if (mIgnoreThisButton != null) {
            mIgnoreThisButton.setVisibility(mIsUpdateDetailsVisible ? VISIBLE : GONE);
        }
        if (mIgnorePermanentlyButton != null) {
            mIgnorePermanentlyButton.setVisibility(mIsUpdateDetailsVisible ? VISIBLE : GONE);
        }
        if (mUpdateDetails != null) {
            mUpdateDetails.setVisibility(mIsUpdateDetailsVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void setBottomDividerVisible(int visible) {
        bottomDivider.setVisibility(visible);
    }

    public RelatedRecommendGroup getRelatedAppRecommendList() {
        return mRecommendGroup;
    }

    public interface OnUpdateStatusListener {
        void onUpdateChange(boolean value);
    }

    public ExpandableTextView getExpandableTextView() {
        return mChangeLog;
    }

    public void setHost(RelatedAppsViewModel.Host host) {
        mHost = host;
    }

    public void setChangeLogExpand(boolean expand) {
        // Sets the state without animation and redraws the log to match, for example when a list
        // restores a saved expand state.
        mChangeLog.setExpand(expand, false);
        updateChangeLog(mAppInfo, false);

    }

    public void setPageRefInfo(RefInfo pageRefInfo) {
        this.pageRefInfo = pageRefInfo;
    }

    public void setTrackPositionInfo(TrackPositionInfo trackPositionInfo) {
        this.mPositionInfo = trackPositionInfo;
    }

    private String getPageRef() {
        // Returns an empty string for any other context, including a wrapper around that activity,
        // since only an exact instanceof match is read.
        if (getContext() != null && getContext() instanceof UpdateListActivity) {
            return ((UpdateListActivity) getContext()).getPageRef();
        } else {
            return "";
        }
    }

    private String getSourcePackage() {
        if (getContext() != null && getContext() instanceof UpdateListActivity) {
            return ((UpdateListActivity) getContext()).getSourcePackage();
        } else {
            return "";
        }
    }

    /**
     * Needs both mAppInfo and mRefInfo to be set. Example: ref position 3 gives pos "updateApp_3".
     */
    private AnalyticParams getAnalyticParams() {
        return AnalyticParams.commonParams()
                .add("appId", mAppInfo.appId)
                .add("pn", mAppInfo.packageName)
                .add("pageRef", getPageRef())
                .add("ex", mAppInfo.ext)
                .add("pos", "updateApp" + "_" + mRefInfo.getRefPosition());
    }

    /**
     * Callbacks can arrive off the main thread, so each one posts to the main thread. The identity
     * check then drops callbacks for an AppInfo that a later rebind has replaced.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo appInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appInfo == mCacheAppInfo) {
                        mAppInfo = UpdateAppList.getInstance().getUpgradeAppInfo(appInfo.packageName, appInfo);
                        updateViewContent(mAppInfo);
                    }
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo appInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appInfo == mCacheAppInfo) {
                        mAppInfo = UpdateAppList.getInstance().getUpgradeAppInfo(appInfo.packageName, appInfo);
                        updateViewStatus(mAppInfo);
                    }
                }
            });
        }
    };

    /**
     * Returns the cached map when one exists. With no mAppInfo it returns a fresh empty map that
     * is not cached, so a later call after detail info arrives builds the real one. Otherwise it
     * starts from mAppInfo.getOneTrackParam() and adds position, show type, launch ref, source
     * package, button word and the page ref fields.
     */
    private NonNullMap getOneTrackParams() {
        if (oneTrackParams != null) {
            return oneTrackParams;
        }
        if (mAppInfo == null) {
            return new NonNullMap<>(new HashMap<>());
        }

        oneTrackParams = mAppInfo.getOneTrackParam();
        if (mPositionInfo != null) {
            oneTrackParams.put("item_position", mPositionInfo.getItemPosition());
            oneTrackParams.put("card_title", mPositionInfo.getCardTitle());
            oneTrackParams.put("card_position", mPositionInfo.getCardPosition());
        }
        oneTrackParams.put("show_type", "updateApp");
        oneTrackParams.put("launch_ref", getPageRef());
        oneTrackParams.put("launch_source_package", getSourcePackage());

        String buttonWord = OneTrackAnalyticUtils.getButtonWord(mAppInfo.packageName);
        String realButtonWord;
        // Example: button word "update" on a page that forces the small APK becomes "update_mini";
        // an empty word stays as it is.
        if (pageRefInfo != null && pageRefInfo.isForceShowSmallApk()) {
            if (!TextUtils.isEmpty(buttonWord)) {
                realButtonWord = buttonWord + "_mini";
            } else {
                realButtonWord = buttonWord;
            }
        } else {
            realButtonWord = buttonWord;
        }
        oneTrackParams.put("button_word", realButtonWord);

        if (pageRefInfo != null) {
            JSONObject refOneTrackParams = pageRefInfo.getLocalOneTrackParams();
            // These page fields are added only when the page ref has local params; optString gives
            // an empty string for missing keys.
            if (refOneTrackParams != null) {
                oneTrackParams.put("page_title", refOneTrackParams.optString("page_title"));
                oneTrackParams.put("from_ref", refOneTrackParams.optString("from_ref"));
                oneTrackParams.put("from_sub_ref", refOneTrackParams.optString("from_sub_ref"));
                oneTrackParams.put("client_session_id", OneTrackAnalyticUtils.getClientSessionId());
            }
            // The page ref fills both the ref keys and the sub-ref keys, and its refs fill both
            // refs keys.
            oneTrackParams.put("oneTrackRef", pageRefInfo.getRef());
            oneTrackParams.put("ref", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackSubRef", pageRefInfo.getRef());
            oneTrackParams.put("sub_ref", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackRefs", pageRefInfo.getRefs());
            oneTrackParams.put("refs", pageRefInfo.getRefs());
            oneTrackParams.put("web_version", WebResourceManager.getManager().getWebResVersion());

            oneTrackParams.put("crowd_id", OneTrackParams.Companion.getCrowdId());
            oneTrackParams.put("exp_id", OneTrackParams.Companion.getExpId());

        }
        return oneTrackParams;
    }


}
