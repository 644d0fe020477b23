/*
 * Turns the state of a finished download or install task into a DownloadInstallResultItem and
 * reports it. The upload overloads all funnel into the five-argument form, filling originError
 * with 0 and params with null when they are omitted. That form skips tasks that have no app info.
 * It copies the task fields into the item, saves the item to the main database when sampled,
 * always calls trackDownloadByOneTrack, and queues the server upload on DataUploader. uploadData
 * later queues an upload for every item still stored in the database.
 */
package com.xiaomi.appuniverse.data;

import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DataUploader;
import com.xiaomi.appuniverse.model.DownloadInstallResultItem;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class DownloadInstallResultUploader {
    private DownloadInstallResultUploader() {}

    /**
     * Tasks that are not auto-updates always report. Auto-updates are sampled: nextInt(1000)
     * yields 0 to 999 and passes when it is at most updateResultUploadPercent, so a setting of 50
     * passes 51 of 1000 draws. A new Random is made on each call.
     */
    private static boolean shouldUploadResult(DownloadInstallInfo info) {
        return !info.isAutoUpdate() || new Random().nextInt(1000) <= ClientConfig.get().updateResultUploadPercent;
    }

    public static void upload(DownloadInstallInfo info, int type, int finalError) {
        upload(info, type, finalError, null);
    }

    /**
     * Runs on the DataUploader queue and uploads every stored DownloadInstallResultItem, so
     * records that upload saved but has not yet sent get another attempt.
     */
    public static void uploadData() {
        DataUploader.INSTANCE.enqueOperation(new DataUploader.UploadOperation() {
            @Override
            public void doOperation() {
                List<DownloadInstallResultItem> itemList = Db.MAIN.queryAll(DownloadInstallResultItem.class);
                for (DownloadInstallResultItem item : itemList) {
                    item.uploadToServer();
                }
            }
        });
    }

    public static void upload(DownloadInstallInfo info, int type, int finalError, Parameter params) {
        upload(info, type, 0, finalError, params);
    }

    public static void upload(DownloadInstallInfo info, int type, int originError, int finalError) {
        upload(info, type, originError, finalError, null);
    }

    /**
     * The sampling decision is taken once here and held in a final local, so the database save and
     * the queued upload agree for the same item.
     */
    public static void upload(DownloadInstallInfo info, int type, final int originError, final int finalError, Parameter params) {
        final boolean shouldUploadUpdateResult = shouldUploadResult(info);
        AppInfo appInfo = AppInfo.get(info.appId);
        // Apps with no AppInfo, and third-party-market apps whose task has no owner, produce no
        // record at all, not even the tracking call.
        if (appInfo == null || (appInfo.isFromThirdPartMarket() && TextUtils.isEmpty(info.owner))) {
            return;
        }
        final DownloadInstallResultItem item = new DownloadInstallResultItem();
        // Only third-party-market apps carry a market type; the others keep the item's default.
        if (appInfo.isFromThirdPartMarket()) {
            item.setMarketType(appInfo.marketType);
        }
        item.setAppId(info.appId).setPackageName(info.packageName).setType(type)
                .setInstallError(finalError).setOriginError(originError).setRefInfo(info.getRefInfo())
                .setLastStateStartTime(info.lastStateStartTime).setTaskStartTime(info.taskStartTime)
                .setApiRetryCount(info.apiRetryCount).setInstallRetryCount(info.installRetryCount)
                .setUpdate(info.isUpdate).setOldVersionCode(info.oldVersionCode).setApkVersionCode(info.versionCode)
                .setFinishTime(System.currentTimeMillis()).setFinishNetwork(ConnectivityManagerCompat.getNetworkType().type)
                .setBspatchVersion(info.bspatchVersion).setCancelType(info.cancelType)
                .setDownloadPercent(info.getDownloadPercent()).setExtraParamsSid(info.extraParamsSid)
                .setCurrDownloadSplitOrder(info.currDownloadSplitOrder)
                .setDownloadSpeed(info.getDownloadSpeed()).setShouldUseXLEngine(info.shouldUseXLEngine)
                .setShouldUseJSEngine(info.shouldUseJSEngine).setShouldUseSelfEngine(info.shouldUseSelfEngine)
                .setShouldUseKcgSdkEngine(info.shouldUseKcgSdkEngine)
                .setDownloadEngineType(info.getDownloadEngineType()).setDownloadSplits(info.getDownloadSplits())
                .setNoSpaceBeforeDownload(info.noSpaceBeforeDownload)
                .setNoSpaceBeforeInstall(info.noSpaceBeforeInstall).setDownloadFromCache(info.downloadFromCache)
                .setSpeedInstallError(info.speedInstallError).setInstallTime(info.installTime)
                .setDeltaUpdate(info.isDeltaUpdate()).setOldApkMd5(info.oldApkMd5).setLastState(info.getLastState());
        // The extra parameters are stored as one JSON object string built from the parameter map.
        if (params != null) {
            item.setExtraParams(String.valueOf(new JSONObject(params.getParams())));
        }
        if (shouldUploadUpdateResult) {
            Db.MAIN.save(item);
        }
        // Tracking happens for every record that passed the filter above, whatever the sampling
        // decided.
        item.trackDownloadByOneTrack();
        DataUploader.INSTANCE.enqueOperation(new DataUploader.UploadOperation() {
            @Override
            public void doOperation() {
                if (shouldUploadUpdateResult) {
                    item.uploadToServer();
                }
            }
        });
    }
}
