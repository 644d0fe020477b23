/*
 * Holds one download or install outcome as a row of the download_install_result table and reports
 * it in two ways. Callers fill the fields through chained setters. They then call
 * trackDownloadByOneTrack to send a "download" analytics event, or uploadToServer to POST the
 * record and delete its row once the request returns OK. Both paths compute durations through
 * getValidTimeLength and merge in the JSON held in extraParams. Both add cancel details only when
 * type is 1 and installError is 3 or 33. Fields marked @Ignore live only in memory and are not
 * stored with the row.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.common.analytics.check.CheckAnalyticsUtil;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.utils.UrlUtil;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThermalStateMonitor;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Table;

import java.util.HashMap;
import java.util.Map;

@Table("download_install_result")
public class DownloadInstallResultItem extends AutoIncrementDatabaseModel {
    /**
     * Parameter names that uploadToServer uses for the type, the install error and the original
     * error.
     */
    private static final String KEY_ERROR = "installError";
    private static final String KEY_ORIGIN_ERROR = "originError";
    private static final String KEY_TYPE = "type";
    @Column
    private int apiRetryCount;
    @Column
    private long apkVersionCode;
    @Column
    private String appId;
    @Column
    private int bspatchVersion;
    @Column
    private int cancelType;
    @Column
    public int currDownloadSplitOrder = -1;
    @Column
    public int downloadEngineType;
    @Column
    public boolean downloadFromCache;
    @Column
    private int downloadPercent;
    /**
     * -1.0f marks an unknown speed, and both reports leave the speed out while it holds that
     * value, so a real measurement of exactly -1 would also be dropped.
     */
    @Column
    public float downloadSpeed = -1.0f;
    @Column
    public String downloadSplits;
    @Column
    private String extraParams;
    @Column
    private String extraParamsSid;
    @Column
    private String finishNetwork;
    @Column
    private long finishTime;
    @Column
    private int installError;
    @Column
    private int installRetryCount;
    @Column
    public long installTime;
    @Ignore
    private boolean isDeltaUpdate;
    @Column
    private boolean isUpdate;
    @Deprecated
    @Column
    public boolean isUseSelfEngine;
    @Deprecated
    @Column
    public boolean isUseXLEngine;
    @Column
    private long lastStateStartTime;
    /**
     * Not stored; it stays -1 unless setLastState runs on this same instance, and the cancel event
     * reports it as download_status_when_cancel.
     */
    @Ignore
    private int lastState = -1;
    @Column
    private String marketType;
    /**
     * Not stored; when null or empty, cur_app_md5 is left out of the analytics map.
     */
    @Ignore
    private String oldApkMd5;
    /**
     * -1 means unknown; the previous version code is reported only for updates and only when it is
     * zero or above.
     */
    @Column
    public long oldVersionCode = -1;
    @Column
    private int originError;
    @Column
    private String packageName;
    @Column
    public boolean noSpaceBeforeDownload = false;
    @Column
    public boolean noSpaceBeforeInstall = false;
    /**
     * Source of the ref, the extra params and the suffix flags for both reports; each use checks
     * it for null first.
     */
    @Column
    private RefInfo refInfo;
    @Deprecated
    @Column
    public boolean shouldUploadResult;
    @Column
    public boolean shouldUseJSEngine;
    @Column
    public boolean shouldUseKcgSdkEngine;
    @Column
    public boolean shouldUseSelfEngine;
    @Column
    public boolean shouldUseXLEngine;
    @Column
    public int speedInstallError;
    /**
     * Task start in milliseconds: finishTime minus this gives the reported duration, and a value
     * of zero or less skips the cancel duration.
     */
    @Column
    private long taskStartTime;
    @Column
    private int type;

    /**
     * Adds the last known state and, when taskStartTime is positive, the time from task start to
     * now rather than to finishTime; for example, a task started at 10000 and reported at 25000
     * gives 15000.
     */
    private void addSplitStateAndCancelDurationToOneTrack(Map<String, Object> map) {
        map.put("download_status_when_cancel", Integer.valueOf(this.lastState));
        if (this.taskStartTime > 0) {
            map.put("download_cancel_duration", Long.valueOf(System.currentTimeMillis() - this.taskStartTime));
        }
    }

    /**
     * Maps a download_result string to a type by its whole final suffix, or 0 when none matches.
     * For example, "X_UPDATE_AUTO" yields 4, not 3. A null result throws.
     */
    @DownloadConstants.DownloadType
    public static int getDownloadTypeByResult(String result) {
        if (result.endsWith("_START")) {
            return DownloadConstants.DownloadType.DOWNLOAD_MANUAL;
        }
        if (result.endsWith("_START_AUTO")) {
            return DownloadConstants.DownloadType.DOWNLOAD_AUTO;
        }
        if (result.endsWith("_UPDATE")) {
            return DownloadConstants.DownloadType.UPDATE_MANUAL;
        }
        if (result.endsWith("_UPDATE_AUTO")) {
            return DownloadConstants.DownloadType.UPDATE_AUTO;
        }
        if (result.endsWith("_UPDATE_SILENT")) {
            return DownloadConstants.DownloadType.UPDATE_SILENT;
        }
        if (result.endsWith("_START_SUBSCRIBE")) {
            return DownloadConstants.DownloadType.DOWNLOAD_SUBSCRIBE;
        }
        return result.endsWith("_START_FEATURE_DELIVERY") ? DownloadConstants.DownloadType.FEATURE_DELIVERY : DownloadConstants.DownloadType.INVALID;
    }

    /**
     * Appends suffixes in a fixed order, _UPDATE, _AUTO, _SILENT, then _SUBSCRIBE, each only when
     * its condition holds. A null refInfo returns result untouched, even for an update. For
     * example, "APP_INSTALL_SUCCESS" with isUpdate true and the transmit param auto_download equal
     * to "true" becomes "APP_INSTALL_SUCCESS_UPDATE_AUTO".
     */
    public static String handleDownloadResultSuffix(RefInfo refInfo, boolean isUpdate, String result) {
        if (refInfo == null) {
            return result;
        }
        if (isUpdate) {
            result = result + "_UPDATE";
        }
        // The constant comes first in the comparison, so a null transmit param simply counts as
        // not "true".
        if ("true".equals(refInfo.getTransmitParam("auto_download"))) {
            result = result + "_AUTO";
        }
        if (refInfo.isAutoUpdate()) {
            result = result + "_SILENT";
        }
        // Any one of the three subscribe flags is enough to add _SUBSCRIBE.
        return (refInfo.isAutoDownloadApps() || refInfo.isPushDownloadApps() || refInfo.isPushNodeSubscibeDownloadApps()) ? result + "_SUBSCRIBE" : result;
    }

    /**
     * Builds the analytics fields from the stored values. A later put replaces an earlier one with
     * the same key, so keys in the extraParams JSON override the fields put before it. They are in
     * turn overridden by the cancel, speed-install, install and engine fields put after it.
     */
    private Map<String, Object> handleTrackParams() {
        Map<String, Object> map = new NonNullMap<>(new HashMap<>());
        map.put("item_id", this.appId);
        map.put("download_result_type", Integer.valueOf(this.type));
        map.put("code", Integer.valueOf(this.installError));
        map.put("origin_code", Integer.valueOf(this.originError));
        map.put("package_name", this.packageName);
        map.put("mark_type", this.marketType);
        if (!TextUtils.isEmpty(this.oldApkMd5)) {
            map.put("cur_app_md5", this.oldApkMd5);
        }
        map.put("use_diff_app", Boolean.valueOf(this.isDeltaUpdate));
        map.put("update_switch_status", Boolean.valueOf(SettingsUtils.shouldAutoUpdateViaWifi()));
        RefInfo refInfo = this.refInfo;
        if (refInfo != null) {
            map.put("download_ref", refInfo.getDownloadRef());
            // download_ref is always sent when refInfo exists, but ref copies it only when no
            // local ref param is set.
            if (TextUtils.isEmpty(this.refInfo.getLocalOneTrackParam("ref"))) {
                map.put("ref", this.refInfo.getDownloadRef());
            }
            String extraParam = this.refInfo.getExtraParam("ext_apm_updateSource");
            // An empty value or the literal "unknown" leaves client_source out.
            if (!TextUtils.isEmpty(extraParam) && !extraParam.equals("unknown")) {
                map.put("client_source", extraParam);
            }
        }
        // Both lengths pass through getValidTimeLength, so a finishTime of 0 with a taskStartTime
        // of 2000 reports -1 rather than -2000; finishTime 5000 with taskStartTime 2000 reports
        // 3000.
        map.put("duration", Long.valueOf(getValidTimeLength(this.finishTime - this.taskStartTime)));
        map.put("last_state_timelength", Long.valueOf(getValidTimeLength(this.finishTime - this.lastStateStartTime)));
        map.put("finish_time", Long.valueOf(this.finishTime));
        map.put("finish_network", this.finishNetwork);
        if (this.isUpdate) {
            long oldVersionCode = this.oldVersionCode;
            if (oldVersionCode >= 0) {
                map.put("cur_app_ver_code", Long.valueOf(oldVersionCode));
            }
        }
        map.put("download_app_ver_code", Long.valueOf(this.apkVersionCode));
        map.put("api_retry_cnt", Integer.valueOf(this.apiRetryCount));
        map.put("install_retry_cnt", Integer.valueOf(this.installRetryCount));
        map.put("extra_params_sid", this.extraParamsSid);
        map.put("bs_patch_ver", Integer.valueOf(this.bspatchVersion));
        map.put("curr_order", Integer.valueOf(this.currDownloadSplitOrder));
        map.put("nospace_before_install", Boolean.valueOf(this.noSpaceBeforeInstall));
        map.put("nospace_before_download", Boolean.valueOf(this.noSpaceBeforeDownload));
        map.put("shoulduse_xl_engine", Boolean.valueOf(this.shouldUseXLEngine));
        map.put("shoulduse_js_engine", Boolean.valueOf(this.shouldUseJSEngine));
        map.put("shoulduse_self_engine", Boolean.valueOf(this.shouldUseSelfEngine));
        map.put("shoulduse_kcg_sdk_engine", Boolean.valueOf(this.shouldUseKcgSdkEngine));
        map.put("engine_type", Integer.valueOf(this.downloadEngineType));
        map.put("used_cache", Boolean.valueOf(this.downloadFromCache));
        if (!TextUtils.isEmpty(this.extraParams)) {
            // The stored string is parsed as a JSON object, and every key it holds is merged into
            // the map.
            map.putAll(JSONParser.get().fromJSON(this.extraParams, HashMap.class));
        }
        // Cancel type and percent are added only for a type 1 item whose error is 3 or 33, the
        // same test that trackDownloadByOneTrack uses to pick the cancel event.
        if (this.type == 1 && isDeletedError()) {
            map.put("cancel_type", Integer.valueOf(this.cancelType));
            map.put("percent", Integer.valueOf(this.downloadPercent));
        }
        map.put("speed_install_error", Integer.valueOf(this.speedInstallError));
        map.put("speed_install_permission", Boolean.valueOf(PrefUtils.getBoolean("pref_speed_install_permission", true)));
        // Only type 5 gets the install length, measured from installTime to finishTime and clamped
        // the same way as the other lengths.
        if (this.type == 5) {
            map.put("delete_apk_after_installed", Boolean.valueOf(SettingsUtils.shouldDeleteInstalledPackage()));
            map.put("install_time_length", Long.valueOf(getValidTimeLength(this.finishTime - this.installTime)));
        }
        // Same value as engine_type, sent under a second key.
        map.put("download_engine_type", Integer.valueOf(this.downloadEngineType));
        float downloadSpeed = this.downloadSpeed;
        if (downloadSpeed != -1.0f) {
            map.put("download_speed", Float.valueOf(downloadSpeed));
        }
        return map;
    }

    /**
     * True for install errors 3 and 33; together with type 1, both reports use it to treat the
     * outcome as a cancel.
     */
    private boolean isDeletedError() {
        int installError = this.installError;
        return installError == 3 || installError == 33;
    }

    public String getAppId() {
        return this.appId;
    }

    public int getBspatchVersion() {
        return this.bspatchVersion;
    }

    public int getInstallError() {
        return this.installError;
    }

    public long getLastStateStartTime() {
        return this.lastStateStartTime;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public RefInfo getRefInfo() {
        return this.refInfo;
    }

    public long getTaskStartTime() {
        return this.taskStartTime;
    }

    public int getType() {
        return this.type;
    }

    public boolean isUpdate() {
        return this.isUpdate;
    }

    /**
     * Each setter stores its value and returns this so that calls can be chained; none of them
     * checks its argument.
     */
    public DownloadInstallResultItem setApiRetryCount(int apiRetryCount) {
        this.apiRetryCount = apiRetryCount;
        return this;
    }

    public DownloadInstallResultItem setApkVersionCode(long apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
        return this;
    }

    public DownloadInstallResultItem setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public DownloadInstallResultItem setBspatchVersion(int bspatchVersion) {
        this.bspatchVersion = bspatchVersion;
        return this;
    }

    public DownloadInstallResultItem setCancelType(int cancelType) {
        this.cancelType = cancelType;
        return this;
    }

    public DownloadInstallResultItem setCurrDownloadSplitOrder(int currDownloadSplitOrder) {
        this.currDownloadSplitOrder = currDownloadSplitOrder;
        return this;
    }

    public DownloadInstallResultItem setDeltaUpdate(boolean isDeltaUpdate) {
        this.isDeltaUpdate = isDeltaUpdate;
        return this;
    }

    public DownloadInstallResultItem setDownloadEngineType(int downloadEngineType) {
        this.downloadEngineType = downloadEngineType;
        return this;
    }

    public DownloadInstallResultItem setDownloadFromCache(boolean downloadFromCache) {
        this.downloadFromCache = downloadFromCache;
        return this;
    }

    public DownloadInstallResultItem setDownloadPercent(int downloadPercent) {
        this.downloadPercent = downloadPercent;
        return this;
    }

    public DownloadInstallResultItem setDownloadSpeed(float downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
        return this;
    }

    public DownloadInstallResultItem setDownloadSplits(String downloadSplits) {
        this.downloadSplits = downloadSplits;
        return this;
    }

    public DownloadInstallResultItem setExtraParams(String extraParams) {
        this.extraParams = extraParams;
        return this;
    }

    public DownloadInstallResultItem setExtraParamsSid(String extraParamsSid) {
        this.extraParamsSid = extraParamsSid;
        return this;
    }

    public DownloadInstallResultItem setFinishNetwork(String finishNetwork) {
        this.finishNetwork = finishNetwork;
        return this;
    }

    public DownloadInstallResultItem setFinishTime(long finishTime) {
        this.finishTime = finishTime;
        return this;
    }

    public DownloadInstallResultItem setInstallError(int installError) {
        this.installError = installError;
        return this;
    }

    public DownloadInstallResultItem setInstallRetryCount(int installRetryCount) {
        this.installRetryCount = installRetryCount;
        return this;
    }

    public DownloadInstallResultItem setInstallTime(long installTime) {
        this.installTime = installTime;
        return this;
    }

    /**
     * Sets the in-memory state that the cancel event reports; it is not saved with the row.
     */
    public DownloadInstallResultItem setLastState(int lastState) {
        this.lastState = lastState;
        return this;
    }

    public DownloadInstallResultItem setLastStateStartTime(long lastStateStartTime) {
        this.lastStateStartTime = lastStateStartTime;
        return this;
    }

    public DownloadInstallResultItem setMarketType(String marketType) {
        this.marketType = marketType;
        return this;
    }

    public DownloadInstallResultItem setNoSpaceBeforeDownload(boolean noSpaceBeforeDownload) {
        this.noSpaceBeforeDownload = noSpaceBeforeDownload;
        return this;
    }

    public DownloadInstallResultItem setNoSpaceBeforeInstall(boolean noSpaceBeforeInstall) {
        this.noSpaceBeforeInstall = noSpaceBeforeInstall;
        return this;
    }

    public DownloadInstallResultItem setOldApkMd5(String oldApkMd5) {
        this.oldApkMd5 = oldApkMd5;
        return this;
    }

    public DownloadInstallResultItem setOldVersionCode(long oldVersionCode) {
        this.oldVersionCode = oldVersionCode;
        return this;
    }

    public DownloadInstallResultItem setOriginError(int originError) {
        this.originError = originError;
        return this;
    }

    public DownloadInstallResultItem setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DownloadInstallResultItem setRefInfo(RefInfo refInfo) {
        this.refInfo = refInfo;
        return this;
    }

    public DownloadInstallResultItem setShouldUseJSEngine(boolean shouldUseJSEngine) {
        this.shouldUseJSEngine = shouldUseJSEngine;
        return this;
    }

    public DownloadInstallResultItem setShouldUseKcgSdkEngine(boolean shouldUseKcgSdkEngine) {
        this.shouldUseKcgSdkEngine = shouldUseKcgSdkEngine;
        return this;
    }

    public DownloadInstallResultItem setShouldUseSelfEngine(boolean shouldUseSelfEngine) {
        this.shouldUseSelfEngine = shouldUseSelfEngine;
        return this;
    }

    public DownloadInstallResultItem setShouldUseXLEngine(boolean shouldUseXLEngine) {
        this.shouldUseXLEngine = shouldUseXLEngine;
        return this;
    }

    public DownloadInstallResultItem setSpeedInstallError(int speedInstallError) {
        this.speedInstallError = speedInstallError;
        return this;
    }

    public DownloadInstallResultItem setTaskStartTime(long taskStartTime) {
        this.taskStartTime = taskStartTime;
        return this;
    }

    public DownloadInstallResultItem setType(int type) {
        this.type = type;
        return this;
    }

    public DownloadInstallResultItem setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
        return this;
    }

    @Deprecated
    public DownloadInstallResultItem setUseSelfEngine(boolean isUseSelfEngine) {
        this.isUseSelfEngine = isUseSelfEngine;
        return this;
    }

    @Deprecated
    public DownloadInstallResultItem setUseXLEngine(boolean isUseXLEngine) {
        this.isUseXLEngine = isUseXLEngine;
        return this;
    }

    /**
     * Sends one "download" event, but only when AppInfo has an entry for appId; otherwise nothing
     * is tracked. The type picks the base result string: 0 is download success, 5 install success,
     * 1 cancel or fail depending on isDeletedError, 3 install fail and 9 middle error. Any other
     * type returns without tracking.
     */
    public void trackDownloadByOneTrack() {
        String result;
        if (AppInfo.get(this.appId) != null) {
            // Copying into a plain HashMap sends the puts below to that copy rather than to the
            // NonNullMap built by handleTrackParams.
            Map<String, Object> map = new HashMap<>(handleTrackParams());
            int type = this.type;
            if (type == 0) {
                result = "APP_DOWNLOAD_SUCCESS";
            } else if (type == 5) {
                result = "APP_INSTALL_SUCCESS";
            } else if (type == 1) {
                if (isDeletedError()) {
                    addSplitStateAndCancelDurationToOneTrack(map);
                    result = "APP_DOWNLOAD_CANCEL";
                } else {
                    result = "APP_DOWNLOAD_FAIL";
                }
            } else if (type == 3) {
                result = "APP_INSTALL_FAIL";
            } else if (type != 9) {
                return;
            } else {
                result = "APP_DOWNLOAD_MIDDLE_ERROR";
            }
            map.put("phone_rom_free", FileUtils.getFreeSize());
            // For example, a type 1 item with error 7, isUpdate true and a refInfo that sets no
            // other flag sends APP_DOWNLOAD_FAIL_UPDATE.
            map.put("download_result", handleDownloadResultSuffix(this.refInfo, this.isUpdate, result));
            NonNullMap<String, Object> sourceOneTrackParamsAsMap = this.refInfo != null ? this.refInfo.getSourceOneTrackParamsAsMap() : null;
            if (sourceOneTrackParamsAsMap != null) {
                // Merged after download_result and phone_rom_free, so source params with those
                // keys replace them; thermal_mode is put last and always keeps its value.
                map.putAll(sourceOneTrackParamsAsMap);
            }
            map.put("thermal_mode", Boolean.valueOf(ThermalStateMonitor.Companion.getInstance().isThermalUp()));
            OneTrackAnalyticUtils.trackEvent("download", map, this.refInfo);
        }
    }

    /**
     * POSTs the record over a login connection and returns whether the request came back OK. Only
     * on OK is the row deleted synchronously from Db.MAIN and the parameters checked under a fixed
     * label. On any other result the row stays in the table and false is returned.
     */
    public boolean uploadToServer() {
        Connection newLoginConnection = ConnectionBuilder.newBuilder(Constants.DOWNLOAD_INSTALL_RESULT_UPLOAD_URL).setUseGet(false).newLoginConnection();
        Parameter parameter = newLoginConnection.getParameter();
        parameter.add("appId", this.appId);
        parameter.add("taskStartTime", this.taskStartTime);
        parameter.add(KEY_TYPE, this.type);
        parameter.add(KEY_ERROR, this.installError);
        parameter.addExt(KEY_ORIGIN_ERROR, this.originError);
        parameter.add("packageName", this.packageName);
        parameter.add("update", this.isUpdate);
        parameter.add("marketType", this.marketType);
        RefInfo refInfo = this.refInfo;
        if (refInfo != null) {
            parameter.add("ref", refInfo.getDownloadRef());
            // Concatenating with an empty string passes the position in its string form.
            parameter.add("refPosition", this.refInfo.getRefPosition() + "");
            parameter.addMultiParams(UrlUtil.dealReportParams(this.refInfo.getExtraParams()));
        }
        parameter.addExt("taskTimeLength", getValidTimeLength(this.finishTime - this.taskStartTime));
        parameter.addExt("lastStateTimeLength", getValidTimeLength(this.finishTime - this.lastStateStartTime));
        parameter.addExt("finishTime", this.finishTime);
        parameter.addExt("finishNetwork", this.finishNetwork);
        // versionCode is sent only for updates with a known old version, so the default -1 leaves
        // it out.
        if (this.isUpdate) {
            long oldVersionCode = this.oldVersionCode;
            if (oldVersionCode >= 0) {
                parameter.add("versionCode", oldVersionCode);
            }
        }
        parameter.add("targetVersionCode", this.apkVersionCode);
        parameter.addExt("apiRetryCount", this.apiRetryCount);
        parameter.addExt("installRetryCount", this.installRetryCount);
        parameter.addExt("extraParamsSid", this.extraParamsSid);
        parameter.addExt("bspatchVersion", this.bspatchVersion);
        parameter.addExt("currDownloadSplitOrder", this.currDownloadSplitOrder);
        float downloadSpeed = this.downloadSpeed;
        if (downloadSpeed != -1.0f) {
            parameter.addExt("downloadSpeed", downloadSpeed);
        }
        parameter.addExt("downloadSplits", this.downloadSplits);
        // These flags and download_from_cache are sent only when true, unlike the engine flags
        // below, which are always sent.
        if (this.noSpaceBeforeDownload) {
            parameter.addExt("noSpaceBeforeDownload", true);
        }
        if (this.noSpaceBeforeInstall) {
            parameter.addExt("noSpaceBeforeInstall", true);
        }
        parameter.addExt("shouldUseXLEngine", this.shouldUseXLEngine);
        parameter.addExt("shouldUseJSEngine", this.shouldUseJSEngine);
        parameter.addExt("shouldUseSelfEngine", this.shouldUseSelfEngine);
        parameter.addExt("shouldUseKcgSdkEngine", this.shouldUseKcgSdkEngine);
        parameter.addExt("downloadEngineType", this.downloadEngineType);
        if (this.downloadFromCache) {
            parameter.addExt("download_from_cache", true);
        }
        // The extraParams JSON is parsed into a HashMap and added after the ref extras taken from
        // refInfo.
        if (!TextUtils.isEmpty(this.extraParams)) {
            parameter.addMultiParams(JSONParser.get().fromJSON(this.extraParams, HashMap.class));
        }
        if (this.type == 1 && isDeletedError()) {
            parameter.addExt("cancelType", this.cancelType);
            parameter.addExt("downloadPercent", this.downloadPercent);
        }
        parameter.addExt("speedInstallError", this.speedInstallError);
        parameter.addExt("speedInstallPermission", PrefUtils.getBoolean("pref_speed_install_permission", true));
        if (this.type == 5) {
            parameter.addExt("deleteApkAfterInstalled", SettingsUtils.shouldDeleteInstalledPackage());
            parameter.addExt("installTimeLength", getValidTimeLength(this.finishTime - this.installTime));
        }
        Log.d(DownloadInstallResultItem.class.getSimpleName(), parameter.getParams().toString());
        // Returning before the delete keeps the row whenever the request is not OK.
        if (newLoginConnection.requestString() != Connection.NetworkError.OK) {
            return false;
        }
        // The check runs only after the delete, so it covers only records that the server
        // accepted.
        Db.MAIN.deleteSync(this);
        CheckAnalyticsUtil.checkDownloadParams(parameter, "下载安装状态");
        return true;
    }

    /**
     * Clamps negative lengths to -1 and keeps zero and positive values; for example, -300 becomes
     * -1 and 0 stays 0.
     */
    private static long getValidTimeLength(long timeLength) {
        if (timeLength < 0) {
            return -1;
        }
        return timeLength;
    }
}
