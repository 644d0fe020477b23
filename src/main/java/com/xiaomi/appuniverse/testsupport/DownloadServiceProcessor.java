/*
 * Controls downloads from a debug intent according to the "op" extra. Pause, resume and cancel
 * walk every task from DownloadInstallInfo.getAll(). They act on all tasks when the boolean extra
 * "a" is true, otherwise only on the task whose package equals the "packageName" extra. "download"
 * forwards a copy of the intent to AppArrangeService, and any other or missing op does nothing.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.ComponentName;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.data.AppArrangeService;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * 按 op 参数暂停、恢复、取消下载，或转交 AppArrangeService 发起下载<br>
 * 参数 a 为 true 时作用于全部下载任务，否则仅作用于 packageName 指定的应用<br>
 */
public class DownloadServiceProcessor extends Processor {

    private static final String OP_CANCEL = "cancel";
    private static final String OP_RESUME = "resume";
    private static final String OP_PAUSE = "pause";
    private static final String OP_DOWNLOAD = "download";

    private void doCancel(Intent intent) {
        // For example, a=false with packageName=com.example.game cancels only that package's task,
        // while a=true cancels every task whatever packageName holds.
        boolean all = ExtraParser.getBooleanFromIntent(intent, "a", false);
        String pkg = ExtraParser.getStringFromIntent(intent, "packageName");
        for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
            if (all || TextUtils.equals(info.packageName, pkg)) {
                DownloadInstallManager.getManager().cancel(info.packageName, 12);
            }
        }
    }

    private void doDownload(Intent intent) {
        // The intent is copied so its extras and data reach AppArrangeService while only the
        // component is replaced; the incoming intent is left as it was.
        Intent data = new Intent(intent);
        data.setComponent(new ComponentName(AppGlobals.getContext(), AppArrangeService.class));
        AppGlobals.startService(data);
    }

    private void doPause(Intent intent) {
        boolean all = ExtraParser.getBooleanFromIntent(intent, "a", false);
        String pkg = ExtraParser.getStringFromIntent(intent, "packageName");
        for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
            if (all || TextUtils.equals(info.packageName, pkg)) {
                DownloadInstallManager.getManager().pause(info.packageName);
            }
        }
    }

    private void doResume(Intent intent) {
        boolean all = ExtraParser.getBooleanFromIntent(intent, "a", false);
        String pkg = ExtraParser.getStringFromIntent(intent, "packageName");
        for (DownloadInstallInfo info : DownloadInstallInfo.getAll()) {
            if (all || TextUtils.equals(info.packageName, pkg)) {
                DownloadInstallManager.getManager().resume(info.packageName);
            }
        }
    }

    @Override
    void process(Intent intent) {
        String op = ExtraParser.getStringFromIntent(intent, "op");
        // equals is called on the constant, so a null op safely falls through every branch and
        // nothing happens.
        if (OP_PAUSE.equals(op)) {
            doPause(intent);
        } else if (OP_RESUME.equals(op)) {
            doResume(intent);
        } else if (OP_CANCEL.equals(op)) {
            doCancel(intent);
        } else if (OP_DOWNLOAD.equals(op)) {
            doDownload(intent);
        }
    }
}
