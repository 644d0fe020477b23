/*
 * Persisted columns of one app's download-and-install task, mapped by LiteOrm annotations. The
 * package name is the primary key, so a table holds at most one task row per package.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.model.DatabaseModel;
import com.xiaomi.appuniverse.model.RefInfo;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;

public abstract class BaseDownloadInstallInfo extends DatabaseModel {

    /**
     * The key is assigned by the app rather than generated, so packageName must be set before the
     * row is saved.
     */
    @Column("packageName")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String packageName;

    @Column("app_id")
    public String appId;

    @Column("appName")
    public String displayName;

    @Column("versionCode")
    public int versionCode;

    @Column("versionName")
    public String versionName;

    @Column("appSize")
    public long size;

    @Column("bspatch_version")
    public int bspatchVersion;

    @Column("isUpdate")
    public boolean isUpdate = false;

    /**
     * Defaults to the shared empty ref rather than null.
     */
    @Column("refInfo")
    public RefInfo refInfo = RefInfo.EMPTY_REF;

    @Column("taskStartTime")
    public long taskStartTime;

    @Column("currentStateStartTime")
    public long currentStateStartTime;

    @Column("api_retry_count")
    public int apiRetryCount;

    @Column("install_retry_count")
    public int installRetryCount;

    @Column("cancel_type")
    public int cancelType = -1;

    /**
     * Volatile, like state, pauseState and errorCode, so a write from one thread is visible to
     * readers on other threads.
     */
    @Column("desktop_progress")
    public volatile boolean desktopProgressStarted;

    @Column("needInstallManually")
    public volatile boolean needInstallManually;

    @Column("installTime")
    public long installTime;

    @Column("use_session_install")
    public boolean useSessionInstall;

    /**
     * session机制的唯一ID
     */
    @Column("session_install_id")
    public int sessionInstallId;

    @Column("is_session_committed")
    public boolean isSessionCommitted;

    @Column("state")
    public volatile int state;

    @Column("pauseState")
    public volatile int pauseState = 0;

    @Column("owner")
    public String owner;

    @Column("dependent_app_id")
    public String dependedAppId;

    @Column("patch_count")
    public int patchCount = 0;

    @Column("errorCode")
    public volatile int errorCode = 0;

    /**
     * Defaults to 1; DownloadInstallInfoFactory overwrites it from the app info or from the old
     * record.
     */
    @Column("open_link_code")
    public int openLinkGrantCode = 1;
}
