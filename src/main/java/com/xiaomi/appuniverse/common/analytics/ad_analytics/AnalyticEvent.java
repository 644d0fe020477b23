/*
 * Defines a catalogue of public string constants naming analytics events, plus one helper that
 * builds a notification event name from an id. Nothing here holds mutable state or needs any call
 * order: the constants are compile-time literals, and the single static method only concatenates
 * strings. Several constants hold identical values, so events reported through either one cannot
 * be told apart by name.
 */
package com.xiaomi.appuniverse.common.analytics.ad_analytics;

public class AnalyticEvent {
    /**
     * Prefix that notificationEvent prepends to an id. It holds the same literal as
     * NOTIFICATION_PREFIX, so swapping which one the helper uses would not change any produced
     * name.
     */
    private static final String PREFIX_NOTIFICATION = "notification_";
    /**
     * Same value as PREFIX_NOTIFICATION; nothing shown here reads this private copy.
     */
    private static final String NOTIFICATION_PREFIX = "notification_";

    /**
     * This literal equals what notificationEvent("setting") returns, so a notification whose id is
     * "setting" yields the same event name as this constant.
     */
    public static final String NOTIFICATION_SETTING = "notification_setting";

    /**
     * Ends in an underscore like the notification prefix, but no method here appends to it, so
     * callers must add their own suffix.
     */
    public static final String PAGER_TAB_SWITCH_PREFIX = "pagerTabSwitch_";

    public static final String TEST = "test";

    /**
     * Values mix camelCase, snake_case and all-caps styles; matching by String.equals is
     * case-sensitive, so each value must be copied exactly as written.
     */
    public static final String PAGE_TODAY = "nativePageToday";
    public static final String PAGE_DETAIL_V2 = "detailV2Page";
    public static final String TAB_SELECTED = "tab_selected";
    public static final String OPEN_DOWNLOAD_MANAGER = "openDownloadManager";
    public static final String APP_USAGE_TIME = "appUsageTime";
    public static final String APP_UNINSTALL = "appUninstall";

    public static final String PAGE_UNINSTALL = "pageUninstall";

    /**
     * The reported string is "upgrade", not "update", and the same holds for UPDATE_ALL_BUTTON and
     * UPDATE_HISTORY below, so searches of reported data need the "upgrade" spelling.
     */
    public static final String UPDATE = "upgrade";
    public static final String DOWNLOADLIST_BUTTON = "downloadListButton";
    public static final String UPDATE_ALL_BUTTON = "upgradeAllButton";
    public static final String FOLD_BUTTON = "foldButton";
    public static final String UPDATE_HISTORY = "upgradeHistory";
    /**
     * Holds "ignoreApps", the same value as IGNOREAPPS further down; both constants report under
     * one name.
     */
    public static final String IGNORE_APPS = "ignoreApps";

    /**
     * Paired with CLOSE_MINI_CARD; the two card kinds get separate names for the same close
     * action.
     */
    public static final String CLOSE_FLOAT_CARD = "closeFloatCard";
    public static final String CLOSE_MINI_CARD = "closeMiniCard";

    public static final String DOWNLOAD_HISTORY = "download_history";
    public static final String UNSUBSCRIBE_BUTTON = "unsubscribeButton";

    /**
     * PAGE_OTA_RECOMMEND and PAGE_PROVISION_RECOMMEND below end their values in "Page", unlike
     * PAGE_TODAY and the other PAGE_ names, which start with "page" or a screen word.
     */
    public static final String PAGE_OPEN_STATE = "pageOpenState";

    //rom update for device completed
    public static final String PAGE_OTA_RECOMMEND = "otaRecommendPage";

    //device provision over
    public static final String PAGE_PROVISION_RECOMMEND = "provisionRecommendPage";

    /**
     * Distinct from PAGE_PROVISION_RECOMMEND; one names the page, this one the click outcome
     * recorded there.
     */
    public static final String PROVISION_CLICK_STATE = "provisionClickState";

    public static final String TRIM_MEMORY = "trimMemory";

    /**
     * The value is kept exactly as written; changing its spelling would split reports into two
     * names.
     */
    public static final String GAME_CATEGORY = "gameCategoty";

    /**
     * The pause, resume and cancel trio exists for both mini and float cards with matching
     * suffixes, six names in all.
     */
    public static final String MINI_CARD_PAUSE = "miniCardPause";
    public static final String MINI_CARD_RESUME = "miniCardResume";
    public static final String MINI_CARD_CANCEL = "miniCardCancel";
    public static final String FLOAT_CARD_PAUSE = "floatCardPause";
    public static final String FLOAT_CARD_RESUME = "floatCardResume";
    public static final String FLOAT_CARD_CANCEL = "floatCardCancel";

    /**
     * Snake_case like the report_ family, but without that prefix, so a filter on "report_" misses
     * it.
     */
    public static final String LOAD_PATCHER_SO_FAILED = "load_patcher_so_failed";

    /**
     * The only value that repeats its constant name in upper case; PAGE_NOSPACE further down is a
     * separate camelCase name.
     */
    public static final String SPACE_NOT_ENOUGH = "SPACE_NOT_ENOUGH";

    public static final String AUTO_LOGIN_SETTING = "autoLoginSetting";
    /**
     * Duplicate of IGNORE_APPS; either constant yields "ignoreApps".
     */
    public static final String IGNOREAPPS = "ignoreApps";
    public static final String AUTO_UPDATE_SETTING = "autoUpdateSetting";

    public static final String SHOW_CHECKIN = "showCheckin";
    public static final String CHECKIN_NOT_READY = "checkinNotReady";
    public static final String PROXY_REQUEST = "proxyRequest";
    public static final String SPLASH_REQUEST = "splashRequest";

    /**
     * Belongs to the "report_" group continued by the block below CONTINUE_BTN's neighbours and by
     * REPORT_LIMIT_SPEED onward; REPORT_MORE_LIST's value ends in "_result", unlike its constant
     * name.
     */
    public static final String REPORT_MKDIR_FAILED = "report_mkdir_failed";

    public static final String SELF_UPDATE_DIALOG = "selfUpdateDialog";

    public static final String CUSTOM_APP_CHOOSER = "customAppChooser";
    public static final String APP_CHOOSER = "app_chooser";
    public static final String APP_AUTO_DOWNLOAD = "autoDownloadManager";
    public static final String APP_DOWNLOAD_SERVICE = "appDownloadService";
    public static final String APP_ARRANGE_SERVICE = "appArrangeService";
    public static final String ALIAS_UPDATE_EVENT = "aliasUpdateEvent";
    public static final String LAUNCH_OR_DETAIL = "launchOrDetail";
    public static final String HOME_USER_GUIDE = "home_user_guide";
    public static final String SEARCH_CAROUSELBAR = "searchCarouselBar";
    public static final String SEARCH_SUGGEST = "searchSuggest";

    public static final String SELF_UPDATE_INSTALL_DIALOG = "selfUpdateInstallDialog";

    public static final String COMMENT_PUSH = "commentPush";
    public static final String MARKET_CALLBACK = "marketCallback";
    public static final String OPEN_MINE_MSG = "openMineMsg";
    public static final String OPEN_MINE_SETTING = "openMineSetting";
    public static final String PUSH_MANAGER = "pushManager";

    //to report the resource relative data of WebRes
    public static final String WEBRES_UPDATE = "webResUpdate";
    /**
     * The constant names use "CALENDER", but CALENDER_PERMISSION_DIALOG and
     * FROM_CALENDER_FOR_SUBSCRIBE_GAME report values spelled "calendar", while this one reports
     * "Calender".
     */
    public static final String ADD_CALENDER_EVENT = "addCalenderEvent";
    public static final String CALENDER_PERMISSION_DIALOG = "calendarPermissionDialog";
    public static final String NETWORK_ERROR_DIALOG = "networkErrorDialog";

    public static final String VOICE_SEARCH_BUTTON = "voiceSearchButton";

    public static final String REPORT_CONTENT_LENGTH_ERROR = "report_content_length_error";
    public static final String REPORT_MD5_RESULT = "report_md5_result";
    public static final String REPORT_VERIFY_FAIL = "report_verify_fail";
    public static final String REPORT_DETAIL_SHOW_SPEND_TIME = "report_detail_show_spend_time";
    public static final String REPORT_DOWNLOAD_PERFORM_RESULT = "report_download_perform_result";

    // start app for other application
    public static final String CONTINUE_BTN = "continue_btn";
    /**
     * Paired with CONTINUE_BTN as the two choices covered by the comment above.
     */
    public static final String CANCEL_BTN = "cancel_btn";

    public static final String MINE_GARBAGE_CLEAR = "mineGarbageClear";
    public static final String MINE_RESERVATION_CLICK = "mineReservationClick";
    public static final String MINE_AVATAR_CLICK = "mineAvatarClick";
    public static final String MINE_NICKNAME_CLICK = "mineNicknameClick";
    public static final String MINE_FAVORITES_CLICK = "mineFavoritesClick";
    public static final String MINE_INSTALL_HISTORY_CLICK = "mineInstallHistoryClick";
    public static final String MINE_UPDATE = "mineUpdate";

    public static final String THIRD_PARTY_WEBVIEW_TIME = "thirdPartyWebViewTime";

    public static final String MINI_CARD_ADS = "miniCardAds";

    public static final String REPORT_LIMIT_SPEED = "report_limit_speed";
    public static final String REPORT_NETWORK_STATE = "report_network_state";
    public static final String REPORT_SUPER_DOWNLOAD = "report_super_download";
    public static final String REPORT_MORE_LIST = "report_more_list_result";
    public static final String REPORT_PATCH_RESULT = "report_patch_result";
    public static final String REPORT_OKHTTP_RESULT = "report_okhttp_result";
    public static final String REPORT_MILINK_RESULT = "report_milink_result";

    public static final String MINE_PHONE_CLEAR_INSTALL = "minePhoneClearInstall";
    public static final String MINE_PHONE_CLEAR = "minePhoneClear";
    public static final String MINE_ONE_CLICK_UPDATE = "mineOneClickUpdate";
    public static final String MINE_UNUSED_APPS = "mineUnusedApps";
    public static final String MINE_SYSTEM_APP_MANAGER = "mineSystemAppManager";

    public static final String DIALOG_UNSUBSCRIBE_CONFIRM = "dialogUnsubscribeConfirm";

    /**
     * Starts with an upper-case letter, unlike the camelCase values around it.
     */
    public static final String USERAGREEMENT_JUMP = "UserAgreementJump";
    public static final String SEARCH_ENTRY = "searchEntry";
    public static final String SETTING_PAGE = "settingPage";
    public static final String PRIVACY_PAGE = "privacyPage";

    /**
     * SETTINGS_RECOMMEND_ITEM's value begins with this value, so any prefix match on
     * "settings_recommend" also catches the item event.
     */
    public static final String SETTINGS_RECOMMEND = "settings_recommend";
    public static final String SETTINGS_PERMISSION = "settings_permission";
    public static final String SETTINGS_PRIVACY_SETTINGS = "settings_privacy_settings";

    public static final String SETTINGS_RECOMMEND_ITEM = "settings_recommend_item";

    public static final String SETTINGS_PERMISSION_SETTINGS = "settings_permission_settings";

    public static final String SETTINGS_SYSTEM_PERMISSION_SETTINGS = "settings_system_permission_settings";

    public static final String SETTINGS_GET_INSTALLED_APP_PERMISSION_SETTINGS = "settings_get_installed_app_permission_settings";

    public static final String SECOND_FLOOR = "secondFloor";
    public static final String PRELOAD_SHOW_DETAIL = "preloadShowDetail";
    public static final String SHOW_INSTALLED_NOTIFICATION = "showInstalledNotification";

    public static final String DOWNLOAD_COMPLETE_INSTALL = "downloadCompleteInstall";
    public static final String CLICK_INSTALLED_NOTIFICATION = "clickInstalledNotification";

    /**
     * All six values share the "downloadButton" prefix and differ only in the suffix (Launch, Get,
     * Resume, Pause, Retry, Update).
     */
    public static final String DOWNLOAD_BUTTON_LAUNCH = "downloadButtonLaunch";
    public static final String DOWNLOAD_BUTTON_GET = "downloadButtonGet";
    public static final String DOWNLOAD_BUTTON_RESUME = "downloadButtonResume";
    public static final String DOWNLOAD_BUTTON_PAUSE = "downloadButtonPause";
    public static final String DOWNLOAD_BUTTON_RETRY = "downloadButtonRetry";
    public static final String DOWNLOAD_BUTTON_UPDATE = "downloadButtonUpdate";

    /**
     * Starts with an upper-case letter, unlike DOWNLOAD_HISTORY, which reports "download_history".
     */
    public static final String DOWNLOAD_HISTORY_RV = "DownloadHistoryRv";

    public static final String ELDER_CONTROL_ACTION = "elderControlAction";

    public static final String PAGE_NOSPACE = "pageNoSpace";

    public static final String PUSH_APP_MESSAGE_PROCESSOR = "pushAppMessageProcessor";

    public static final String FROM_CALENDER_FOR_SUBSCRIBE_GAME = "fromCalendarForSubscribeGame";

    public static final String DETAIL_REQUEST_REDIRECT = "detailRedirected";

    public static final String FEEDBACK_PRE_NETWORK = "feedbackPreNetwork";

    public static final String FEEDBACK_DIAGNOSE = "feedbackDiagnose";
    public static final String FEEDBACK_CHOOSE_ISSUE = "feedbackChooseIssue";

    public static final String OPEN_DETAILS = "openDetails";
    public static final String BUBBLE = "bubble";
    /**
     * "miniCard" is also the start of MINI_CARD_PAUSE, MINI_CARD_RESUME, MINI_CARD_CANCEL and
     * MINI_CARD_ADS, so a prefix filter on it groups them together.
     */
    public static final String MINI_CARD = "miniCard";

    /**
     * Marked deprecated, so javac warns at each use; the value is unchanged and existing
     * references still compile.
     */
    @Deprecated
    public static final String DETAIL_CARD = "detailCard";
    public static final String INDIA_HOLI_APP_ICON = "indiaHoliAppIcon";

    /**
     * Deprecated like DETAIL_CARD; FLOAT_CARD_PAUSE and the other float-card names remain in
     * normal use.
     */
    @Deprecated
    public static final String FLOAT_CARD = "floatCard";

    /**
     * Builds a name by plain string concatenation, e.g. "42" gives "notification_42"; a null id
     * gives "notification_null", because Java concatenation writes null as that text.
     */
    public static String notificationEvent(String notificationId) {
        return PREFIX_NOTIFICATION + notificationId;
    }

}
