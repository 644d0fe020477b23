/*
 * Holds the persisted download and install state for a task on top of BaseDownloadInstallInfo. The
 * state covers compression settings, split-package progress, backup hosts, download engine flags,
 * failure retry rules and install error details, each mapped to a database column through the
 * litesuits ORM annotations. The split list is stored as a one-to-many mapping in a
 * CopyOnWriteArrayList, so iterating it works on a snapshot while entries are added or removed.
 * Most getters read control parameters from the inherited refInfo on every call, so they need
 * refInfo to be non-null. Only getRefInfo substitutes RefInfo.EMPTY_REF when refInfo is null.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.MapCollection;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.enums.Relation;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DownloadInstallInfoNew extends BaseDownloadInstallInfo {
    /**
     * Initial value of currDownloadSplitOrder, meaning no split download order has been set yet.
     */
    protected static final int INVALID_DOWNLAOD_ORDER = -1;

    /**
     * compress type of downloading pkg
     */
    @Column("compress_type")
    public int compressType = -1;
    /**
     * compress level of downloading pkg
     */
    @Column("compress_level")
    public String compressLevel = "";
    /**
     * 分包下载完成后，是否正在进行联机安全检测
     * 是: true
     * 否: false
     */
    @Column("waiting_for_security_check")
    public boolean waitingForSecurityCheck = false;
    /**
     * 备用下载地址列表
     */
    @Column("backup_hosts")
    public ArrayList<String> backupHosts = new ArrayList<>();
    /**
     * 在下载第几个分包
     */
    @Column("curr_download_split_order")
    public volatile int currDownloadSplitOrder = INVALID_DOWNLAOD_ORDER;
    /**
     * 该包当前拷贝split的下标
     */
    @Column("curr_copy_split_order")
    public int currCopySplitOrder;
    /**
     * 安装的原始错误码
     */
    @Column("orig_install_error")
    public int origInstallError = 0;         // error code of app installation
    /**
     * 是否因为空间不足, 导致下载失败
     */
    @Column("no_space_before_download")
    public boolean noSpaceBeforeDownload = false;

    /**
     * 是否因为空间不足, 导致安装失败
     */
    @Column("no_space_before_install")
    public boolean noSpaceBeforeInstall = false;

    /*
     * split 앱 다운로드 정보
     */
    @Column
    @MapCollection(CopyOnWriteArrayList.class)
    @Mapping(Relation.OneToMany)
    public List<DownloadSplitInfo> splitInfos = new CopyOnWriteArrayList<>();

    /**
     * 下载文件存放的目录
     */
    @Column("downloadDirPath")
    public String downloadDirPath;
    /**
     * 使用xl引擎进行下载
     */
    @Column("should_use_xl_engine")
    public boolean shouldUseXLEngine = false;

    /**
     * 使用js引擎进行下载
     */
    @Column("should_use_js_engine")
    public boolean shouldUseJSEngine = false;

    /**
     * 使用自定义下载引擎
     */
    @Column("should_use_self_engine")
    public boolean shouldUseSelfEngine = false;

    /**
     * 使用kcg sdk引擎进行下载
     */
    @Column("should_use_kcg_sdk_engine")
    public boolean shouldUseKcgSdkEngine = false;

    /**
     * 已废弃
     */
    @Column("use_self_engine")
    @Deprecated
    public boolean useSelfEngine = false;

    /**
     * 是否下载过程复用缓存中的文件
     */
    @Column("download_from_cache")
    public boolean downloadFromCache = false;

    /**
     * 更新时使用的旧安装包版本
     */
    @Column("oldVersionCode")
    public int oldVersionCode = -1;

    /**
     * 是否允许SpeedInstall
     */
    @Column("useSpeedInstall")
    public boolean useSpeedInstall = false;

    /**
     * SpeedInstall安装过程中的错误码
     */
    @Column("speedInstallError")
    public int speedInstallError = 0;

    /**
     * 旧版本apk的md5值
     */
    @Column("old_apk_md5")
    public String oldApkMd5 = "";

    /**
     * 下载失败重试规则
     */
    @Column("fail_over_rules")
    public FailOverRules failOverRules = new FailOverRules();

    /**
     * Updates the flag and records it as the local tracking parameter use_speedinstall. This
     * happens only when the value changes or that parameter is still empty, so calling with true
     * twice writes the parameter once. It dereferences refInfo directly, so refInfo must already
     * be set.
     */
    public void setUseSpeedInstall(boolean useSpeedInstall) {
        if (this.useSpeedInstall != useSpeedInstall || TextUtils.isEmpty(refInfo.getLocalOneTrackParam("use_speedinstall"))) {
            this.useSpeedInstall = useSpeedInstall;
            refInfo.addLocalOneTrackParams("use_speedinstall", useSpeedInstall);
        }
    }

    /**
     * Not stored in a column: the value is looked up in refInfo's control parameters each time, so
     * it follows whatever refInfo currently holds. A null refInfo makes this and the similar
     * getters below throw NullPointerException.
     */
    public boolean forceUpdate() {
        return refInfo.getControlParamAsBoolean("marketClientControlParam_force_update");
    }

    public boolean forceUpdateWhenPlayingMusic() {
        return refInfo.getControlParamAsBoolean("marketClientControlParam_force_update_when_playing_music");
    }

    /**
     * Passes 0 as the fallback for the priority control parameter.
     */
    public int getPriority() {
        return refInfo.getControlParamAsInt("marketClientControlParam_priority", 0);
    }

    public boolean downloadOnlyWifi() {
        return refInfo.getControlParamAsBoolean("marketClientControlParam_download_wifi_only");
    }

    public boolean shouldHideDownload() {
        return refInfo.getControlParamAsBoolean("marketClientControlParam_hide_download");
    }

    public boolean isAutoDownload() {
        return refInfo.getControlParamAsBoolean("marketClientControlParam_auto_download");
    }

    /**
     * Unlike the control-parameter getters around it, this delegates to refInfo's own check rather
     * than naming a parameter key.
     */
    public boolean isAutoDownloadApps() {
        return refInfo.isAutoDownloadApps();
    }

    public boolean isAutoUpdate() {
        return refInfo.isAutoUpdate();
    }

    /**
     * Passes -1 as the fallback for the target user id parameter.
     */
    public int getTargetUserId() {
        return refInfo.getControlParamAsInt("marketClientControlParam_targetUserId", -1);
    }

    public String getRemoveCloudGameIconScene() {
        return refInfo.getControlParam("marketClientControlParam_remove_cloud_game_icon");
    }

    /**
     * The only accessor here that tolerates a null refInfo, returning the shared empty instance
     * instead.
     */
    public RefInfo getRefInfo() {
        return this.refInfo == null ? RefInfo.EMPTY_REF : this.refInfo;
    }

}
