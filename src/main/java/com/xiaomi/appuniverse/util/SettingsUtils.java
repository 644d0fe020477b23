package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.ui.debug.DebugActivity;

/**
 * The user's settings, as the settings screens store them in the default preferences. Each getter
 * falls back to the default the settings screen shows for an untouched switch.
 */
public class SettingsUtils {
    private static final String KEY_AUTO_UPDATE_VIA_WIFI = "pref_key_auto_update_via_wifi";
    private static final String KEY_AUTO_DOWNLOAD_VIA_WIFI = "pref_key_auto_download_via_wifi";
    private static final String KEY_UPDATE_NOTIFICATION = "pref_key_update_notification";
    private static final String KEY_RECEIVE_PUSH_NOTIFICATION = "pref_key_receive_push_notification";
    private static final String KEY_COMMENT_REPLY = "pref_key_comment_reply";
    private static final String KEY_COMMENT_LIKE = "pref_key_comment_like";
    private static final String KEY_PERSONALIZED_RECOMMEND = "pref_key_personalized_recommend";
    private static final String KEY_UPDATE_APP_RELATED_RECOMMEND = "pref_key_update_app_related_recommend";
    private static final String KEY_DELETE_PACKAGE = "pref_key_delete_package";
    private static final String KEY_SILENT_INSTALL = "pref_key_silent_install";
    private static final String KEY_LIMIT_SPEED = "pref_key_limit_speed";
    private static final String KEY_NEED_WELFARE = "pref_key_need_welfare";
    private static final String KEY_CLOUD_GAME_ICON = "pref_key_cloud_game_icon";
    private static final String KEY_CLICK_CLOUD_GAME_ICON_ITEM = "pref_key_click_setting_auto_add_cloud_game_icon";
    private static final String KEY_AUTO_UPDATE_MARKET = "pref_key_auto_update_market";
    private static final String KEY_ONGOING_NOTIFICATION = "pref_key_ongoing_notification";
    private static final String KEY_ONGOING_NOTIFICATION_HAS_OPERATED_SWITCH = "pref_key_ongoing_notification_has_operated_switch";
    private static final String KEY_GET_INSTALLED_APP = "pref_key_get_installed_app";
    private static final String KEY_NEED_OPEN_RECOMMEND = "pref_key_need_open_recommend";
    private static final String KEY_GUIDE_CLOSE_BUTTON = "pref_key_update_guide_close_button";
    private static final String KEY_SHOW_UPDATE_STATUS = "pref_key_show_update_status";
    private static final String KEY_UPDATE_NOTIFICATION_STATUS = "pref_key_update_notification_status";
    private static final String KEY_SETTING_NOTIFICATION_STATUS = "setting_notification_status";
    private static final String KEY_REGION = "pref_key_region";
    private static final String KEY_HOST = "pref_key_host";
    private static final String KEY_STAGING_MODE = "pref_key_staging_mode";
    private static final String KEY_DEBUG_CHECK = "should_check_debug";

    public static boolean shouldAutoUpdateViaWifi() {
        return PrefUtils.getBoolean(KEY_AUTO_UPDATE_VIA_WIFI, true);
    }

    public static void setAutoUpdateViaWifi(boolean enabled) {
        PrefUtils.setBoolean(KEY_AUTO_UPDATE_VIA_WIFI, enabled);
    }

    public static boolean shouldAutoDownloadViaWifi() {
        return PrefUtils.getBoolean(KEY_AUTO_DOWNLOAD_VIA_WIFI, true);
    }

    public static boolean shouldNotifyUpdate() {
        return PrefUtils.getBoolean(KEY_UPDATE_NOTIFICATION, true);
    }

    public static void setNeedNotifyUpdate(boolean notify) {
        PrefUtils.setBoolean(KEY_UPDATE_NOTIFICATION, notify);
    }

    /**
     * Comment pushes come only while push notifications as a whole are on.
     */
    public static boolean isCommentReplyPushEnabled() {
        return PrefUtils.getBoolean(KEY_RECEIVE_PUSH_NOTIFICATION, true) && PrefUtils.getBoolean(KEY_COMMENT_REPLY, true);
    }

    public static boolean isCommentLikePushEnabled() {
        return PrefUtils.getBoolean(KEY_RECEIVE_PUSH_NOTIFICATION, true) && PrefUtils.getBoolean(KEY_COMMENT_LIKE, true);
    }

    public static boolean shouldShowPersonalizedRecommend() {
        return PrefUtils.getBoolean(KEY_PERSONALIZED_RECOMMEND, true);
    }

    public static boolean shouldShowUpdateAppRelatedRecommend() {
        return PrefUtils.getBoolean(KEY_UPDATE_APP_RELATED_RECOMMEND, true);
    }

    public static void setShowUpdateAppRelatedRecommend(boolean show) {
        PrefUtils.setBoolean(KEY_UPDATE_APP_RELATED_RECOMMEND, show);
    }

    public static boolean shouldDeleteInstalledPackage() {
        return PrefUtils.getBoolean(KEY_DELETE_PACKAGE, true);
    }

    public static boolean shouldSilentInstall() {
        return PrefUtils.getBoolean(KEY_SILENT_INSTALL, true);
    }

    public static void setSilentInstall(boolean silent) {
        PrefUtils.setBoolean(KEY_SILENT_INSTALL, silent);
    }

    public static boolean shouldLimitSpeed() {
        return PrefUtils.getBoolean(KEY_LIMIT_SPEED, true);
    }

    /**
     * The welfare (benefit activity) switch is stored as "show", so blocking is its negation.
     */
    public static boolean needBlockWelfare() {
        return !PrefUtils.getBoolean(KEY_NEED_WELFARE, true);
    }

    public static void setNeedBlockWelfare(boolean block) {
        PrefUtils.setBoolean(KEY_NEED_WELFARE, !block);
    }

    public static boolean needAutoAddCloudGameIcon() {
        return PrefUtils.getBoolean(KEY_CLOUD_GAME_ICON, true);
    }

    /**
     * The server's default for adding cloud game icons, which applies until the user has touched
     * the switch.
     */
    public static boolean needAutoAddCloudGameIconForCloud() {
        return ExperimentManager.needAutoAddCloudGameIcon();
    }

    public static boolean isAutoAddCloudGameIconItemClicked() {
        return PrefUtils.getBoolean(KEY_CLICK_CLOUD_GAME_ICON_ITEM, false);
    }

    public static boolean autoUpdateMarket() {
        return PrefUtils.getBoolean(KEY_AUTO_UPDATE_MARKET, true);
    }

    public static boolean shouldShowOngoingNotification() {
        return PrefUtils.getBoolean(KEY_ONGOING_NOTIFICATION, false);
    }

    /**
     * The user's own choice; see updateShowOngoingNotification for the one the app makes.
     */
    public static void setShowOngoingNotification(boolean show) {
        PrefUtils.setBoolean(KEY_ONGOING_NOTIFICATION, show);
    }

    /**
     * Turns the notification on or off for the user by the server's rule, without counting as the
     * user's operation of the switch.
     */
    public static void updateShowOngoingNotification(boolean show) {
        PrefUtils.setBoolean(KEY_ONGOING_NOTIFICATION, show);
    }

    public static boolean hasOperatedOngoingNotificationSwitch() {
        return PrefUtils.getBoolean(KEY_ONGOING_NOTIFICATION_HAS_OPERATED_SWITCH, false);
    }

    public static void setHasOperatedOngoingNotificationSwitch() {
        PrefUtils.setBoolean(KEY_ONGOING_NOTIFICATION_HAS_OPERATED_SWITCH, true);
    }

    public static boolean getCanGetInstalledApp() {
        return PrefUtils.getBoolean(KEY_GET_INSTALLED_APP, true);
    }

    public static void setCanGetInstalledApp(boolean can) {
        PrefUtils.setBoolean(KEY_GET_INSTALLED_APP, can);
    }

    public static boolean needShowOpenRecommendFloat() {
        return PrefUtils.getBoolean(KEY_NEED_OPEN_RECOMMEND, true);
    }

    public static void setNeedShowOpenRecommendFloat(boolean show) {
        PrefUtils.setBoolean(KEY_NEED_OPEN_RECOMMEND, show);
    }

    /**
     * Whether the user closed the notification guide on the update page.
     */
    public static boolean getGuideCloseButtonValue() {
        return PrefUtils.getBoolean(KEY_GUIDE_CLOSE_BUTTON, false);
    }

    public static void setGuideCloseButtonValue(boolean closed) {
        PrefUtils.setBoolean(KEY_GUIDE_CLOSE_BUTTON, closed);
    }

    public static boolean getIsShowUpdateStatus() {
        return PrefUtils.getBoolean(KEY_SHOW_UPDATE_STATUS, false);
    }

    public static void setIsShowUpdateStatus(boolean show) {
        PrefUtils.setBoolean(KEY_SHOW_UPDATE_STATUS, show);
    }

    /**
     * False once the update page's notification guide has run while update notices were off;
     * true again after the user turns update notices off in the settings.
     */
    public static boolean getUpdateNotificationStatus() {
        return PrefUtils.getBoolean(KEY_UPDATE_NOTIFICATION_STATUS, true);
    }

    /**
     * False once the update page's notification guide has run while the system blocked the app's
     * notifications.
     */
    public static boolean getSettingNotificationStatus() {
        return PrefUtils.getBoolean(KEY_SETTING_NOTIFICATION_STATUS, true);
    }

    /**
     * Writes a switch restored from the cloud backup of the settings.
     */
    public static void updatePreference(String key, boolean value) {
        PrefUtils.setBoolean(key, value);
    }

    /**
     * The region picked on the debug settings screen; "" means the device's own.
     */
    public static String getRegion() {
        return PrefUtils.getString(KEY_REGION, "");
    }

    /**
     * The server host typed on the debug settings screen, or defaultHost when none is.
     */
    public static String getHost(String defaultHost) {
        return PrefUtils.getString(KEY_HOST, defaultHost);
    }

    /**
     * 0 online, 1 staging, 2 devStaging, 3 preview; anything unreadable counts as 0.
     */
    public static int getStagingMode() {
        try {
            return Integer.parseInt(PrefUtils.getString(KEY_STAGING_MODE, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean useStageing() {
        return getStagingMode() != 0;
    }

    /**
     * Makes the next start look for the debug marker (see MmkvManager).
     */
    public static void enableDebugCheck() {
        PrefUtils.setBoolean(KEY_DEBUG_CHECK, true);
    }

    public static boolean debugCheckEnable() {
        return PrefUtils.getBoolean(KEY_DEBUG_CHECK, false);
    }

    /**
     * The detail page layout the debug screen forces; "default" when it forces none.
     */
    public static String getAppDetailPageType() {
        return DebugActivity.getString(DebugActivity.KEY_APP_DETAIL_PAGE_TYPE, "default");
    }
    /**
     * Offers automatic updates on Wi-Fi, once, to a user who has them off and opened an app's page
     * from another app. Accepting turns the setting on.
     */
    public static class AutoUpgradeDialog {
        private static final String KEY_SHOWN = "pref_key_auto_upgrade_dialog_shown";

        private final Context mContext;
        private final String mPageRef;

        public AutoUpgradeDialog(Context context, String pageRef) {
            mContext = context;
            mPageRef = pageRef;
        }

        public static boolean shouldShowDialog() {
            return !shouldAutoUpdateViaWifi() && !PrefUtils.getBoolean(KEY_SHOWN, false);
        }

        /**
         * Shown only over a running activity; once shown it isn't offered again, whatever the
         * answer.
         */
        public void showDialog() {
            if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
                return;
            }
            PrefUtils.setBoolean(KEY_SHOWN, true);
            Log.i("AutoUpgradeDialog", "offered on " + mPageRef);
            new miuix.appcompat.app.AlertDialog.Builder(mContext)
                    .setTitle(R.string.pref_title_auto_update_via_wifi_checkbox)
                    .setMessage(R.string.pref_summary_auto_update_via_wifi)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> setAutoUpdateViaWifi(true))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
