/*
 * Acts on launcher intents for desktop download icons: a progress query for a list of packages, a
 * tap that toggles pause and resume, and a delete that cancels. Intents arrive on the
 * IntentService worker thread through the foreground base class. Each one first waits for download
 * state to reload, so the record lookups that follow see current data.
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.DesktopProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

public class DownloadControlService extends ForegroundIntentService {
    private static final String TAG = "DesktopControl";

    /**
     * Action strings sent by the launcher; any other action with a known key is ignored.
     */
    private static final String ACTION_APPLICATION_PROGRESS_QUERY = "miui.intent.action.APPLICATION_PROGRESS_QUERY";
    private static final String ACTION_ON_CLICK = "com.miui.home.action.on_click";
    private static final String ACTION_CANCEL = "com.miui.home.action.on_delete";

    public DownloadControlService() {
        super(TAG);
    }

    public void handleAction(Intent intent) {
        if (MarketUtils.DEBUG) {
            Log.i(TAG, "receive intent " + intent);
        }
        DownloadInstallManager.getManager().waitForReloadDownloadInstall();
        String action = intent.getAction();
        DownloadInstallManager downloadInstallManager = DownloadInstallManager.getManager();
        if (TextUtils.equals(ACTION_APPLICATION_PROGRESS_QUERY, action)) {
            // The check code defaults to 0 when absent and is passed along unchanged with the
            // package array.
            long sequence = intent.getLongExtra(DesktopProgressManager.EXTRA_UPDATE_PROGRESS_CHECK_CODE, 0l);
            String[] packageArray = intent.getStringArrayExtra(DesktopProgressManager.EXTRA_UPDATE_PROGRESS_KEY);
            DesktopProgressManager.getManager().queryDownloadProgress(packageArray, sequence);
        } else {
            // For tap and delete, the same extra key holds a single package key rather than an
            // array.
            String key = intent.getStringExtra(DesktopProgressManager.EXTRA_UPDATE_PROGRESS_KEY);
            if (TextUtils.isEmpty(key)) {
                return;
            }

            DownloadInstallInfo downloadInstallInfo = DownloadInstallInfo.get(key);
            if (downloadInstallInfo == null) {
                return;
            }

            if (TextUtils.equals(ACTION_ON_CLICK, action)) {
                // A tap on a paused download resumes it as a user action; a tap in any other state
                // pauses it.
                if (downloadInstallInfo.isPaused()) {
                    downloadInstallManager.resumeByUser(key);
                } else {
                    downloadInstallManager.pause(key);
                }
            } else if (TextUtils.equals(ACTION_CANCEL, action)) {
                // The desktop progress entry is removed by app id before the download itself is
                // cancelled.
                DesktopProgressManager.getManager().remove(downloadInstallInfo.appId);
                downloadInstallManager.cancel(key, 2);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker can be handed a null intent; it is skipped.
        if (intent == null) {
            return;
        }
        handleAction(intent);
    }
}
