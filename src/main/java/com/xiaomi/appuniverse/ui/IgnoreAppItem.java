/*
 * Builds one list row for an app whose updates are ignored. After inflation the row finds its
 * child views once. rebind then looks up the market detail AppInfo for the local package and fills
 * the name, version, icon, size, hint, date and change log from it; if there is no detail info, it
 * uses local data only. While a row is bound, a listener on its AppInfo posts content and status
 * refreshes to the main thread, but only while that AppInfo is still the bound one. rebind always
 * calls unbind first, which removes that listener, detaches the action container and resets the
 * icon.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.widget.SizeView;
import com.xiaomi.appuniverse.widget.SizeViewWithDiff;

public class IgnoreAppItem extends LinearLayout implements View.OnClickListener {

    public static final String TAG = "IgnoreAppItem";

    /**
     * Joins two strings with nothing between them; it prefixes the version label to the
     * update-version text.
     */
    private static final String def_version_format = "%s%s";

    private ImageSwitcher mIcon;

    private TextView mName;

    private TextView mVersion;

    private TextView mHint;

    private SizeViewWithDiff mSize;

    private LinearLayout expandExtraView;

    private ViewGroup mUpdateDetails;

    private TextView mUpdateDate;

    private ExpandableTextView mChangeLog;

    private TextView mChangeLogFullContent;

    /**
     * Defaults to true. initResources applies it to the action container, and
     * setActionButtonVisible applies each change to it.
     */
    private boolean mIsActionButtonVisible = true;

    /**
     * When false, updateViewContent skips the update date and change log, and the version line
     * shows only the new version.
     */
    private boolean mIsUpdateDetailsVisible = true;

    private ActionContainer actionContainer;

    /**
     * Market detail info for the bound package, or null when none exists; then the row shows local
     * data and row clicks do nothing.
     */
    private AppInfo mAppInfo;

    private RefInfo mRefInfo;

    private TextView mIgnoreCancelButton;

    private LocalAppInfo mLocalAppInfo;

    /**
     * Callbacks may arrive off the main thread, so each one posts its work there and drops it if
     * the row was rebound to another AppInfo in the meantime.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo appInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appInfo == mAppInfo) {
                        // The current expanded state is passed as withAnim, which
                        // updateViewContent forwards to setChangeLogExpand, so an expanded change
                        // log stays expanded after a content refresh.
                        updateViewContent(appInfo, mChangeLog != null && mChangeLog.isExpand());
                    }
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo appInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appInfo == mAppInfo) {
                        updateViewStatus(appInfo);
                    }
                }
            });
        }
    };

    public IgnoreAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getApplicationIcon throws when the package is not found; the exception is printed and the
     * placeholder icon is used instead.
     */
    private void bindLocalIcon(String pkgName) {
        // try to load local apk icon
        Drawable localIcon = null;
        try {
            localIcon = getContext().getPackageManager().getApplicationIcon(pkgName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (localIcon != null) {
            ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, localIcon);
        } else {
            ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);
        }
    }

    private void bindServerIcon() {
        ImageUtils.loadAppIcon(mIcon, mAppInfo, true);
    }

    /**
     * Shows the placeholder and cancels any pending load, so a reused row never ends up with the
     * previous app's icon.
     */
    private void cancelLoadIcon() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);
        ImageLoader.getImageLoader().cancelLoadingViewImage(mIcon);
    }

    /**
     * Runs from onFinishInflate, before any rebind. The setters below check for null because they
     * can be called before these views are found.
     */
    private void initResources() {
        mIcon = (ImageSwitcher) findViewById(R.id.icon);
        mName = (TextView) findViewById(R.id.name);
        actionContainer = (ActionContainer) findViewById(R.id.download_progress_btn);
        // Applies any value that setActionButtonVisible stored before inflation finished.
        actionContainer.setVisibility(mIsActionButtonVisible ? VISIBLE : GONE);

        mIgnoreCancelButton = (TextView) findViewById(R.id.ignore_cancel);
        mIgnoreCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onIgnoreCancelMenuItemClick();
            }
        });
        mVersion = (TextView) findViewById(R.id.version);
        mSize = (SizeViewWithDiff) findViewById(R.id.size);

        mHint = (TextView) findViewById(R.id.hint);
        expandExtraView = (LinearLayout) findViewById(R.id.expand_extra_view);
        mUpdateDetails = (ViewGroup) findViewById(R.id.update_details);
        mUpdateDetails.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Expanding fires the expand listener below, which redraws the change log in its
                // full form.
                mChangeLog.setExpand(true);
            }
        });
        mChangeLog = (ExpandableTextView) findViewById(R.id.update_log);

        mChangeLog.setMaxLines(2);
        mChangeLog.setEllipsize(TextUtils.TruncateAt.END);

        mChangeLog.setTag(mAppInfo);
        mChangeLog.addExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(ExpandableTextView expander) {
                // Reads mAppInfo when the expansion happens, so it always shows the currently
                // bound app's log, with animation.
                updateChangeLog(mAppInfo, true);
            }
        });

        mChangeLogFullContent = (TextView) findViewById(R.id.update_log_full_content);
        // Applies the stored flag to the cancel button and the details panel, now that both exist.
        setUpdateDetailsVisible(mIsUpdateDetailsVisible);
        mUpdateDate = (TextView) findViewById(R.id.update_time);
        this.setOnClickListener(this);
    }

    /**
     * A null appInfo or an empty change log sets the no-change-log text and shows the short view
     * with the expanded panel hidden.
     */
    private void updateChangeLog(final AppInfo appInfo, boolean withAnim) {
        String changelog = appInfo == null ? "" : appInfo.changeLog;
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(changelog)) {
            String noChangeLog = getContext().getString(R.string.no_change_log);
            mChangeLog.setText(noChangeLog);
            expandExtraView.setVisibility(View.GONE);
            mChangeLog.setVisibility(View.VISIBLE);
            return;
        }

        mChangeLog.setText(changelog);

        // When expanded, the short view becomes INVISIBLE and the full panel shows a hint line
        // followed by the raw log. The details area is disabled so a tap cannot expand it again.
        if (mChangeLog.isExpand()) {
            // update change log fullContent layout
            mChangeLog.setVisibility(View.INVISIBLE);

            if (withAnim) {
                AnimUtils.animAlphaShow(expandExtraView);
            } else {
                expandExtraView.setVisibility(View.VISIBLE);
            }
            String hint = getResources().getString(R.string.update_log_hint);
            mChangeLogFullContent.setText(String.format("%s\n%s", hint, changelog));
            mUpdateDetails.setEnabled(false);
        } else {
            // update change log layout
            expandExtraView.setVisibility(View.GONE);
            if (withAnim) {
                AnimUtils.animAlphaShow(mChangeLog);
            } else {
                mChangeLog.setVisibility(View.VISIBLE);
            }

            String trimChangelog = com.xiaomi.appuniverse.util.TextUtils.trim(changelog, new char[]{' ', '\n'});

            // only a changelog with more than one line after trimming can be expanded
            if (trimChangelog.contains("\n")) {
                mChangeLog.setForceEnabled(true);

                // replace line breaks with spaces
                String disPlayText = trimChangelog.replaceAll("\n", " ");

                mChangeLog.setText(disPlayText);
                mUpdateDetails.setEnabled(true);
            } else {
                // forbid click
                mChangeLog.setForceEnabled(false);
            }
        }
    }

    /**
     * Returns without touching any view when appId is empty. The version line starts as the label
     * plus the local version. It is replaced only when the market versionCode is higher: for
     * example, local 10 and market 12 show the update text, while equal codes keep the local
     * version.
     */
    private void updateViewContent(AppInfo appInfo, boolean withAnim) {
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(appInfo.appId)) {
            return;
        }
        mName.setText(appInfo.displayName);
        if (mVersion != null) {
            mVersion.setText(getContext().getString(R.string.version_label)
                + mLocalAppInfo.versionName);
        }

        // bind icon
        if (MarketUtils.isNeedLoadImage()) {
            bindServerIcon();
        } else {
            bindLocalIcon(mLocalAppInfo.packageName);
        }

        if (mVersion != null && mAppInfo != null && mLocalAppInfo.versionCode < mAppInfo.versionCode) {
            if (mIsUpdateDetailsVisible) {
                // bind version
                String updateVersion = getContext().getString(R.string.version_label_update, mLocalAppInfo.versionName, appInfo.versionName);
                String latestVersion = String.format(def_version_format, getContext().getString(R.string.version_label), updateVersion);
                mVersion.setText(latestVersion);
            } else {
                // bind version
                String latestVersion = getContext().getString(R.string.version_label) + appInfo.versionName;
                mVersion.setText(latestVersion);
            }
        }

        //bind size
        if (mSize != null) {
            mSize.updateSize(appInfo);
        }

        if (mHint != null) {
            if (appInfo.needReboot()) {
                mHint.setVisibility(View.VISIBLE);
            } else {
                mHint.setVisibility(View.GONE);
            }
        }

        // Date-only formatting; the update time is not shown.
        if (mIsUpdateDetailsVisible) {
            // bind update-time
            String updateTime = com.xiaomi.appuniverse.util.TextUtils.getTimeString(appInfo.updateTime, "yyyy-MM-dd");
            mUpdateDate.setText(updateTime);

            // withAnim also serves as the expansion state: setChangeLogExpand expands or collapses
            // to that value, then redraws the change log without animation.
            setChangeLogExpand(withAnim);
        }
    }

    /**
     * Used when no detail AppInfo exists. The action container is rebound with a fresh lookup,
     * which may again return null.
     */
    private void updateViewForLocal(LocalAppInfo localAppInfo) {
        // bind version
        if (mVersion != null){
            mVersion.setText(getContext().getString(R.string.version_label) + localAppInfo.versionName);
        }
        mName.setText(localAppInfo.getDisplayName());
        if (actionContainer != null) {
            // if it is not listed in market, we don't have th appinfo of it;
            AppInfo detailAppinfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
            actionContainer.rebind(detailAppinfo, mRefInfo);
        }
        bindLocalIcon(localAppInfo.packageName);
    }

    private void updateViewStatus(AppInfo appInfo) {
        // Rebinds the action container only for an AppInfo with an appId.
        if (actionContainer != null && !com.xiaomi.appuniverse.util.TextUtils.isEmpty(appInfo.appId)) {
            actionContainer.rebind(appInfo, mRefInfo);
        }
        // Sets the cancel button from the install status, overriding the visibility that
        // setUpdateDetailsVisible gave it.
        if (appInfo.getStatus() == AppInfo.AppStatus.STATUS_INSTALLED) {
            mIgnoreCancelButton.setVisibility(VISIBLE);
        } else {
            mIgnoreCancelButton.setVisibility(GONE);
        }
    }

    public ExpandableTextView getExpandableTextView() {
        return mChangeLog;
    }

    @Override
    public void onClick(View view) {
        // local-only apps have no market details to open
        if (mAppInfo == null) {
            return;
        }
        // Opens the market detail page for the bound app id, passing this row's ref info along.
        MarketUtils.startAppDetailActivity(getContext(), mAppInfo.appId, mRefInfo);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Sets the dark background before the views are looked up; the touch animation is attached
        // last.
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_dark_bg);

        initResources();

        AnimUtils.animTouchBgDefault(this);
    }

    /**
     * Removes the package from the ignore list and shows a toast. When no detail AppInfo is bound,
     * it only logs an error and removes nothing.
     */
    public void onIgnoreCancelMenuItemClick() {
        if (mAppInfo == null) {
            Log.e(TAG, "no appinfo for local app with update");
            return;
        }
        LocalAppController.getInstance().removeIgnore(mLocalAppInfo.packageName);
        MarketApp.showToast(getContext(), R.string.ignore_cancel, Toast.LENGTH_SHORT);
    }

    public void rebind(LocalAppInfo localAppInfo, RefInfo refInfo) {
        // Rebinds without animation.
        rebind(localAppInfo, refInfo, false);
    }

    /**
     * Set whether update button is defaultly shown in this view item.Update button is shown as default.
     *
     * @param visible whether update button is defaultly shown in this view item.
     */
    public void setActionButtonVisible(boolean visible) {
        // Acts only on a change. Before inflation it just stores the flag, which initResources
        // applies later.
        if (visible != mIsActionButtonVisible) {
            mIsActionButtonVisible = visible;
            if (actionContainer != null) {
                actionContainer.setVisibility(mIsActionButtonVisible ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Uses mChangeLog directly, so call it only after inflation. The change log is redrawn from
     * the currently bound AppInfo.
     */
    public void setChangeLogExpand(boolean expand) {
        mChangeLog.setExpand(expand, false);
        updateChangeLog(mAppInfo, false);
    }

    /**
     * Stores the flag even before inflation, and updateViewContent reads it on the next bind.
     * Views are updated only once they have been found.
     */
    public void setUpdateDetailsVisible(boolean visible) {
        mIsUpdateDetailsVisible = visible;
        if (mIgnoreCancelButton != null) {
            mIgnoreCancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (mUpdateDetails != null) {
            mUpdateDetails.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Detaches the row from its AppInfo and action container, so later callbacks or download
     * events no longer change a reused row.
     */
    public void unbind() {
        if (mAppInfo != null) {
            mAppInfo.removeUpdateListener(mUpdateListener);
        }
        if (actionContainer != null) {
            actionContainer.getHelper().setAfterArrangeListener(null);
            actionContainer.unbind();
        }

        cancelLoadIcon();
    }

    public void rebind(LocalAppInfo localAppInfo, RefInfo refInfo, boolean withAnim) {
        // Removes the old AppInfo's listener before mAppInfo is replaced, so a reused row never
        // listens to two apps.
        unbind();
        mLocalAppInfo = localAppInfo;
        mRefInfo = refInfo;
        mAppInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
        if (mAppInfo != null) {
            mAppInfo.addUpdateListener(mUpdateListener, true);
            // Content is filled first, then status; status may show or hide the cancel button.
            updateViewContent(mAppInfo, withAnim);
            updateViewStatus(mAppInfo);
        } else {
            updateViewForLocal(localAppInfo);
        }
    }

}
