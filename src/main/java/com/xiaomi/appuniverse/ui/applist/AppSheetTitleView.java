/*
 * Header row of the download list, showing a title and, for a DownloadInstallTitle model, a
 * secondary action text. When ExperimentManager.isShowContinueDownloadRedDot() is true, that text
 * toggles between resume-all and pause-all, driven by downloadState. While the view is attached,
 * task and network listeners keep that state current. Task events schedule a delayed background
 * recount whose result is posted back to the view's thread. When the flag is false, the text opens
 * a delete-all confirmation instead. A static package set and a static popup flag are shared by
 * every instance of this header.
 */
package com.xiaomi.appuniverse.ui.applist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.CommonPopWindow;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import miuix.appcompat.app.AlertDialog;

public class AppSheetTitleView extends RelativeLayout implements IItemView, View.OnClickListener{

    private static final String TAG = "AppSheetTitleView";
    private static final String ITEM_NAME_PAUSE = "all_pause";
    private static final String ITEM_NAME_RESUME = "all_resume";
    private static final String ITEM_NAME_DELETE = "all_delete";

    // 0 当然暂停状态，点击之后需要继续
    // 1 正在下载中，点击需要暂停
    private static final int ALL_RESUME = 0;
    private static final int ALL_PAUSE = 1;


    /**
     * Shared by all instances. It holds package names whose download succeeded and whose install
     * has not yet succeeded or failed. When its size equals the visible task count, the secondary
     * title is hidden.
     */
    private static CopyOnWriteArraySet<String> installSet = CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Static, so once one instance has requested the reminder popup, no instance shows it again
     * until a detach resets the flag.
     */
    private static boolean isPopShow = false;

    private TextView title;
    private TextView secondTitle;
    private AppsSheet.DownloadInstallTitle titleData;
    /**
     * Either ALL_RESUME or ALL_PAUSE. It picks the secondary label, its colour and what a click
     * does.
     */
    private int downloadState = 0;
    private CommonPopWindow commonPopWindow;

    /**
     * Download lifecycle events schedule a debounced state recount. Download success and install
     * outcomes also update installSet and may hide the secondary title.
     */
    private TaskManager.TaskListener mTaskListener = new TaskManager.TaskListener() {
        @Override
        public void onDownloadStart(DownloadInstallInfo info) {
            checkDownloadTaskStates();
        }

        @Override
        public void onDownloadResume(DownloadInstallInfo info) {
            checkDownloadTaskStates();
        }

        @Override
        public void onDownloadPause(DownloadInstallInfo info) {
            checkDownloadTaskStates();
        }

        @Override
        public void onDownloadCancel(DownloadInstallInfo info) {
            checkDownloadTaskStates();
        }

        @Override
        public void onDownloadSuccess(DownloadInstallInfo info) {
            checkDownloadTaskStates();
            installSet.add(info.packageName);

            if (installSet.size() == DownloadInstallInfo.getVisibleList().size()) {
                // The visibility change is posted so that it runs on the view's UI thread.
                secondTitle.post(() ->{
                    secondTitle.setVisibility(GONE);
                });
            }
        }

        @Override
        public void onInstallSuccess(DownloadInstallInfo info) {
            installSet.remove(info.packageName);

            if (installSet.size() == DownloadInstallInfo.getVisibleList().size()) {
                secondTitle.post(() ->{
                    secondTitle.setVisibility(GONE);
                });
            }
        }

        @Override
        public void onDownloadFailed(DownloadInstallInfo info) {
            checkDownloadTaskStates();
        }

        @Override
        public void onInstallFailed(DownloadInstallInfo info) {
            installSet.remove(info.packageName);

            if (installSet.size() == DownloadInstallInfo.getVisibleList().size()) {
                secondTitle.post(() ->{
                    secondTitle.setVisibility(GONE);
                });
            }
        }

        @Override
        public void onInstallStart(DownloadInstallInfo info) {
        }
    };

    /**
     * Derives downloadState from whether any running app is in the actively downloading state. It
     * runs off the UI thread, so the label update is posted to secondTitle.
     */
    private Runnable checkDownloadTaskStatesRunnable = new Runnable() {
        @Override
        public void run() {
            // state -3: a task is actively downloading
            boolean required = DownloadInstallInfo.getRunningApps()
                    .stream()
                    .anyMatch(info->info.getState() == -3);

            // When no task is actively downloading, the button should offer resume. Otherwise it
            // offers pause.
            if(!required){
                downloadState = ALL_RESUME;
            }else{
                downloadState = ALL_PAUSE;
            }
            Log.d(TAG, "downloadState final= " + downloadState);
            secondTitle.post(() ->  {
                updateSecondTitle();
            });
        }
    };

    /**
     * The pending run is cancelled before rescheduling, so a burst of events collapses into one
     * recount. For example, five onDownloadPause calls within 300 ms lead to a single run 300 ms
     * after the last one.
     */
    private void checkDownloadTaskStates() {
        ThreadUtils.cancelAsyncTaskAction(checkDownloadTaskStatesRunnable);
        ThreadUtils.runInAsyncTaskDelayed(checkDownloadTaskStatesRunnable, 300);
    }


    public AppSheetTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindItem(IItemModel model, int position) {
        // Every model bound here must be a Label. Only a DownloadInstallTitle gets the secondary
        // action.
        AppsSheet.Label data = (AppsSheet.Label) model;
        title.setText(data.getLabel());
        if (data instanceof AppsSheet.DownloadInstallTitle) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), ResourceUtils.dp2px(6.81f));
            titleData = (AppsSheet.DownloadInstallTitle) model;
            // The text is hidden only when the set is non-empty and covers every visible task. For
            // example, with 3 visible tasks and 3 downloaded packages awaiting install, it is
            // hidden.
            if (!installSet.isEmpty()
                    && installSet.size() == DownloadInstallInfo.getVisibleList().size()) {
                secondTitle.setVisibility(GONE);
            } else {
                secondTitle.setVisibility(VISIBLE);
                secondTitle.setOnClickListener(this);
            }
            if (ExperimentManager.isShowContinueDownloadRedDot()) {
                // On bind, the state comes from whether any running apps exist at all. The delayed
                // recount instead checks only for actively downloading ones.
                if (DownloadInstallInfo.getRunningApps().size() > 0) {
                    downloadState = ALL_PAUSE;
                } else {
                    downloadState = ALL_RESUME;
                }
                updateSecondTitle();
            } else {
                // In the flag-off path, the text is the delete-all action, and an expose event is
                // sent on every bind.
                secondTitle.setText(titleData.getDeleteString());
                trackExposeEvent(ITEM_NAME_DELETE);
            }
        } else {
            secondTitle.setVisibility(GONE);
        }
        // Adds top spacing to the header bound at position visible count + 1. For example, with 3
        // visible tasks that is position 4.
        if (DownloadInstallInfo.getVisibleList().size() != 0 &&
                   (position == DownloadInstallInfo.getVisibleList().size() + 1)) {
            setPadding(getPaddingLeft(), ResourceUtils.dp2px(25.45f), getPaddingRight(), getPaddingBottom());
        }
        ExperimentManager.recordLastOpenDownloadPageTime();
    }

    @Override
    public void onClick(View v) {
        // The same flag that chose the label at bind time decides whether a click toggles
        // pause/resume or asks to delete.
        if (ExperimentManager.isShowContinueDownloadRedDot()) {
            if (downloadState == ALL_RESUME) {
                resumeAll();
                trackClickEvent(ITEM_NAME_RESUME);
            } else {
                pauseAll();
                trackClickEvent(ITEM_NAME_PAUSE);
            }
        } else {
            onDeleteClick();
        }
    }

    public void resumeAll() {
        // The state is set to ALL_PAUSE right away, without waiting for task events. repeatPV is
        // cleared so the new label's expose event is sent again.
        DownloadInstallManager.getManager().resumeAll(ViewUtils.findUIContext(this));
        downloadState = ALL_PAUSE;
        titleData.repeatPV = false;
        updateSecondTitle();
    }

    public void pauseAll() {
        // The state is flipped to ALL_RESUME right away, and repeatPV is reset so the resume label
        // is counted as a fresh exposure.
        DownloadInstallManager.getManager().pauseAll();
        downloadState = ALL_RESUME;
        titleData.repeatPV = false;
        updateSecondTitle();
    }

    private void onDeleteClick() {
        // The list is captured here and used later by the dialog callback. An empty list returns
        // without showing a dialog.
        final List<DownloadInstallInfo> appsList = DownloadInstallInfo.getVisibleList();
        if (appsList.isEmpty()) {
            return;
        }
        DownloadInstallInfo firstApp = appsList.get(0);
        int apkCount = appsList.size();
        String message;
        if (apkCount == 1) {
            message = getContext().getString(R.string.download_list_delete_confirm_message, firstApp.displayName);
        } else {
            // For several tasks, the message names the first app and a count equal to the task
            // count minus a configured resource offset.
            int offsetIfOnly2Apk = getContext().getResources().getInteger(
                    R.integer.num_delete_all_confirm_message_count_offset);
            int moreCount = apkCount - offsetIfOnly2Apk;
            message = getContext().getString(R.string.download_list_delete_all_confirm_message, firstApp.displayName, moreCount);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.download_list_delete_all_confirm_title);
        builder.setMessage(message);
        // Runs only when the user confirms. Null and non-deletable entries are skipped.
        // In-progress tasks are cancelled, and the rest are removed as failed tasks. The click
        // event is tracked only on confirmation.
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            for (DownloadInstallInfo appInfo : appsList) {
                if (appInfo != null && appInfo.canDelete()) {
                    if (TaskManager.get().isProcessing(appInfo.packageName)) {
                        DownloadInstallManager.getManager().cancel(appInfo.packageName, 1);
                    } else {
                        DownloadInstallManager.getManager().removeFailedTask(appInfo);
                    }
                }
            }
            trackClickEvent(ITEM_NAME_DELETE);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night);
        // These views are cached here. Every other method assumes inflation has finished before it
        // runs.
        title = (TextView) findViewById(R.id.header_title);
        secondTitle = (TextView) findViewById(R.id.header_secondary_title);
        if (ElderChecker.INSTANCE.isElderMode()) {
            title.setTextSize(Dimension.SP, 24.0f);
            secondTitle.setTextSize(Dimension.SP, 24.0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are registered only under the experiment flag, matching the check in
        // onDetachedFromWindow.
        if (ExperimentManager.isShowContinueDownloadRedDot()) {
            TaskManager.get().registerTaskListener(mTaskListener);
            NetworkMonitor.registerNetworkListener(mNetworkChangeListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ExperimentManager.isShowContinueDownloadRedDot()) {
            TaskManager.get().unregisterTaskListener(mTaskListener);
            NetworkMonitor.unregisterNetworkListener(mNetworkChangeListener);
            // Clearing the static flag lets a later attached header show the reminder popup again.
            isPopShow = false;
        }
    }

    private void updateSecondTitle() {
        // Returns until a DownloadInstallTitle has been bound, so listener callbacks before
        // binding change nothing on screen.
        if (titleData == null) {
            return;
        }
        Log.d(TAG, "updateSecondTitle downloadState = " + downloadState);
        // The resume label uses a green colour for day or night, may show the reminder popup, and
        // logs one expose until repeatPV is reset.
        if (downloadState == ALL_RESUME) {
            secondTitle.setText(titleData.getResumeString());
            secondTitle.setTextColor(AppGlobals.getResources().getColor(
                    DarkUtils.adaptDarkRes(R.color.color_0BAE73, R.color.color_3CBE8F)));
            if (ExperimentManager.isShowDownloadPauseDot()) {
                showPop();
            }
            if (!titleData.repeatPV) {
                trackExposeEvent(ITEM_NAME_RESUME);
                titleData.repeatPV = true;
            }
        } else {
            // The pause label uses a muted colour and dismisses any reminder popup that is
            // showing.
            secondTitle.setText(titleData.getPauseString());
            secondTitle.setTextColor(AppGlobals.getResources().getColor(
                    DarkUtils.adaptDarkRes(R.color.text_color_black_60, R.color.white_60_transparent)));
            if (!titleData.repeatPV) {
                trackExposeEvent(ITEM_NAME_PAUSE);
                titleData.repeatPV = true;
            }
            if (commonPopWindow != null) {
                commonPopWindow.dissmiss();
            }
        }
    }

    private void showPop() {
        // The flag is set before the task count check, so a call that finds zero unfinished tasks
        // still blocks later popups until detach.
        if (isPopShow) {
            return;
        }
        isPopShow = true;
        int taskNum = DownloadInstallManager.getManager().getUnfinishedTaskNum();
        if (taskNum == 0) {
            return;
        }
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.pop_download_list_unfinished_remind, null);

        ImageView triangle = contentView.findViewById(R.id.iv_triangle);
        View bg = contentView.findViewById(R.id.fl_pop_view);
        TextView content = contentView.findViewById(R.id.tv_message);
        ImageView close = contentView.findViewById(R.id.iv_close);

        // taskNum is passed both as the plural quantity and as the format argument.
        content.setText(getContext().getResources().getQuantityString(
                R.plurals.download_list_unfinished_pop_message, taskNum, taskNum));
        bg.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.pop_download_list_unfinished_bg, R.drawable.pop_download_list_unfinished_bg_dark));
        triangle.setImageResource(DarkUtils.adaptDarkRes(R.drawable.pop_download_list_unfinished_triangle, R.drawable.pop_download_list_unfinished_triangle_dark));
        commonPopWindow = new CommonPopWindow.PopupWindowBuilder(getContext()).setView(contentView).setFocusable(false).size(-1, -2).create();
        // The popup drops below the secondary title, 2.91 dp lower, and is dismissed by its close
        // icon or when the state switches to pause.
        commonPopWindow.showAsDropDown(secondTitle, 0, ResourceUtils.dp2px(2.91f), Gravity.CENTER);
        close.setOnClickListener(v -> {
            commonPopWindow.dissmiss();
        });
    }

    /**
     * Sends a click event built from the current page parameters plus the button type and item
     * name.
     */
    private void trackClickEvent(String itemName) {
            HashMap<String, Object> params = OneTrackAnalyticUtils.getPageParams(getContext());
            params.put("item_type", "button");
            params.put("item_name", itemName);
            OneTrackAnalyticUtils.trackEvent("click", params);
        }

    /**
     * Same parameters as trackClickEvent, sent under the expose event name.
     */
    private void trackExposeEvent(String itemName) {
        HashMap<String, Object> params = OneTrackAnalyticUtils.getPageParams(getContext());
        params.put("item_type", "button");
        params.put("item_name", itemName);
        OneTrackAnalyticUtils.trackEvent("expose", params);
    }

    /**
     * On any network change, the state is recomputed from whether any running apps exist, and the
     * label update is posted to the UI thread.
     */
    private NetworkMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(int state) {
            Log.d(TAG, "onNetworkChanged state" + state);
            if (ExperimentManager.isShowContinueDownloadRedDot()) {
                if (DownloadInstallInfo.getRunningApps().size() > 0) {
                    downloadState = ALL_PAUSE;
                } else {
                    downloadState = ALL_RESUME;
                }
                secondTitle.post(() ->{
                    updateSecondTitle();
                });
            }
        }
    };

}
