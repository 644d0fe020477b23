/*
 * Describes the texts for one notification type: a title, body and button, each with an optional
 * singular variant, plus a sid and an app-icon flag. Two registries keyed by type back it. One
 * holds items from the cloud NotificationConfig, and the other holds built-in defaults built from
 * string resources. Both are filled once, in the static initializer, with the defaults first. get
 * prefers the cloud item and falls back to the default. The STUB_ and ESCAPE constants are only
 * declared in this class.
 */
package com.xiaomi.appuniverse.model;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Iterator;
import java.util.Map;

public class NotificationConfigItem {
    public static final int APP_NAME_MAX_COUNT = 4;
    private static final String TAG = "NotificationConfigItem";
    public static final String STUB_APP_NAME = "appName";
    public static final String STUB_APP_COUNT = "appCount";
    public static final String STUB_APP_COUNT_MINUS_1 = "appCountMinus1";
    public static final String STUB_APP_NAME_LIST = "appNameList";
    public static final String STUB_APP_NAME_LIST_LTE3 = "appNameListLte3";
    public static final String STUB_RAND_NUMBER = "randNumber";
    public static final String STUB_DIFF_SIZE = "diffSize";
    public static final String STUB_DIFF_SIZE_PCT = "diffSizePct";
    public static final String STUB_DIFF_SAVE = "diffSave";
    public static final String STUB_DIFF_SAVE_PCT = "diffSavePct";
    public static final String STUB_ORIGINAL_SIZE = "originalSize";
    public static final String STUB_APP_CHANGE_LOG = "appChangeLog";
    public static final String TYPE_PENDING_UPDATE = "pendingUpdate";
    public static final String TYPE_PENDING_UPDATE_NO_DIFF = "pendingUpdateNoDiff";
    public static final String TYPE_OUTSTANDING_UPDATE = "outstandingUpdate";
    public static final String TYPE_UPDATE_COMPLETE = "updateComplete";
    public static final String TYPE_AUTO_INSTALL_APPOINT_GAME_COMPLETE = "autoInstallAppointGameComplete";
    /**
     * The field selectors accepted by getField; any other value makes it throw.
     */
    public static final int FIELD_TITLE = 1;
    public static final int FIELD_BODY = 2;
    public static final int FIELD_BUTTON = 3;
    public static final String ESCAPE = "%";
    public static final String SID_DEFAULT = "default";
    /**
     * Cloud items by type. They are written only by loadData and read by get.
     */
    private static final Map<String, NotificationConfigItem> sConfigMap = CollectionUtils.newConconrrentHashMap();
    /**
     * Built-in items by type. They are written only during class initialization and only read
     * afterwards.
     */
    private static final Map<String, NotificationConfigItem> sDefaultMap = CollectionUtils.newHashMap();

    static {
        // Building the defaults reads string resources through AppGlobals on first use of this
        // class, so the app context must be available by then.
        setDefaultConfig();
        // Cloud items are loaded only here, so in this class they reflect the cloud config as it
        // was when the class was first used.
        loadData();
    }

    @SerializedName("type")
    private String type;
    @SerializedName("titleV2")
    private String title;
    @SerializedName("body")
    private String body;
    @SerializedName("button")
    private String button;
    @SerializedName("bodyInSingularFormV2")
    private String bodySingular;
    @SerializedName("titleInSingularFormV2")
    private String titleSingular;
    @SerializedName("buttonSingular")
    private String buttonSingular;
    @SerializedName("useAppIcon")
    private boolean useAppIcon;

    /**
     * Not part of the JSON; it is filled in from the enclosing config in loadData, or set to
     * "default" for built-ins.
     */
    private String sid;

    private static String getString(int id) {
        return AppGlobals.getContext().getString(id);
    }

    /**
     * With no cloud config or no item list, sConfigMap stays empty and every get falls back to the
     * defaults.
     */
    private static void loadData() {
        NotificationConfig notificationConfig = NotificationConfig.get();
        if (notificationConfig == null || notificationConfig.getConfigs() == null) {
            return;
        }
        // Items are gathered into a local map and added in one putAll. If two items share a type,
        // the later one wins.
        Map<String, NotificationConfigItem> configMap = CollectionUtils.newHashMap();
        Iterator it = notificationConfig.getConfigs().iterator();
        while (it.hasNext()) {
            NotificationConfigItem item = (NotificationConfigItem) it.next();
            // Each cloud item is tagged with its config's sid, so callers can tell which config
            // the text came from.
            item.sid = notificationConfig.getSid();
            configMap.put(item.type, item);
        }
        sConfigMap.putAll(configMap);
    }

    public static NotificationConfigItem get(String key) {
        NotificationConfigItem item;
        synchronized (sConfigMap) {
            item = sConfigMap.get(key);
        }
        // This also warns when no default exists, in which case null is returned.
        if (item == null) {
            item = sDefaultMap.get(key);
            Log.w(TAG, "use backup notification config for " + key);
        }
        return item;
    }

    /**
     * Skips the cloud items entirely and returns only the built-in text, or null for an unknown
     * type.
     */
    public static NotificationConfigItem getDefault(String key) {
        return sDefaultMap.get(key);
    }

    /**
     * Five defaults are built. The no-diff and outstanding types share the same resources. The two
     * completion types set no button, and the game-install type leaves useAppIcon false.
     */
    private static void setDefaultConfig() {
        NotificationConfigItem defaultPendingUpdateConfig = new NotificationConfigItem();
        defaultPendingUpdateConfig.type = TYPE_PENDING_UPDATE;
        defaultPendingUpdateConfig.sid = SID_DEFAULT;
        defaultPendingUpdateConfig.title = getString(R.string.notif_title_update);
        defaultPendingUpdateConfig.titleSingular = getString(R.string.notif_title_update_single);
        defaultPendingUpdateConfig.body = getString(R.string.notif_body_update);
        defaultPendingUpdateConfig.button = getString(R.string.notif_button_update_all);
        defaultPendingUpdateConfig.buttonSingular = getString(R.string.btn_update);
        defaultPendingUpdateConfig.useAppIcon = true;
        sDefaultMap.put(defaultPendingUpdateConfig.getType(), defaultPendingUpdateConfig);

        NotificationConfigItem defaultPendingUpdateNoDiffConfig = new NotificationConfigItem();
        defaultPendingUpdateNoDiffConfig.type = TYPE_PENDING_UPDATE_NO_DIFF;
        defaultPendingUpdateNoDiffConfig.sid = SID_DEFAULT;
        defaultPendingUpdateNoDiffConfig.title = getString(R.string.notif_title_update_no_diff);
        defaultPendingUpdateNoDiffConfig.titleSingular = getString(R.string.notif_title_update_no_diff_single);
        defaultPendingUpdateNoDiffConfig.body = getString(R.string.notif_body_update);
        defaultPendingUpdateNoDiffConfig.button = getString(R.string.notif_button_update_all);
        defaultPendingUpdateNoDiffConfig.buttonSingular = getString(R.string.btn_update);
        defaultPendingUpdateNoDiffConfig.useAppIcon = true;
        sDefaultMap.put(defaultPendingUpdateNoDiffConfig.getType(), defaultPendingUpdateNoDiffConfig);

        NotificationConfigItem defaultOutstandingUpdateConfig = new NotificationConfigItem();
        defaultOutstandingUpdateConfig.type = TYPE_OUTSTANDING_UPDATE;
        defaultOutstandingUpdateConfig.sid = SID_DEFAULT;
        defaultOutstandingUpdateConfig.title = getString(R.string.notif_title_update_no_diff);
        defaultOutstandingUpdateConfig.titleSingular = getString(R.string.notif_title_update_no_diff_single);
        defaultOutstandingUpdateConfig.body = getString(R.string.notif_body_update);
        defaultOutstandingUpdateConfig.button = getString(R.string.notif_button_update_all);
        defaultOutstandingUpdateConfig.buttonSingular = getString(R.string.btn_update);
        defaultOutstandingUpdateConfig.useAppIcon = true;
        sDefaultMap.put(defaultOutstandingUpdateConfig.getType(), defaultOutstandingUpdateConfig);

        NotificationConfigItem defaultUpdateCompleteConfig = new NotificationConfigItem();
        defaultUpdateCompleteConfig.type = TYPE_UPDATE_COMPLETE;
        defaultUpdateCompleteConfig.sid = SID_DEFAULT;
        defaultUpdateCompleteConfig.title = getString(R.string.notif_auto_update_successfull);
        defaultUpdateCompleteConfig.titleSingular = getString(R.string.notif_auto_update_successfull_single);
        defaultUpdateCompleteConfig.body = getString(R.string.notif_summary_auto_update_successful);
        defaultUpdateCompleteConfig.bodySingular = getString(R.string.notif_summary_auto_update_successful_single);
        defaultUpdateCompleteConfig.useAppIcon = true;
        sDefaultMap.put(defaultUpdateCompleteConfig.getType(), defaultUpdateCompleteConfig);

        NotificationConfigItem defaultAppointGameInstallConfig = new NotificationConfigItem();
        defaultAppointGameInstallConfig.type = TYPE_AUTO_INSTALL_APPOINT_GAME_COMPLETE;
        defaultAppointGameInstallConfig.sid = SID_DEFAULT;
        defaultAppointGameInstallConfig.title = getString(R.string.notif_auto_download_game_successfull_title);
        defaultAppointGameInstallConfig.titleSingular = getString(R.string.notif_auto_download_game_successfull_title_single);
        defaultAppointGameInstallConfig.body = getString(R.string.notif_auto_download_game_successful_body);
        defaultAppointGameInstallConfig.bodySingular = getString(R.string.notif_auto_download_game_successful_body_single);
        sDefaultMap.put(defaultAppointGameInstallConfig.getType(), defaultAppointGameInstallConfig);
    }

    public String getSid() {
        return this.sid;
    }

    public String getType() {
        return this.type;
    }

    // Singular text falls back to the plural text when it is not set
    public String getField(int field, boolean singular) {
        // For example, getField(FIELD_BODY, true) on the pending-update default finds bodySingular
        // null and returns body.
        String value = null;
        if (singular) {
            switch (field) {
                case FIELD_TITLE:
                    value = this.titleSingular;
                    break;
                case FIELD_BODY:
                    value = this.bodySingular;
                    break;
                case FIELD_BUTTON:
                    value = this.buttonSingular;
                    break;
                default:
                    break;
            }
        }
        // Only null falls back. An empty singular string is returned as it is.
        if (value != null) {
            return value;
        }
        // An unknown field throws here for both singular and plural requests, because the singular
        // switch leaves value null.
        switch (field) {
            case FIELD_TITLE:
                return this.title;
            case FIELD_BODY:
                return this.body;
            case FIELD_BUTTON:
                return this.button;
            default:
                throw new IllegalArgumentException("field = " + field);
        }
    }

    public boolean needUseAppIcon() {
        return this.useAppIcon;
    }
}
