/*
 * Keeps an "update all" button, a count or size text, an optional progress bar and optional
 * container views in step with a list of package names. rebind stores the names, registers a
 * progress listener for each package and registers a task listener with DownloadInstallManager.
 * Those listeners and the public checkForUpdateAll post a refresh to a main-thread handler. The
 * refresh rebuilds the AppInfo list, splits apps into idle or paused ones and active downloads,
 * and then sets the button's enabled state, visibility and margins. update and updateAll start
 * installs through InstallChecker and log analytics. unbind removes the listeners, clears the list
 * and drops pending refreshes.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants.ProgressStatus;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.downloadbutton.UpdateAllProgressBar;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UpdateAllViewController {
    private static final String TAG = "UpdateAllViewController";
    /**
     * STATUS_TASK_* values go to the progress bar's notifyDataChanged together with a package
     * name; 0 marks a refresh with no package event.
     */
    public static final int STATUS_TASK_NONE = 0;
    public static final int STATUS_TASK_START = 1;
    public static final int STATUS_TASK_SUCCESS = 2;
    public static final int STATUS_TASK_FAIL = 3;
    public static final int STATUS_TASK_RESUME = 4;
    public static final int STATUS_TASK_PAUSE = 5;
    /**
     * These are the autoUpdateType values for updateAll. They choose the ad-event ext flags and
     * activated_pos, and only DEFAULT_UPDATE logs the button click.
     */
    public static final int DEFAULT_UPDATE = 0;
    public static final int NOTIFICATION_UPDATE = 1;
    public static final int MINE_ONE_CLICK_UPDATE = 2;

    public static final int DEFAULT_AUTO_UPDATE = 3;

    /**
     * The handler is bound to the main looper, so every posted refresh touches views on the UI
     * thread wherever the listener callback came from.
     */
    private Handler mHandler;
    private Button mUpdateAllButton;
    private TextView mUpdateCountView;
    private UpdateAllProgressBar mUpdateAllProgressBar;
    /**
     * Holds the package names from the last rebind. Task events for names not in this list are
     * ignored.
     */
    private ArrayList<String> mUpdateAppList = new ArrayList<>();
    private View.OnClickListener mUpdateAllClickListener;
    private UpdateAllBtnVisibilityListener mUpdateAllBtnVisibilityListener;
    private UpdateAllDataListener mUpdateAllDataListener;
    private View mNoUpdateHideView;
    private View mMarginBottomView;
    /**
     * Set by setShouldShowBottomView. It only matters for the bottom margin while the button has
     * work and no progress bar shows.
     */
    private boolean shouldShowBottomView;
    /**
     * 立即更新列表的事件行为监听
     */
    private View.OnClickListener mUpdateAllListener = new View.OnClickListener() {
        // The target is read at click time, so a listener set after rebind still takes effect. If
        // none is set, a click does nothing.
        public void onClick(View v) {
            if (UpdateAllViewController.this.mUpdateAllClickListener != null) {
                UpdateAllViewController.this.mUpdateAllClickListener.onClick(v);
            }
        }
    };

    /**
     * 进度监听
     */
    private ProgressManager.ProgressListener mProgressListener = new ProgressManager.ProgressListener() {
        @Override
        public void onProgressUpdate(String packageName, Progress progress) {

        }

        // Only entering or leaving the paused state triggers a refresh. Every other transition is
        // ignored.
        @Override
        public void onStateUpdate(String packageName, int newState, int oldState) {
            // This listener is registered per package in rebind, so unlike the task listener it
            // needs no membership check. A PAUSED-to-PAUSED update counts as a pause.
            if (newState == ProgressStatus.STATUS_PAUSED) {
                UpdateAllViewController.this.checkForUpdateAll(packageName, UpdateAllViewController.STATUS_TASK_PAUSE);
            } else if (oldState == ProgressStatus.STATUS_PAUSED) {
                UpdateAllViewController.this.checkForUpdateAll(packageName, UpdateAllViewController.STATUS_TASK_RESUME);
            }
        }
    };

    /**
     * 下载安装任务状态变化监听
     */
    private DownloadInstallManager.TaskListener mTaskListener = new DownloadInstallManager.TaskListener() {
        // Start and fail events refresh the view only for packages in the current list.
        public void onTaskStart(String packageName) {
            if (UpdateAllViewController.this.mUpdateAppList.contains(packageName)) {
                UpdateAllViewController.this.checkForUpdateAll(packageName, UpdateAllViewController.STATUS_TASK_START);
            }
        }

        public void onTaskSuccess(String packageName) {
            // The progress listener is removed before the membership check, so a finished package
            // stops sending state changes to this controller even if it has left the list.
            ProgressManager.removeProgressListener(packageName, UpdateAllViewController.this.mProgressListener);
            if (UpdateAllViewController.this.mUpdateAppList.contains(packageName)) {
                UpdateAllViewController.this.checkForUpdateAll(packageName, UpdateAllViewController.STATUS_TASK_SUCCESS);
            }
        }

        public void onTaskFail(String packageName, int errorCode) {
            if (UpdateAllViewController.this.mUpdateAppList.contains(packageName)) {
                UpdateAllViewController.this.checkForUpdateAll(packageName, UpdateAllViewController.STATUS_TASK_FAIL);
            }

        }

        public void onResume(String packageName) {
        }

        public void onPause(String packageName) {
        }
    };

    /**
     * Both views are stored as given. rebind and unbind call into the button without a null check,
     * so it must not be null.
     */
    public UpdateAllViewController(Button mUpdateAllButton, TextView mUpdateCountView) {
        this.mUpdateAllButton = mUpdateAllButton;
        this.mUpdateCountView = mUpdateCountView;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    private String getPageRef() {
        // Returns the activity's page ref only when the UI context holds an UpdateListActivity;
        // any other host gives "".
        UIContext context = ViewUtils.findUIContext(mUpdateAllButton);
        return context.context() != null && context.context() instanceof UpdateListActivity ? ((UpdateListActivity) context.context()).getPageRef() : "";
    }

    /**
     * 更新统计大小
     */
    private void updateTotalUpdateSizeText() {
        if (this.mUpdateCountView != null) {
            List<AppInfo> appInfoList = generateUpdateAppList();
            long totalSize = 0L;
            long totalSave = 0L;
            Context context = this.mUpdateCountView.getContext();
            int downloadingChildCount = 0;
            for (AppInfo appInfo : appInfoList) {
                DownloadInstallInfo task = DownloadInstallInfo.get(appInfo.packageName);
                // Only apps with no task, a finished task or a paused task are counted and sized,
                // so active downloads drop out of both the count and the totals.
                if (task == null || task.isFinished() || task.isPaused()) {
                    downloadingChildCount++;
                    // Example: a 50 MB APK with a 10 MB diff adds 10 MB to totalSize and 40 MB to
                    // totalSave. With diffSize 0 it adds the full 50 MB and saves nothing.
                    if (appInfo.diffSize > 0) {
                        totalSize += appInfo.diffSize;
                        totalSave += appInfo.getApkSize() - appInfo.diffSize;
                    } else {
                        totalSize += appInfo.getApkSize();
                    }
                }
            }

            String totalSizeStr;
            // When isFreeNetworkConnected is true, only the count of apps is shown and the sizes
            // are not used.
            if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
                totalSizeStr = context.getString(R.string.update_all_with_wifi, String.valueOf(downloadingChildCount));
                this.mUpdateCountView.setText(totalSizeStr);
            } else {
                String header = TextUtils.getByteStringV3(totalSize, 1);
                if (!UpdateAppsSortHelp.getUpdateButtonSwitchState()) {
                    totalSizeStr = context.getString(R.string.update_all_size, header);
                    // The savings text is appended only when diffs save bytes; otherwise the size
                    // line stands alone.
                    String saveStr = totalSave > 0L ? context.getString(R.string.update_all_save_size, TextUtils.getByteStringV3(totalSave, 1)) : "";
                    this.mUpdateCountView.setText(totalSizeStr + saveStr);
                } else {
                    // With the switch on, the plural uses the size of the whole list, active
                    // downloads included. The header holds only the summed size of the counted
                    // apps.
                    totalSizeStr = context.getResources().getQuantityString(R.plurals.update_all_size_new, appInfoList.size(), appInfoList.size());
                    String saveStr = context.getString(R.string.update_all_save_size_new, header);
                    this.mUpdateCountView.setText(totalSizeStr + saveStr);
                }
            }
        }
    }

    /**
     * Public refresh with no package event: the progress bar is not notified, and hide receives
     * null.
     */
    public void checkForUpdateAll() {
        this.checkForUpdateAll((String) null, STATUS_TASK_NONE);
    }

    /**
     * 刷新一键更新按钮、进度条及相关视图的状态
     */
    private void checkForUpdateAll(final String pkgName, final int state) {
        // Posting to the handler moves the work onto the main thread and lets unbind cancel
        // refreshes that have not run yet.
        this.mHandler.post(new Runnable() {
            public void run() {
                final List<AppInfo> appInfoList = UpdateAllViewController.this.generateUpdateAppList();
                List<String> downloadListInfo = new ArrayList<>();
                List<String> updateCountInfo = new ArrayList<>();
                boolean mShowUpdateButton = false;
                //遍历将更新信息，加入对应的列表
                for (AppInfo appInfo : appInfoList) {
                    // An installable app that is idle or paused goes to updateCountInfo and
                    // enables the button; one that is downloading or installing goes to
                    // downloadListInfo. Example: with two idle apps and one downloading, the lists
                    // hold 2 and 1 and the button is enabled.
                    if (appInfo != null && appInfo.canInstallOrUpdate()) {
                        if (!InstallChecker.isDownloadingOrInstalling(appInfo) || DownloadInstallInfo.isPaused(appInfo.packageName)) {
                            updateCountInfo.add(appInfo.packageName);
                            mShowUpdateButton = true;
                        } else {
                            downloadListInfo.add(appInfo.packageName);
                        }
                    }
                }

                // update total size text
                UpdateAllViewController.this.updateTotalUpdateSizeText();

                //设置更新按钮状态
                if (UpdateAllViewController.this.mUpdateAllButton != null) {
                    UpdateAllViewController.this.mUpdateAllButton.setEnabled(mShowUpdateButton);
                }

                //回调 UI，完成更新数据绑定和刷新
                if (UpdateAllViewController.this.mUpdateAllDataListener != null && !mShowUpdateButton) {
                    UpdateAllViewController.this.mUpdateAllDataListener.onDataUpdate();
                }

                boolean mShowProgressBar = false;
                // Without a progress bar, the button's visibility is never changed and
                // mShowProgressBar stays false.
                if (UpdateAllViewController.this.mUpdateAllProgressBar != null) {
                    if (pkgName != null) {
                        UpdateAllViewController.this.mUpdateAllProgressBar.notifyDataChanged(state, pkgName);
                    }

                    // When the bar shows, it takes the button's place and receives both lists.
                    // Otherwise the bar is hidden and the button is shown.
                    if (UpdateAllViewController.this.mUpdateAllProgressBar.shouldShowView()) {
                        mShowProgressBar = true;
                        UpdateAllViewController.this.mUpdateAllProgressBar.setProgressBarState(downloadListInfo, updateCountInfo);
                        if (UpdateAllViewController.this.mUpdateAllButton != null) {
                            UpdateAllViewController.this.mUpdateAllButton.setVisibility(View.GONE);
                        }
                    } else {
                        UpdateAllViewController.this.mUpdateAllProgressBar.hide(pkgName);
                        if (UpdateAllViewController.this.mUpdateAllButton != null) {
                            UpdateAllViewController.this.mUpdateAllButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                //若没有更新且不显示下载进度条，隐藏更新界面
                if (UpdateAllViewController.this.mNoUpdateHideView != null) {
                    // The old visibility is read before the change, so the listener fires only on
                    // a GONE-to-VISIBLE change and not on every refresh while the view stays
                    // visible.
                    int visibility = UpdateAllViewController.this.mNoUpdateHideView.getVisibility();
                    UpdateAllViewController.this.mNoUpdateHideView.setVisibility(mShowUpdateButton || mShowProgressBar ? View.VISIBLE : View.GONE);
                    if (UpdateAllViewController.this.mUpdateAllBtnVisibilityListener != null && visibility == View.GONE
                            && UpdateAllViewController.this.mNoUpdateHideView.getVisibility() == View.VISIBLE) {
                        UpdateAllViewController.this.mUpdateAllBtnVisibilityListener.onVisibilityChanged();
                    }
                }

                if (UpdateAllViewController.this.mMarginBottomView != null) {
                    // The cast requires FrameLayout.LayoutParams, so the margin view must sit in a
                    // FrameLayout. Example: with button work, shouldShowBottomView false and no
                    // bar, the margin is 0; with the bar showing it is 60 dp.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) UpdateAllViewController.this.mMarginBottomView.getLayoutParams();
                    int bottomMargin = (mShowUpdateButton && shouldShowBottomView) || mShowProgressBar ? ResourceUtils.dp2px(60) : 0;
                    layoutParams.setMargins(0, 0, 0, bottomMargin);
                    UpdateAllViewController.this.mMarginBottomView.setLayoutParams(layoutParams);
                }


            }
        });
    }

    /**
     * 生成列表数据
     */
    public ArrayList<AppInfo> generateUpdateAppList() {
        // Builds a fresh list on each call, in the order of mUpdateAppList. Names with no AppInfo
        // and apps whose signature is inconsistent are dropped. The refresh, the size text and
        // updateAll all use this list.
        ArrayList<AppInfo> appInfoList = new ArrayList<>();
        Iterator<String> iterator = this.mUpdateAppList.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next();
            AppInfo appInfo = AppInfo.getByPackageName(packageName);
            if (appInfo != null && !appInfo.isSignatureInconsistent()) {
                appInfoList.add(appInfo);
            }
        }

        return appInfoList;
    }

    /**
     * Replaces the package list. Progress listeners for packages from an earlier call are
     * removed first.
     */
    public void rebind(ArrayList<LocalAppInfo> list) {
        for (String packageName : this.mUpdateAppList) {
            ProgressManager.removeProgressListener(packageName, this.mProgressListener);
        }
        this.mUpdateAppList.clear();
        Iterator<LocalAppInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            LocalAppInfo localAppInfo = iterator.next();
            this.mUpdateAppList.add(localAppInfo.packageName);
            ProgressManager.addProgressListener(localAppInfo.packageName, this.mProgressListener);
        }
        // The size text is set at once; the posted refresh below recomputes it along with
        // everything else.
        updateTotalUpdateSizeText();
        if (!this.mUpdateAppList.isEmpty()) {
            // Only a non-empty list registers the task listener; an empty rebind leaves any
            // earlier registration as it is. The list argument must not be null.
            DownloadInstallManager.getManager().addTaskListener(this.mTaskListener);
        }

        this.mUpdateAllButton.setOnClickListener(this.mUpdateAllListener);
        checkForUpdateAll(null, STATUS_TASK_NONE);
    }

    public void setShouldShowBottomView(boolean shouldShowBottomView) {
        this.shouldShowBottomView = shouldShowBottomView;
    }

    public void setUpdateAllBtnVisibilityListener(UpdateAllBtnVisibilityListener mUpdateAllBtnVisibilityListener) {
        this.mUpdateAllBtnVisibilityListener = mUpdateAllBtnVisibilityListener;
    }

    public void setUpdateAllButtonClickListener(View.OnClickListener onClickListener) {
        this.mUpdateAllClickListener = onClickListener;
    }

    public void setUpdateAllDataListener(UpdateAllDataListener updateAllDataListener) {
        this.mUpdateAllDataListener = updateAllDataListener;
    }

    public void setUpdateAllProgressBar(UpdateAllProgressBar mUpdateAllProgressBar) {
        this.mUpdateAllProgressBar = mUpdateAllProgressBar;
    }

    public void setViewHideWhenNoUpdate(View view) {
        this.mNoUpdateHideView = view;
    }

    public void setViewHideWhenNoUpdate(View view, View marginBottomView) {
        this.mNoUpdateHideView = view;
        this.mMarginBottomView = marginBottomView;
    }

    /**
     * Removing the task listener first means no new refresh is posted for start, success or fail
     * events after this call.
     */
    public void unbind() {
        DownloadInstallManager.getManager().removeTaskListener(this.mTaskListener);
        this.mUpdateAllButton.setOnClickListener((View.OnClickListener) null);
        if (this.mUpdateAppList != null && !this.mUpdateAppList.isEmpty()) {
            Iterator<String> iterator = this.mUpdateAppList.iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                ProgressManager.removeProgressListener(packageName, this.mProgressListener);
            }

            this.mUpdateAppList.clear();
        }
        // A null token removes every pending runnable on this handler, so no queued refresh
        // touches the views after unbind.
        this.mHandler.removeCallbacksAndMessages((Object) null);
    }

    /**
     * Called from a refresh in which no app is left idle or paused.
     */
    interface UpdateAllDataListener {
        void onDataUpdate();
    }

    /**
     * Called when the no-update view goes from GONE to VISIBLE.
     */
    interface UpdateAllBtnVisibilityListener {
        void onVisibilityChanged();
    }

    /**
     * 安装单个应用的更新
     */
    public void update(UIContext uiContext, final String packageName, RefInfo baseInfo) {
        // Null or empty names return at once. A package with no AppInfo is also skipped without
        // any install.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Log.d(TAG, "install single update by notification");
        RefInfo refInfo = new RefInfo("localUpdate", -1);
        AppInfo appInfo = AppInfo.getByPackageName(packageName);
        if (appInfo != null) {
            // The app's OneTrack params are merged with those built from baseInfo. On equal keys,
            // baseInfo's values win because putAll runs second.
            NonNullMap<String, Object> params = appInfo.getOneTrackParam();
            params.putAll(OneTrackAnalyticUtils.Companion.createOneTrackParams(baseInfo));
            refInfo.addLocalOneTrackParams(params);
            InstallChecker.checkAndInstall(appInfo, refInfo, uiContext);
        }
    }

    public void updateAll(final int autoUpdateType, RefInfo baseRefInfo) {
        Log.d(TAG, "install all updates in list");
        final UIContext uiContext = ViewUtils.findUIContext(mUpdateAllButton);
        // The ad event runs in a background task and holds the UI context only weakly.
        ThreadUtils.runInAsyncTask(new OnUpdateAllAdEventTask(uiContext, autoUpdateType));

        // The list is taken once here; both callbacks below use this same snapshot even if rebind
        // runs in the meantime.
        final ArrayList<AppInfo> appInfoList = this.generateUpdateAppList();
        HashMap<String, Object> baseParams = OneTrackAnalyticUtils.Companion.createOneTrackParams(baseRefInfo);
        baseParams.put("item_type", "button");
        baseParams.put("activated_pos", UpdateTrackUtil.getActivatedPos(autoUpdateType));
        baseParams.put("item_num", appInfoList.size());
        //点击一键更新埋点
        if (autoUpdateType == DEFAULT_UPDATE) {
            baseParams.put("item_name", "update_all_btn");
            OneTrackAnalyticUtils.trackEvent("click", baseParams);
        }

        RefInfo refInfo = new RefInfo("localUpdateAll", -1);
        refInfo.addLocalOneTrackParams(new NonNullMap(baseParams));
        // The boolean just before the callbacks is false only for NOTIFICATION_UPDATE (1). The
        // first callback logs a VIEW and a CLICK ad event per app with the page ref, then a
        // OneTrack click with item_name "confirm". The second logs item_name "cancel". Both write
        // item_name into the shared baseParams map.
        InstallChecker.checkAndInstallAll(appInfoList, refInfo, uiContext, true, true, autoUpdateType != 1, () -> {
            String pageRef = getPageRef();
            for (AppInfo appInfo : appInfoList) {
                AnalyticParams exposeParam = AnalyticParams.commonParams()
                        .add("appId", appInfo.appId)
                        .add("pn", appInfo.packageName)
                        .add("pageRef", pageRef)
                        .add("ex", appInfo.ext);
                AnalyticsUtils.trackEvent("VIEW", refInfo.getRef(), exposeParam);
                AnalyticsUtils.trackEvent("CLICK", refInfo.getRef(), exposeParam);
            }

            baseParams.put("item_name", "confirm");
            OneTrackAnalyticUtils.trackEvent("click", baseParams);
        }, () -> {
            baseParams.put("item_name", "cancel");
            OneTrackAnalyticUtils.trackEvent("click", baseParams);
        });
    }

    private static class OnUpdateAllAdEventTask implements Runnable {
        /**
         * A weak reference means the queued task does not keep the UI context alive. If the
         * context has been collected, no event is sent.
         */
        WeakReference<UIContext<?>> uiContextRef;
        int autoUpdateType;

        OnUpdateAllAdEventTask(UIContext<?> uiContext, int autoUpdateType) {
            this.uiContextRef = new WeakReference<>(uiContext);
            this.autoUpdateType = autoUpdateType;
        }

        @Override
        public void run() {
            UIContext<?> context = this.uiContextRef.get();
            if (context != null) {
                trackUpdateAllButtonAdEvent(context);
            }
        }

        private void trackUpdateAllButtonAdEvent(UIContext<?> context) {
            AnalyticParams params = AnalyticParams.commonParams();
            params.addAll(context.getAnalyticsParams());
            //接受到notification点击事件启动APP  （NOTIFICATION_UPDATE）
            params.addExt("startByNotiButton", this.autoUpdateType == NOTIFICATION_UPDATE);
            //我的页面点击一键更新按钮
            params.addExt("startByMineOneClick", this.autoUpdateType == MINE_ONE_CLICK_UPDATE);
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "upgradeAllButton", params);
        }
    }
}
