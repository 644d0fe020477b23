/*
 * Defines the key names and value strings used for one-track analytics events, and builds the
 * common parameter map that goes with each event. Most nested objects only group string or number
 * constants; the companion object adds process-wide state in AppCommonParams and the functions
 * that keep it current. initForAppForeground refreshes the cached process id and storage figures,
 * then fetches experiment data on the IO dispatcher once the user agreement allows it.
 * initForAppBackground regenerates the session id. commonParams() reads those cached values,
 * together with live device and activity queries, into a fresh HashMap on every call.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.os.SystemClock
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.main.homeV2.FeedbackManager
import com.xiaomi.appuniverse.business_ui.popup.active.ActivePopManager
import com.xiaomi.appuniverse.common.child.ChildUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.JumpDetailPageInfo
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ProcessUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.SizeUnit
import com.xiaomi.appuniverse.util.SourcePackageUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UserAgreement
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * This file mainly includes the implementation of public parameters and params name
 * Public parameters is the basic parameters for one track events record
 */
class OneTrackParams {
    /**
     * Places that triggered an activation. PUSH_SWITCH_GUIDE and PUSH_SWITCH_POP_PAGE use the same
     * text as ItemName.MINE_PAGE_ITEM_NAME and ItemName.UPDATE_PAGE_DIALOG_ITEM_NAME, so the
     * reported string alone does not show which constant produced it.
     */
    object ActivatedPos {
        const val NOTIFICATION = "notification"
        const val PUSH_SWITCH_GUIDE = "push_switch_guide"
        const val UPDATE_ALL_LIST = "update_all_list"
        const val UPDATE_ALL_BUTTON = "update_all_button"
        const val OUT_OF_MARKET = "out_of_market"
        const val PUSH_SWITCH_POP_PAGE = "push_switch_pop_page"
        const val PAGE_ENTER = "page_enter"
        const val FREQUENT_DOWNLOAD_CHECK_DIALOG = "frequent_download_check_dialog"
    }

    /**
     * Numeric values for the IGNORE_CANCEL_STATUS key. The numbers do not follow the meaning: 0 is
     * the default, 1 is "no" and 2 is "yes". Compare against these constants and never treat the
     * value as a boolean or a count.
     */
    object IgnoreCancelStatus {
        const val DEFAULT = 0
        const val IGNORE_CANCEL_YES = 2
        const val IGNORE_CANCEL_NO = 1
    }

    /**
     * Values for the TAB_TYPE key. FLOAT_ICON is its own value, not a mix of FLOAT and ICON, so
     * code that checks for one tab style must list this combined value explicitly.
     */
    object TabType {
        const val TAB_TYPE_DEFAULT = "default"
        const val TAB_TYPE_ICON = "icon"
        const val TAB_TYPE_FLOAT = "float"
        const val TAB_TYPE_FLOAT_ICON = "float_icon"
    }

    /**
     * Reason strings for a failed cloud-game icon add, running from fetching or loading the icon
     * through parameter checks and the network request. UNKNOWN is the fallback when none of the
     * specific reasons applies.
     */
    object AddCloudGameIconFailReason {
        const val ICON_GET_FAIL = "icon_get_fail"
        const val ICON_LOAD_FAIL = "icon_load_fail"
        const val ICON_ISEXIST = "icon_isexist"
        const val PARAMS_CHECK_FAIL = "params_check_fail"
        const val INTERFACE_REQUEST_FAIL = "interface_request_fail"
        const val UNKNOWN = "unknow"
    }

    /**
     * Holds a single numeric code for the SCHEME_TYPE key. A new scheme type needs a different
     * number so it does not merge with direct mapping in reports.
     */
    object SchemeType {
        const val TYPE_DIRECT_MAPPING = 1
    }

    /**
     * commonParams uses these values twice. LAUNCH_TYPE is hot or cold depending on
     * MarketApp.isAppForegroundAgain(). REAL_LAUNCH_TYPE comes from getRealLaunchType(), which is
     * the only place NONE_LAUNCH is produced in this file.
     */
    object LaunchType {
        const val HOT_LAUNCH = "hot"
        const val COLD_LAUNCH = "cold"
        const val NONE_LAUNCH = "none"
    }

    /**
     * Playback lifecycle values for the PLAY_STATUS key. They go with the PLAY_*_CNT counter keys
     * in the companion, such as pause_count and stuck_count, which count how often some of these
     * states happened.
     */
    object PlayStatus {
        const val START = "start"
        const val FINISH = "finish"
        const val QUIT = "quit"
        const val PAUSE = "pause"
        const val CONTINUE = "continue"
        const val STUCK = "stuck"
        const val FAIL = "fail"
    }

    /**
     * Values for the DOWNLOAD_RESULT key, grouped as the blank lines show: final download
     * outcomes, interruptions, then install and retry steps. Unlike most value sets here they are
     * upper-case, and the constant name and its text are identical.
     */
    object DownloadResult {
        const val APP_DOWNLOAD_SUCCESS = "APP_DOWNLOAD_SUCCESS"
        const val APP_DOWNLOAD_CANCEL = "APP_DOWNLOAD_CANCEL"
        const val APP_DOWNLOAD_FAIL = "APP_DOWNLOAD_FAIL"

        /**
         * PAUSE and MIDDLE_ERROR describe a download that stopped before reaching one of the three
         * final outcomes above.
         */
        const val APP_DOWNLOAD_PAUSE = "APP_DOWNLOAD_PAUSE"
        const val APP_DOWNLOAD_MIDDLE_ERROR = "APP_DOWNLOAD_MIDDLE_ERROR"

        /**
         * The install steps are listed with the retry and resume download values, so this group is
         * not a strict order of events.
         */
        const val APP_INSTALL_START = "APP_INSTALL_START"
        const val APP_INSTALL_OPEN = "APP_INSTALL_OPEN"
        const val APP_INSTALL_SUCCESS = "APP_INSTALL_SUCCESS"
        const val APP_INSTALL_UPDATE = "APP_INSTALL_UPDATE"
        const val APP_DOWNLOAD_RETRY = "APP_DOWNLOAD_RETRY"
        const val APP_DOWNLOAD_RESUME = "APP_DOWNLOAD_RESUME"
        const val APP_INSTALL_FAIL = "APP_INSTALL_FAIL"
    }

    /**
     * OpenType and StartType both tell manual from automatic, but their texts differ ("manual"
     * versus "manualstart"). Use the set that matches the key being filled, OPEN_TYPE or
     * START_TYPE.
     */
    object OpenType {
        const val MANUAL = "manual"
        const val AUTO = "auto"
    }

    object StartType {
        const val AUTO_START = "autostart"
        const val MANUAL_START = "manualstart"
    }

    /**
     * Private. Only commonParams uses it, to fill the private SCREEN_ORIENTATION key, whose text
     * is "screen_style", from DeviceUtils.isScreenOrientationPortrait().
     */
    private object ScreenOrientation {
        const val PORTRAIT = "portrait"
        const val LANDSCAPE = "landscape"
    }

    /**
     * Values for the INSTALL_TYPE key. There are two, one for each way of installing a package.
     */
    object InstallType {
        const val LEGACY = "legacy"
        const val SESSION = "session"
    }

    /**
     * Click targets on a video detail view. The text does not follow the constant names:
     * FULLSCREEN is sent as "screenbut", and the sound toggle is split into an open value and a
     * shut value.
     */
    object VideoDetailClick {
        const val FULLSCREEN = "screenbut"
        const val VOICE_OPEN = "voicebut_open"
        const val VOICE_SHUT = "voicebut_shut"
    }

    object ActionRef {
        const val UPGRADE_ACTIVE_SUG = "upgrade_active_sug"
    }

    /**
     * Values for the BUTTON_WORD key, describing the label or state a button showed when it was
     * reported. TEST_CONSULT_PRICE is a non-ASCII literal while the rest are lowercase ASCII
     * identifiers.
     */
    object ButtonWord {
        const val TEXT_OPEN = "open"
        const val TEXT_INSTALL = "install"
        const val TEXT_INSTALL_IMMEDIATELY = "install_immediately"
        const val TEXT_UPDATE = "update"
        const val TEXT_VIEW = "view"
        const val TEXT_PAUSE = "pause"
        const val TEXT_QUICK_OPEN = "quick_open"
        const val TEXT_CAN_SUBSCRIBE = "can_subscribe"
        const val TEXT_SUBSCRIBED = "subscribed"
        const val TEXT_UNKNOW = "unknow"
        const val TEXT_CLOUD_PLAY = "cloud_play"
        const val CONTRACT = "contract" // 收起
        const val EXPAND = "expand" // 展开
        const val TEST_CONSULT_PRICE = "询底价"
    }

    /**
     * Values for the EXIT_TYPE key. The first three have their meaning noted inline. FIRST_BACK
     * and SECOND_BACK are separate values, so a two-step back exit can be reported one step at a
     * time, and UNKNOWN is the fallback.
     */
    object ExitType {
        const val BACK = "back" // 系统返回键和页内返回压返回按钮
        const val HOME = "home" // 后台
        const val RECENT_TASK = "recent_task"
        const val FS_GESTURE = "fs_gesture"
        const val TOP_BACK = "top_back"
        const val TRANSLUCENT_AREA = "translucent_area"
        const val FIRST_BACK = "first_back"
        const val SECOND_BACK = "second_back"
        const val CLOSE = "close"
        const val CANCEL = "cancel"
        const val UNKNOWN = "unknown"
    }

    /**
     * Values for the ITEM_NAME key. Some are ASCII identifiers and others are Chinese display-text
     * literals, and both kinds are sent exactly as written. Several entries share text, for
     * example MINE_PAGE_ITEM_NAME and UPDATE_PAGE_FLOAT_GUIDE_ITEM_NAME, so reports cannot tell
     * which one was used.
     */
    object ItemName {
        const val CHECK_FINISH = "check_finish"
        const val ADD_CLOUD_GAME = "add_cloud_game"
        const val REMOVE_CLOUD_GAME = "remove_cloud_game"
        const val AUTO_UPDATE_APP = "应用升级"
        const val AI_BUTTON = "ai_btn"
        const val AI_APPLY_BUTTON = "ai_apply_btn"

        // 包含大版本升级和小版本升级
        const val MANUAL_UPDATE_APP = "手动升级"

        // 非系统应用升级
        const val AUTO_NORMAL_APP = "非系统应用升级"

        // 系统应用升级
        const val SYSTEM_APP = "系统应用升级"

        // 普通升级
        const val AUTO_MINOR_APP = "普通升级"

        // 重大升级
        const val AUTO_MAJOR_UPDATE_APP = "重大升级"

        // 对话框的确认安装
        const val INSTALL_CONFIRM = "确认安装"

        // 对话框的取消安装
        const val INSTALL_CANCEL = "取消安装"

        // 应用报告按钮的点击事件
        const val APP_REPORT_BTN = "app_report_btn"

        // 查看更多
        const val VIEW_MORE = "查看更多"
        /**
         * NODE_OPERATION and SKIP_UNINSTALL have no grouping comment. They are standalone item
         * names in the same namespace as the rest.
         */
        const val NODE_OPERATION = "node_operation"

        const val SKIP_UNINSTALL = "skip_uninstall"

        // 云游安装返回弹窗
        const val CLOUD_PLAY_INSTALL_BACK_DIALOG = "cloud_play_install_back_dialog"

        /**
         * Button names are built by adding "_continue_btn" or "_quit_btn" to the dialog name
         * above, so reports can tie a button to its dialog by prefix.
         */
        const val CLOUD_PLAY_INSTALL_BACK_DIALOG_CONTINUE_BTN = "cloud_play_install_back_dialog_continue_btn"
        const val CLOUD_PLAY_INSTALL_BACK_DIALOG_QUIT_BTN = "cloud_play_install_back_dialog_quit_btn"

        // 云游插件安装弹窗
        const val CLOUD_GAME_PLUGIN_INSTALL_DIALOG = "cloud_play_plugin_install_dialog"
        /**
         * The constant is named CLOUD_PLAY, but the text follows the
         * "cloud_play_plugin_install_dialog" prefix of CLOUD_GAME_PLUGIN_INSTALL_DIALOG. The
         * prefix, not the constant name, is what links the two in reports.
         */
        const val CLOUD_PLAY_PLUGIN_INSTALL_DIALOG_CLOSE_BTN = "cloud_play_plugin_install_dialog_close_btn"

        /**
         * Each dialog name below is followed by its button names, which extend the dialog text
         * with a button suffix.
         */
        const val LOGIN_DIALOG = "login_dialog"
        const val LOGIN_DIALOG_BUTTON = "login_dialog_btn"
        const val EXIT_DIALOG_NAME = "exit_active_sug_dialog"
        const val EXIT_DIALOG_EXIT_BUTTON_NAME = "exit_active_sug_dialog_exit_button"
        const val FEEDBACK_DIALOG = "feedback_dialog"
        const val FEEDBACK_DIALOG_CONFIRM_BTN = "feedback_dialog_confirm_btn"
        const val HAVE_SUBSCRIBED_DIALOG = "have_subscribed_dialog"
        const val HAVE_SUBSCRIBED_DIALOG_HAVE_KNOW_BTN = "have_subscribed_dialog_have_know_btn"
        /**
         * Notification toggles come in on/off pairs, one name per state. Update, like and comment
         * notices each have their own pair.
         */
        const val UPDATE_NOTIFICATION_OFF = "updatenotice_off"
        const val UPDATE_NOTIFICATION_ON = "updatenotice_on"

        const val LIKE_NOTIFICATION_OFF = "likenotice_off"
        const val LIKE_NOTIFICATION_ON = "likenotice_on"

        const val COMMENT_NOTIFICATION_OFF = "commentnotice_off"
        const val COMMENT_NOTIFICATION_ON = "commentnotice_on"

        const val FEEDBACK_BTN = "feedback_btn"

        const val PUSH_UPDATE_PROMPTLY_GUIDE = "push_update_promptly_guide"

        const val UPDATE_PROMPTLY_BTN = "update_promptly_btn"

        const val UPDATE_PROCESS_BTN = "update_process_btn"

        // 通知权限召回弹窗
        const val NOTIFICATION_RECALL_ITEM_NAME = "通知权限弹窗"
        /**
         * The negative and positive buttons of the recall dialog named above. The three item names
         * are separate Chinese literals.
         */
        const val NOTIFICATION_RECALL_NEGATIVE = "不了谢谢"
        const val NOTIFICATION_RECALL_POSITIVE = "立即开启'"

        // 版本不兼容
        const val SIGNATURE_INCONSISTENT = "版本不兼容"

        // 活动订阅
        const val SUBSCRIBE_PUSH_CALENDAR = "subscribe_push_calendar"
        const val DETAIL_APP_AUTHENTICATED = "app_authenticated"

        // 列表页订阅弹窗
        const val REQUEST_SUBSCRIBE_DIALOG = "request_subscribe_dialog"
        const val REQUEST_SUBSCRIBE_DIALOG_CANCEL_BTN = "request_subscribe_dialog_cancel_btn"
        const val REQUEST_SUBSCRIBE_DIALOG_SUBSCRIBE_BTN = "request_subscribe_dialog_subscribe_btn"

        // 游戏预下载消息
        const val PUSH_RECEIVE = "push_receive"

        /**
         * The start/finish pairs mark both ends of one dialog or one request. REQUEST_FINISH has
         * the same text as CHECK_FINISH at the top of this object.
         */
        const val RESPONSE_DIALOG_START = "response_dialog_start"
        const val RESPONSE_DIALOG_FINISH = "response_dialog_finish"

        const val REQUEST_START = "request_start"
        const val REQUEST_FINISH = "check_finish"

        const val APP_INSTALL_CONFIRM = "应用安装确认"

        const val HOT = "hot"

        const val LIVE_INLET = "live_inlet"

        // 截屏录屏
        const val SCREEN_SHOT = "screenShot"
        const val SCREEN_VIDEO = "screenVideo"

        const val SEARCHRESULT_SEARCH_TAB = "searchResult_search_tab"

        // 显示通知弹框,进入消息推送引导开关页
        const val MINE_PAGE_ITEM_NAME = "push_switch_guide"
        /**
         * The mine-page entries close and open the guide named by MINE_PAGE_ITEM_NAME. The
         * update-page entries reuse the same "push_switch_guide" text for the float guide, and
         * "push_switch_pop_page" for the dialog.
         */
        const val MINE_PAGE_ITEM_NAME_CLOSE = "close"
        const val MINE_PAGE_ITEM_NAME_OPEN = "去开启"
        const val UPDATE_PAGE_DIALOG_ITEM_NAME = "push_switch_pop_page"
        const val UPDATE_PAGE_FLOAT_GUIDE_ITEM_NAME = "push_switch_guide"
        const val UPDATE_PAGE_FLOAT_GUIDE_ITEM_NAME_OPEN = "开启推送"
        const val TRACK_ACTIVE_AREA_CLOSE = "active_area_close"
        const val RECOMMENT_COLLECTION = "recommendCollection"
        const val RANK = "rank"
        const val DETAIL_BRIEF = "detailBrief"

        /**
         * On/off pair for the benefit activity switch, following the same pattern as the
         * notification toggles.
         */
        const val BENEFIT_ACTIVITY_OFF = "benefit_activity_off"
        const val BENEFIT_ACTIVITY_ON = "benefit_activity_on"
        // 直播间主播名称
        const val ANCHOR_NAME = "anchor_name"

        // 直播间滚动文字
        const val ROLLING_TEXT = "rolling_text"
    }

    // 双WLAN状态
    enum class MultiLinkDualWlanState(val state: String) {
        /**
         * Reports should send the state property, not the enum constant name, because the two
         * differ ("opened" versus DUAL_WLAN_OPENED).
         */
        DUAL_WLAN_OPENED("opened"),
        DUAL_WLAN_NEED_DEPLOY("to_deploy"),
        DUAL_WLAN_CLOSED("closed")
    }

    /**
     * Holds a single label literal, which code compares against tag text. It is not a parameter
     * key.
     */
    object Tags {
        /** 金标认证、金标合作标签  */
        const val GOLD_LABEL_TAG = "金标认证"
    }

    /**
     * @description 游戏预下载推送事件
     */
    enum class PushGamePreDownloadEvent(val event: String) {
        /**
         * Send the event property. It holds the lowercase event text, while the enum name is the
         * upper-case Kotlin identifier.
         */
        GAME_PRE_DOWNLOAD_PUSH_START("game_predownload_push_start"),
        GAME_PRE_DOWNLOAD_PUSH_FINISH("game_predownload_push_finish"),
        GAME_PRE_DOWNLOAD_PUSH_FAIL("game_predownload_push_fail")
    }

    /**
     * @description 游戏预下载接收类型
     */
    enum class ReceiveType(val typeValue: String) {
        /**
         * The typeValue strings say which path delivered a pre-download push: the push itself, or
         * a retry triggered by Wi-Fi, screen off or init.
         */
        GAME_PRE_DOWNLOAD_PUSH("game_predownload_push"),
        GAME_PRE_DOWNLOAD_WIFI_RETRY("game_predownload_wifi_retry"),
        GAME_PRE_DOWNLOAD_SCREEN_OFF_RETRY("game_predownload_screen_off_retry"),
        GAME_PRE_DOWNLOAD_INIT_RETRY("game_predownload_init_retry")
    }

    /**
     * @description 游戏预下载推送失败原因
     */
    enum class PushGamePreDownloadFailReason(val reason: String) {
        /**
         * Reasons a pre-download push could not be handled. PUSH_FAIL_OTHERS catches every case
         * the specific entries do not cover. The trailing comma after it is allowed in Kotlin
         * enums, so new entries can be added below it.
         */
        PUSH_FAIL_NOT_DATA("not_data"),
        PUSH_FAIL_TOO_FREQUENT("too_frequent"),
        PUSH_FAIL_NOT_WIFI("not_wifi"),
        PUSH_FAIL_NOT_SCREEN_OFF("not_screen_off"),
        PUSH_FAIL_SDK_SWITCH_CLOSE("sdk_switch_close"),
        PUSH_FAIL_NOT_PRE_DOWNLOAD_GAME_OBB("not_predownload_game_obb"),
        PUSH_FAIL_NOT_AUTO_UPDATE("not_auto_update"),
        PUSH_FAIL_DEBUG_SILENCE_SCENE("debug_silence_scene"),
        PUSH_FAIL_SDK_NOT_INIT("sdk_not_init"),

        // 其他通用情况
        PUSH_FAIL_OTHERS("others"),
    }

    /**
     * Every value starts with "cooperation_". Push and top toast each have day-two and recall
     * variants, and media popup is a separate source.
     */
    object ActivationRef {
        /** 推送推荐位唤醒 */
        const val COOPERATION_PUSH = "cooperation_push"

        /** 开屏推荐位唤醒 */
        const val COOPERATION_POPUP = "cooperation_popup"

        /** 二日推送推荐位唤醒 */
        const val COOPERATION_PUSH_DAY2 = "cooperation_push_day2"

        /** 召回推送推荐位唤醒 */
        const val COOPERATION_PUSH_RECALL = "cooperation_push_recall"

        /** Top Toast推荐位唤醒 */
        const val COOPERATION_TOP_TOAST = "cooperation_top_toast"

        /** 二日Top Toast唤醒 */
        const val COOPERATION_TOP_TOAST_DAY2 = "cooperation_top_toast_day2"

        /** 召回Top Toast唤醒 */
        const val COOPERATION_TOP_TOAST_RECALL = "cooperation_top_toast_recall"

        /** 合作新媒体推荐位唤醒 */
        const val COOPERATION_MEDIA_POPUP = "cooperation_media_popup"
    }

    /**
     * Values for the EXPOSURE_FORM key, naming what made items visible. FIRST_LOAD has the same
     * text as the companion's FIRST_LOAD key.
     */
    object ExposureForm {
        const val FIRST_LOAD = "first_load"
        const val MANUAL_REFRESH = "manual_refresh"
        const val SCROLL_IDLE = "scroll_idle"
    }

    /**
     * Values for the ITEM_TYPE key. Most are snake_case, but APP_SET_LIST ("appsetList") and
     * QUICK_APP ("quickapp") are not, so any code matching on the text must use the exact strings.
     */
    object ItemType {
        const val APP = "app"
        const val APP_INFO = "app_info"
        const val APP_GROUP = "app_group"
        const val PLAYLET = "playlet"
        const val APP_SET_LIST = "appsetList"
        const val QUERY = "query"
        const val SUB_RANK_LIST = "sub_rank_list"
        const val RANK_CATEGORY = "rank_category"
        const val GAME = "game"
        const val VIDEO = "video"
        const val IMAGE = "image"
        const val CLOUD_GAME = "cloud_game"
        const val LIVE = "live"
        const val BUTTON = "button"
        const val SWITCH = "switch"
        const val SETTING = "setting"
        const val FILTER = "filter"
        const val SCORE = "score"
        const val FUNCTION = "function"
        const val TOP_BAR = "top_bar"
        const val TAB_BAR = "tab_bar"
        const val ACTION_BUTTON = "action_button"
        const val BANNER = "banner"
        const val TOAST = "toast"
        const val TOP_TOAST = "top_toast"
        const val FLOAT_BUTTON = "float_button"
        const val DIALOG = "dialog"
        const val TEXT = "text"
        const val COMMENT = "comment"
        const val COMMENT_TAG = "comment_tag"
        const val RESPONSE = "response"
        const val POPUP = "popup"
        const val PUSH = "push"
        const val FLOAT_GUIDE = "float_guide"
        const val UPGRADE_LIST = "upgrade_list"
        const val FILE_LOAD = "file_load"
        const val PROCESS_LAUNCH = "process_launch"
        const val CACHE_STATE = "cache_state"
        const val LOAD_CACHE = "load_cache"
        const val COLLECTION = "collection"
        const val OUTSIDE_MARKET = "outside_market"
        const val PAGE = "page"
        const val CLIENT = "client"
        const val INQUIRY = "inquiry"
        const val BENEFIT = "benefit"
        const val COMMODITY = "commodity"
        const val SETTING_NOTICE = "setting_notice"
        const val QUICK_APP = "quickapp"
        const val AD_ACTIVE_TOAST = "ad_active_toast"
        const val AD_ACTIVE_EXIT_TOAST = "ad_active_exit_toast"
        const val AD_ACTIVE_EXIT_TOAST_EXIT = "ad_active_exit_toast_exit"
        const val GAME_CLOSE_TEST = "game_close_test"
        const val MORE = "more"
    }

    /**
     * A class with a companion object instead of an object. Callers still write
     * CloudGameBtnType.CLOUD_PLAY_ONLY, and no instance state exists.
     */
    class CloudGameBtnType {
        companion object {
            const val CLOUD_PLAY_ONLY = "cloud_play_only"
            const val INSTALLABLE = "installable"
        }
    }

    /**
     * Unlike most value sets here these are numbers, 100 for ad and 101 for natural according to
     * the inline comments. New types must avoid both numbers.
     */
    class RecType {
        companion object {
            /** 广告 */
            const val AD_TYPE = 100

            /** 自然 */
            const val NATURE_TYPE = 101
        }
    }

    /**
     * Where a click landed. The inline notes describe each area. NONE_ICON and NONE_BUTTON are the
     * opposites of ICON and BUTTON, so a click can be reported as outside a region.
     */
    object ClickArea {
        const val ICON = "icon" // icon区
        const val BUTTON = "button" // 按钮区
        const val BACK = "back" // 返回
        const val CANCEL_GESTURE = "cancel_gesture" // dialog控件上的全屏手势
        const val NONE_ICON = "none_icon" // 非icon区
        const val NONE_BUTTON = "none_button" // 非按钮区
        const val PICTURE = "picture" // 图片区域
        const val OPERATION_BUTTON = "operation_button" // 运营位按钮
    }

    /**
     * Two outcomes for a KCG SDK error, depending on whether it was reported or not.
     */
    object KcgSdkErrorResult {
        const val ERROR_NOT_REPORT = "error_not_report"
        const val ERROR_REPORT = "error_report"
    }

    /**
     * Outcomes of the ADB caller check. Each names the lookup that came back null, or reports that
     * the package did not match.
     */
    object CheckAdbResult {
        const val AM_IS_NULL = "am_is_null"
        const val TOKEN_IS_NULL = "token_is_null"
        const val CALLER_PKGNAME_IS_NULL = "caller_pkgname_is_null"
        const val UID_GET_PCKNAMES_IS_NULL = "uid_get_pkgnames_is_null"
        const val UID_IS_NULL = "uid_is_null"
        const val PACKAGE_NOT_MATCH = "package_not_match"
    }

    /**
     * Values for the REQUEST_RESULT key, grouped by business area as the Chinese headings show.
     * Some share text across groups, for example REVERSE_AD_CTA_CALLED and DM_CTA_CALLED, or
     * REVERSE_AD_RENDERING_CANCEL and DM_RENDERING_CANCEL, so the request type is what tells them
     * apart.
     */
    object RequestResult {
        // 自建桌面图标
        const val ADD_ICON_SUCCESS = "add_icon_success"
        const val ADD_ICON_FAIL = "add_icon_fail"

        // 页面加载
        const val LOAD_FAILED = "load_failed" // 页面加载失败
        const val LOAD_SUCCESS = "load_success"
        const val OPEN_PAGE = "open_fragment_page"
        const val EXIT_PAGE = "exit_fragment_page"
        const val APPID_OR_PACKAGENAME_NULL = "appIdOrPackageNameIsNull"

        // 日志上报
        const val REQUEST_CANCEL = "request_cancel" // 请求取消
        const val REQUEST_SEND = "request_send" // 请求发送
        const val REQUEST_RECEIVE = "request_receive" // 请求接收
        const val REQUEST_SUCCESS = "request_success" // 请求成功

        // Market native 深链跳转
        const val OPEN_ACTIVITY_PAGE = "open_activity_page"
        const val OPEN_DEEPLINK = "open_deeplink" // 打开的deeplink值
        const val TRACK_CUSTOM = "track_custom"
        const val TRACK_OTHER = "track_other"

        // CMS视频的播放
        const val CMS_VIDEO_WITH_SCREEN_OFF = "screen_off" // 锁屏禁止播放
        const val CMS_VIDEO_WITH_SERVICE = "market_service" // 市场服务禁止下载

        const val PATCH_FAILED = "patch_failed"
        const val PATCH_SUCCESS = "patch_success"
        const val LOCAL_INSTALL = "local_install"
        const val LOCAL_INSTALLED = "local_installed"
        const val DOWNLOADING = "downloading"
        const val INSTALLED_BEFORE = "installed_before"
        const val ALREADY_NEW = "already_new"
        const val SIGNATURE_FAILED = "signature_failed"
        const val DM_RENDERING_CANCEL = "rendering_cancel"
        const val DM_OPEN_DETAIL = "open_dm_page" // 打开详情页
        const val DM_OPEN_DEEPLINK = "open_dm_deeplink" // 打开狭义上deeplink
        /**
         * DM_CANCEL is plain "cancel", the same text as ExitType.CANCEL.
         */
        const val DM_CANCEL = "cancel" // 点击弹框取消
        const val DM_AUTO_DOWNLOAD_GRANT_EMPTY = "auto_download_grant_empty" // 自动下载-鉴权结果为空
        const val DM_AUTO_DOWNLOAD_GRANT_SUCCESS = "auto_download_grant_success" // 自动下载-鉴权结果有效
        const val DM_AUTO_DOWNLOAD_GRANT_ERROR = "auto_download_grant_error" // 自动下载-鉴权接口请求错误
        const val DM_GRANT_EMPTY = "grant_empty" // 非自动下载鉴权结果为空
        const val DM_GRANT_ERROR = "grant_error" // 非自动下载-鉴权请求fail
        const val DM_GRANT_SUCCESS = "grant_success" // 非自动下载-鉴权成功
        const val DM_RENDERING_SUC = "rendering_suc" // 自渲染吊起成功
        const val DM_CTA_CALLED = "cta_called" // cta合规回调
        const val DM_PRELOAD_SUCCESS = "preload_success" // 预加载成功
        const val DM_APP_UNRECORDED = "app_unrecorded" // 应用未收录
        const val DM_REQUEST_BASIC_INFO_ERROR = "request_basic_info_error" // 请求应用basicInfo接口失败
        const val DM_HANDLE_AUTO_DOWNLOAD = "handle_auto_download" // 自动下载处理
        const val DM_HANDLE_AUTO_SUBSCRIBE = "handle_auto_subscribe" // 自动订阅处理

        const val WEB_PAGE_ERROR = "web_page_error"
        const val WEB_PAGE_TIMEOUT = "web_page_timeout"
        const val WEB_PAGE_FINISHED = "web_page_finished"
        const val EXCEPTION = "exception"
        const val UPDATE_CONDITION_BLOCK = "update_condition_block"

        // whiteList
        const val WHITELIST_VERIFY_SUCCESS = "whitelist_verify_success"
        const val WHITELIST_VERIFY_FAIL = "whitelist_verify_fail"

        // enter download
        const val ENTER_DOWNLOAD_PROCESS = "enter_download_process"
        const val ENTER_DOWNLOAD_FAIL = "enter_download_fail"

        // wakeup wmservice
        const val WAKEUP_WMSERVICE_SUCCESS = "wakeup_wmservice_success"
        const val WAKEUP_WMSERVICE_FAIL = "wakeup_wmservice_fail"

        // emi direct
        const val EMI_DIRECT_HOST_EMPTY = "emi_direct_host_empty"
        const val EMI_DIRECT_URL_EMPTY = "emi_direct_url_empty"
        const val EMI_DIRECT_URL_INVALID = "emi_direct_url_invalid"

        // reverseAd launch
        const val REVERSE_AD_PAGE_LAUNCH = "reverse_ad_page_launch"
        /**
         * These reverse-ad values do not carry a "reverse_ad" prefix in their text, unlike the two
         * around them.
         */
        const val REVERSE_AD_PAGE_LAUNCH_ERROR = "launch_error"
        const val REVERSE_AD_LAUNCH_COMPAT_DEEPLINK = "launch_compat_deeplink"
        const val REVERSE_AD_SERVICE_WAKEUP = "reverse_ad_service_wakeup"

        // reverseAd rendering
        const val REVERSE_AD_CTA_CALLED = "cta_called"
        const val REVERSE_AD_RENDERING_SUCCESS = "rendering_success"
        const val REVERSE_AD_H5_RENDERING_SUCCESS = "h5_rendering_success"
        const val REVERSE_AD_RENDERING_FAILED = "rendering_failed"
        const val REVERSE_AD_RENDERING_CANCEL = "rendering_cancel"
        const val LOAD_DATA_CANCEL = "load_data_cancel"

        const val CTA_REFUSE = "cta_refuse"
    }

    /**
     * Values for the REQUEST_TYPE key. Each names the request or monitor that a REQUEST_RESULT
     * value belongs to.
     */
    object RequestType {
        const val OPEN_IMEI_SETTING_ACTIVITY = "open_imei_setting_activity"
        const val INTENT_START_MONITOR = "intent_start_monitor"
        const val AD_INFO_REQUEST = "ad_info_request"
        const val GET_APPINFO_FAIL = "get_appinfo_fail"

        // 日志上报
        const val PAGE_REQUEST = "page_request"
        const val KCG_ERROR = "kcg_error"

        // Market native 深链跳转
        const val WEB_INSTALL_LOCAL = "web_install_local" // 网页安装本地包
        /**
         * DOWNLOAD_LAUNCH_REQUEST's text is "download_request", not the constant name.
         */
        const val DOWNLOAD_LAUNCH_REQUEST = "download_request" // 下载跳转
        const val REVERSE_AD_DEEPLINK = "reverse_ad_deeplink" // 逆向投放深链
        const val WEB_AUTO_DOWNLOAD_REQUEST = "web_auto_download_request" // 网页自动下载
        const val WEB_EVENT_METHOD_REQUEST = "web_event_method_request" // 网页事件方法调用
        const val DEEPLINK_REQUEST = "deeplink_request" // deeplink请求
        const val CONTENT_PROVIDER_REQUEST = "content_provider_request" // 发生CP的方式打开客户端
        const val DIRECT_DEEPLINK = "direct_deeplink" // 发生deeplink调起应用的模式
        const val IMAGE_LOAD_MONITOR = "image_load_monitor" // 加载异常上报
        const val IMG_MONITOR_CRASH = "img_monitor_crash" // 图片监控崩溃上报
        const val INSTALL_COMMIT_FAIL = "install_commit_fail"
        const val OPERATE_ICON_UPDATE_CRASH = "operate_icon_update_crash"
        /**
         * The constant name spells the word differently from its text. The text
         * "no_receive_install_broadcast" is what gets sent.
         */
        const val NO_RECEIVE_INSTALLRE_BROADCAST = "no_receive_install_broadcast" // 安装广播未收到上报

        // CMS视频
        const val FETCH_CMS_VIDEO = "fetch_cms_video" // 拉取视频
        const val DOWNLOAD_CMS_VIDEO = "download_cms_video" // 视频下载
        const val WMSERVICE_WAKEUP = "wmservice_wakeup" // 市场服务唤起

        // adb检测
        const val CHECK_ADB = "check_adb"

        const val HREF_REQUEST = "href_request"
        const val BACK_URL_REQUEST = "backurl_request"
        const val XSS_URL_REQUEST = "xss_url_request"
        const val EXT_LAUNCH_REQUEST = "extlaunch_request"
        const val APP_LAUNCH = "app_launch"

        const val TRANSFER_SDK = "transfer_sdk"

        /** 订阅下载 */
        const val SUBSCRIBE_DOWNLOAD = "subscribe_download"

        /** 订阅下载推送 */
        const val SUBSCRIBE_DOWNLOAD_PUSH = "subscribe_download_push"

        /** 保存图片失败监控 */
        const val WEB_SAVE_BITMAP_LOCAL = "web_save_bitmap_local"

        /** 日历错误上报 */
        const val CALENDAR_ERROR_REPORT = "calendar_error_report"

        /** 云游戏图标投放上报 */
        const val CLOUD_GAME_ICON_DELIEVERY = "cloud_game_icon_delievery"
    }

    /**
     * Keys for stall reports. Several share text with companion keys: KEY_TOTAL_MEMORY and
     * PHONE_RAM, KEY_VERSION_CODE and CUR_VER_CODE, KEY_TIME_COST and DURATION, KEY_CPU_BUSY and
     * KEY_RESULT. If such a report is merged with commonParams(), whichever value is put later
     * wins for "phone_ram" and "cur_ver_code".
     */
    object BlockCanary {
        // 卡顿信息
        const val KEY_PROCESS = "project_name"
        const val KEY_TIME_COST = "duration"
        const val KEY_STACK = "stack"
        const val KEY_TIME_COST_START = "time_start"
        const val KEY_TIME_COST_END = "time_end"
        const val KEY_THREAD_TIME_COST = "thread_time"

        // CPU
        const val KEY_CPU_RATE = "cpu_rate"
        const val KEY_CPU_CORE = "cpu_core"
        const val KEY_CPU_BUSY = "result"

        // 内存
        const val KEY_TOTAL_MEMORY = "phone_ram"
        const val KEY_FREE_MEMORY = "phone_ram_free"

        // 版本
        const val KEY_VERSION_CODE = "cur_ver_code"
        const val KEY_VERSION_NAME = "cur_ver_name"

        // 上传方式
        const val KEY_RECEIVE_TYPE = "receive_type"
    }

    /**
     * Show types for activation pushes, split into normal and rich media. These are values, not
     * keys.
     */
    object PromoteActivationShowType {
        /** 拉起推荐 普通 */
        const val ACTIVE_PUSH_NORMAL = "active_push_normal"

        /** 拉起推荐 新媒体 */
        const val ACTIVE_PUSH_RICH_MEDIA = "active_push_rich_media"
    }

    /**
     * Show types for download pushes. They mirror PromoteActivationShowType with a "download_"
     * prefix.
     */
    object PromoteDownloadShowType {
        /** 下载推荐 普通 */
        const val DOWNLOAD_PUSH_NORMAL = "download_push_normal"

        /** 下载推荐 新媒体 */
        const val DOWNLOAD_PUSH_RICH_MEDIA = "download_push_rich_media"
    }

    /**
     * Keys for the ongoing notification. GARBAGE_SIZE has the same text as the companion's private
     * GARBAGE_SIZE, which commonParams() fills, so an event that also sets it replaces or is
     * replaced by the common value depending on merge order.
     */
    object OngoingNotificationParams {
        // show-type
        const val SYSTEM_NOTIFICATION_BAR = "system_notification_bar"
        const val SYSTEM_NOTIFICATION = "system_notification"

        // 通知栏数据
        const val UPDATE_APP_NUM = "update_app_num"

        // 应用自身数据
        const val GARBAGE_SIZE = "garbage_size"
        const val AVAILABLE_SPACE = "available_space"

        // query参数
        const val ONGOING_NOTIFICATION_QUERY = "query"

        // package_name参数
        const val ONGOING_NOTIFICATION_PACKAGE_NAME = "package_name"

        // 通用参数
        const val ONGOING_NOTIFICATION_SHOW_TYPE = "show_type"
    }

    /**
     * Click areas inside the ongoing notification. CLOSE and SETTING share text with other value
     * sets, which is harmless because they are used under different keys.
     */
    object OngoingNotificationClickArea {
        // click-area
        const val CLEAN = "clean"
        const val SEARCH = "search"
        const val JUMP_HOME = "jump_home"
        const val SETTING = "setting"
        const val UPDATE = "update"
        const val CLOSE = "close"
        const val UNINSTALL = "uninstall"
    }

    /**
     * Parameter key names. The private keys are used only inside commonParams(), so other code
     * cannot set them by constant. TAG is the log tag, not a key.
     */
    companion object {
        /**
         * Used as the app name for AB testing, not as a report key.
         */
        const val ABTEST_APPNAME = "AppStore"
        const val ACTION_REF = "action_ref"
        const val ACTION_SHOW_TYPE = "action_show_type"
        const val ACTIVATED_POS = "activated_pos"
        const val ACTIVE_TIME = "active_time"
        const val ACTIVE_TRACE_ID = "active_trace_id"
        const val ACTIVE_TYPE = "active_type"
        const val ACTIVITY_REINITIALIZED = "activity_reinitialized"
        const val ADD_PLUG_TYPE = "add_plug_type"
        const val AD_ID = "adId"
        const val AD_SDK_VER = "ad_sdk_ver"
        const val AFTER_APP_LAUNCH = "after_app_launch"
        const val AIGC_APPLY_STATUS = "ai_apply_status"
        const val AIGC_STATUS = "aigc_status"
        const val API_RETRY_CNT = "api_retry_cnt"
        const val APK_CHANNEL = "apk_channel"
        const val APK_COMPRESS_LEVEL = "compress_level"
        const val APK_COMPRESS_TYPE = "compress_type"
        const val APK_DECOMPRESS_DURATION = "decompress_duration"
        const val APK_HASH = "apk_hash"
        const val APK_SIZE = "apk_size"
        const val APP_CLIENT_ID = "app_client_id"
        const val APP_CNT = "app_cnt"
        const val APP_INFO = "app_info"
        const val APP_INFO_USED_CACHE = "app_info_used_cache"
        const val APP_INFO_USE_CACHE = "app_info_use_cache"
        const val APP_NAME = "app_name"
        const val APP_PERMISSION = "app_permission"
        const val APP_UPDATE_SERVICE = "app_update_service_in_market"
        const val APP_UPDATE_VERSION = "app_update_version"
        const val ASSEMBLE_CONTENT_AREA = "content_area"
        const val ASSEMBLE_DESC_SHRINK_ITEM_NAME = "native_app_assemble_detail_expand_btn"
        const val ASSEMBLE_DETAIL_BACK_BTN_ITEM_NAME = "native_app_assemble_detail_back_btn"
        const val ASSEMBLE_IMAGE_COUNT = "assemble_image_count"
        const val ASSEMBLE_RECOMMEND_ENTRY_CONTENT_ID = "entry_content_id"
        const val ASSEMBLE_SHOW_TYPE = "assemble_show_type"
        const val ASSEMBLE_SHOW_TYPE_HORIZONTAL_VIDEO = "horizontal_video"
        const val ASSEMBLE_SHOW_TYPE_MULTI_IMAGE = "multi_image"
        const val ASSEMBLE_SHOW_TYPE_SINGLE_IMAGE = "single_image"
        const val ASSEMBLE_SHOW_TYPE_VERTICAL_VIDEO = "vertical_video"
        const val ASSET_ID = "asset_id"
        const val ASSET_LIST = "asset_list"
        const val ASSET_SERVE_ID = "asset_serve_id"
        const val ASSET_TAGS = "asset_tags"
        const val ASSET_TYPE = "asset_type"
        const val AVERAGE_CPU_USAGE = "avg_cpu_usage"
        const val AVERAGE_MEMORY_USAGE = "avg_memory"
        const val BEFORE_APP_LAUNCH = "before_app_launch"
        const val BOTTOM_TEXT = "bottom_text"
        const val BRAND_WIDTH = "brand_width"
        const val BS_PATCH_VER = "bs_patch_ver"
        const val BUSINESS_NAME = "business_name"
        const val BUTTON = "button"
        const val BUTTON_WORD = "button_word"
        const val CALENDAR_PERMISSION_STATUE = "calendar_permission_status"
        const val CANCEL_TYPE = "cancel_type"
        const val CARD_ID = "card_id"
        const val CARD_POSITION = "card_position"
        const val CARD_TITLE = "card_title"
        const val CATEGORY = "category"
        /**
         * CHECK_CODE and CHECK_TYPE hold the texts "code" and "message", the same as CODE and
         * MESSAGE, so both names land on the same map key.
         */
        const val CHECK_CODE = "code"
        const val CHECK_TYPE = "message"
        const val CHILD_ACCOUNT_WARNING_DIALOG = "child_account_warning_dialog"
        const val CHILD_ACCOUNT_WARNING_DIALOG_KNOW_BTN = "child_account_warning_dialog_know_btn"
        const val CLICK_AREA = "click_area"
        const val CLICK_AREA_APP = "app_area"
        const val CLICK_AREA_NONE_APP = "none_app_area"
        const val CLIENT_SESSION_ID = "client_session_id"
        const val CLOUD_PLAY_TYPE = "cloud_play_type"
        const val CLOUD_SHOW_TYPE = "cloud_show_type"
        const val CODE = "code"
        const val COLLECTION_TAG = "collection_tag"
        const val COMMENT = "comment"
        const val COMPANY = "company"
        const val COMPRESS_HASH = "compress_hash"
        const val COMPRESS_URL = "compress_url"
        const val CONTENT_ID = "content_id"
        const val CONTENT_PROVIDER_PATH = "content_provider_path"
        const val CONTENT_SHOW_TYPE = "content_show_type"
        const val COPY_FROM_URI = "copy_from_uri"
        const val COUNT = "count"
        const val CROWD_ID = "crowd_id"
        const val CTA_DIALOG_AGREE_BTN = "cta_dialog_agree_btn"
        const val CURRENT_DOWNLOAD_ID = "current_download_id"
        const val CURRENT_NODE_STATE = "current_node_state"
        /**
         * The name says CURRENT but the text is "old_ver_code". Reports see only the text.
         */
        const val CURRENT_VERSION_CODE = "old_ver_code"
        const val CURR_BYTES = "curr_bytes"
        const val CURR_ORDER = "curr_order"
        const val CUR_APP_MD5 = "cur_app_md5"
        const val CUR_APP_VER_CODE = "cur_app_ver_code"
        /**
         * commonParams() fills this key with Client.getMarketVersion(). An event that puts its own
         * value under the same text, for example through BlockCanary.KEY_VERSION_CODE, conflicts
         * with that value.
         */
        const val CUR_VER_CODE = "cur_ver_code"
        const val DATA_HOST = "data_host"
        const val DATA_PATH = "data_path"
        const val DATA_SOURCE = "data_source"
        const val DECOMPRESS_MESSAGE = "decompress_message"
        const val DEEPLINK = "deeplink"
        const val DELAY_DEEPLINK = "delay_deeplink"
        const val DELETE_APK_AFTER_INSTALLED = "delete_apk_after_installed"
        const val DELIVERY_AD_TYPE = "delivery_ad_type"
        const val DETAIL_CLASSIFICATION = "detail_classification"
        const val DETAIL_COLD_START_DURATION = "cold_start_duration"
        /**
         * Same text as DEEPLINK, so both constants address one map key.
         */
        const val DETAIL_DEEPLINK = "deeplink"
        const val DETAIL_DEEPLINK_RENDERING_DURATION = "deeplink_rendering_duration"
        const val DETAIL_FETCH_BASICINFO_DURATION = "fetch_basicinfo_duration"
        const val DETAIL_FETCH_DETAILTAB_DURATION = "fetch_detailinfo_duration"
        const val DETAIL_MESSAGE = "detail_message"
        const val DETAIL_PAGE_UNRECORDED = "detail_page_unrecorded"
        const val DETAIL_PAGE_V2 = "detail_page_v2"
        const val DETAIL_PRELOADED = "preloaded"
        const val DETAIL_START_DEEPLINK_DURATION = "start_deeplink_duration"
        const val DETAIL_START_RENDERING_DURATION = "start_rendering_duration"
        const val DETAIL_STYLE = "detail_style"
        const val DIALOG = "dialog"
        const val DIFF_HASH = "diff_hash"
        const val DIFF_URL = "diff_url"
        /**
         * DM_CODE is sent as "mns_code", and DM_TYPE as "result", the same text as KEY_RESULT.
         */
        const val DM_CODE = "mns_code"
        const val DM_TYPE = "result"
        const val DOWNLOAD_APP_NUM = "download_app_num"
        const val DOWNLOAD_APP_VER_CODE = "download_app_ver_code"
        const val DOWNLOAD_CANCEL_DURATION = "download_cancel_duration"
        const val DOWNLOAD_DURATION = "download_duration"
        const val DOWNLOAD_ENGINE_TYPE = "download_engine_type"
        const val DOWNLOAD_ESCAPE_ERROR_CODE = "download_escape_error_code"
        const val DOWNLOAD_FILE_SIZE = "download_file_size"
        /**
         * Private. It is set only when ChildUtils.isChildMode() is true.
         */
        private const val DOWNLOAD_LIMIT_MODE = "download_limit_mode"
        const val DOWNLOAD_MANAGER_ERROR_CODE = "download_manager_error_code"
        const val DOWNLOAD_NEED_SIZE = "download_need_size"
        const val DOWNLOAD_REF = "download_ref"
        const val DOWNLOAD_RESULT = "download_result"
        const val DOWNLOAD_RESULT_TYPE = "download_result_type"
        const val DOWNLOAD_RETRY_TYPE = "download_retry_type"
        const val DOWNLOAD_SPEED = "download_speed"
        const val DOWNLOAD_STATUS_WHEN_CANCEL = "download_status_when_cancel"
        const val DOWNLOAD_TYPE = "download_type"
        const val DOWNLOAD_URL = "download_url"
        const val DST_PATH = "dst_path"
        const val DURATION = "duration"
        const val EMI_LANDING_PAGE_EXP = "emi_landing_page_exp"
        const val ENGINE_TYPE = "engine_type"
        /**
         * Private. Its value always comes from the environment field below.
         */
        private const val ENVIRONMENT = "environment"
        const val ERROR_MESSAGE = "error_message"
        const val ERROR_STACK = "error_stack"
        const val ERROR_TITLE = "error_title"
        const val EXIT_TYPE = "exit_type"
        const val EXPOSURE_FORM = "exposure_form"
        const val EXP_ID = "exp_id"
        const val EXP_STYLE = "exp_style"
        const val EXT = "ext"
        const val EXTRA_PARAM_SID = "extra_params_sid"
        const val FILE_DESERIALIZE_DURATION = "file_deserialize_duration"
        const val FILE_LOAD_DURATION = "file_load_duration"
        const val FILE_MOVE_RESULT = "file_move_result"
        const val FILE_PARSE_DURATION = "file_parse_duration"
        const val FINISH_DURATION = "finish_duration"
        const val FINISH_NETWORK = "finish_network"
        const val FINISH_TIME = "finish_time"
        const val FIRST_LOAD = "first_load"
        const val FREQUENT_DOWNLOAD_CHECK = "frequent_download_check"
        const val FREQUENT_DOWNLOAD_CHECK_INPUT = "frequent_download_check_input"
        const val FREQUENT_DOWNLOAD_CHECK_SELECT = "frequent_download_check_select"
        const val FREQUENT_DOWNLOAD_CHECK_SLIDE = "frequent_download_check_slide"
        const val FROM_POS = "from_pos"
        const val FROM_QUERY = "from_query"
        const val FROM_REF = "from_ref"
        const val FROM_SPLASH_AD = "from_open_screen"
        const val FROM_SUB_REF = "from_sub_ref"
        const val GAME_NODE_STATUS = "game_node_status"
        private const val GARBAGE_SIZE = "garbage_size"
        const val GET_DOWNLOAD_FILE_PATH = "get_download_file_path"
        const val GROWTH_TRACE = "growth_trace"
        const val HAS_DATA = "has_data"
        const val ICON_TYPE = "icon_type"
        const val ICON_TYPE_DYNAMIC = "dynamic"
        const val ICON_TYPE_STATIC = "static"
        const val IGNORE_CANCEL_STATUS = "ignore_cancel_status"
        const val IMG_TARGET = "img_target"
        const val IMMEDIATELY_RETRY_COUNT = "immediately_retry_count"
        const val INNER_DEEPLINK = "inner_deeplink"
        const val INSTALLER = "installer"
        const val INSTALL_RETRY_CNT = "install_retry_cnt"
        const val INSTALL_TIME_LENGTH = "install_time_length"
        const val INSTALL_TYPE = "install_type"
        const val IS_ADB_ENABLED = "is_adb_enabled"
        const val IS_APP_STORE_ERROR = "is_app_store_error"
        /**
         * Both baseline flags are private. V1 is filled from Client.isDexoptDmEnable() and V2 from
         * Client.isBaselineEnable().
         */
        private const val IS_BASELINE_PROFILES_ENABLE = "is_baseline_profiles_enable"
        private const val IS_BASELINE_PROFILES_ENABLE_V2 = "is_baseline_profiles_enable_v2"
        const val IS_BROWSABLE = "is_browsable"
        const val IS_DELTA_UPDATE = "is_delta_update"
        const val IS_DOWNLOADING = "is_downloading"
        const val IS_DOWNLOAD_COMPRESS_APK = "is_download_compress_apk"
        const val IS_FAVORITE = "isFavorite"
        const val IS_FIRST_RESOURCE = "is_first_resource"
        const val IS_FORGROUND = "is_forground"
        const val IS_LIMIT_SPEED = "is_limit_speed"
        const val IS_LOCAL_RESOURCE = "is_local_resource"
        const val IS_LOGIN = "is_login"
        const val IS_MIUI_LITE = "is_miui_lite"
        const val IS_POWER_PLUGGED = "is_power_plugged"
        const val IS_SIM_STATE_READY = "is_sim_state_ready"
        const val ITEM_ID = "item_id"
        const val ITEM_LIST = "item_list"
        const val ITEM_NAME = "item_name"
        const val ITEM_NUM = "item_num"
        const val ITEM_POSITION = "item_position"
        const val ITEM_TYPE = "item_type"
        const val KEY_PREDOWNLOAD_PUSH_ID = "predownlod_push_id"
        const val KEY_RECEIVE_FAIL_REASON = "receive_fail_reason"
        const val KEY_RECEIVE_RESULT = "receive_result"
        const val KEY_RECEIVE_TYPE = "receive_type"
        const val KEY_RESULT = "result"
        const val KEY_SLEEP_MODE = "sleep_mode"
        const val KEY_UPDATE_SWITCH_STATUS = "update_switch_status"
        const val LAST_STATE_TIMELENGTH = "last_state_timelength"
        const val LAUNCH_REF = "launch_ref"
        const val LAUNCH_SOURCE_TYPE = "launch_source_type"
        const val LAUNCH_TYPE = "launch_type"
        const val LOAD_METHOD = "load_method"
        const val LOAD_PAGE = "load_page"
        const val LOAD_RECOMMEND_APPS_DURATION = "load_recommend_apps_duration"
        const val LOAD_TOTAL_DURATION = "load_total_duration"
        const val LOAD_UPDATE_APPS_DURATION = "load_update_apps_duration"
        const val LOCAL_FILE_HASH = "local_file_hash"
        /**
         * These two keys carry a "oneTrackParam_" prefix in their text, unlike the rest.
         */
        const val LOCAL_ONETRACK_PARAMS = "oneTrackParam_localOneTrackParams"
        const val MANUAL_RECOMMEND_RECALL_INFO = "manual_recommend_recall_info"
        /**
         * The name says MARKET but the text is "mark_type".
         */
        const val MARKET_TYPE = "mark_type"
        const val MARKET_UPDATE_NOTIFICATION_STATUS = "market_update_notification_status"
        const val MAX_CPU_USAGE = "max_cpu_usage"
        const val MAX_MEMORY_USAGE = "max_memory"
        const val MESSAGE = "message"
        const val METHOD = "method"
        const val MIUI_ACTIVE_ID = "miui_active_id"
        const val MIUI_ACTIVE_TIME = "miui_active_time"
        const val NESTING_TYPE = "nesting_type"
        const val NETWORK_ACCESSIBILITY = "network_accessibility"
        const val NODE_ID = "nodeId"
        const val NOSPACE_BEFORE_DOWNLOAD = "nospace_before_download"
        const val NOSPACE_BEFORE_INSTALL = "nospace_before_install"
        const val NO_SPACE_TYPE = "no_space_type"
        const val ONETRACK_AD_ID = "ad_id"
        const val ONETRACK_REF = "oneTrackRef"
        const val ONETRACK_REFS = "oneTrackRefs"
        const val ONETRACK_SUB_REF = "oneTrackSubRef"
        const val ONE_TRACK_PRIVACY_CODE = "privacy_code"
        const val ONLINE_STATE = "online_state"
        const val OPEN_FROM = "open_from"
        const val OPEN_TYPE = "open_type"
        const val ORIGIN_CODE = "origin_code"
        private const val OS_SIGN = "os_sign"
        const val OUTER_DEEPLINK = "outer_deeplink"
        const val PACKAGE_NAME = "package_name"
        const val PAGE_TITLE = "page_title"
        const val PATCH_COST_TIME = "patch_time"
        const val PATCH_SIZE = "patch_size"
        const val PATCH_URL = "patch_url"
        const val PAUSE_DURATION = "pause_duration"
        const val PAUSE_REASON = "pause_reason"
        const val PERCENT = "percent"
        const val PHONE_PRICE = "phone_price"
        private const val PHONE_RAM = "phone_ram"
        private const val PHONE_ROM = "phone_rom"
        const val PHONE_ROM_FREE = "phone_rom_free"
        private const val PHONE_ROM_USED = "phone_rom_used"
        const val PHYSICAL_POSITION = "physical_position"
        const val PLAY_CONTINUE_CNT = "continue_count"
        const val PLAY_DURATION = "play_duration"
        const val PLAY_ERROR_CODE = "error_code"
        const val PLAY_FINISH_CNT = "finish_count"
        const val PLAY_FINISH_TIME = "finish_time"
        const val PLAY_PAUSE_CNT = "pause_count"
        const val PLAY_REPLAY_CNT = "replay_count"
        const val PLAY_START_TIME = "start_time"
        const val PLAY_STATUS = "play_status"
        const val PLAY_STUCK_CNT = "stuck_count"
        const val QUERY = "query"
        const val QUERY_GROUP = "query_group"
        const val RANDOM_RESULT = "random_result"
        const val REAL_LAUNCH_TYPE = "real_launch_type"
        const val RECALL_NAME = "recall_name"
        const val RECEIVE_TYPE_LIMIT_SPEED_BUSINESS = "limit_speed_business"
        const val RECEIVE_TYPE_LIMIT_SPEED_REQUEST = "limit_speed_request"
        const val RECEIVE_TYPE_SLEEP_MODE_CHANGED = "sleep_mode_changed"
        const val RECOMMEND_QUEUE_DAY = "recommend_queue_day"
        const val RECOMMEND_QUEUE_DAY_POSITION = "recommend_queue_day_position"
        const val RECOMMEND_RECALL_INFO = "recommend_recall_info"
        const val RECOMMEND_TYPE = "recommend_type"
        const val REC_ID = "rec_id"
        const val REC_REASON = "rec_reason"
        const val REC_TIME = "rec_time"
        const val REC_TYPE = "rec_type"
        const val REF = "ref"
        const val REFERRER = "referrer"
        const val REFRESH_TYPE = "refresh_type"
        const val REFS = "refs"
        const val REF_TIP = "ref_tip"
        const val RELATED_APP_NAME = "related_app_name"
        const val RELATED_SHOW_TYPE = "related_show_type"
        const val REPORT_UNTRUSTED_API = "report_untrusted_api"
        const val REPORT_WEB_URL = "report_web_url"
        const val REQUEST_FAIL_REASON = "request_fail_reason"
        const val REQUEST_RESULT = "request_result"
        const val REQUEST_RESULT_CODE = "request_result_code"
        const val REQUEST_TYPE = "request_type"
        const val REQ_DURATION = "req_duration"
        const val REQ_PARSE_DURATION = "req_parse_duration"
        private const val RESOLUTION_RATIO = "resolution_ratio"
        const val RETURN_RESULT = "return_result"
        const val REVERSE_AD_CALL_NATIVE_DATA = "call_native_data"
        const val REVERSE_AD_COLD_START_DURATION = "cold_start_duration"
        const val REVERSE_AD_CONTENT_DATA_DURATION = "ad_content_data_duration"
        const val REVERSE_AD_EXT_DATA_DURATION = "ad_ext_data_duration"
        const val REVERSE_AD_ID = "reverse_ad_id"
        const val REVERSE_AD_JOIN_DURATION = "reverse_ad_join_duration"
        const val REVERSE_AD_PAGE_FIRSTFRAME_VISIBLE_DURATION = "page_firstframe_visible_duration"
        const val REVERSE_AD_PAGE_RENDERING_DURATION = "page_rendering_duration"
        const val REVERSE_AD_SHOPPING_CONFIG_ID = "reverse_ad_shopping_config_id"
        const val REVERSE_AD_SHOPPING_MASID = "reverse_ad_shopping_masid"
        const val REVERSE_AD_SHOPPING_UTM = "reverse_ad_shopping_utm"
        const val REVERSE_AD_TYPE = "reverse_ad_type"
        const val REVERSE_AD_WEBVIEW_CALL_DATA_DURATION = "webview_call_data_duration"
        const val REVERSE_AD_WEBVIEW_INITED_DURATION = "webview_inited_duration"
        const val SCENE_MODE = "scene_mode"
        const val SCHEME_TYPE = "scheme_type"
        const val SCORE = "score"
        /**
         * The key text is "screen_style", filled with a ScreenOrientation value.
         */
        private const val SCREEN_ORIENTATION = "screen_style"
        private const val SCREEN_SIZE = "screen_size"
        const val SEARCH_MESSAGE = "search_message"
        const val SEARCH_SESSION = "search_session"
        const val SEARCH_SESSION_ID = "search_session_id"
        const val SETTING_INFO = "setting_info"
        const val SHOULDUSE_JS_ENGINE = "shoulduse_js_engine"
        const val SHOULDUSE_KCG_SDK_ENGINE = "shoulduse_kcg_sdk_engine"
        const val SHOULDUSE_SELF_ENGINE = "shoulduse_self_engine"
        const val SHOULDUSE_XL_ENGINE = "shoulduse_xl_engine"
        const val SHOW_TYPE = "show_type"
        const val SHOW_TYPE_CONDITION = "show_type_condition"
        const val SLIDE_DURATION = "slide_duration"
        const val SOURCE_ONETRACK_PARAMS = "oneTrackParam_sourceOneTrackParams"
        const val SOURCE_PACKAGE = "launch_source_package"
        const val SOURCE_PACKAGE_CHAIN = "launch_source_package_chain"
        const val SOURCE_PATH = "source_path"
        const val SPEED_DOWNLOAD_NETWORK_MODE = "speed_download_network_mode"
        const val SPEED_INSTALL_ERROR = "speed_install_error"
        const val SPEED_INSTALL_NONSUPPORT_REASON = "speed_install_nonsupport_reason"
        const val SPEED_INSTALL_PERMISSION = "speed_install_permission"
        const val SPEND_TIME = "spend_time"
        const val SPLIT_URL = "split_url"
        const val START_TYPE = "start_type"
        const val STUCK_DURATION = "stuck_duration"
        const val STYLE_ID = "style_id"
        const val SUBCATEGORY = "subcategory"
        const val SUBMIT_OPTION = "submit_option"
        const val SUBSCRIBE_RESULT = "subscribe_result"
        const val SUBSCRIBE_TYPE = "subscribe_type"
        /**
         * SUBSCRIBE_TYPE_GAME_NODE has the same text as SUBSCRIBE_TYPE. SUBSCRIBE_TYPE_PARAM uses
         * camelCase.
         */
        const val SUBSCRIBE_TYPE_GAME_NODE = "subscribe_type"
        const val SUBSCRIBE_TYPE_PARAM = "subscribeType"
        const val SUB_QUERY = "sub_query"
        const val SUB_REF = "sub_ref"
        private const val SUPPORT_CLOUD_VERIFY = "support_cloud_verify"
        const val SYSTEM_PUSH_NOTIFICATION_STATUS = "system_push_notification_status"
        const val TAB_TYPE = "tab_type"
        /**
         * Log tag used by the Log calls in this companion.
         */
        const val TAG = "OneTrackParams"
        const val TAGS = "tags"
        const val TAG_ID = "tag_id"
        const val TARGET_TAB = "target_tab"
        const val THERMAL_MODE = "thermal_mode"
        const val TIP = "tip"
        const val TOTAL_BYTES = "total_bytes"
        const val TRACE_ID = "trace_id"
        const val TTFD = "ttfd"
        const val TTID = "ttid"
        const val TZSDK_PARAMS = "tzsdk_params"
        const val TZSDK_SIGN = "tzsdk_sign"
        const val TZSDK_TIME = "tzsdk_time"
        private const val TZ_PROCESS_ID = "tz_process_id"
        const val UNINSTALLED_BEFORE_UPDATE = "uninstalled_before_update"
        const val UNRECORDED = "unrecorded"
        const val UPDATE_APP_NUM = "update_app_num"
        const val UPDATE_NOTIFICATION_FROM_DESKTOP_ICON = "update_notification_from_desktop_icon"
        const val UPDATE_VERSION_CODE = "update_ver_code"
        const val UPGRADE_LOAD_VERSION = "upgrade_load_version"
        /**
         * A value for UPGRADE_LOAD_VERSION, not a key.
         */
        const val UPGRADE_LOAD_VERSION_V1 = "v1"
        const val UPLOAD_STRATEGY = "upload_strategy"
        const val URL = "url"
        const val USED_CACHE = "used_cache"
        const val USER_ID = "user_id"
        const val USE_CACHE = "use_cache"
        const val USE_DIFF_APP = "use_diff_app"
        /**
         * camelCase text, unlike most keys.
         */
        const val USE_EXP_ID = "useExpId"
        const val USE_SPEEDINSTALL = "use_speedinstall"
        const val USE_VIRTUAL_PACKAGE = "use_virtual_pkg"
        const val VERIFY_DURATION = "verify_duration"
        const val VERIFY_HASH_FAIL_TYPE = "verify_hash_fail_type"
        const val VIDEO_LOADING_DURATION = "video_loading_duration"
        const val VIDEO_SUBCATEGORY = "video_subcategory"
        const val VIEW_VISIBLE = "view_visible"
        const val VISIT_TIME = "visit_time"
        const val WAKEUP_SOURCE = "wakeup_source"
        const val WAKEUP_TRIGGER_PKG = "wakeup_trigger_pkg"
        const val WEB_VERSION = "web_version"
        const val XL_VERSION_CODE = "xl_version_code"

        // 由当前的staging模式决定上报环境
        private var environment: String = when (SettingsUtils.getStagingMode()) {
            // Evaluated once, when the companion is initialized. Because it is private and nothing
            // in this class reassigns it, a later change of staging mode does not affect it in the
            // running process. For example, mode 2 gives "devStaging", and 0 or any number other
            // than 1 to 3 gives "online".
            1 -> "staging"
            2 -> "devStaging"
            3 -> "preview"
            else -> "online"
        }

        /**
         * Reads the cold-start flag of the current activity. The result is "none" when there is no
         * current activity or it is not a BaseActivity, because the as? cast yields null.
         */
        private fun getRealLaunchType(): String {
            val activity = ActivityMonitor.getCurrentActivity() as? BaseActivity
            if (activity != null) {
                return if (activity.isColdStart) LaunchType.COLD_LAUNCH else LaunchType.HOT_LAUNCH
            }
            return LaunchType.NONE_LAUNCH
        }

        /**
         * Returns the pid of the process named by the literal, or -1 in three cases: network use
         * is not allowed by the user agreement, ProcessUtils returns no list, or no process has
         * that exact name. Both the AppCommonParams initializer and initForAppForeground call it,
         * so a value of -1 cached before agreement stays until the next foreground refresh.
         */
        private fun getTZPid(): Int {
            if (!UserAgreement.allowConnectNetwork()) {
                Log.i(TAG, "get tz pid blocked by CTA")
                return -1
            }
            val runningAppProcesses = ProcessUtils.getRunningAppProcesses() ?: return -1
            // The name must match exactly, and only the first match is used.
            val info = runningAppProcesses.firstOrNull { it.processName == "com.xiaomi.account:accountservice" }
            return info?.pid ?: -1
        }

        // 服务端下发的实验id与本地实验id取交集
        internal fun intersectExpId(expJsonObj: JSONObject) {
            // Both sides must be non-empty, and optString returns "" when the key is missing. The
            // result keeps the server's order. For example, server "a,b,c" and local "b,c,d" give
            // "b,c". With no common ids the result is the empty string.
            if (!expJsonObj.optString(EXP_ID).isNullOrEmpty() && !AppCommonParams.expId.isNullOrEmpty()) {
                val serverExpIds = expJsonObj.optString(EXP_ID).split(",")
                val localExpIds = AppCommonParams.expId.split(",")
                val intersection = serverExpIds.filter { localExpIds.contains(it) }
                AppCommonParams.expId = TextUtils.join(",", intersection)
                // Saving the chain means the next AppCommonParams initialization reads the
                // narrowed list from "exp_id_chain".
                PrefUtils.setString("exp_id_chain", AppCommonParams.expId)
                Log.i(TAG, "expId=" + AppCommonParams.expId)
                return
            }
            // Reached when either list is empty. Only the stored preference is written here.
            PrefUtils.setString("exp_id_chain", "")
        }

        /**
         * Replaces the list of pages allowed to jump to a detail page, using the server's
         * "pagesSupportsJumpToDetailPage" array. Each element supplies a ref and a subRef.
         */
        internal fun parseSupportJumpDetailJson(expJsonObj: JSONObject) {
            try {
                val pagesArray = expJsonObj.optJSONArray("pagesSupportsJumpToDetailPage")
                if (pagesArray != null) {
                    // Clearing happens only when the array exists. A response without it leaves
                    // the earlier list as it was.
                    AppCommonParams.supportJumpDetailPageList.clear()
                    for (i in 0 until pagesArray.length()) {
                        val pageJSONObject = pagesArray.optJSONObject(i)
                        val info = JumpDetailPageInfo(pageJSONObject.optString("ref"), pageJSONObject.optString("subRef"))
                        AppCommonParams.supportJumpDetailPageList.add(info)
                    }
                }
            } catch (e: Exception) {
                // Any exception in the loop ends up here. Entries added before it stay in the
                // list, and ExceptionUtils decides what happens next.
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }

        /**
         * Nothing is stored when "client_id" is missing, because optString then gives "".
         * Otherwise the id goes through Coder.encodeBase64 and is saved under "abtest_id".
         */
        internal fun saveClientId(expJsonObj: JSONObject) {
            val clientId = expJsonObj.optString("client_id")
            if (clientId.isNotEmpty()) {
                PrefUtils.setString("abtest_id", Coder.encodeBase64(clientId))
            }
        }

        /**
         * Builds a session id, despite the "set" in its name, by joining the device id and the
         * current millisecond time with no separator. For example, device id "d1" and time 5000
         * give "d15000".
         */
        private fun setSessionIdValue(): String {
            return "${Client.getClientAllVersionDeviceId()}${System.currentTimeMillis()}"
        }

        @JvmStatic
        fun addUseExpId(useExpId: String) {
            if (useExpId.isEmpty()) {
                return
            }
            val useExpIds = useExpId.split(",")
            if (useExpIds.isNotEmpty()) {
                val builder = StringBuilder(AppCommonParams.expId)
                // With an empty chain the whole argument is copied as given, without splitting it
                // or removing duplicates.
                if (builder.isEmpty()) {
                    builder.append(useExpId)
                } else {
                    // Otherwise each id is appended after a comma only when the builder text does
                    // not already contain it. For example, chain "a,b" plus "b,c" becomes "a,b,c".
                    for (id in useExpIds) {
                        if (!builder.contains(id)) {
                            builder.append(",")
                            builder.append(id)
                        }
                    }
                }
                AppCommonParams.expId = builder.toString()
                // The chain is persisted on every change, so it survives a restart, where
                // AppCommonParams.expId is read from "exp_id_chain".
                PrefUtils.setString("exp_id_chain", AppCommonParams.expId)
            }
            Log.d(TAG, "useExpId=" + useExpId + ",expId=" + AppCommonParams.expId)
        }

        /**
         * Returns a new map on each call, so callers may add to it freely. VISIT_TIME is taken at
         * the moment of the call. Six keys are conditional: source package chain, launch source
         * type, android_id, content id, download limit mode and, with it, child mode. All other
         * keys are always present.
         */
        fun commonParams(): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map[VISIT_TIME] = System.currentTimeMillis()
            map[ENVIRONMENT] = environment
            // Comes from MarketApp's foreground flag. REAL_LAUNCH_TYPE on the next line instead
            // comes from the current activity, so the two can disagree.
            map[LAUNCH_TYPE] = if (MarketApp.isAppForegroundAgain()) LaunchType.HOT_LAUNCH else LaunchType.COLD_LAUNCH
            map[REAL_LAUNCH_TYPE] = getRealLaunchType()
            map[CLIENT_SESSION_ID] = AppCommonParams.session_id
            map[WEB_VERSION] = WebResourceManager.getManager().webResVersion
            // Cached values from AppCommonParams, refreshed by initForAppForeground, unlike the
            // Client getters, which are called each time.
            map[TZ_PROCESS_ID] = AppCommonParams.tz_pid
            map[PHONE_ROM] = Client.getMemoryRom()
            map[PHONE_RAM] = Client.getMemoryRam()
            map[PHONE_ROM_USED] = AppCommonParams.phoneRomUsed
            map[OS_SIGN] = AppGlobals.getSelfSignature()
            map[RESOLUTION_RATIO] = Client.getDisplayDensityDpi()
            map[SCREEN_SIZE] = Client.getDisplayResolution()
            map[CUR_VER_CODE] = Client.getMarketVersion()
            map[CROWD_ID] = AppCommonParams.crowd_id
            map[PHONE_PRICE] = AppCommonParams.phone_price
            map[SCENE_MODE] = AppCommonParams.sceneMode
            map[GARBAGE_SIZE] = AppCommonParams.phoneGarbageSize
            // Added only when SourcePackageUtil reports the chain as valid, so receivers must
            // handle this key being absent.
            if (SourcePackageUtil.isSourcePackageChainValid()) {
                map[SOURCE_PACKAGE_CHAIN] = SourcePackageUtil.sourcePackageChain
            }
            if (AppCommonParams.launchSourceType.isNotEmpty()) {
                map[LAUNCH_SOURCE_TYPE] = AppCommonParams.launchSourceType
            }
            // android_id is sent only when the OAID is empty, so normally only one of the two
            // device identifiers is present.
            if (TextUtils.isEmpty(Client.getOaId())) {
                map["android_id"] = Client.getRestrictedAndroidId()
            }
            // Added only while FeedbackManager has a current browsing video with a non-empty
            // content id. The safe call covers the case where there is no video.
            val contentId = FeedbackManager.getManager().currentBrowsingVideoInfo?.contentId
            if (!contentId.isNullOrEmpty()) {
                map[CONTENT_ID] = contentId
            }
            map[IS_MIUI_LITE] = DeviceUtils.isMiuiLite()
            map[SCREEN_ORIENTATION] = if (DeviceUtils.isScreenOrientationPortrait()) {
                ScreenOrientation.PORTRAIT
            } else {
                ScreenOrientation.LANDSCAPE
            }
            // DOWNLOAD_LIMIT_MODE is present only in child mode, and then takes the limitMode of
            // the current limit type.
            if (ChildUtils.isChildMode()) {
                map[DOWNLOAD_LIMIT_MODE] = ChildUtils.getDownloadLimitType().limitMode
            }
            map[IS_BASELINE_PROFILES_ENABLE] = Client.isDexoptDmEnable()
            map[IS_BASELINE_PROFILES_ENABLE_V2] = Client.isBaselineEnable()
            map[SUPPORT_CLOUD_VERIFY] = Client.isCloudVerifySupported()
            return map
        }

        /**
         * Runs on the IO dispatcher. A null response from getExpId skips all three steps, so the
         * stored client id, expId chain and jump-page list all keep their earlier values.
         */
        internal suspend fun fetchExpId() {
            withContext(Dispatchers.IO) {
                val expJsonObj = CoroutineRepository.getExpId(Parameter.getBaseParameters()) ?: return@withContext
                saveClientId(expJsonObj)
                intersectExpId(expJsonObj)
                parseSupportJumpDetailJson(expJsonObj)
            }
        }

        /**
         * Only runs when the active pop experiment is on and a window type exists. It writes
         * "windowType" into the caller's map, which is also sent as the request parameters, and
         * passes the result, even a null one, to ActivePopManager.
         */
        internal suspend fun getActiveAppForWindow(map: NonNullMap<String, Any>) {
            if (ExperimentManager.isShowActivePop()) {
                val windowType = ExperimentManager.getWindowType()
                if (windowType != null) {
                    map["windowType"] = windowType
                    val activeAppInfo = CoroutineRepository.getActiveAppForWindow(map)
                    ActivePopManager.getInstance().setActiveAppInfo(activeAppInfo)
                }
            }
        }

        fun getCrowdId(): String = AppCommonParams.crowd_id

        fun getEncryptDid(): String = AppCommonParams.encryptDid

        fun getExpId(): String? = AppCommonParams.expId

        /**
         * The property getter would otherwise compile to getExpId() and clash with the function of
         * the same signature. JvmName gives it the JVM name expId() instead.
         */
        @get:JvmName("expId")
        val expId: String? get() = AppCommonParams.expId

        fun getLaunchSourceType(): String = AppCommonParams.launchSourceType

        fun getSessionIdValue(): String = AppCommonParams.session_id

        /**
         * Replaces the session id with a new device-id-plus-time value, so events after this call
         * carry a different CLIENT_SESSION_ID from events before it.
         */
        @JvmStatic
        fun initForAppBackground() {
            AppCommonParams.session_id = setSessionIdValue()
            Log.d(TAG, "session_id = " + AppCommonParams.session_id)
        }

        /**
         * Refreshes the foreground time, the cached process id, ROM usage and garbage size, then
         * starts the experiment fetch. The fetch runs only under
         * UserAgreement.runWithUserAgreement and in a new IO coroutine, so it may finish after
         * this method returns.
         */
        @JvmStatic
        fun initForAppForeground() {
            AppCommonParams.appForegroundTime = SystemClock.elapsedRealtime()
            AppCommonParams.tz_pid = getTZPid()
            // ROM used is the total space minus the available space, passed to SizeUnit.getUnit
            // with the UNIT_K_1000 unit. Both sizes are read at the same moment.
            AppCommonParams.phoneRomUsed = SizeUnit.getUnit(
                SizeUnit.getTotalMemorySpace() - SizeUnit.getAvailableSpace(),
                SizeUnit.UNIT_K_1000
            )
            AppCommonParams.phoneGarbageSize = SizeUnit.getUnitSize(SizeUnit.getGarbageSize(), 1048576L)
            UserAgreement.runWithUserAgreement {
                // The scope is created fresh and not kept, so nothing here cancels the fetch.
                CoroutineScope(Dispatchers.IO).launch {
                    fetchExpId()
                }
            }
        }

        /**
         * Writes the volatile field directly. An empty string makes commonParams() leave
         * LAUNCH_SOURCE_TYPE out.
         */
        fun setLaunchSourceType(launchSourceType: String) {
            AppCommonParams.launchSourceType = launchSourceType
        }

        /**
         * Created on first access, which runs setSessionIdValue, getTZPid and the preference and
         * Client reads once. Later changes come only from the companion functions above or from
         * direct writes, since every field is a public var.
         */
        object AppCommonParams {
            var fastWifiDevicesJsonArray: JSONArray? = null
            var phoneGarbageSize: Long = 0L
            /**
             * The first session id is set when this object is first used, and initForAppBackground
             * replaces it.
             */
            var session_id: String = setSessionIdValue()
            var appForegroundTime: Long = SystemClock.elapsedRealtime()
            /**
             * Before the user agreement permits network use this starts as -1, and it is replaced
             * only by initForAppForeground.
             */
            var tz_pid: Int = getTZPid()
            /**
             * Starts as the persisted chain. intersectExpId and addUseExpId keep it and
             * "exp_id_chain" in step.
             */
            var expId = PrefUtils.getString("exp_id_chain", "")
            /**
             * The fallback text is "empty", not an empty string, so a missing preference still
             * yields a non-blank CROWD_ID in commonParams().
             */
            var crowd_id: String = PrefUtils.getString("crowd_id", "empty")
            var phone_price: String = PrefUtils.getString("phone_price", "")
            var phoneRomUsed: String = ""

            /**
             * Volatile so that a value written on one thread is visible to commonParams() on
             * another.
             */
            @Volatile
            var launchSourceType: String = ""
            /**
             * A CopyOnWriteArrayList lets readers iterate while parseSupportJumpDetailJson clears
             * and refills the list on the IO dispatcher. Each iteration sees a snapshot.
             */
            var supportJumpDetailPageList: CopyOnWriteArrayList<JumpDetailPageInfo> = CopyOnWriteArrayList()
            /**
             * Read once when this object is created. commonParams() sends this cached value, not a
             * fresh Client.getSceneMode() call.
             */
            var sceneMode: String = Client.getSceneMode()
            var encryptDid: String = PrefUtils.getString("encrypt_did", "")
        }
    }
}
