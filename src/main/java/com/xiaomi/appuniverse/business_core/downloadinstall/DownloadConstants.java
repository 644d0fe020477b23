/*
 * Defines the integer and string codes used by the download-and-install flow, plus pure static
 * functions that classify or translate them. The ERROR_* codes are grouped by the four
 * is...Error/Fail predicates. ProgressStatus turns Android DownloadManager status values or
 * lowercase status strings into its STATUS_* values, then turns those into negative
 * PROGRESS_STATUS_* values or readable names. DownloadStatus converts between an older status
 * numbering, the full DownloadInstallStatus set and the reduced DownloadSplitStatus set. Nothing
 * holds state, so each method depends only on its arguments and can be called in any order.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.app.DownloadManager;

public class DownloadConstants {

    /**
     * ERROR_OK is 0 and failures are positive. The values run 1 to 50 and then 52 to 57, and no
     * constant here has the value 51.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_CONNECT_NO_FIT_FAIL = 1;
    public static final int ERROR_DOWNLOAD_START_FAIL = 2;
    public static final int ERROR_DOWNLOAD_DELETED = 3;
    public static final int ERROR_DOWNLOAD_FAIL_WITH_PROGRESS = 4;
    public static final int ERROR_APK_HASH_FAIL = 5;
    public static final int ERROR_INSTALL_PARSE_FAIL = 6;
    public static final int ERROR_INSTALL_INCONSISTENT_FAIL = 7;
    public static final int ERROR_INSTALL_VERIFICATION_FAIL = 8;
    public static final int ERROR_INSTALL_MISSING_SHARED_LIBRARY = 9;
    public static final int ERROR_INSTALL_SDCARD_NOT_AVAILABLE = 10;
    public static final int ERROR_NO_ENOUGH_SPACE_AFTER_INSTALL = 11;
    public static final int ERROR_INSTALL_PATCH_FAILED = 12;
    public static final int ERROR_INSTALL_DEFAULT_FAIL = 13;
    public static final int ERROR_SYSTEM_APP_SIGN_NOT_MATCH = 14;
    public static final int ERROR_REMOVE_PACKAGE_FAILED = 15;
    public static final int ERROR_NO_ENOUGH_SPACE_BEFORE_DOWNLOAD = 16;
    public static final int ERROR_INSTALL_COMMIT_FAIL = 17;
    public static final int ERROR_INSTALL_INCONSISTENT_CERTIFICATES = 18;
    public static final int ERROR_INSTALL_DELAYED = 19;
    public static final int ERROR_INSTALL_CONTAIN_VIRUS = 20;
    public static final int ERROR_INSTALL_FAIL_REPLACE_PKG = 21;
    public static final int ERROR_INSTALL_FAIL_KILLED = 22;
    /**
     * The constant stays deprecated rather than removed, so value 23 remains taken in the
     * sequence.
     */
    @Deprecated
    public static final int ERROR_EXPANSION_CONNECT_FAILED = 23;
    public static final int ERROR_EMPTY_BACKUP_IP = 24;
    public static final int ERROR_EXPANSION_VERIFY_FAILED = 25;
    public static final int ERROR_REMOVE_FAILED_TASK = 26;
    public static final int ERROR_UPDATE_FOR_BUNDLE_FAILED = 27;
    public static final int ERROR_CONNECT_API_SERVER_FAIL = 28;
    public static final int ERROR_UNKNOWN_HOST = 29;
    public static final int ERROR_UNAVAILABLE_IP = 30;
    public static final int ERROR_INSTALL_FAIL_INVALID_APK = 31;
    public static final int ERROR_CANCELED_FOR_UNCOMPATIBAL = 32;
    public static final int ERROR_DELETED_PENDING_TASK = 33;
    public static final int ERROR_SERVER_REJECTED = 34;
    public static final int ERROR_CONNECT_API_SERVER_RESULT_INVALID = 35;
    public static final int ERROR_NO_ENOUGH_SPACE_AFTER_DOWNLOAD = 36;
    public static final int ERROR_NO_ENOUGH_SPACE_BEFORE_INSTALL = 37;
    public static final int ERROR_BEFORE_PATCH_HASH_FAIL = 38;
    public static final int ERROR_AFTER_PATCH_HASH_FAIL = 39;
    public static final int ERROR_APK_SIZE_FAIL = 40;
    public static final int ERROR_INVALID_DOWNLOAD_PATH = 41;
    public static final int ERROR_BEFORE_PATCH_ENCODE_MD5_FAIL = 42;
    public static final int ERROR_AFTER_PATCH_ENCODE_MD5_FAIL = 43;
    public static final int ERROR_ENCODE_MD5_FAIL = 44;
    public static final int ERROR_CHANNEL_UPDATE_DELAY = 45;
    public static final int ERROR_DOWNLOAD_VERIFY_FAILED = 46;
    public static final int ERROR_DOWNLOAD_IP_INTERCEPTED = 47;
    public static final int ERROR_CLIENT_TYPE_VERIFY_FAILED = 48;
    public static final int ERROR_KCG_SDK_ERROR = 49;
    public static final int ERROR_CHILD_FORBID_DOWNLOAD = 50;
    public static final int ERROR_BEFORE_DECOMPRESS_ENCODE_MD5_FAIL = 52;
    public static final int ERROR_AFTER_DECOMPRESS_ENCODE_MD5_FAIL = 53;
    public static final int ERROR_BEFORE_DECOMPRESS_HASH_FAIL = 54;
    public static final int ERROR_AFTER_DECOMPRESS_HASH_FAIL = 55;
    public static final int ERROR_NO_MATCH_COMPRESS_VERSION = 56;
    public static final int ERROR_DECOMPRESS_APK_FAIL = 57;

    /**
     * Returns true for nine codes: failure during transfer, hash and size checks, the patch hash
     * and patch failures, unknown host, unavailable IP and invalid path. Any other int, including
     * ERROR_OK, returns false. Codes 29 and 30 are also accepted by isNetworkUnreachableError, so
     * a network failure counts under both predicates.
     */
    public static boolean isFileDownloadError(int errorCode) {
        switch (errorCode) {
            case ERROR_DOWNLOAD_FAIL_WITH_PROGRESS:
            case ERROR_APK_HASH_FAIL:
            case ERROR_INSTALL_PATCH_FAILED:
            case ERROR_UNKNOWN_HOST:
            case ERROR_UNAVAILABLE_IP:
            case ERROR_BEFORE_PATCH_HASH_FAIL:
            case ERROR_AFTER_PATCH_HASH_FAIL:
            case ERROR_APK_SIZE_FAIL:
            case ERROR_INVALID_DOWNLOAD_PATH:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers all four storage checks, before and after download and before and after install. For
     * example, 16 and 37 return true, and ERROR_OK returns false.
     */
    public static boolean isNoEnoughSpaceFail(int errorCode) {
        switch (errorCode) {
            case ERROR_NO_ENOUGH_SPACE_BEFORE_DOWNLOAD:
            case ERROR_NO_ENOUGH_SPACE_AFTER_INSTALL:
            case ERROR_NO_ENOUGH_SPACE_AFTER_DOWNLOAD:
            case ERROR_NO_ENOUGH_SPACE_BEFORE_INSTALL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts a subset of what isFileDownloadError accepts: only 29 (unknown host) and 30
     * (unavailable IP).
     */
    public static boolean isNetworkUnreachableError(int errorCode) {
        switch (errorCode) {
            case ERROR_UNKNOWN_HOST:
            case ERROR_UNAVAILABLE_IP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Works inverted: it lists the 13 codes that are not recoverable and treats every other int as
     * recoverable, including ERROR_OK and numbers with no constant. For example,
     * ERROR_APK_HASH_FAIL (5) returns true and ERROR_INSTALL_PARSE_FAIL (6) returns false. A new
     * error code is recoverable unless it is added to this list.
     */
    public static boolean isRecoverableFail(int errorCode) {
        switch (errorCode) {
            case ERROR_INSTALL_PARSE_FAIL:
            case ERROR_INSTALL_INCONSISTENT_FAIL:
            case ERROR_INSTALL_VERIFICATION_FAIL:
            case ERROR_INSTALL_MISSING_SHARED_LIBRARY:
            case ERROR_INSTALL_SDCARD_NOT_AVAILABLE:
            case ERROR_DOWNLOAD_DELETED:
            case ERROR_INSTALL_DEFAULT_FAIL:
            case ERROR_SYSTEM_APP_SIGN_NOT_MATCH:
            case ERROR_INSTALL_CONTAIN_VIRUS:
            case ERROR_INSTALL_FAIL_REPLACE_PKG:
            case ERROR_CANCELED_FOR_UNCOMPATIBAL:
            case ERROR_DELETED_PENDING_TASK:
            case ERROR_CHILD_FORBID_DOWNLOAD:
                return false;
            default:
                return true;
        }
    }

    /**
     * Holds two separate numberings, the zero-or-negative PROGRESS_STATUS_* values and the
     * STATUS_* values from -1 to 11. STATUS_NONE (-1) equals PROGRESS_STATUS_PENDING (-1), so a
     * caller must know which set an int belongs to before interpreting it.
     */
    public static class ProgressStatus {

        /**
         * These are the outputs of translateStatusToOtherApp. The magnitudes do not follow the
         * task's order: connecting is -5, pending -1, downloading -2, paused -3 and installing -4.
         * CANCEL (-100) is never produced by the translators below.
         */
        public static final int PROGRESS_STATUS_CANCEL = -100;
        public static final int PROGRESS_STATUS_CONNECTING = -5;
        public static final int PROGRESS_STATUS_DOWNLOADING = -2;
        public static final int PROGRESS_STATUS_INSTALLING = -4;
        public static final int PROGRESS_STATUS_PAUSED = -3;
        public static final int PROGRESS_STATUS_PENDING = -1;
        public static final int PROGRESS_STATUS_NONE = 0;


        // 心跳结果状态值
        public static final int STATUS_NONE = -1;
        /**
         * STATUS_FAILED (8) sits between STATUS_WAITING_INSTALL (7) and STATUS_SUCCESS (9).
         * Because of that, a range test such as status >= STATUS_VERIFYING would also match the
         * failed state.
         */
        public static final int STATUS_WAITING = 0;
        public static final int STATUS_CONNECTING = 1;
        public static final int STATUS_PENDING = 2;
        public static final int STATUS_DOWNLOADING = 3;
        public static final int STATUS_PAUSED = 4;
        public static final int STATUS_VERIFYING = 5;
        public static final int STATUS_INSTALLING = 6;
        public static final int STATUS_WAITING_INSTALL = 7; // 下载完待安装
        public static final int STATUS_FAILED = 8;  // 下载失败
        public static final int STATUS_SUCCESS = 9; // 安装成功
        public static final int STATUS_OVER = 10; // 一次通知超过规定时间，未获取状态，认为发送完毕
        public static final int STATUS_CANCEL = 11; // 取消

        /**
         * Compares each value explicitly, so only 5, 6, 7 and 9 return true. FAILED (8), OVER
         * (10), CANCEL (11) and every state before verification return false.
         */
        public static boolean isDownloadedProgress(int progressStatus) {
            return progressStatus == ProgressStatus.STATUS_VERIFYING
                    || progressStatus == ProgressStatus.STATUS_INSTALLING
                    || progressStatus == ProgressStatus.STATUS_WAITING_INSTALL
                    || progressStatus == ProgressStatus.STATUS_SUCCESS;
        }
        /**
         * dwStatus must be an Android DownloadManager STATUS_* value. For pending, progressZero
         * chooses between STATUS_PENDING and STATUS_DOWNLOADING, so a pending task that already
         * has bytes reports downloading. A finished download (STATUS_SUCCESSFUL) also reports
         * STATUS_DOWNLOADING, because this method never returns STATUS_VERIFYING or any later
         * state. Unrecognised values give STATUS_NONE (-1).
         */
        public static int translateMiuiStatusToLocal(int dwStatus, boolean progressZero) {
            switch (dwStatus) {
                case DownloadManager.STATUS_PENDING:
                    return progressZero ? ProgressStatus.STATUS_PENDING : ProgressStatus.STATUS_DOWNLOADING;
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_SUCCESSFUL:
                    return ProgressStatus.STATUS_DOWNLOADING;
                case DownloadManager.STATUS_PAUSED:
                    return ProgressStatus.STATUS_PAUSED;
                case DownloadManager.STATUS_FAILED:
                    return ProgressStatus.STATUS_FAILED;
                default:
                    return ProgressStatus.STATUS_NONE;
            }

        }

        /**
         * Matching is exact and case-sensitive, so "Paused" falls to the default and returns
         * STATUS_NONE. A null argument throws NullPointerException, because a Java string switch
         * calls hashCode. Unlike the DownloadManager version, "connecting" with progressZero true
         * yields STATUS_CONNECTING, and "waiting" is treated like "pending".
         */
        public static int translateSelfStatusToLocal(String selfStatus, boolean progressZero) {
            switch (selfStatus) {
                case "pending":
                case "waiting":
                    return progressZero ? ProgressStatus.STATUS_PENDING : ProgressStatus.STATUS_DOWNLOADING;
                case "connecting":
                    return progressZero ? ProgressStatus.STATUS_CONNECTING : ProgressStatus.STATUS_DOWNLOADING;
                case "downloading":
                case "successful":
                    return ProgressStatus.STATUS_DOWNLOADING;
                case "paused":
                    return ProgressStatus.STATUS_PAUSED;
                case "failed":
                    return ProgressStatus.STATUS_FAILED;
                default:
                    return ProgressStatus.STATUS_NONE;
            }
        }

        /**
         * Both WAITING and CONNECTING map to -5, and the three post-download states (verifying,
         * installing, waiting install) all map to -4. NONE, FAILED, SUCCESS, OVER, CANCEL and
         * unknown ints all return PROGRESS_STATUS_NONE (0).
         */
        public static int translateStatusToOtherApp(int status) {
            switch (status) {
                case ProgressStatus.STATUS_PENDING:
                    return ProgressStatus.PROGRESS_STATUS_PENDING;
                case ProgressStatus.STATUS_DOWNLOADING:
                    return ProgressStatus.PROGRESS_STATUS_DOWNLOADING;
                case ProgressStatus.STATUS_PAUSED:
                    return ProgressStatus.PROGRESS_STATUS_PAUSED;
                case ProgressStatus.STATUS_WAITING:
                case ProgressStatus.STATUS_CONNECTING:
                    return ProgressStatus.PROGRESS_STATUS_CONNECTING;
                case ProgressStatus.STATUS_INSTALLING:
                case ProgressStatus.STATUS_WAITING_INSTALL:
                case ProgressStatus.STATUS_VERIFYING:
                    return ProgressStatus.PROGRESS_STATUS_INSTALLING;
                default:
                    return ProgressStatus.PROGRESS_STATUS_NONE;
            }
        }

        /**
         * The literal results equal PROGRESS_STATUS_PENDING (-1), DOWNLOADING (-2), PAUSED (-3)
         * and INSTALLING (-4). This differs from translateStatusToOtherApp in two ways. WAITING
         * and CONNECTING give -1 here instead of -5. Every unlisted status defaults to -2, so
         * STATUS_FAILED (8) yields -2 here but 0 there.
         */
        public static int translateStatusForMiuiHome(int status) {
            switch (status) {
                case STATUS_WAITING:
                case STATUS_CONNECTING:
                case STATUS_PENDING:
                    return -1;
                case STATUS_DOWNLOADING:
                    return -2;
                case STATUS_PAUSED:
                    return -3;
                case STATUS_INSTALLING:
                case STATUS_VERIFYING:
                case STATUS_WAITING_INSTALL:
                    return -4;
                default:
                    return -2;
            }
        }

        /**
         * Only NONE through SUCCESS have cases. STATUS_OVER (10), STATUS_CANCEL (11) and
         * out-of-range ints all come back as "unknown".
         */
        public static String getProgressStatusName(int status) {
            String statusString = "unknown";
            switch (status) {
                case STATUS_NONE:
                    statusString = "STATUS_NONE";
                    break;
                case STATUS_WAITING:
                    statusString = "STATUS_WAITING";
                    break;
                case STATUS_CONNECTING:
                    statusString = "STATUS_CONNECTING";
                    break;
                case STATUS_PENDING:
                    statusString = "STATUS_PENDING";
                    break;
                case STATUS_DOWNLOADING:
                    statusString = "STATUS_DOWNLOADING";
                    break;
                case STATUS_PAUSED:
                    statusString = "STATUS_PAUSED";
                    break;
                case STATUS_VERIFYING:
                    statusString = "STATUS_VERIFYING";
                    break;
                case STATUS_INSTALLING:
                    statusString = "STATUS_INSTALLING";
                    break;
                case STATUS_WAITING_INSTALL:
                    statusString = "STATUS_WAITING_INSTALL";
                    break;
                case STATUS_FAILED:
                    statusString = "STATUS_FAILED";
                    break;
                case STATUS_SUCCESS:
                    statusString = "STATUS_SUCCESS";
                    break;
                default:
                    break;
            }
            return statusString;
        }

    }

    // 暂停的原因
    public static class PausedStatus {
        /**
         * Each is... helper below is a single equality test. PAUSED_UNKNOWN (-1) and NOT_PAUSED
         * (0) therefore satisfy none of them.
         */
        public static final int PAUSED_UNKNOWN = -1;
        public static final int NOT_PAUSED = 0;
        public static final int PAUSED_BY_USER = 1;
        public static final int PAUSED_FOR_NETWORK = 2;
        public static final int PAUSED_FOR_STORAGE = 3;
        public static final int PAUSED_AUTO_DOWNLOAD = 4;
        public static final int PAUSED_FOR_TEMPERATURE = 5;

        public static boolean isPausedByUser(int pausedStatus) {
            return pausedStatus == PAUSED_BY_USER;
        }

        public static boolean isPausedForStorage(int pausedStatus) {
            return pausedStatus == PAUSED_FOR_STORAGE;
        }

        public static boolean isPausedForNetwork(int pausedStatus) {
            return pausedStatus == PAUSED_FOR_NETWORK;
        }

        public static boolean isPausedAutoDownload(int pausedStatus) {
            return pausedStatus == PAUSED_AUTO_DOWNLOAD;
        }

        public static boolean isPausedForTemperature(int pausedStatus) {
            return pausedStatus == PAUSED_FOR_TEMPERATURE;
        }
    }

    /**
     * 下载类型
     */
    public @interface DownloadType {
        /**
         * Constants declared in an annotation type are implicitly public static final, so this
         * type only groups values. The values 0 through 8 each appear once, but not in declaration
         * order: 6 and 7 are declared before 3, 4 and 5.
         */
        int INVALID = 0; // 无效值
        int DOWNLOAD_MANUAL = 1; // 手动下载
        int DOWNLOAD_AUTO = 2; // 自动下载
        int DOWNLOAD_SUBSCRIBE = 6; // 服务大厅订阅
        int FEATURE_DELIVERY = 7; // 冷启动投递
        int UPDATE_MANUAL = 3; // 有网络更新
        int UPDATE_AUTO = 4; // 无网络更新
        int UPDATE_SILENT = 5; // 无感知更新
        int UPDATE_SELF = 8; // 帐号相关更新
    }

    /**
     * 下载类型-对应结果后缀
     */
    public @interface DownloadResultSuffix {
        /**
         * These are implicitly public static final Strings. Each begins with an underscore, and
         * there are seven of them, so they do not pair one-to-one with the nine DownloadType
         * values.
         */
        String START = "_START"; // 下载
        String AUTO = "_AUTO"; // 自动下载
        String SUBSCRIBE = "_SUBSCRIBE"; // 订阅
        String FEATURE_DELIVERY = "_FEATURE_DELIVERY"; // 冷启动投递
        String UPDATE = "_UPDATE"; // 更新
        String SILENT = "_SILENT"; // 无感知更新
        String SELF = "_SELF"; // 账号相关更新（self 标识）
    }

    /**
     * 下载结果类型
     */
    public static class ResultType {
        /**
         * Defined values are 0 to 5 and 8 to 12, with nothing at 6 or 7. The deprecated entries
         * keep their numbers. LocalApkInstallManager.cancel passes INSTALL_FAILED (3).
         */
        public static final int DOWNLOAD_SUCCESS = 0;
        public static final int DOWNLOAD_FAILED = 1;
        @Deprecated
        public static final int CONNECT_FAILED = 2;
        public static final int INSTALL_FAILED = 3;
        @Deprecated
        public static final int VERIFY_FAILED = 4;
        public static final int INSTALL_SUCCESS = 5; // 安装成功
        @Deprecated
        public static final int REJECTED = 8;
        public static final int MIDDLE_ERROR = 9; // 暂停，仅保存值记录
        public static final int DOWNLOAD_RESUME = 10; // 继续
        @Deprecated
        public static final int DOWNLOAD_HASH = 11; // 校验失败
        @Deprecated
        public static final int DOWNLOAD_INVALID_PATH = 12; // 不支持中文等路径校验失败
    }

    /**
     * 操作取消的来源
     */
    public static class CancelType {
        /**
         * NO_CANCEL (-1) is distinct from OTHERS (0). Values run 0 to 14 and then 18.
         * APP_ARRANGE_SERVICE (3) is the source that LocalApkInstallManager.cancel reports.
         */
        public static final int NO_CANCEL = -1;
        public static final int OTHERS = 0;
        public static final int MARKET_DOWNLOAD_MANAGER = 1;  // 主动在商店取消
        public static final int MIUI_HOME = 2; // miui home暂停或取消
        public static final int APP_ARRANGE_SERVICE = 3;
        public static final int APP_DOWNLOAD_SERVICE = 4;
        public static final int IGNORE_UPDATE = 5; // 忽略更新
        public static final int IGNORE_UPDATE_PERMANENT = 6; // 永久屏蔽更新
        public static final int FLOAT_MINI_CARD = 7; // 应用收藏全局小卡片（主动点击）
        public static final int SUPER_DETAIL_MINI_CARD = 8;   // 超级详情小卡片取消（被动）
        public static final int WEB_EVENT = 9;  // 云服务取消
        public static final int PACKAGE_INSTALLED = 10;  // 包安装成功
        public static final int PACKAGE_DELETED = 11;  //包被删除
        public static final int TEST_SUPPORT = 12;  //ATS测试支持
        public static final int DETAIL_PAGE = 13; // 详情页暂停
        public static final int WEB_AUTO_REJECTED = 14; // 云服务自动反拦截重试
        public static final int CHILD_FORBID = 18; // 未成年用户操作被屏蔽
    }

    public static class DownloadInstallStatus {
        /**
         * This is the full status set, all negative. It is the output of translateFromOldToFull
         * and translateFromSplitToFull and the input of translateFromFullToSplit. Each value
         * equals the same-named private constant in DownloadStatus; for example, downloading is -3
         * in both.
         */
        public static final int DOWNLOAD_CONNECTING = -8; // 正在连接
        public static final int DOWNLOAD_PREPARE = -1; //准备下载
        public static final int DOWNLOAD_DOWNLOADING = -3; // 正在下载
        public static final int DOWNLOAD_INSTALLING = -4; // 正在安装
        public static final int DOWNLOAD_WAITING_PROGRESS = -12; // 半量级升级，下载完待获取进度
        public static final int DOWNLOAD_WAITING_CHECK_PATCH = -13; // 半量级升级，下载完待校验Patch
        public static final int DOWNLOAD_WAITING_FOR_RETRY = -14; // 等待重试（当usePatch=1,解压码失败,secondary升级全包应该走这个逻辑）
        public static final int DOWNLOAD_FAILED = -11; //下载失败
        public static final int DOWNLOAD_SUCCESS = -9; //下载成功
    }

    /**
     * 下载安装状态-精简版
     */
    public static class DownloadSplitStatus {
        /**
         * The reduced set shares numbers with the full set but has no connecting, installing or
         * check-patch state. Neither translation into this set ever returns
         * DOWNLOAD_VERIFY_PENDING (-2) or DOWNLOAD_WAITING_PROGRESS (-12).
         * translateFromSplitToFull has no case for -2, so it maps -2 to downloading.
         */
        public static final int DOWNLOAD_PREPARE = -1; //准备下载
        public static final int DOWNLOAD_VERIFY_PENDING = -2; // 校验中
        public static final int DOWNLOAD_DOWNLOADING = -3; // 正在下载
        public static final int DOWNLOAD_WAITING_PROGRESS = -12; // 半量级升级，下载完待获取进度
        public static final int DOWNLOAD_WAITING_FOR_RETRY = -14; // 等待重试
        public static final int DOWNLOAD_FAILED = -11; //下载失败
        public static final int DOWNLOAD_SUCCESS = -9; //下载成功
    }

    public static class DownloadStatus {
        /**
         * The constants are private, apart from DOWNLOAD_PAUSED, so callers pass old statuses in
         * as raw ints. The deprecated values -5, -6, -7 and -10 still have cases in the
         * translators below.
         */
        private static final int DOWNLOAD_PREPARE = -1; //准备下载
        private static final int DOWNLOAD_VERIFY_PENDING = -2; // 校验中
        private static final int DOWNLOAD_DOWNLOADING = -3; // 正在下载
        private static final int DOWNLOAD_CONNECTING = -8; // 正在连接
        private static final int DOWNLOAD_INSTALLING = -4; // 正在安装
        private static final int DOWNLOAD_WAITING_PROGRESS = -12; // 半量级升级，下载完待获取进度
        private static final int DOWNLOAD_WAITING_CHECK_PATCH = -13; // 半量级升级，下载完待校验Patch
        private static final int DOWNLOAD_WAITING_FOR_RETRY = -14; // 等待重试（当usePatch=1,解压码失败,secondary升级全包应该走这个逻辑）
        private static final int DOWNLOAD_FAILED = -11; //下载失败
        private static final int DOWNLOAD_SUCCESS = -9; //下载成功
        @Deprecated
        public static final int DOWNLOAD_PAUSED = -6;
        @Deprecated
        private static final int DOWNLOAD_PENDING = -5;
        @Deprecated
        private static final int DOWNLOAD_WAITING_INSTALL = -10;
        @Deprecated
        private static final int DOWNLOAD_CANCELD = -7;

        /**
         * Worked cases: -10 (waiting install) becomes -4 (installing), -7 (cancelled) becomes -11
         * (failed), and -2 (verify pending) becomes -9 (success). Paused (-6), pending (-5),
         * waiting progress (-12) and any unlisted int all become downloading (-3). As a result,
         * waiting progress is not preserved in the full form.
         */
        @SuppressWarnings("deprecation")
        public static int translateFromOldToFull(int status) {
            switch (status) {
                case DOWNLOAD_PREPARE:
                    return DownloadInstallStatus.DOWNLOAD_PREPARE;
                case DOWNLOAD_CONNECTING:
                    return DownloadInstallStatus.DOWNLOAD_CONNECTING;
                case DOWNLOAD_INSTALLING:
                case DOWNLOAD_WAITING_INSTALL:
                    return DownloadInstallStatus.DOWNLOAD_INSTALLING;
                case DOWNLOAD_WAITING_CHECK_PATCH:
                    return DownloadInstallStatus.DOWNLOAD_WAITING_CHECK_PATCH;
                case DOWNLOAD_WAITING_FOR_RETRY:
                    return DownloadInstallStatus.DOWNLOAD_WAITING_FOR_RETRY;
                case DOWNLOAD_FAILED:
                case DOWNLOAD_CANCELD:
                    return DownloadInstallStatus.DOWNLOAD_FAILED;
                case DOWNLOAD_SUCCESS:
                case DOWNLOAD_VERIFY_PENDING:
                    return DownloadInstallStatus.DOWNLOAD_SUCCESS;
                case DOWNLOAD_WAITING_PROGRESS:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_PENDING:
                case DOWNLOAD_DOWNLOADING:
                default:
                    return DownloadInstallStatus.DOWNLOAD_DOWNLOADING;
            }
        }

        /**
         * This differs from translateFromOldToFull in three ways. WAITING_CHECK_PATCH (-13)
         * becomes FAILED (-11) here, whereas the full translation keeps -13. Installing and
         * waiting install count as SUCCESS. Pending and connecting collapse into PREPARE.
         */
        @SuppressWarnings("deprecation")
        public static int translateFromOldToSplit(int status) {
            switch (status) {
                case DOWNLOAD_PREPARE:
                case DOWNLOAD_PENDING:
                case DOWNLOAD_CONNECTING:
                    return DownloadSplitStatus.DOWNLOAD_PREPARE;
                case DOWNLOAD_FAILED:
                case DOWNLOAD_CANCELD:
                case DOWNLOAD_WAITING_CHECK_PATCH:
                    return DownloadSplitStatus.DOWNLOAD_FAILED;
                case DOWNLOAD_SUCCESS:
                case DOWNLOAD_VERIFY_PENDING:
                case DOWNLOAD_WAITING_INSTALL:
                case DOWNLOAD_INSTALLING:
                    return DownloadSplitStatus.DOWNLOAD_SUCCESS;
                case DOWNLOAD_WAITING_FOR_RETRY:
                    return DownloadSplitStatus.DOWNLOAD_WAITING_FOR_RETRY;
                case DOWNLOAD_DOWNLOADING:
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_WAITING_PROGRESS:
                default:
                    return DownloadSplitStatus.DOWNLOAD_DOWNLOADING;
            }
        }

        /**
         * isSplit keeps WAITING_PROGRESS and PREPARE as they are; otherwise both become
         * downloading. SUCCESS becomes full success only when isAppInstalled is true. For example,
         * (-9, false, false) returns -3. VERIFY_PENDING (-2) and unknown ints fall to the default,
         * -3.
         */
        public static int translateFromSplitToFull(int status,
                                                   boolean isSplit, boolean isAppInstalled) {
            switch (status) {
                case DownloadSplitStatus.DOWNLOAD_WAITING_PROGRESS:
                    return isSplit ? DownloadInstallStatus.DOWNLOAD_WAITING_PROGRESS : DownloadInstallStatus.DOWNLOAD_DOWNLOADING;
                case DownloadSplitStatus.DOWNLOAD_SUCCESS:
                    return isAppInstalled ? DownloadInstallStatus.DOWNLOAD_SUCCESS : DownloadInstallStatus.DOWNLOAD_DOWNLOADING;
                case DownloadSplitStatus.DOWNLOAD_PREPARE:
                    return isSplit ? DownloadInstallStatus.DOWNLOAD_PREPARE : DownloadInstallStatus.DOWNLOAD_DOWNLOADING;
                case DownloadSplitStatus.DOWNLOAD_FAILED:
                    return DownloadInstallStatus.DOWNLOAD_FAILED;
                case DownloadSplitStatus.DOWNLOAD_WAITING_FOR_RETRY:
                    return DownloadInstallStatus.DOWNLOAD_WAITING_FOR_RETRY;
                case DownloadSplitStatus.DOWNLOAD_DOWNLOADING:
                default:
                    return DownloadInstallStatus.DOWNLOAD_DOWNLOADING;
            }
        }

        /**
         * This is not an inverse of translateFromSplitToFull. INSTALLING (-4) and
         * WAITING_CHECK_PATCH (-13) both become SUCCESS (-9), and WAITING_PROGRESS (-12) becomes
         * DOWNLOADING. Round trip example: full -13 becomes split -9, which comes back as -9 only
         * if the app is installed, and as -3 otherwise.
         */
        public static int translateFromFullToSplit(int status) {
            switch (status) {
                case DownloadInstallStatus.DOWNLOAD_INSTALLING:
                case DownloadInstallStatus.DOWNLOAD_SUCCESS:
                case DownloadInstallStatus.DOWNLOAD_WAITING_CHECK_PATCH:
                    return DownloadSplitStatus.DOWNLOAD_SUCCESS;
                case DownloadInstallStatus.DOWNLOAD_PREPARE:
                case DownloadInstallStatus.DOWNLOAD_CONNECTING:
                    return DownloadSplitStatus.DOWNLOAD_PREPARE;
                case DownloadInstallStatus.DOWNLOAD_FAILED:
                    return DownloadSplitStatus.DOWNLOAD_FAILED;
                case DownloadInstallStatus.DOWNLOAD_WAITING_FOR_RETRY:
                    return DownloadSplitStatus.DOWNLOAD_WAITING_FOR_RETRY;
                default:
                    return DownloadSplitStatus.DOWNLOAD_DOWNLOADING;
            }
        }

        /**
         * Ten statuses have names. Because the values match DownloadInstallStatus, full-set
         * statuses get names too, except WAITING_CHECK_PATCH (-13). Paused (-6), pending (-5),
         * waiting install (-10) and -13 all return "unknown".
         */
        public static String getDownloadStatusName(int status) {
            String statusString = "unknown";
            switch (status) {
                case DOWNLOAD_PREPARE:
                    statusString = "DOWNLOAD_PREPARE";
                    break;
                case DOWNLOAD_VERIFY_PENDING:
                    statusString = "DOWNLOAD_VERIFY_PENDING";
                    break;
                case DOWNLOAD_DOWNLOADING:
                    statusString = "DOWNLOAD_DOWNLOADING";
                    break;
                case DOWNLOAD_CONNECTING:
                    statusString = "DOWNLOAD_CONNECTING";
                    break;
                case DOWNLOAD_INSTALLING:
                    statusString = "DOWNLOAD_INSTALLING";
                    break;
                case DOWNLOAD_WAITING_PROGRESS:
                    statusString = "DOWNLOAD_WAITING_PROGRESS";
                    break;
                case DOWNLOAD_WAITING_FOR_RETRY:
                    statusString = "DOWNLOAD_WAITING_FOR_RETRY";
                    break;
                case DOWNLOAD_FAILED:
                    statusString = "DOWNLOAD_FAILED";
                    break;
                case DOWNLOAD_SUCCESS:
                    statusString = "DOWNLOAD_SUCCESS";
                    break;
                case DOWNLOAD_CANCELD:
                    statusString = "DOWNLOAD_CANCELD";
                    break;
                default:
                    break;
            }
            return statusString;
        }
    }

    /**
     * 60 * 1000 * 5 = 300000 milliseconds, which is five minutes. The L suffix makes the constant
     * a long.
     */
    public static final long MAX_INSTALL_TIME = 60 * 1000 * 5L;
    public static final long DOWNLOAD_ID_UNKNOWN = -100L;
    /**
     * This differs from ERROR_OK (0), so a comparison against one does not match the other. Note
     * that isRecoverableFail(-1) returns true.
     */
    public static final int RESULT_NO_ERROR = -1;

    public static class SpeedInstallError {
        /**
         * This numbering is separate from the ERROR_* codes. For example, MOUNT_FAIL (1) has the
         * same value as ERROR_CONNECT_NO_FIT_FAIL, so the domain of a code must be tracked
         * alongside its value.
         */
        public static final int MOUNT_FAIL = 1;
        public static final int DOWNLOAD_RETRY  = 2;
        public static final int SUBMIT_FAIL  = 3;
        public static final int DOWNLOAD_DIR_ERROR  = 4;
    }

    public static class SpeedInstallNonsupportReason {
        public static final int SDCARDFS_ON = 1;
    }

    /**
     * 适配情况判断
     */
    public static class FitnessType {

        /**
         * UNFITNESS_TYPE_INCOMPATIBLE and FITNESS_UNFIT both equal 1 (1 << 0). FITNESS_OK (0) has
         * no bits set.
         */
        public static final int UNFITNESS_TYPE_INCOMPATIBLE = 1;

        /**
         * 适配
         */
        public static final int FITNESS_OK = 0;

        /**
         * 不适配
         */
        public static final int FITNESS_UNFIT = 1 << 0;  // bit 0
    }
}
