/*
 * Persisted state of one downloadable piece of an app task. Rows get an auto-increment id and are
 * tied to their app by package name. Each piece carries three URL, hash and size triples (split,
 * diff and compress), plus progress, retry counters, state, engine choice, destination path and
 * stage timings. @Expose only matters to a Gson instance built to exclude unannotated fields; then
 * the URL and hash columns stay out of the JSON.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import com.google.gson.annotations.Expose;
import com.xiaomi.appuniverse.model.AutoIncrementDatabaseModel;

import com.litesuits.orm.db.annotation.Column;

public abstract class BaseDownloadSplitInfo extends AutoIncrementDatabaseModel {

    /**
     * Not a key here, since identity comes from the auto-increment base, so several rows may carry
     * the same package name.
     */
    @Column("package_name")
    public String packageName;

    //下载地址
    @Column("download_url")
    public String downloadUrl;

    @Column("dynamic_name")
    @Expose
    public String dynamicName;

    @Column("module_name")
    @Expose
    public String moduleName;

    /**
     * Split source triple; the diff and compress groups below follow the same URL, hash and size
     * layout.
     */
    @Column("split_url")
    public String splitUrl;
    @Column("split_hash")
    public String splitHash;
    @Column("split_size")
    public long splitSize;

    @Column("diff_url")
    public String diffUrl;
    @Column("diff_hash")
    public String diffHash;
    @Column("diff_size")
    public long diffSize;

    @Column("compress_url")
    public String compressUrl;
    @Column("compress_hash")
    public String compressHash;
    @Column("compress_size")
    public long compressSize;

    @Column("unzip_path")
    public String unZipPath;

    @Expose
    @Column("patch_name")
    public String patchName;

    /**
     * 动态下发的split分包的分发方式
     */
    @Column("split_type")
    @Expose
    public String splitType;

    /**
     * 动态下发的split分包的host域名
     */
    @Column("split_host")
    @Expose
    public String splitHost;

    /**
     * 动态下发的split分包的scheme协议头
     */
    @Column("split_scheme")
    @Expose
    public String splitScheme;

    /**
     * 最新的下载路径和链接
     */
    @Column("download_url_path")
    @Expose
    public String downloadUrlPath;

    @Expose
    @Column("is_download_compress_apk")
    public boolean isDownloadCompressApk = false;

    @Expose
    @Column("is_delta_update")
    public boolean isDeltaUpdate = false;

    /**
     * 0为首包，之后依次递增
     */
    @Expose
    @Column("split_order")
    public int splitOrder;

    /**
     * 当前下载完成的字节数，非下载百分比
     */
    @Expose
    @Column("curr_bytes")
    public long currBytes;

    /**
     * 下载总Bytes
     */
    @Expose
    @Column("total_bytes")
    public long totalBytes;

    /**
     * The three retry counters start at 0 and are persisted, so their counts survive a reload of
     * the row.
     */
    @Expose
    @Column("recoverable_retry_count")
    public int recoverableRetryCount;

    @Expose
    @Column("immediately_retry_count")
    public int immediatelyRetryCount;

    @Expose
    @Column("breakpoint_continue_count")
    public int breakpointContinueCount;

    /**
     * 该splitInfo的状态
     */
    @Expose
    @Column("split_state")
    public volatile int splitState;

    /**
     * Unlike the camel-case columns on the task row, these times use snake_case column names, so
     * the two tables differ even for fields with the same name.
     */
    @Expose
    @Column("curr_state_start_time")
    public long currentStateStartTime;

    @Expose
    @Column("task_start_time")
    public long taskStartTime;

    @Expose
    @Column("error_msg")
    public String errorMsg;

    /**
     * 默认值为-100
     */
    @Column("download_id")
    public volatile long currentDownloadId = -100L;

    /**
     * <p>是否使用迅雷引擎下载</p>
     * <p>此字段已废弃。</p>
     */
    @Deprecated
    @Column("use_xl_engine")
    public boolean useXLEngine = false;

    /**
     * <p>使用何种下载引擎</p>
     */
    @Expose
    @Column("download_engine_type")
    public int downloadEngineType = -1;

    /**
     * destination path
     */
    @Column("download_path")
    public volatile String downloadPath = "";

    /**
     * 记录下载的速率
     */
    @Expose
    @Column("download_speed")
    public float downloadSpeed = -1;

    /**
     * pauseState and errorCode start at 0 and are volatile, so a write from one thread is visible
     * to readers on other threads.
     */
    @Expose
    @Column("pause_state")
    public volatile int pauseState = 0;

    @Expose
    @Column("error_code")
    public volatile int errorCode = 0;

    /**
     * Starts at -1, while errorCode starts at 0.
     */
    @Expose
    @Column("orig_error")
    public int origError = -1;

    /**
     * 记录各阶段的耗时情况
     */
    @Column("download_start_time")
    public long downloadStartTime = 0L;

    /**
     * With downloadStartTime this gives the download duration as end minus start, e.g. 12,000 -
     * 9,500 = 2,500 in the same unit. Both default to 0, so a 0 means the value still holds its
     * default.
     */
    @Column("download_end_time")
    public long downloadEndTime = 0L;

    @Column("decompress_duration")
    public long decompressDuration = 0L;

    @Column("verify_duration")
    public long verifyDuration = 0L;

    /**
     * 记录其被暂停的次数
     */
    @Column("download_paused_count")
    public int downloadPausedCount = 0;

    @Column("download_manager_error_code")
    public int downloadManagerErrorCode;

    /**
     * Exposed to Gson, unlike the timing columns above it.
     */
    @Expose
    @Column("session_install_bytes")
    public long sessionInstallBytes;

}
