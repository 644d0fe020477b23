/*
 * Reports download and install progress and results to other apps as broadcasts aimed at one
 * package. A task listener, registered through init, turns each task step into a result code for
 * the owning app and a status code for DirectMailStatus. Progress updates go through
 * notifyDownloadProgressChanged, which sends only when a change is large enough compared with the
 * last progress sent for that package. A shared concurrent map holds that last progress per
 * package; it also answers status queries for a list of app ids.
 */
package com.xiaomi.appuniverse.model;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.utils.SubscribeCloudIconHelper;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DirectMailStatus;
import com.xiaomi.appuniverse.util.LaunchAppHelperKt;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadInstallResult {
    /**
     * Action used both for one-off results from send and for the progress broadcasts from
     * sendBroadcast, so receivers tell them apart by the errorCode extra.
     */
    private static final String ACTION_DOWNLOAD_INSTALL_RESULT = "com.xiaomi.appuniverse.DOWNLOAD_INSTALL_RESULT";

    /**
     * Values carried in the errorCode extra; the listener chooses among them with setErrorCode
     * before send.
     */
    public static final int CODE_NONE = 0;
    public static final int CODE_EXISTS = -1;
    public static final int CODE_DOWNLOAD_FAIL = -2;
    public static final int CODE_INSTALL_FAIL = -3;
    public static final int CODE_DENIED = -4;
    public static final int CODE_ALREADY_NEW = -5;
    public static final int CODE_CTA_REFUSE = -6;
    public static final int CODE_TARGET_VERSION_MISSING = -7;
    public static final int CODE_CANCEL_DOWNLOAD = -8;
    public static final int CODE_HAS_INSTALLED_BEFORE = -9;
    public static final int CODE_SERVICE_START = -10;

    public static final int CODE_DOWNLOAD_START = 1;
    public static final int CODE_DOWNLOAD_SUCCESS = 2;
    public static final int CODE_INSTALL_START = 3;
    public static final int CODE_INSTALL_SUCCESS = 4;
    public static final int CODE_DOWNLOAD_INSTALLING = 5;

    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_FAIL_REASON = "reason";
    public static final String PROGRESS = "progress";

    private static final String TAG = "DownloadInstallResult";

    /**
     * Holds the status after translateStatusToOtherApp, not the internal Progress status.
     */
    public static final String EXTRA_STATE = "status"; //DownloadConstants.ProgressStatus
    public static final String EXTRA_TASK_ID = "taskId";
    private static final String ACTION_QUERY_STATUS_RESULT = "com.xiaomi.appuniverse.intent.QUERY_STATUS_RESULT";
    private static final String EXTRA_QUERY_STATUS_RESULT = "extra_query_status_result";

    /**
     * Last progress broadcast per package name, shared by the listener thread and progress
     * callers; the listener removes the entry on install success, install failure and download
     * failure.
     */
    private static Map<String, Progress> sLastNotifiedProgressMap = CollectionUtils.newConconrrentHashMap();
    private static final boolean DEBUG_BROADCAST = false;
    /**
     * 500 * 1024 = 512000 bytes of extra download between progress broadcasts.
     */
    private static int MIN_NOTIFY_SIZE_INTERVAL = 500 * 1024;
    /**
     * Percentage points of extra progress between broadcasts.
     */
    private static int MIN_NOTIFY_PROGRESS_INTERVAL = 10;

    private static final int REASON_UNKNOWN = -1;

    private String packageName;
    private String appId;
    /**
     * Stays -100 for results built with create(appId, packageName, receiver, errorCode), since
     * only create(info) sets a real download id.
     */
    private long downloadId = -100L;

    private int errorCode;
    private String receiver;
    private Map<String, String> feedbackParams;
    private int reason = REASON_UNKNOWN;

    private static TaskManager.TaskListener sTaskListener = new TaskManager.TaskListener() {
        @Override public void onTaskStep(DownloadInstallInfo info, TaskManager.TaskStep step) {
            // -1 marks a step with no result to send; resume, pause, cancel and unknown steps keep
            // it, so only DirectMailStatus hears about them.
            int errorCode = -1;
            int statusCode = -1;
            switch (step) {
                case INSTALL_START:
                    errorCode = CODE_INSTALL_START;
                    statusCode = 3007;
                    break;
                case INSTALL_FAILED:
                    errorCode = CODE_INSTALL_FAIL;
                    sLastNotifiedProgressMap.remove(info.packageName);
                    statusCode = 3009;
                    SubscribeCloudIconHelper.Companion.addCloudIconForDownloadFailOrCancel(info, "install_failed");
                    break;
                case INSTALL_SUCCESS:
                    errorCode = CODE_INSTALL_SUCCESS;
                    statusCode = 3008;
                    sLastNotifiedProgressMap.remove(info.packageName);
                    // Attribution is saved only for virtual installs that carry a non-empty
                    // referrer; a missing or non-numeric statDownloadTime makes parseLong throw
                    // NumberFormatException, which is logged and skips the save.
                    if (info.getRefInfo().getExtraParamAsBoolean("isVirtual")) {
                        try {
                            String apiCaller = info.getRefInfo().getExtraParam("referrer");
                            if (!TextUtils.isEmpty(apiCaller)) {
                                AttributionInfo attributionInfo = new AttributionInfo(info.packageName, apiCaller,
                                        Long.parseLong(info.getRefInfo().getExtraParam("statDownloadTime")),
                                        System.currentTimeMillis());
                                Db.MAIN.save(attributionInfo);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    // Runs after the progress entry is removed and the attribution saved, but
                    // before the success result is broadcast below.
                    tryLaunchApp(info);
                    break;
                case DOWNLOAD_START:
                    errorCode = CODE_DOWNLOAD_START;
                    statusCode = 3001;
                    break;
                case DOWNLOAD_RESUME:
                    statusCode = 3006;
                    break;
                case DOWNLOAD_PAUSE:
                    statusCode = 3005;
                    SubscribeCloudIconHelper.Companion.addCloudIconForNoStoragePause(info, "download_pause");
                    break;
                case DOWNLOAD_CANCEL:
                    statusCode = 3004;
                    break;
                case DOWNLOAD_FAILED:
                    errorCode = CODE_DOWNLOAD_FAIL;
                    statusCode = 3003;
                    sLastNotifiedProgressMap.remove(info.packageName);
                    SubscribeCloudIconHelper.Companion.addCloudIconForDownloadFailOrCancel(info, "download_failed");
                    break;
                case DOWNLOAD_SUCCESS:
                    errorCode = CODE_DOWNLOAD_SUCCESS;
                    statusCode = 3002;
                    break;
                default:
                    break;
            }
            if (errorCode != -1) {
                create(info).setErrorCode(errorCode).send();
            }
            // Sent for every step, including unknown steps where statusCode is still -1.
            DirectMailStatus.sendStatusBroadcast(statusCode, info.owner, info.packageName, DirectMailStatus.canPostBack
                    (info.getRefInfo()));
        }
    };

    /**
     * Must be called once before any task step, otherwise no result or status broadcasts are sent.
     */
    public static void init() {
        TaskManager.get().registerTaskListener(sTaskListener);
    }

    public static DownloadInstallResult create(String appId, String packageName, String receiver, int errorCode) {
        DownloadInstallResult result = new DownloadInstallResult();
        result.appId = appId;
        result.packageName = packageName;
        result.receiver = receiver;
        result.errorCode = errorCode;
        return result;
    }

    /**
     * errorCode is left at CODE_NONE, so callers must set it; reason copies the task's own error
     * code for the receiver's failure details.
     */
    public static DownloadInstallResult create(DownloadInstallInfo info) {
        DownloadInstallResult result = new DownloadInstallResult();
        result.appId = info.appId;
        result.packageName = info.packageName;
        result.receiver = info.owner;
        result.feedbackParams = info.getRefInfo().getFeedbackExtras();
        result.downloadId = info.getCurrentDownloadId();
        result.reason = info.getErrorCode();
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getReason() {
        return reason;
    }

    public String getReceiver() {
        return receiver;
    }

    /**
     * Nothing is sent when there is no receiver or when the receiver is this app itself.
     */
    public void send() {
        if (!TextUtils.isEmpty(receiver) && !TextUtils.equals(receiver, AppGlobals.getContext().getPackageName())) {
            Intent intent = new Intent(ACTION_DOWNLOAD_INSTALL_RESULT);
            intent.setPackage(receiver);
            intent.putExtra("appId", appId);
            intent.putExtra("packageName", packageName);
            intent.putExtra("taskId", downloadId);
            intent.putExtra(EXTRA_ERROR_CODE, errorCode);
            intent.putExtra(EXTRA_FAIL_REASON, reason);
            // Feedback extras are written after the fixed ones, so a feedback key such as "appId"
            // replaces the value put above.
            if (feedbackParams != null) {
                for (String key : feedbackParams.keySet()) {
                    intent.putExtra(key, feedbackParams.get(key));
                }
            }
            AppGlobals.getContext().sendBroadcast(intent);
        }
    }

    public DownloadInstallResult setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public DownloadInstallResult setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public DownloadInstallResult setFeedbackParams(Map<String, String> feedbackParams) {
        this.feedbackParams = feedbackParams;
        return this;
    }

    public DownloadInstallResult setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DownloadInstallResult setReason(int reason) {
        this.reason = reason;
        return this;
    }

    public DownloadInstallResult setReceiver(String receiver) {
        this.receiver = receiver;
        return this;
    }

    /**
     * Decides whether a new progress is worth broadcasting against the last one sent. No owner, or
     * this app as owner, never sends. With no previous progress, or a status change, it always
     * sends. In status 3 it sends when bytes went backwards, percentage rose by 10 or more, or
     * bytes grew by at least 512000. Example: last 20% at 1,000,000 bytes; 25% at 1,300,000 gives
     * 5 points and 300,000 bytes, so no broadcast; 31% gives 11 points, so it sends.
     */
    private static boolean needSendBroadcast(DownloadInstallInfo info, Progress progress, Progress lastProgress) {
        if (TextUtils.isEmpty(info.owner)) {
            return false;
        }
        if (TextUtils.equals(info.owner, AppGlobals.getPkgName())) {
            return false;
        }
        if (lastProgress == null) {
            return true;
        }
        if (lastProgress.getStatus() != progress.getStatus()) {
            return true;
        }
        // Any other status with no status change never sends.
        if (progress.getStatus() == 3) {
            return progress.getCurrBytes() < lastProgress.getCurrBytes()
                    || progress.getPercentage() - lastProgress.getPercentage() >= MIN_NOTIFY_PROGRESS_INTERVAL
                    || progress.getCurrBytes() - lastProgress.getCurrBytes() >= MIN_NOTIFY_SIZE_INTERVAL;
        }
        return false;
    }

    public static void notifyDownloadProgressChanged(DownloadInstallInfo info, Progress progress) {
        // Entry may have been removed by the listener, giving null and so forcing a broadcast.
        Progress lastProgress = sLastNotifiedProgressMap.get(info.packageName);
        if (needSendBroadcast(info, progress, lastProgress)) {
            sendBroadcast(info, progress);

            // The DirectMailStatus progress update is skipped for statuses 4 to 7, while the owner
            // still gets the broadcast above.
            if (progress.getStatus() != 4
                    && progress.getStatus() != 5
                    && progress.getStatus() != 6
                    && progress.getStatus() != 7) {
                DirectMailStatus.sendProgressBroadcast(info.owner, info.packageName,
                        Math.round(progress.getPercentage()), DirectMailStatus.canPostBack(info.getRefInfo()));
            }
            // Reuses the stored Progress object through copyTo when one exists, and otherwise
            // stores a clone instead of the caller's object.
            if (null != lastProgress) {
                lastProgress = progress.copyTo(lastProgress);
            } else {
                lastProgress = progress.clone();
            }
            // Updated only after a broadcast, so small steps add up against the last sent value
            // rather than the previous call.
            sLastNotifiedProgressMap.put(info.packageName, lastProgress);
        }
    }

    /**
     * Builds a text like "pkg 20% -> 25%, <bytes> -> <bytes>", using "null" for the old side when
     * nothing was sent yet.
     */
    private static String progressToLog(DownloadInstallInfo info, Progress progress, Progress lastProgress) {
        String msg = info.packageName + " ";
        if (lastProgress == null) {
            msg += "null -> " + progress.getPercentage() + "%, null -> " + TextUtils.getByteString(progress
                    .getCurrBytes());
        } else {
            msg += lastProgress.getPercentage() + "% -> " + progress.getPercentage() + "%, " + TextUtils
                    .getByteString(lastProgress.getCurrBytes()) + " -> " + TextUtils.getByteString(progress.getCurrBytes());
        }
        return msg;
    }

    /**
     * Progress broadcasts always carry CODE_DOWNLOAD_INSTALLING plus the percentage rounded to a
     * whole number, so receivers read the status extra for the phase.
     */
    private static void sendBroadcast(DownloadInstallInfo info, Progress progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD_INSTALL_RESULT);
        intent.setPackage(info.owner);
        intent.putExtra("appId", info.appId);
        intent.putExtra("packageName", info.packageName);
        intent.putExtra("taskId", info.getCurrentDownloadId());
        intent.putExtra(EXTRA_STATE, DownloadConstants.ProgressStatus.translateStatusToOtherApp(progress.getStatus()));
        intent.putExtra(EXTRA_ERROR_CODE, DownloadInstallResult.CODE_DOWNLOAD_INSTALLING);
        intent.putExtra(PROGRESS, Math.round(progress.getPercentage()));
        AppGlobals.getContext().sendBroadcast(intent);
    }

    /**
     * Opens the launch activity only when canLaunchApp allows it for this task.
     */
    private static void tryLaunchApp(DownloadInstallInfo info) {
        Log.d(TAG, "openLinkGrantCode: " + info.openLinkGrantCode);
        if (LaunchAppHelperKt.canLaunchApp(info)) {
            MarketUtils.startAppLaunchActivity(info.packageName, info.displayName, info.getRefInfo());
        }
    }

    /**
     * 广播当前下载的进度
     *
     * @param context 上下文
     * @param to      目标应用包名
     * @param appIds  被查询的appids
     */
    public static void broadcastCurrentProgressToTargetOwner(Context context, String to, ArrayList<String> appIds) {
        // Answers a status query from app to for the given app ids; an empty target or an empty or
        // null list sends nothing.
        if (!TextUtils.isEmpty(to) && appIds != null && appIds.size() > 0) {

            // Copies the shared map so the loop reads a fixed view while the listener may be
            // removing entries.
            Map<String, Progress> tempProgresMap = new HashMap<>(sLastNotifiedProgressMap.size());
            tempProgresMap.putAll(sLastNotifiedProgressMap);

            Map<String, Progress> appIdToProgress = new HashMap<String, Progress>(appIds.size());

            for (Map.Entry<String, Progress> item : tempProgresMap.entrySet()) {
                String packageName = item.getKey();
                Progress progress = item.getValue();
                // Packages whose task info is gone, or whose app id was not asked for, are
                // skipped; if two packages share an app id, whichever comes later in the HashMap
                // order wins.
                BaseDownloadInstallInfo info = DownloadInstallInfo.get(packageName);

                if (info != null && appIds.contains(info.appId)) {
                    appIdToProgress.put(info.appId, progress);
                }
            }

            // Statuses line up with appIds by index, with 0 for ids that have no tracked progress.
            // Example: appIds [a, b] with only b tracked gives [0, status of b]; a repeated id
            // gets the same status at each position.
            ArrayList<Integer> statusList = new ArrayList<Integer>(appIds.size());
            for (int i = 0; i < appIds.size(); i++) {
                String appId = appIds.get(i);
                if (appIdToProgress.containsKey(appId)) {
                    Progress progress = appIdToProgress.get(appId);
                    statusList.add(i, DownloadConstants.ProgressStatus.translateStatusToOtherApp(progress.getStatus()));
                } else {
                    statusList.add(i, 0);
                }
            }

            Intent intent = new Intent(ACTION_QUERY_STATUS_RESULT);
            intent.setPackage(to);
            // The query list is echoed back so the receiver can pair each status with its app id.
            intent.putStringArrayListExtra("extra_query_params", appIds);
            intent.putIntegerArrayListExtra(EXTRA_QUERY_STATUS_RESULT, statusList);
            context.sendBroadcast(intent);
        }
    }


}
