/*
 * Defines, as top-level constants, the preference keys, default values, item names and page
 * references for the settings screens. FunctionSettingsFragment passes keys such as
 * PREF_KEY_NEED_WELFARE and PREF_KEY_CLOUD_GAME_ICON to findPreference. Each key's value must
 * therefore equal the key on the matching preference in the XML resource, or the lookup returns
 * null and that row gets no listener. The file holds no state, and every member is a compile-time
 * constant inlined where it is used.
 */
package com.xiaomi.appuniverse.business_ui.settings

/**
 * Lookups use only the string value, not the constant's name. Renaming a constant changes nothing
 * at run time, but changing its value breaks the match with the XML key.
 */
const val PREF_KEY_USER_MODE = "pref_key_user_mode"
const val PREF_KEY_DEBUG_OPTIONS = "pref_key_debug_options"
const val PREF_KEY_FUNCTION_SETTING = "pref_key_function_setting"
const val PREF_KEY_RESET_USER_SERVICE = "pref_key_reset_user_service"
const val PREF_KEY_HOST = "pref_key_host"
const val PREF_KEY_HOST_HISTORY = "pref_key_host_history"
const val PREF_KEY_HOST_HISTORY_LOCAL = "pref_key_host_history_local"
const val PREF_KEY_RECOMMEND = "pref_key_recommend"
const val PREF_KEY_REGION = "pref_key_region"
const val PREF_KEY_SILENT_INSTALL = "pref_key_silent_install"
const val PREF_KEY_NEED_WELFARE = "pref_key_need_welfare"
const val PREF_KEY_LIMIT_SPEED = "pref_key_limit_speed"
const val PREF_KEY_PERSONALIZED_RECOMMEND = "pref_key_personalized_recommend"
const val PREF_KEY_PRIVACY = "pref_key_privacy"
const val PREF_KEY_FEEDBACK = "pref_key_feedback"
const val PREF_KEY_ABOUT = "pref_key_about"
const val PREF_KEY_CHECK_UPDATE = "pref_key_check_update"
const val PREF_KEY_DELETE_PACKAGE = "pref_key_delete_package"
const val PREF_KEY_CLEAR_UPDATE_RECORD = "pref_key_clear_update_record"
const val PREF_KEY_CLEAR_CACHE = "pref_key_clear_cache"
const val PREF_KEY_GET_INSTALLED_APP = "pref_key_get_installed_app"
const val PREF_KEY_AUTO_UPDATE_VIA_WIFI = "pref_key_auto_update_via_wifi"
const val PREF_KEY_PRE_DOWNLOAD_GAME_OBB = "pref_key_pre_download_game_obb"
const val PREF_KEY_LOGOUT = "pref_key_logout"
const val PREF_KEY_WRITE_STORAGE = "pref_key_write_storage"
const val PREF_KEY_WRITE_CALENDAR = "pref_key_write_calendar"
const val PREF_KEY_PERMISSION_SETTING = "pref_key_permission_setting"
/**
 * The value ends in staging_mode, not use_staging as the constant's name reads, so anything
 * matching on the raw key must use this value.
 */
const val PREF_KEY_USE_STAGING = "pref_key_staging_mode"
const val PREF_KEY_DATA_LIMIT = "pref_key_data_limit"
const val PREF_KEY_CONTROL = "pref_key_control"
const val PREF_KEY_DUAL_WLAN = "pref_key_dual_wlan"
const val PREF_KEY_DEBUG_WEB_RES = "pref_key_debug_web_res"
const val PREF_KEY_SKIP_WEBVIEW_HOST_CHECK = "pref_key_skip_webview_host_check"
/**
 * This key and the next have no pref_key_ prefix, unlike the keys above, so a search for that
 * prefix misses them.
 */
const val PREF_KEY_LAST_SESSION = "last_session"
const val ONGOING_NOTIFICATION_SWITCH = "switch"
const val PREF_KEY_GET_INSTALLED_APP_INNER = "pref_key_get_installed_app_inner"
/**
 * SWITCH_STATUS_ON and SWITCH_STATUS_OFF hold the same strings as VALUE_SWITCH_STATUS_ON and
 * VALUE_SWITCH_STATUS_OFF below. Comparing against either pair gives the same result, but only
 * while both pairs are kept identical.
 */
const val SWITCH_STATUS_ON = "on"
const val SWITCH_STATUS_OFF = "off"
/**
 * Holds the same string as ONE_TRACK_SWITCH_STATUS at the end of this file.
 */
const val KEY_SWITCH_STATUS = "switch_status"
const val ITEM_NAME_WLAN_ACCELERATE = "wlan_accelerate"

/**
 * 更新推荐应用程序
 */
const val PREF_KEY_UPDATE_APP_RELATED_RECOMMEND = "pref_key_update_app_related_recommend"
const val PREF_KEY_ONGOING_NOTIFICATION_HAS_OPERATED_SWITCH =
    "pref_key_ongoing_notification_has_operated_switch"
const val PREF_KEY_UPDATE_SUB_SCRIPT_SETTINGS = "pref_key_update_sub_script_settings"

/**
 * 进行通知设置
 */
const val PREF_KEY_NOTIFICATION_SETTINGS = "pref_key_notification_settings"

/**
 * 更新通知
 */
const val PREF_KEY_UPDATE_NOTIFICATION = "pref_key_update_notification"

/**
 * 隐私设置
 */
const val PREF_KEY_PRIVACY_SETTING = "pref_key_privacy_setting"

/**
 * 限速保护关闭对话框
 */
const val ITEM_NAME_SPEED_LIMIT_PROTECT_CLOSE_DIALOG =
    "speed_limit_protect_close_dialog"

/**
 * 限速保护开启开关项
 */
const val ITEM_NAME_SPEED_LIMIT_PROTECT_SWITCH = "speed_limit_protect_switch"

/**
 * 限速保护关闭对话框的确认按钮
 */
const val ITEM_NAME_SPEED_LIMIT_PROTECT_CLOSE_DIALOG_CONFIRM =
    "speed_limit_protect_close_dialog_confirm_btn"

/**
 * 限速保护关闭对话框的取消按钮
 */
const val ITEM_NAME_SPEED_LIMIT_PROTECT_CLOSE_DIALOG_CANCEL =
    "speed_limit_protect_close_dialog_cancel_btn"

/**
 * 自动为云游戏添加图标
 */
const val PREF_KEY_CLOUD_GAME_ICON = "pref_key_cloud_game_icon"

/**
 * 回撤同意隐私政策
 */
const val PREF_KEY_PRIVACY_RESET = "pref_key_privacy_reset"

/**
 * 隐私摘要
 */
const val PREF_KEY_PRIVACY_SUMMARY = "pref_key_privacy_summary"

/**
 * 个人信息共享
 */
const val PREF_KEY_PRIVACY_SHARE = "pref_key_privacy_share"

/**
 * 个人信息第三方共享清单
 */
const val PREF_KEY_THIRD_PARTY_INFO_SHARE = "pref_key_third_party_info_share"

/**
 * 个人信息收集与使用清单
 */
const val PREF_KEY_PERSONAL_INFO_CHECKLIST = "pref_key_personal_info_checklist"

const val PREF_KEY_NEED_OPEN_RECOMMEND = "pref_key_need_open_recommend"

/**
 * Like the two keys noted above, this key has no pref_key_ prefix.
 */
const val GENERATE_DESKTOP_SHORTCUTS_AUTO_SWITCH = "generate_desktop_shortcuts_auto_switch"

//Pref Default
const val PREF_DEFAULT_USE_STAGING = "0"
/**
 * Every default from here down is a Boolean, but PREF_DEFAULT_USE_STAGING above is the String "0".
 * It therefore cannot be passed where a Boolean default is expected.
 */
const val PREF_DEFAULT_RECEIVE_PUSH_MESSAGE = true
const val PREF_DEFAULT_NEED_WELFARE = true
const val PREF_DEFAULT_LIMIT_SPEED = true
const val PREF_DEFAULT_PERSONALIZED_RECOMMEND = true
/**
 * This default and PREF_DEFAULT_NEED_SHOW_RECOMMEND_FLOAT and
 * PREF_DEFAULT_AUTO_ADD_CLOUD_GAME_ICON are the only false ones; all other Boolean defaults here
 * are true.
 */
const val PREF_DEFAULT_ONGOING_NOTIFICATION = false
const val PREF_DEFAULT_UPDATE_APP_RELATED_RECOMMEND = true
const val PREF_DEFAULT_UPDATE_SUB_SCRIPT = true
const val PREF_DEFAULT_UPDATE_NOTIFICATION = true
const val PREF_DEFAULT_DELETE_PACKAGE = true
const val PREF_DEFAULT_SILENT_INSTALL = true
const val PREF_DEFAULT_CAN_GET_INSTALLED_APP = true
const val PREF_DEFAULT_NEED_SHOW_RECOMMEND_FLOAT = false
const val PREF_DEFAULT_AUTO_ADD_CLOUD_GAME_ICON = false

/**
 * 开关值-开启
 */
const val VALUE_SWITCH_STATUS_ON = "on"

/**
 * 开关值-关闭
 */
const val VALUE_SWITCH_STATUS_OFF = "off"

//DialogId
const val DIALOG_PRIVACY_AGREEMENT_RECALL = "privacy_agreement_recall"

//itemName
const val ITEM_CUSTOM_HOTLINE = "客服热线"
/**
 * These item names are Chinese display text rather than ASCII identifiers, so rewording one
 * changes the value wherever the constant is sent or compared.
 */
const val ITEM_THIRD_PARTY_INFO_SHARE = "个人信息第三方共享清单"
const val ITEM_PERSONAL_INFO_CHECKLIST = "个人信息收集与使用清单"
const val ITEM_PRIVACY_RESET = "回撤同意隐私政策"
const val ITEM_PRIVACY_SUMMARY = "隐私政策摘要"
const val ITEM_PRIVACY_SETTING = "隐私设置"
const val ITEM_ABOUT = "关于"
const val ITEM_CHECK_UPDATE = "检查更新"

/**
 * The REF_ values name pages rather than individual preference rows, as their trailing comments
 * state.
 */
const val REF_MINE_SETTING = "mine_setting" //"我的设置"页面

const val REF_PRIVACY_MANAGE = "privacy_manage" //"隐私管理中心"页面

const val ITEM_ONGOING_NOTIFICATION_SWITCH = "ongoing_notification_switch" //置顶推荐浮窗开关项的名称

const val REF_ABOUT_APP = "about_app" //关于应用

const val ONE_TRACK_SWITCH_STATUS = "switch_status"
