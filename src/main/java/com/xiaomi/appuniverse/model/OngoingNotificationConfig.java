/*
 * Cloud configuration for the ongoing notification: its click URL and search text, and a hot
 * area's click URL, text and icon. When a Config object is present, each getter returns its field
 * as it is, which may be null. When there is none, the getter returns a built-in default, or null
 * for the icon. get reads CloudConfig on every call and may return null.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ExpireableObject;

public class OngoingNotificationConfig extends CloudConfigItem<OngoingNotificationConfig.Config> {

    /**
     * Android intent: URI opened when the notification is tapped, if no cloud value exists.
     */
    private static final String DEFAULT_NOTIFICATION_CLICK_URL =
            "intent:mimarket://home?ref=OngoingNotification#Intent;" +
                    "S.enter_homepage_way=MiAppStore;end";
    /**
     * Intent URI used as the hot area's action when no cloud config exists.
     */
    private static final String DEFAULT_CONFIG_AREA_CLICK_URL =
            "intent:#Intent;" +
                    "action=com.miui.cleanmaster.InstallAndLunchCleanMaster;" +
                    "S.cleanMasterAction=miui.intent.action.GARBAGE_CLEANUP;" +
                    "B.force_clean=true;" +
                    "S.enter_homepage_way=MiAppStore;end";
    /**
     * Both texts are resolved from resources once, when the class is initialized.
     */
    private static final String DEFAULT_SEARCH_TEXT = AppGlobals.getString(R.string.ongoing_notification_search_text);
    private static final String DEFAULT_CONFIG_AREA_TEXT = AppGlobals.getString(R.string.ongoing_notification_master_clean);

    /**
     * One-hour cache of the cloud config, which falls back to an empty instance when CloudConfig
     * has none.
     */
    private static ExpireableObject<OngoingNotificationConfig> sInstance = new ExpireableObject<OngoingNotificationConfig>(3600000L) {
        @Override
        public OngoingNotificationConfig newObject() {
            OngoingNotificationConfig ongoingNotificationConfig = CloudConfig.get().getOngoingNotificationConfig();
            return ongoingNotificationConfig == null ? new OngoingNotificationConfig() : ongoingNotificationConfig;
        }
    };

    /**
     * Reads CloudConfig directly, so the result can be null, unlike the empty-instance fallback in
     * sInstance.
     */
    public static OngoingNotificationConfig get() {
        return CloudConfig.get().getOngoingNotificationConfig();
    }

    public class Config {
        @SerializedName("notificationClickUrl")
        public String notificationClickUrl;
        @SerializedName("searchText")
        public String searchText;
        @SerializedName("hotAreaClickUrl")
        public String hotAreaClickUrl;
        @SerializedName("hotAreaText")
        public String hotAreaText;
        @SerializedName("hotAreaIcon")
        public String hotAreaIcon;
    }

    public String getSearchText() {
        // Falls back to the default only when the whole Config is absent, not when searchText
        // alone is missing from it.
        return getConfigs() != null ? getConfigs().searchText : DEFAULT_SEARCH_TEXT;
    }

    public String getNotificationClickUrl() {
        return getConfigs() != null ? getConfigs().notificationClickUrl : DEFAULT_NOTIFICATION_CLICK_URL;
    }

    public String getHotareaClickUrl() {
        return getConfigs() != null ? getConfigs().hotAreaClickUrl : DEFAULT_CONFIG_AREA_CLICK_URL;
    }

    public String getHotareaText() {
        return getConfigs() != null ? getConfigs().hotAreaText : DEFAULT_CONFIG_AREA_TEXT;
    }

    public String getHotareaIcon() {
        // There is no built-in icon, so without a cloud config the result is null.
        return getConfigs() != null ? getConfigs().hotAreaIcon : null;
    }
}
