/*
 * Initializes the SuperDownload engine once per process and reports whether that worked, then
 * gates task queries on the result. canUseSelfEngine and getSelfTasks both call initSelfEngine
 * first, so either one may be the call that actually initializes the engine.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.util;

import android.content.Context;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.downloader.SuperDownload;
import com.xiaomi.downloader.database.SuperTask;

import java.util.Collections;
import java.util.List;

public class SelfEngineUtils {

    private static final String TAG = "SelfEngineUtils";

    /**
     * isInited turns true after the first attempt whether it succeeds or fails, so a failed init
     * is never retried.
     */
    private static volatile boolean isInitSuccess;
    private static volatile boolean isInited;

    public static boolean canUseSelfEngine() {
        initSelfEngine(AppGlobals.getContext());

        return isInitSuccess;
    }

    public static List<SuperTask> getSelfTasks(Context context) {
        // 先确认SelfEngine是否初始化成功
        // SelfEngine的查询操作，必须在初始化操作之后
        initSelfEngine(context);

        if (isInitSuccess) {
            try {
                return SuperDownload.INSTANCE.getAllTask();
            } catch (Exception e) {
                // 这里需要做try-catch
                // 一旦try-catch，必须将isInitSuccess设置为false
                isInitSuccess = false;
                DownloadUtils.Logger.e(TAG, "getAllTask failed with exception=%s", e.toString());
            }
        }

        // An empty list is returned both when init failed and when the query threw. After a failed
        // query, canUseSelfEngine reports false from then on, because init never runs again to
        // reset the flag.
        return Collections.emptyList();
    }

    public static void initSelfEngine(Context context) {
        if (isInited) {
            return;
        }

        synchronized (SelfEngineUtils.class) {
            if (isInited) {
                return;
            }

            try {
                SuperDownload.INSTANCE.init(context);
                isInitSuccess = true;
            } catch (Exception e) {
                DownloadUtils.Logger.e(TAG, "init selfEngine failed with exception=%s", e.toString());
            }

            isInited = true;
        }
    }

}
