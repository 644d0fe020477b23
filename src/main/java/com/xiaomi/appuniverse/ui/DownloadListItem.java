/*
 * Shows one download-or-install task as a list row, with its name, icon, status or speed text,
 * byte counts, progress bar, action button and delete button. onBindItem attaches a task record to
 * the row, reads its current progress and builds the analytics reference the row uses. It then
 * registers the row's two listeners with AppInfo and ProgressManager. Both listeners post work to
 * the main thread and first check that the row still shows the same package before calling
 * updateViewStatus or updateViewContent. Download speed comes from the change in completed bytes
 * between refreshes, kept in the mLast* fields. onFinishInflate must run before binding because it
 * finds every child view.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.DownloadInstallStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.applist.ModelWrapper;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UIUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import miuix.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * The context must be an Activity, and a BaseActivity for initPageRefInfo. When the current
 * fragment is not a NativeBaseFragment, the context must also be a UIContext, because the casts
 * below would throw otherwise.
 */
public class DownloadListItem extends RelativeLayout implements IItemView {

    private TextView mName;
    private TextView mDownloadSpeedView;
    private TextView mCompletedSizeView;
    private ProgressBar mProgressBar;
    private ImageSwitcher mIcon;
    private ImageView mDeleteView;
    private ActionContainer actionContainer;
    private DownloadInstallInfo mDownloadInstallInfo;
    private Progress mProgress;
    private LinearLayout mDownloadRateLayout;

    /**
     * Holds the progress status from the previous callback, and a new callback calls
     * updateViewStatus only when its status differs. onBindItem does not reset it.
     */
    private int mLastStatus = -1;
    /**
     * Speed sampling state: the byte count and wall-clock millis at the last change in bytes, and
     * the speed last computed from them in bytes per second. onBindItem resets the first two only
     * when the row switches to another package, and it keeps mLastSpeed.
     */
    private long mLastCompletedSize = 0;
    private long mLastUpdateTime = 0;
    private long mLastSpeed = 0;

    /**
     * Both listeners are created once per view and kept in fields, so every bind registers the
     * same instances. They point back at the row only weakly.
     */
    private AppInfoUpdateListener mUpdateListener;
    private ProgressManagerListener mProgressListener;
    private TextView mSubscribe;

    private RefInfo mRefInfo;
    private int itemPos;
    /**
     * Cached analytics map built by getOneTrackParams. onBindItem sets it to null before a
     * rebuild, so the new item position and page data get in.
     */
    private NonNullMap oneTrackParams;
    private String sourcePackage;
    private String pageRef;
    private RefInfo pageRefInfo;

    /**
     * A weak reference lets a registered listener outlive a recycled or destroyed row without
     * keeping it alive. Updates may arrive on any thread, so the view work is posted to the main
     * thread.
     */
    private static class ProgressManagerListener implements
        ProgressManager.ProgressListener {

        private WeakReference<DownloadListItem> weakReference;

        public ProgressManagerListener(DownloadListItem item) {
            weakReference = new WeakReference<>(item);
        }

        @Override
        public void onProgressUpdate(final String packageName, final Progress progresss) {
            // A null progress is ignored, and the row keeps showing the last progress it got.
            if (progresss == null) {
                return;
            }
            // This early check only avoids posting once the row is gone. The reference is read
            // again inside the runnable, because the row may be collected before it runs.
            if (weakReference.get() != null) {
                MarketApp.runOnMainThread(() -> {
                    DownloadListItem item = weakReference.get();
                    // Drops updates meant for a package this recycled row no longer shows, and any
                    // update that arrives while the activity is finishing.
                    if (item == null || !item.checkBindingState(packageName)) {
                        return;
                    }
                    // mProgress is assigned before updateViewStatus, because that method reads it
                    // to decide whether the delete button is visible.
                    item.mProgress = progresss;

                    // The comparison runs before mLastStatus is overwritten. So only a change of
                    // status refreshes visibility, while content is refreshed on every callback.
                    if (item.mLastStatus != item.mProgress.getStatus()) {
                        item.updateViewStatus();
                    }
                    item.mLastStatus = item.mProgress.getStatus();
                    item.updateViewContent();
                });
            }
        }

        /**
         * State changes are not handled here; the row reacts to progress callbacks and AppInfo
         * status updates instead.
         */
        @Override
        public void onStateUpdate(String packageName, int newState, int oldState) {

        }
    }

    /**
     * Content updates redraw only the texts and progress bar, while status updates redraw only the
     * visibility of the progress bar and delete button, and the failed button binding.
     */
    private static class AppInfoUpdateListener implements AppInfo.AppInfoUpdateListener {

        private WeakReference<DownloadListItem> weakReference;

        public AppInfoUpdateListener(DownloadListItem item) {
            weakReference = new WeakReference<>(item);
        }

        @Override
        public void onContentUpdate(final AppInfo appInfo) {
            if (weakReference.get() != null) {
                MarketApp.runOnMainThread(() -> {
                    DownloadListItem item = weakReference.get();
                    if (item == null || !item.checkBindingState(appInfo.packageName)) {
                        return;
                    }
                    item.updateViewContent();
                });
            }
        }

        @Override
        public void onStatusUpdate(final AppInfo appInfo) {
            if (weakReference.get() != null) {
                MarketApp.runOnMainThread(() -> {
                    DownloadListItem item = weakReference.get();
                    if (item == null || !item.checkBindingState(appInfo.packageName)) {
                        return;
                    }
                    item.updateViewStatus();
                });
            }
        }
    }

    /**
     * Returns true only when the hosting activity is not finishing and the bound task's package
     * equals the given one. Before the first bind, mDownloadInstallInfo is null, so it returns
     * false.
     */
    private boolean checkBindingState(String packageName) {
        boolean bound = false;
        Activity context = (Activity)getContext();
        if (context != null && !context.isFinishing()) {
            bound = mDownloadInstallInfo != null && TextUtils
                .equals(mDownloadInstallInfo.packageName, packageName);
        }
        return bound;
    }

    /**
     * This is the inflation constructor, so the row is expected to come from XML, with
     * onFinishInflate following.
     */
    public DownloadListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mUpdateListener = new AppInfoUpdateListener(this);
        mProgressListener = new ProgressManagerListener(this);
    }

    /**
     * Returns the cached map when there is one. Otherwise it starts from the app's own parameter
     * map and adds the row position, button word, card fields, launch ref and source package, the
     * page-level fields and the crowd and experiment ids. For example, a button word w becomes
     * w_mini when the page forces the small APK, and an empty word gets no suffix.
     */
    private NonNullMap getOneTrackParams(AppInfo appInfo) {
        if (oneTrackParams != null) {
            return oneTrackParams;
        }
        this.oneTrackParams = appInfo.getOneTrackParam();
        oneTrackParams.put("item_position", itemPos);
        String btnWord = OneTrackAnalyticUtils.getButtonWord(appInfo.packageName);
        if (pageRefInfo != null && pageRefInfo.isForceShowSmallApk() && !TextUtils.isEmpty(btnWord)) {
            btnWord += "_mini";
        }
        oneTrackParams.put("button_word", btnWord);
        oneTrackParams.put("card_title", getContext().getString(R.string.download_task_title));
        oneTrackParams.put("card_position", "0");
        oneTrackParams.put("show_type", "downloadqueue");
        oneTrackParams.put("launch_ref", pageRef);
        oneTrackParams.put("launch_source_package", sourcePackage);

        // The page title, from_ref, from_sub_ref and session id are added only when the page has
        // local analytics params. The ref fields are added whenever page ref info exists.
        if (pageRefInfo != null) {
            JSONObject localOneTrackParams = pageRefInfo.getLocalOneTrackParams();
            if (localOneTrackParams != null) {
                oneTrackParams.put("page_title", localOneTrackParams.optString("page_title"));
                oneTrackParams.put("from_ref", localOneTrackParams.optString("from_ref"));
                oneTrackParams.put("from_sub_ref", localOneTrackParams.optString("from_sub_ref"));
                oneTrackParams.put("client_session_id", OneTrackAnalyticUtils.getClientSessionId());
            }
            oneTrackParams.put("oneTrackRef", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackSubRef", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackRefs", pageRefInfo.getRefs());
        }
        oneTrackParams.put("crowd_id", OneTrackParams.Companion.getCrowdId());
        oneTrackParams.put("exp_id", OneTrackParams.Companion.getExpId());
        return oneTrackParams;
    }

    /**
     * A null UIContext leaves sourcePackage and pageRef as they were from an earlier bind.
     */
    private void initPageParams(UIContext uiContext) {
        if (uiContext != null) {
            this.sourcePackage = uiContext.getSourcePackage();
            this.pageRef = uiContext.getPageRef();
        }
    }

    /**
     * A native fragment supplies both the page ref info and the UI context. Otherwise the activity
     * itself is used as the UIContext, and pageRefInfo is not touched, so it keeps any earlier
     * value.
     */
    private void initPageRefInfo() {
        if (((BaseActivity) getContext()).getCurrentFragment() instanceof NativeBaseFragment) {
            INativeFragmentContext fragmentContext = (INativeFragmentContext) ((BaseActivity) getContext()).getCurrentFragment();
            this.pageRefInfo = fragmentContext.getPageRefInfo();
            initPageParams(fragmentContext.getUIContext());
        } else {
            initPageParams((UIContext) getContext());
        }
    }

    /**
     * Both tracking methods send nothing when createOneTrackParams returns null. A click is marked
     * as outside the action button.
     */
    private void trackClick() {
        HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(mRefInfo);
        if (params == null) return;
        params.put("click_area", "none_button");
        OneTrackAnalyticUtils.trackEvent("click", params);
    }

    private void trackExposure() {
        HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(mRefInfo);
        if (params == null) return;
        OneTrackAnalyticUtils.trackEvent("expose", params);
    }

    /**
     * Builds every text from mProgress when it exists, and from the task state otherwise. It needs
     * mDownloadInstallInfo to be bound, which onBindItem and the listener binding checks ensure.
     */
    private void updateViewContent() {
        long currentTime = System.currentTimeMillis();
        long completedSize = 0, totalSize = 0;
        if (mProgress != null) {
            completedSize = mProgress.getCurrBytes();
        }
        if (mProgress != null) {
            totalSize = mProgress.getTotalBytes();
        }

        CharSequence labelText = TextUtils.getHtmlStyleText(mDownloadInstallInfo.displayName);
        if (mDownloadInstallInfo.isAutoUpdate()) {
            // For auto-update tasks, the display name is passed into a format string rather than
            // shown as it is.
            labelText = getResources().getString(R.string.download_list_auto_update_perfix, labelText);
        }
        mName.setText(labelText);
        String strSpeed = null;
        String strSize = null;
        boolean doHighlight = false;
        if (mProgress != null) {
            switch (mProgress.getStatus()) {
                case ProgressStatus.STATUS_DOWNLOADING: {
                    // Speed is recomputed only when the byte count moved, so a stalled callback
                    // keeps showing the last speed. Example: 1,000,000 bytes at 1000 ms, then
                    // 3,000,000 at 2000 ms, gives 2,000,000 * 1000 / 1000 = 2,000,000 B/s. After a
                    // reset, mLastUpdateTime is 0, so deltaTime is the full epoch millis and the
                    // first speed comes out near 0.
                    if (completedSize != mLastCompletedSize) {
                        long deltaTime = currentTime - mLastUpdateTime;
                        long deltaCompletedSize = completedSize - mLastCompletedSize;
                        // A clock that went backwards or a byte count that shrank gives speed 0,
                        // which avoids dividing by zero or showing a negative rate.
                        if (deltaTime <= 0 || deltaCompletedSize < 0) {
                            mLastSpeed = 0;
                        } else {
                            mLastSpeed = deltaCompletedSize * 1000 / deltaTime;
                        }

                        mLastUpdateTime = currentTime;
                        mLastCompletedSize = mProgress.getCurrBytes();
                    }
                    strSpeed = TextUtils.getSpeedString(getContext(), mLastSpeed, 0);
                }
                break;
                case ProgressStatus.STATUS_CONNECTING:
                    strSpeed = getResources().getString(R.string.connecting);
                    break;
                case ProgressStatus.STATUS_VERIFYING:
                    strSpeed = getResources().getString(R.string.verifying);
                    break;
                case ProgressStatus.STATUS_INSTALLING:
                    strSpeed = getResources().getString(R.string.installing);
                    break;
                case ProgressStatus.STATUS_SUCCESS:
                    strSpeed = getResources().getString(R.string.installed);
                    break;
                case ProgressStatus.STATUS_FAILED:
                    strSpeed = getFailReason();
                    break;
                case ProgressStatus.STATUS_WAITING_INSTALL:
                    strSpeed = getResources().getString(R.string.holding);
                    break;
                case ProgressStatus.STATUS_WAITING:
                case ProgressStatus.STATUS_PENDING:
                    strSpeed = getResources().getString(R.string.pending);
                    break;
                case ProgressStatus.STATUS_PAUSED:
                    strSpeed = getResources().getString(R.string.paused);
                    break;
                default:
                    strSpeed = getResources().getString(R.string.btn_pending);
                    break;
            }
            // The size text appears only when the total is known, as completed/total. A total of 0
            // hides the size view below.
            if (totalSize != 0) {
                strSize = TextUtils.getByteStringV2(completedSize, 0) + "/"
                    + TextUtils.getByteStringV2(totalSize, 0);
            }
        } else {
            // Without progress, the text comes from the task state: a failed download uses the
            // failure text, and a finished one shows the install-failed text only when manual
            // install is needed.
            if (mDownloadInstallInfo.getState() == DownloadInstallStatus.DOWNLOAD_FAILED) {
                strSpeed = getFailReason();
                // failed tasks without progress are shown highlighted
                doHighlight = true;
            } else if (mDownloadInstallInfo.getState() == DownloadInstallStatus.DOWNLOAD_SUCCESS
                && mDownloadInstallInfo.isNeedInstallManually()) {
                strSpeed = getResources().getString(R.string.download_list_install_fail);
            } else {
                strSpeed = "--";
            }
        }
        if (doHighlight) {
            Spannable wordtoSpan = new SpannableString(strSpeed);
            int color = getResources().getColor(R.color.text_highlight);
            wordtoSpan.setSpan(new ForegroundColorSpan(color), 0, wordtoSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDownloadSpeedView.setText(wordtoSpan);
        } else {
            mDownloadSpeedView.setText(strSpeed);
        }

        if (strSize != null) {
            mCompletedSizeView.setText(strSize);
            mCompletedSizeView.setVisibility(View.VISIBLE);
        } else {
            mCompletedSizeView.setVisibility(View.GONE);
        }

        // Integer percent. For example, 512 of 1024 bytes gives 51200 / 1024 = 50. A total of 0
        // gives 0 instead of dividing by zero.
        mProgressBar.setProgress(totalSize != 0 ? (int) (completedSize * 100 / totalSize) : 0);
    }

    private void updateViewStatus() {
        // A failed state switches the action button to its failed binding and hides the progress
        // bar. Any other state shows the bar again, because rows are reused.
        if (mDownloadInstallInfo.getState() == DownloadInstallStatus.DOWNLOAD_FAILED) {
            actionContainer.bindFailed();
            mProgressBar.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // With progress, the delete button is hidden only while installing. Without progress, it
        // follows the task's canDelete. INVISIBLE keeps its layout space, so the row does not
        // shift.
        if (mProgress != null) {
            // no deleting while installing
            mDeleteView.setVisibility(
                mProgress.getStatus() == ProgressStatus.STATUS_INSTALLING ? View.INVISIBLE
                    : View.VISIBLE);
        } else {
            mDeleteView.setVisibility(
                !mDownloadInstallInfo.canDelete() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * A task that can still retry periodically shows the waiting-for-retry text, whatever its
     * error code. Otherwise the code maps to a download-failed, space-not-enough or
     * install-delayed text, and any unlisted code falls back to the install-failed text.
     */
    protected String getFailReason() {
        if (mDownloadInstallInfo.getRetryHandler().canRetryDownloadPeriodly()) {
            return getResources().getString(R.string.download_fail_waiting_for_retry);
        }

        int errorCode = mDownloadInstallInfo.getErrorCode();
        switch (errorCode) {
            case DownloadConstants.ERROR_CONNECT_NO_FIT_FAIL:
            case DownloadConstants.ERROR_DOWNLOAD_START_FAIL:
            case DownloadConstants.ERROR_DOWNLOAD_FAIL_WITH_PROGRESS:
                return getResources().getString(R.string.download_list_download_fail);

            case DownloadConstants.ERROR_NO_ENOUGH_SPACE_AFTER_INSTALL:
            case DownloadConstants.ERROR_NO_ENOUGH_SPACE_BEFORE_DOWNLOAD:
                return getResources().getString(R.string.download_list_space_not_enough);

            case DownloadConstants.ERROR_INSTALL_DELAYED:
                return getResources().getString(R.string.download_list_install_delayed);

            case DownloadConstants.ERROR_EXPANSION_CONNECT_FAILED:
            case DownloadConstants.ERROR_EMPTY_BACKUP_IP:
            case DownloadConstants.ERROR_CHANNEL_UPDATE_DELAY:
            case DownloadConstants.ERROR_CONNECT_API_SERVER_FAIL:
            case DownloadConstants.ERROR_UNKNOWN_HOST:
            case DownloadConstants.ERROR_UNAVAILABLE_IP:
                return getResources().getString(R.string.download_list_download_fail);

            case DownloadConstants.ERROR_SERVER_REJECTED:
            case DownloadConstants.ERROR_CONNECT_API_SERVER_RESULT_INVALID:
                return getResources().getString(R.string.download_list_download_fail);
            case DownloadConstants.ERROR_NO_ENOUGH_SPACE_AFTER_DOWNLOAD:
            case DownloadConstants.ERROR_NO_ENOUGH_SPACE_BEFORE_INSTALL:
                return getResources().getString(R.string.download_list_space_not_enough);

            default:
                return getResources().getString(R.string.download_list_install_fail);
        }
    }

    /**
     * The steps run in this order: reset speed sampling on a package change, bind the task and its
     * progress, register the AppInfo listener and load the icon, choose the analytics reference,
     * rebind the action button, register the progress listener, refresh the views, show the
     * subscribe label, then expose once.
     */
    @Override
    public void onBindItem(IItemModel itemModel, int pos) {
        // The model must be a DownloadInstalling wrapper, or this cast throws.
        ModelWrapper.DownloadInstalling item = (ModelWrapper.DownloadInstalling) itemModel;
        DownloadInstallInfo downloadInstallInfo = item.get();

        this.mRefInfo = new RefInfo("downloadqueue", pos);
        // Sampling is reset only when a row that already showed one package is rebound to another.
        // On the first bind, the fields still hold their initial zeros.
        if (mDownloadInstallInfo != null && mDownloadInstallInfo.packageName
            .equals(downloadInstallInfo.packageName) == false) {
            mLastCompletedSize = 0;
            mLastUpdateTime = 0;
        }
        mDownloadInstallInfo = downloadInstallInfo;

        // The progress may be null, and updateViewContent then derives its texts from the task
        // state.
        mProgress = ProgressManager.getProgress(mDownloadInstallInfo.packageName);

        AppInfo appInfo = AppInfo.get(mDownloadInstallInfo.appId);
        appInfo.addUpdateListener(mUpdateListener, false);
        ImageUtils.loadAppIcon(mIcon, appInfo, true);

        itemPos = item.getItemIndex();
        RefInfo dataRefInfo = downloadInstallInfo.getRefInfo();
        // The task's own reference is reused only when it has a non-empty ref and local analytics
        // params. Otherwise a new reference is built from the page context with a freshly computed
        // parameter map.
        if (!TextUtils.isEmpty(dataRefInfo.getRef())
            && dataRefInfo.getLocalOneTrackParams() != null) {
            mRefInfo = dataRefInfo;
        } else {
            initPageRefInfo();
            oneTrackParams = null;
            mRefInfo.addLocalOneTrackParams(getOneTrackParams(appInfo));
        }

        mRefInfo.addControlParam("marketClientControlParam_resume_from_download_list_item", true);

        if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
            mRefInfo.addExtraParam("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
        }

        actionContainer.rebind(appInfo, mRefInfo);

        ProgressManager.addProgressListener(mDownloadInstallInfo.packageName, mProgressListener);

        // Status runs before content, so visibility and the failed button binding are set before
        // the texts are filled in.
        updateViewStatus();
        updateViewContent();

        if (SubscribeAppManager.getManager().isShowSubscribeDownload(mRefInfo)) {
            mSubscribe.setText(appInfo.getSubscribedShowText());
            mSubscribe.setVisibility(View.VISIBLE);
            // Limits the name width so the subscribe label fits. For example, a 1080 px usable
            // width at density 3 leaves about 1080 - 773 = 307 px.
            int maxWidth = DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) -
                    ResourceUtils.dp2px(257.62F);
            mName.setMaxWidth(maxWidth);
        } else {
            mSubscribe.setVisibility(View.GONE);
        }

        // The repeat flag lives on the model, not the row. A model rebound after scrolling is
        // therefore exposed only once, even in a different row.
        if (!item.isRepeatPV()) {
            item.setRepeatPV(true);
            trackExposure();
        }
    }

    /**
     * Finds all child views and styles them. In elder mode it also hides the speed and size area,
     * sets the name to 24sp and gives the action button larger, vertically centred dimensions and
     * text.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night);
        mDownloadRateLayout = findViewById(R.id.download_rate);
        mIcon = (ImageSwitcher) findViewById(R.id.icon);
        actionContainer = (ActionContainer) findViewById(R.id.download_progress_btn);
        mDeleteView = (ImageView) findViewById(R.id.delete);
        mName = (TextView) findViewById(R.id.name);
        mSubscribe = (TextView) findViewById(R.id.txtSubscribe);
        mDownloadSpeedView = (TextView) findViewById(R.id.download_speed);
        mCompletedSizeView = (TextView) findViewById(R.id.completed_size);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        mDeleteView
            .setImageResource(DarkUtils.adaptDarkRes(R.drawable.icon_close_v1, R.drawable.icon_close_v2));
        actionContainer.getBaseViewConfig()
            .setTransparentBg(true);

        mDeleteView.setOnClickListener(v -> {
            showDeleteConfirmDialog();
        });
        // Clicks before the first bind are ignored. Afterwards they open the app's detail page
        // with the row's reference and record a click.
        this.setOnClickListener(v -> {
            if (mDownloadInstallInfo == null) {
                return;
            }
            MarketUtils.startAppDetailActivity(getContext(), mDownloadInstallInfo.appId, mRefInfo);
            trackClick();
        });

        if (ElderChecker.INSTANCE.isElderMode()) {
            mDownloadRateLayout.setVisibility(GONE);
            mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
            // This cast assumes the action button sits directly in a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) actionContainer
                .getLayoutParams();
            layoutParams.width = getResources()
                .getDimensionPixelSize(R.dimen.old_mode_download_button_width);
            layoutParams.height = getResources()
                .getDimensionPixelSize(R.dimen.old_mode_download_button_heidht);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            actionContainer.setLayoutParams(layoutParams);
            actionContainer.getBaseViewConfig().setNormalTextSize(
                getResources().getDimension(R.dimen.old_mode_download_button_text_sise));
            actionContainer.getBaseViewConfig().setTransparentBg(true);
        }
        mSubscribe.setBackgroundResource(
                DarkUtils.adaptDarkRes(R.drawable.update_app_subscribe_bg, R.drawable.update_app_subscribe_bg)
        );
    }

    /**
     * The package name is captured when the dialog opens. On confirm, the task is looked up again
     * by that name and acted on only if it still exists and can be deleted, so a task that
     * finished or vanished meanwhile is left alone.
     */
    protected void showDeleteConfirmDialog() {
        String pkgName = mDownloadInstallInfo.packageName;
        UIUtils.DetachClickListener onDialogClickListener = UIUtils.DetachClickListener
            .wrap((dialog, which) -> {

                DownloadInstallInfo dainfo = DownloadInstallInfo.get(pkgName);
                if (dainfo != null && dainfo.canDelete()) {
                    // A task still in progress is cancelled through the manager. Otherwise it is
                    // removed as a failed task.
                    if (TaskManager.get()
                        .isProcessing(pkgName)) {
                        DownloadInstallManager.getManager()
                            .cancel(pkgName, 1);
                    } else {
                        DownloadInstallManager.getManager()
                            .removeFailedTask(dainfo);
                    }
                }
            });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.download_list_delete_confirm_title);
        builder.setMessage(getResources()
            .getString(R.string.download_list_delete_confirm_message, mDownloadInstallInfo.displayName));
        builder.setPositiveButton(R.string.delete, onDialogClickListener);
        // The negative button only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        Dialog dialog = builder.create();
        dialog.show();
        onDialogClickListener.clearOnDetach(dialog);
    }

}
