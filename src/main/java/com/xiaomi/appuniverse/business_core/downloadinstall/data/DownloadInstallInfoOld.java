/*
 * Maps rows of the legacy download table onto a download record. Each record carries URLs, hashes
 * and sizes for the full apk, the diff, and three optional expansion packages (main obb, append
 * obb and game resources), plus retry counters and the current download id and type. query builds
 * an instance field by field from a raw Cursor. It reads core columns unconditionally and optional
 * columns only when their index is found, so rows from table layouts lacking those columns still
 * load. isExpansionAvailable decides from these fields whether any expansion package is fully
 * described.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.xiaomi.appuniverse.model.RefInfo;

import java.util.ArrayList;

/**
 * Bound to the table named download; the column names that query reads by hand match the names
 * declared in these annotations.
 */
@Table("download")
public class DownloadInstallInfoOld extends BaseDownloadInstallInfo {
    @Column("appUrl")
    public String appDownloadUrl;

    @Column("host")
    public String host;

    @Column("diff_hash")
    public String appDiffHash;

    @Column("diff_size")
    public int appDiffSize;

    @Column("diffUrl")
    public String appDiffUrl;

    @Column
    public String apkPath;

    /**
     * 主包下载地址
     */
    @Column
    public String mainPatchUrl;

    /**
     * 主包hash
     */
    @Column
    public String mainPatchHash;

    /**
     * 主包名称
     */
    @Column
    public String mainPatchName;

    /**
     * 主包大小
     */
    @Column
    public long mainPatchSize;

    /**
     * obb拓展包下载地址
     */
    @Column
    public String appendPatchUrl;

    /**
     * obb拓展包hash
     */
    @Column
    public String appendPatchHash;

    /**
     * obb拓展包名称
     */
    @Column
    public String appendPatchName;

    /**
     * obb拓展包大小
     */
    @Column
    public long appendPatchSize;

    /**
     * 游戏包下载地址
     */
    @Column
    public String gamePatchUrl;

    /**
     * 游戏包hash
     */
    @Column
    public String gamePatchHash;

    /**
     * 游戏包名称
     */
    @Column
    public String gamePatchName;

    /**
     * 游戏包大小
     */
    @Column
    public long gamePatchSize;

    /**
     * 游戏包解压缩路径
     */
    @Column
    public String gamePatchUnzipPath;

    /**
     * 备用下载地址
     */
    @Column("backupUrl")
    public String backupUrl;

    @Column("breakpoint_continue_count")
    public int breakpointContinueCount;

    /**
     * retry count with the http dns ip urls
     */
    @Column("retry_count_http_dns_count")
    public int retryCountHttpDnsIps;

    /**
     * the list of backup http dns ip urls
     */
    @Column("http_dns_urls")
    public ArrayList<String> httpDnsIpUrls = new ArrayList<String>();

    /**
     * 原始下载地址
     */
    @Column("original_apk_url")
    public String originalApkUrl;

    /**
     * app下载的id
     */
    @Column("download_id")
    public long currentDownloadId = -100;
    /**
     * 下载的类型，主包、obb补丁包或游戏资源包
     */
    @Column("download_type")
    public int currentDownloadType = DOWNLOAD_TYPE_UNKNOWN;

    /**
     * query fills this only when both the isUpdate and isDeltaUpdate columns exist.
     */
    @Column("isDeltaUpdate")
    public boolean isDeltaUpdate = false;
    /**
     * 正在安装的安装包大小（byte）
     */
    @Column("session_install_bytes")
    public long sessionInstallBytes;

    /**
     * 可恢复的异常重试次数
     */
    @Column("recoverable_retry_count")
    public int recoverableRetryCount;

    /**
     * 立即重试的次数
     */
    @Column("retryCount")
    public int immediatelyRetryCount;

    /**
     * 下载速度
     */
    @Column
    public float downloadSpeed;

    /**
     * download type: normal
     */
    public static final int DOWNLOAD_TYPE_NORMAL = 0;
    /**
     * download type: main obb patch
     */
    public static final int DOWNLOAD_TYPE_MAIN_PATCH = 1;

    /**
     * download type: append obb patch
     */
    public static final int DOWNLOAD_TYPE_APPEND_PATCH = 2;

    /**
     * download type: game patch
     */
    public static final int DOWNLOAD_TYPE_GAME_PATCH = 3;

    /**
     * download type: unknow
     */
    public static final int DOWNLOAD_TYPE_UNKNOWN = -1;

    @Column("scheme")
    public String scheme;

    /**
     * Filled by query from the column named hash.
     */
    @Column("hash")
    public String appHash;

    /**
     * Returns true when at least one expansion package is complete. The main and append packages
     * each need a non-empty url, hash and name, and the game package also needs an unzip path.
     * Sizes are not checked. For example, a row with mainPatchUrl and mainPatchHash set but
     * mainPatchName empty fails the first test and falls through to the append and game checks.
     */
    public boolean isExpansionAvailable() {
        boolean enableExpansionDownload = false;
        if (!TextUtils.isEmpty(mainPatchUrl) && !TextUtils.isEmpty(mainPatchHash) && !TextUtils.isEmpty(mainPatchName)) {
            enableExpansionDownload = true;
        } else if (!TextUtils.isEmpty(appendPatchUrl) && !TextUtils.isEmpty(appendPatchHash) && !TextUtils.isEmpty(appendPatchName)) {
            enableExpansionDownload = true;
        } else if (!TextUtils.isEmpty(gamePatchUrl) && !TextUtils.isEmpty(gamePatchHash)
                && !TextUtils.isEmpty(gamePatchName) && !TextUtils.isEmpty(gamePatchUnzipPath)) {
            enableExpansionDownload = true;
        }

        return enableExpansionDownload;
    }

    /**
     * Reads the cursor's current row without moving the cursor, so the caller must position it
     * first. Columns read without an index check are expected to exist in every table layout.
     * Optional columns are read only after getColumnIndex returns a non-negative index, and
     * otherwise their fields keep their defaults.
     */
    public static DownloadInstallInfoOld query(Cursor cursor) {
        DownloadInstallInfoOld downloadInstallInfo = new DownloadInstallInfoOld();
        downloadInstallInfo.appId = cursor.getString(cursor.getColumnIndex("app_id"));
        downloadInstallInfo.currentDownloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
        downloadInstallInfo.currentDownloadType = cursor.getInt(cursor.getColumnIndex("download_type"));
        downloadInstallInfo.appHash = cursor.getString(cursor.getColumnIndex("hash"));
        downloadInstallInfo.state = cursor.getInt(cursor.getColumnIndex("state"));
        downloadInstallInfo.appDiffHash = cursor.getString(cursor.getColumnIndex("diff_hash"));
        downloadInstallInfo.appDiffSize = cursor.getInt(cursor.getColumnIndex("diff_size"));
        // ref and refPosition are held in locals because they are turned into a RefInfo only when
        // the refExtraParams column exists. Without that column, refInfo is not assigned here.
        String ref = cursor.getString(cursor.getColumnIndex("ref"));
        int refPosition = cursor.getInt(cursor.getColumnIndex("refPosition"));
        downloadInstallInfo.versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
        downloadInstallInfo.immediatelyRetryCount = cursor.getInt(cursor.getColumnIndex("retryCount"));
        downloadInstallInfo.displayName = cursor.getString(cursor.getColumnIndex("appName"));
        downloadInstallInfo.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        downloadInstallInfo.appDownloadUrl = cursor.getString(cursor.getColumnIndex("appUrl"));
        downloadInstallInfo.size = cursor.getLong(cursor.getColumnIndex("appSize"));
        downloadInstallInfo.appDiffUrl = cursor.getString(cursor.getColumnIndex("diffUrl"));
        downloadInstallInfo.versionName = cursor.getString(cursor.getColumnIndex("versionName"));

        downloadInstallInfo.mainPatchUrl = cursor.getString(cursor.getColumnIndex("mainPatchUrl"));
        downloadInstallInfo.mainPatchHash = cursor.getString(cursor.getColumnIndex("mainPatchHash"));
        downloadInstallInfo.mainPatchName = cursor.getString(cursor.getColumnIndex("mainPatchName"));
        downloadInstallInfo.mainPatchSize = cursor.getLong(cursor.getColumnIndex("mainPatchSize"));
        downloadInstallInfo.appendPatchUrl = cursor.getString(cursor.getColumnIndex("appendPatchUrl"));
        downloadInstallInfo.appendPatchHash = cursor.getString(cursor.getColumnIndex("appendPatchHash"));
        downloadInstallInfo.appendPatchName = cursor.getString(cursor.getColumnIndex("appendPatchName"));
        downloadInstallInfo.appendPatchSize = cursor.getLong(cursor.getColumnIndex("appendPatchSize"));
        downloadInstallInfo.gamePatchUrl = cursor.getString(cursor.getColumnIndex("gamePatchUrl"));
        downloadInstallInfo.gamePatchHash = cursor.getString(cursor.getColumnIndex("gamePatchHash"));
        downloadInstallInfo.gamePatchName = cursor.getString(cursor.getColumnIndex("gamePatchName"));
        downloadInstallInfo.gamePatchSize = cursor.getLong(cursor.getColumnIndex("gamePatchSize"));
        downloadInstallInfo.gamePatchUnzipPath = cursor.getString(cursor.getColumnIndex("gamePatchUnzipPath"));

        downloadInstallInfo.dependedAppId = cursor.getString(cursor.getColumnIndex("dependent_app_id"));

        int ownerIndex = cursor.getColumnIndex("owner");
        if (ownerIndex > 0) {
            downloadInstallInfo.owner = cursor.getString(ownerIndex);
        }

        int needInstallManuallyIndex = cursor.getColumnIndex("needInstallManually");
        if (needInstallManuallyIndex >= 0) {
            // Stored as an integer where only 1 means true; 0, 2 or any other number reads as
            // false.
            downloadInstallInfo.needInstallManually = cursor.getInt(needInstallManuallyIndex) == 1 ? true : false;
        }
        int refExtraParamsIndex = cursor.getColumnIndex("refExtraParams");
        if (refExtraParamsIndex >= 0) {
            String refExtraParams = cursor.getString(refExtraParamsIndex);
            // The RefInfo is built from three columns, so its ref and position come from this row
            // rather than from any earlier value.
            downloadInstallInfo.refInfo = new RefInfo(ref, refPosition, refExtraParams);
        }

        int apkIndex = cursor.getColumnIndex("apkPath");
        if (apkIndex >= 0) {
            downloadInstallInfo.apkPath = cursor.getString(apkIndex);
        }

        int isUpdateIndex = cursor.getColumnIndex("isUpdate");
        int isDeltaUpdateIndex = cursor.getColumnIndex("isDeltaUpdate");
        // Both columns must exist before either flag is read. A layout with only isUpdate leaves
        // both flags at their defaults.
        if (isUpdateIndex >= 0 && isDeltaUpdateIndex >= 0) {
            // Here any non-zero value reads as true, so 2 gives true, unlike needInstallManually,
            // where only 1 does.
            downloadInstallInfo.isUpdate = cursor.getInt(isUpdateIndex) == 0 ? false : true;
            downloadInstallInfo.isDeltaUpdate = cursor.getInt(isDeltaUpdateIndex) == 0 ? false : true;
        }

        int installTimeIndex = cursor.getColumnIndex("installTime");
        if (installTimeIndex >= 0) {
            downloadInstallInfo.installTime = cursor.getLong(installTimeIndex);
        }
        int hostIndex = cursor.getColumnIndex("host");
        if (hostIndex >= 0) {
            downloadInstallInfo.host = cursor.getString(hostIndex);
        }
        int errorCodeIndex = cursor.getColumnIndex("errorCode");
        if (errorCodeIndex >= 0) {
            downloadInstallInfo.errorCode = cursor.getInt(errorCodeIndex);
        }

        int taskStartTimeIndex = cursor.getColumnIndex("taskStartTime");
        int currentStateStartTimeIndex = cursor.getColumnIndex("currentStateStartTime");
        // The two timestamps are read together or not at all, for the same reason as the update
        // flags.
        if (taskStartTimeIndex >= 0 && currentStateStartTimeIndex >= 0) {
            downloadInstallInfo.taskStartTime = cursor.getLong(taskStartTimeIndex);
            downloadInstallInfo.currentStateStartTime = cursor.getLong(currentStateStartTimeIndex);
        }
        // Read unconditionally like the core columns, so a table without bspatch_version does not
        // take the optional-column path.
        downloadInstallInfo.bspatchVersion = cursor.getInt(cursor.getColumnIndex("bspatch_version"));
        return downloadInstallInfo;
    }

}
