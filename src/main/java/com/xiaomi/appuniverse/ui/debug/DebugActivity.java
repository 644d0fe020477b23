/*
 * Builds a debug settings screen of switches, text fields, list choices and action entries, and
 * provides static readers for the values stored there. onCreate points the preference storage at
 * PREF_FILE before it creates the screen, then appends categories and entries in display order
 * through the add* helpers. Switches and text fields are stored by the preference framework when
 * their listeners return true, while list choices are written through PrefUtils by their own
 * listener. The static isEnabled, getString and getLong read the same PREF_FILE and fall back to
 * their defaults whenever MarketUtils.DEBUG is false. Action entries show dumps and dialogs,
 * trigger notifications and update checks, and move network or long-running work off the main
 * thread.
 */
package com.xiaomi.appuniverse.ui.debug;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.push.update.PendingOutStandingUpdateNotification;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.business_core.update.auto.CheckUpdateService;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.CheckJumpDpData;
import com.xiaomi.appuniverse.common.utils.OngoingNotificationStyle;
import com.xiaomi.appuniverse.data.AutoDownloadManager;
import com.xiaomi.appuniverse.data.CheckDownloadService;
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager;
import com.xiaomi.appuniverse.data.InstallKeepAliveService;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.provider.MarketProvider;
import com.xiaomi.appuniverse.ui.OngoingNotificationService;
import com.xiaomi.appuniverse.ui.recyclerview.CommonAdapter;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.MmkvManager;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.appcompat.app.AlertDialog;

public class DebugActivity extends PreferenceActivity {
    /**
     * Each KEY_ constant is both the preference key that a screen entry stores under and the name
     * the static readers look up, so renaming one changes which stored value it reads.
     */
    public static final String KEY_ENABLE_DEBUG_DIALOG = "enable_debug_dialog";
    public static final String KEY_UPDATE_DELAY = "update_delay";
    public static final String KEY_SKIP_SIGN_CHECK = "skip_sign_check";
    public static final String KEY_DISABLE_SELF_UPDATE = "disable_self_update";
    public static final String KEY_SERVER_REJECT_AUTO_UPDATE = "server_reject_auto_update";
    public static final String KEY_ENABLE_WATER_MARK = "enable_water_mark";
    public static final String KEY_CLOSE_DM_SDK_EXP = "close_dm_sdk_experiment";
    /**
     * The five assemble-type keys become switches near the end of onCreate, each with its own
     * display title instead of the key.
     */
    public static final String KEY_ASSEMBLE_TYPE_BREAK_NEWS = "BreakNews";
    public static final String KEY_ASSEMBLE_TYPE_NEWS = "News";
    public static final String KEY_ASSEMBLE_TYPE_DISCOUNT = "Discount";
    public static final String KEY_ASSEMBLE_TYPE_GAME_STRATEGY = "GameStrategy";
    public static final String KEY_ASSEMBLE_TYPE_GAME_RECOMMEND = "GameRecommend";

    private static final String TAG = "DebugActivity";

    /**
     * Row model for the jump-check dialog, holding one CheckJumpDpData item from the server
     * response.
     */
    static class DebugJumpDpModel implements IItemModel {
        CheckJumpDpData checkJumpDpData;

        DebugJumpDpModel(CheckJumpDpData checkJumpDpData) {
            this.checkJumpDpData = checkJumpDpData;
        }

        @Override
        public int getLayoutRes() {
            // Layout resource for a single jump-check row.
            return R.layout.debug_check_jump_dp_item;
        }
    }

    /**
     * Row model for the base-parameters dialog, holding one parameter name with its value already
     * converted to text.
     */
    static class DebugBaseParamsModel implements IItemModel {
        String key;
        String value;

        DebugBaseParamsModel(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int getLayoutRes() {
            // Layout resource for a single base-parameter row.
            return R.layout.debug_base_params;
        }
    }
    public static final String KEY_ALWAYS_RUN_ONE_SHOT = "always_run_one_shot";
    public static final String KEY_NEW_UPDATE_BUTTON = "new_update_button";

    public static final String KEY_RECREATE_MARKET_TAB_ACTIVITY = "recreate_market_tab_activity";

    public static final String KEY_CHECK_PARAMS = "checkParams";
    public static final String KEY_FORCE_DETAIL_H5 = "debug_force_detail_h5";
    public static final String KEY_FORCE_CHECK_PRIVACY = "debug_force_check_privacy";

    public static final String KEY_ENABLE_REVIEW_ASSEMBLE_SOURCE = "enable_review_assemble_source";
    public static final String KEY_ENABLE_LOG = "enable_debug_log";
    public static final String KEY_USE_DETAIL_POPUP = "use_detail_popup";
    public static final String KEY_DETAIL_SUPPORT_CANCEL_DOWNLOAD = "detailSupportCancelDownload";
    public static final String KEY_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD = "detailForceShowCancelDownload";
    public static final String KEY_SWITCH_WEB_RES_VERSION = "debug_switch_web_res_version";
    public static final String KEY_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS = "allowUniversalAccessFromFileURLs";
    public static final String KEY_WEB_RES_WHITE_LIST = "add_to_web_res_whitelist";
    public static final String KEY_DARK_MODE_WEB_USE_CSS = "dark_mode_web_use_css";
    public static final String KEY_DARK_MODE_WEB_CSS_CODE = "dark_mode_web_css_code";
    public static final String KEY_USER_H5_SEARCH_PAGE = "debug_use_h5_search_page";
    public static final String KEY_ALLOW_H5_CACHE = "allowH5Cache";
    public static final String KEY_REPLACE_CDN_DOMAIN = "replace_cdn_domain";

    public static final String KEY_DEBUG_MARKET_FROZEN = "debug_market_frozen";
    public static final String KEY_DEBUG_NO_SPACE_FOR_DOWNLOAD = "debug_no_space_for_download";
    public static final String KEY_DEBUG_NO_SPACE_FOR_INSTALL = "debug_no_space_for_install";
    public static final String KEY_DEBUG_NETWORK = "debug_network";
    public static final String KEY_DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD = "debug_unknown_host_for_download";
    public static final String KEY_DEBUG_UNKNOWN_HOST_FOR_CONNECT = "debug_unknown_host_for_connect";
    public static final String KEY_DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL = "debug_download_and_install_in_serial";
    public static final String KEY_DEBUG_USE_SPEED_INSTALL = "debug_use_speed_install";
    public static final String KEY_DEBUG_USE_JS_ENGINE = "debug_use_js_engine";
    public static final String KEY_DEBUG_USE_KCG_SDK_ENGINE = "debug_use_kcg_sdk_engine";
    public static final String KEY_DEBUG_USE_SELF_ENGINE = "debug_use_self_engine";
    public static final String KEY_DEBUG_SHOW_AGE_LIMIT_DIALOG = "debug_show_age_limit_dialog";
    public static final String KEY_FAST_INIT = "fast_init";
    public static final String KEY_MOCK_SYS_INFO = "mock_sys_info";
    public static final String KEY_MOCK_4G_NETWORK = "mock_4g_network";
    public static final String KEY_SILENT_INSTALL_APK = "silent_install_apk";
    public static final String KEY_IGNORE_HIDE_UPDATE = "ignore_hide_update";
    public static final String KEY_APP_DETAIL_PAGE_TYPE = "appDetailPageType";

    public static final String KEY_HOME_HEADER_SKIN_DISABLE = "home_header_skin_disable";

    public static final String KEY_VIDEO_PLAY_LOOP_COUNT = "videoPlayLoopCount";

    public static final String KEY_CLIENT_TYPE = "client_type";

    public static final String KEY_LIMIT_SPEED = "limitSpeed";

    /**
     * The single preference file shared by the screen (named in onCreate) and by the static
     * readers below.
     */
    public static final PrefUtils.PrefFile PREF_FILE = PrefUtils.PrefFile.DEBUG;

    /**
     * Returns false outside debug builds even when true is stored, and false in debug builds when
     * the key has never been set.
     */
    public static boolean isEnabled(String key) {
        return MarketUtils.DEBUG && PrefUtils.getBoolean(key, false, PREF_FILE);
    }

    /**
     * In non-debug builds the stored value is ignored and defaultValue is returned unchanged.
     */
    public static String getString(String key, String defaultValue) {
        if (MarketUtils.DEBUG) {
            return PrefUtils.getString(key, defaultValue, PREF_FILE);
        }
        return defaultValue;
    }

    /**
     * Text entries store their values as strings, so the number is kept as a string and parsed
     * here.
     */
    public static long getLong(String key, long defaultValue) {
        if (MarketUtils.DEBUG) {
            // The default is turned into a string so that a missing key parses straight back to
            // defaultValue, e.g. default 3000 gives "3000" and then 3000.
            String result = PrefUtils.getString(key, "" + defaultValue, PREF_FILE);
            try {
                // A stored value that is not a valid long, such as "abc", throws here and falls
                // through to return defaultValue after logging.
                return Long.parseLong(result);
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        return defaultValue;
    }

    /**
     * Categories are appended to the end of the screen, so the order of calls in onCreate sets the
     * order of sections.
     */
    private void addPreferenceCategory(String title) {
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(title);
        getPreferenceScreen().addPreference(category);
    }

    /**
     * The title is the raw key; entriesId gives the visible labels and entryValuesId the stored
     * values, index for index.
     */
    private void addListPreference(final String key, int entriesId, final int entryValuesId, String defaultValue) {
        ListPreference pref = new ListPreference(this);
        pref.setEntries(getResources().getStringArray(entriesId));
        pref.setEntryValues(getResources().getStringArray(entryValuesId));

        pref.setKey(key);
        pref.setTitle(key);
        // defaultValue only sets the initial selection; this line does not write it to PREF_FILE.
        pref.setValue(defaultValue);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener updates the shown value and writes the new choice with
                // PrefUtils.setString itself, then returns false so the framework does not store
                // it a second time.
                ListPreference listPref = (ListPreference)preference;
                String newValueString = (String)newValue;
                listPref.setValue(newValueString);
                PrefUtils.setString(key, newValueString, PREF_FILE);
                return false;
            }
        });
        getPreferenceScreen().addPreference(pref);
    }

    /**
     * One-argument form that uses the key as the title as well.
     */
    private void addSwitchPreference(String key) {
        addSwitchPreference(key, key);
    }

    /**
     * Checkbox whose checked state the framework stores as a boolean under key in PREF_FILE, which
     * is the value isEnabled reads.
     */
    private void addSwitchPreference(String key, String title) {
        CheckBoxPreference pref = new CheckBoxPreference(this);
        pref.setKey(key);
        pref.setTitle(title);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Runs on every toggle; the framework consults this listener before it stores the
                // new value, so the new state is not yet saved at this point.
                MarketUtils.initDebugIfNeed();
                // Returning true lets the framework store the new checked state.
                return true;
            }
        });
        getPreferenceScreen().addPreference(pref);
    }

    /**
     * Free-text entry stored as a string under key, used for values later read with getString or
     * getLong.
     */
    private void addEditTextPreference(String key) {
        EditTextPreference pref = new EditTextPreference(this);
        pref.setKey(key);
        pref.setTitle(key);
        getPreferenceScreen().addPreference(pref);
        // The summary is set after addPreference because the stored text is loaded only once the
        // preference is attached to the screen; before that getText would not hold it.
        pref.setSummary(pref.getText());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary is updated by hand because EditTextPreference does not refresh its
                // summary on its own.
                pref.setSummary(String.valueOf(newValue));
                MarketUtils.initDebugIfNeed();
                return true;
            }
        });
    }

    /**
     * Action entry that ends the app process on click.
     */
    private void addKillProcessPreference() {
        Preference pref = new Preference(this);
        pref.setTitle("Kill self process");
        getPreferenceScreen().addPreference(pref);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Open activities are finished first, then System.exit(0) stops the process, so
                // the return below is not reached in practice.
                ActivityUtil.killAllActivities();
                System.exit(0);
                return false;
            }
        });
    }

    /**
     * Action entry that shows the provider's detail log in a dialog.
     */
    private void addLogPreference() {
        Preference logPreference = new Preference(this);
        logPreference.setTitle("Dump log");
        getPreferenceScreen().addPreference(logPreference);
        logPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // dumpToString takes everything the task prints to the PrintWriter and returns it
                // as one string for the dialog.
                String log = TextUtils.dumpToString(new TextUtils.DumpTask() {
                    @Override
                    public void doDump(PrintWriter pw) {
                        MarketProvider.dumpDetailLog(pw);
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setTitle("Dump log");
                builder.setMessage(log);
                builder.show();
                return false;
            }
        });
    }

    /**
     * Action entry that lists every installed app known to LocalAppManager with its signature MD5.
     */
    private void addShowSignaturePreference() {
        Preference pref = new Preference(this);
        pref.setTitle("Show signature of all apps");
        getPreferenceScreen().addPreference(pref);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                StringBuilder sb = new StringBuilder();
                // Each app adds one "package: md5" line to the dialog text and the same line to
                // the verbose log.
                for (LocalAppInfo info : LocalAppManager.getManager().getInstalledApps()) {
                    sb.append(info.packageName);
                    sb.append(": ");
                    sb.append(info.getSignatureMD5());
                    sb.append("\n");
                    Log.v(TAG, info.packageName + ": " + info.getSignatureMD5());
                }
                sb.append("\n");
                builder.setTitle("Signature");
                builder.setMessage(sb.toString());
                builder.show();
                return true;
            }
        });
    }

    /**
     * Action entry that shows the pending-update notification right away, using the apps
     * LocalAppManager currently reports as visible updates.
     */
    private void addCheckUpdateNotificationPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Show pending update notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first argument is a fixed source tag for this manual trigger; the last two
                // arguments are passed as null and false.
                PendingUpdateNotification.showPendingUpdateNotification("manualUpdateTimerV2",
                        LocalAppManager.getManager().getVisibleUpdateApps(true), null, false);
                return false;
            }
        });
    }

    /**
     * Action entry that asks PendingOutStandingUpdateNotification to try its outstanding-update
     * notification with a fixed manual tag; whether it appears is decided by that method.
     */
    private void addCheckOutStandingUpdateNotificationPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Show pending out standing update notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PendingOutStandingUpdateNotification.tryShowOutStandingUpdateNotificationV2("manualOutStandingUpdateTimer");
                return false;
            }
        });
    }

    /**
     * Action entry that shows the auto-download-failed notification with sample data.
     */
    private void addAutoDownloadFailedNotificationTestPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Show auto download failed notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The map pairs an app display name with an integer; a single fixed sample entry
                // is enough for the notification to have content.
                HashMap<String, Integer> failedApps = new HashMap<>();
                failedApps.put("王国纪元", 16);
                AutoDownloadManager.getManager().showAutoDownloadFailedNotification(failedApps);
                return false;
            }
        });
    }

    /**
     * Despite its title, this entry shows no notification; it only reports in a toast whether
     * ClientConfig supports the update-complete notification.
     */
    private void addAutoUpdateSuccessNotificationTestPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Show auto update success notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (ClientConfig.get().supportUpdateCompleteNotification()) {
                    MarketApp.showToast("静默完成通知是开启状态", Toast.LENGTH_LONG);
                } else {
                    MarketApp.showToast("静默完成通知是关闭状态", Toast.LENGTH_LONG);
                }
                return false;
            }
        });
    }

    /**
     * Action entry that starts CheckDownloadService with a fixed reason string, on demand instead
     * of waiting for its usual trigger.
     */
    private void addCheckAutoDownloadPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Check auto download");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckDownloadService.startService("charge");
                return false;
            }
        });
    }

    /**
     * Action entry that starts CheckUpdateService with a check-update test tag and -1 as the
     * second argument.
     */
    private void addStartCheckUpdateTestPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Start check update");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckUpdateService.startService("testCheckUpdate", -1);
                return false;
            }
        });
    }

    /**
     * Same service as the previous entry, started with a different tag so it runs the auto-update
     * path.
     */
    private void addStartAutoUpdateTestPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Start auto update");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckUpdateService.startService("testAutoUpdate", -1);
                return false;
            }
        });
    }

    /**
     * The preference framework loads this screen's storage through the activity's
     * getSharedPreferences, so this override decides whether the widgets read and write the
     * MMKV-backed store or the platform file.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (MmkvManager.INSTANCE.getUseMMKV()) {
            // PREF_FILE.fileName arrives here as name, so switches, text fields and list entries
            // all use the same store that PrefUtils.getMMKV returns for that name.
            return PrefUtils.getMMKV(name);
        } else {
            return super.getSharedPreferences(name, mode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate, because views created during it take
        // their styling from the theme in force at that moment.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_Settings_Dark);
        super.onCreate(savedInstanceState);
        // This must come before the screen is created and entries are added; otherwise each entry
        // would load and store its value in the default preference file instead of PREF_FILE.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE.fileName);
        // An empty, code-built screen; every add* call below appends to it in order.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        addPreferenceCategory("信息");
        addShowBaseParametersPreference();
        addStatusPreference();
        addLogPreference();
        addShowSignaturePreference();
        addApplicationDetailsPreference();
        addKillProcessPreference();
        // Client type defaults to "-1" and is written through PrefUtils by the list listener
        // rather than by the framework.
        addListPreference(KEY_CLIENT_TYPE, R.array.pref_entries_client_type, R.array.pref_values_client_type, String.valueOf(-1));
        addPreferenceCategory("调试弹窗");
        addSwitchPreference(KEY_ENABLE_DEBUG_DIALOG);
        addPreferenceCategory("流程");
        addSwitchPreference(KEY_FAST_INIT);
        addSwitchPreference(KEY_ALWAYS_RUN_ONE_SHOT);
        addSwitchPreference(KEY_SILENT_INSTALL_APK);
        addSwitchPreference(KEY_USE_DETAIL_POPUP);
        addSwitchPreference(KEY_DETAIL_SUPPORT_CANCEL_DOWNLOAD);
        addSwitchPreference(KEY_DETAIL_FORCE_SHOW_CANCEL_DOWNLOAD);
        addSwitchPreference(KEY_FORCE_CHECK_PRIVACY);
        addPreferenceCategory("前端");
        addSwitchPreference(KEY_WEB_RES_WHITE_LIST);
        addCheckWebResourcePreference();
        addSwitchPreference(KEY_FORCE_DETAIL_H5);
        addSwitchPreference(KEY_RECREATE_MARKET_TAB_ACTIVITY);
        addSwitchPreference(KEY_DARK_MODE_WEB_USE_CSS);
        addEditTextPreference(KEY_DARK_MODE_WEB_CSS_CODE);
        addSwitchPreference(KEY_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS);
        addSwitchPreference(KEY_USER_H5_SEARCH_PAGE);
        addSwitchPreference(KEY_ALLOW_H5_CACHE);
        addSwitchWebVersionPreference(KEY_SWITCH_WEB_RES_VERSION);
        addEditTextPreference(KEY_REPLACE_CDN_DOMAIN);
        addPreferenceCategory("网络");
        addSwitchPreference(KEY_DEBUG_NETWORK);
        addSwitchPreference(KEY_MOCK_4G_NETWORK);
        addSwitchPreference(KEY_MOCK_SYS_INFO);
        addSwitchPreference(KEY_DEBUG_UNKNOWN_HOST_FOR_CONNECT);
        addSwitchPreference(KEY_DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD);
        addSwitchPreference(KEY_DEBUG_NO_SPACE_FOR_DOWNLOAD);
        addSwitchPreference(KEY_DEBUG_NO_SPACE_FOR_INSTALL);
        addSwitchPreference(KEY_DEBUG_USE_SELF_ENGINE);
        addSwitchPreference(KEY_DEBUG_USE_JS_ENGINE);
        addSwitchPreference(KEY_DEBUG_USE_KCG_SDK_ENGINE);
        addSwitchPreference(KEY_DEBUG_USE_SPEED_INSTALL);
        addSwitchPreference(KEY_DEBUG_MARKET_FROZEN);
        addSwitchPreference(KEY_DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL);
        // The speed limit check runs off the main thread; the category is added back on it
        ThreadUtils.runInAsyncTask(() -> {
            if (DownloadLimitSpeedManager.Companion.getInstance().isSupportLimitSpeed()) {
                ThreadUtils.runOnMainThread(() -> {
                    addPreferenceCategory("下载");
                    addSwitchPreference(KEY_LIMIT_SPEED);
                });
            }
        });
        addPreferenceCategory("升级");
        addEditTextPreference(KEY_UPDATE_DELAY);
        addSwitchPreference(KEY_NEW_UPDATE_BUTTON);
        addSwitchPreference(KEY_SKIP_SIGN_CHECK);
        addSwitchPreference(KEY_SERVER_REJECT_AUTO_UPDATE);
        addSwitchPreference(KEY_DISABLE_SELF_UPDATE);
        addSwitchPreference(KEY_IGNORE_HIDE_UPDATE);
        addStartCheckUpdateTestPreference();
        addStartAutoUpdateTestPreference();
        // Adds the "Start Update Install" action entry; despite its name this method does not
        // start an install at this point.
        startUpdateInstall();
        addPreferenceCategory("交互");
        addCheckUpdateNotificationPreference();
        addOngoingNotificationPreference();
        addCheckOutStandingUpdateNotificationPreference();
        addAutoDownloadFailedNotificationTestPreference();
        addAutoUpdateSuccessNotificationTestPreference();
        addCheckAutoDownloadPreference();
        addForegroundServiceTestPreference();
        // Adds the toggle entry for the download list layout; nothing is switched during onCreate.
        switchDownloadListStyle();
        addSwitchPreference(KEY_HOME_HEADER_SKIN_DISABLE);
        addSwitchPreference(KEY_CLOSE_DM_SDK_EXP);
        addSwitchPreference(KEY_ENABLE_WATER_MARK);
        addPreferenceCategory("日志");
        addSwitchPreference(KEY_ENABLE_LOG);
        // 详情页样式
        addPreferenceCategory("样式");
        // Entries and values come from the same array, so the label shown is the value stored; the
        // current setting from SettingsUtils is used as the initial selection.
        addListPreference(KEY_APP_DETAIL_PAGE_TYPE, R.array.appDetailPageType, R.array.appDetailPageType,
                SettingsUtils.getAppDetailPageType());
        addPreferenceCategory("视频");
        addEditTextPreference(KEY_VIDEO_PLAY_LOOP_COUNT);
        // 打点
        addPreferenceCategory("打点");
        addSwitchPreference(KEY_CHECK_PARAMS);
        addPreferenceCategory("测试");
        addCheckJumpDpPreference();
        addSwitchPreference(KEY_ENABLE_REVIEW_ASSEMBLE_SOURCE);
        addPreferenceCategory("应用号type选择");
        // Each assemble-type switch is stored under its key but shows a descriptive title with a
        // trailing index.
        addSwitchPreference(KEY_ASSEMBLE_TYPE_BREAK_NEWS, "重大新热 BreakingNews 1");
        addSwitchPreference(KEY_ASSEMBLE_TYPE_NEWS, "普通资讯 News 2");
        addSwitchPreference(KEY_ASSEMBLE_TYPE_DISCOUNT, "优惠 Discount 3");
        addSwitchPreference(KEY_ASSEMBLE_TYPE_GAME_STRATEGY, "游戏攻略 GameStrategy 4");
        addSwitchPreference(KEY_ASSEMBLE_TYPE_GAME_RECOMMEND, "游戏推荐 GameRecommend 5");
    }

    /**
     * Action entry that opens the system app-management detail page for this app's own package.
     */
    private void addApplicationDetailsPreference() {
        Preference applicationDetails = new Preference(this);
        applicationDetails.setTitle("Application details of market");
        getPreferenceScreen().addPreference(applicationDetails);
        applicationDetails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The target screen reads the package from the "package_name" extra;
                // AppGlobals.getPkgName() supplies this app's package.
                Intent intent = new Intent("miui.intent.action.APP_MANAGER_APPLICATION_DETAIL");
                intent.putExtra("package_name", AppGlobals.getPkgName());
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Adds three entries that differ only in the OngoingNotificationStyle passed to
     * showOngoingNotification.
     */
    private void addOngoingNotificationPreference() {
        Preference preference = new Preference(this);
        preference.setTitle("Show update ongoing notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showOngoingNotification(OngoingNotificationStyle.UPDATE_STYLE);
                return false;
            }
        });
        // The local variable is reused for each new entry; each listener is bound to its own
        // Preference object, so reusing the name has no effect on earlier entries.
        preference = new Preference(this);
        preference.setTitle("Show uninstall ongoing notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showOngoingNotification(OngoingNotificationStyle.UNINSTALL_STYLE);
                return false;
            }
        });
        preference = new Preference(this);
        preference.setTitle("Show garbage ongoing notification");
        getPreferenceScreen().addPreference(preference);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showOngoingNotification(OngoingNotificationStyle.GARBAGE_STYLE);
                return false;
            }
        });
    }

    /**
     * Builds and shows the ongoing notification for one style by hand, so each style's layout can
     * be checked without the regular service path.
     */
    private void showOngoingNotification(OngoingNotificationStyle style) {
        // The style is stored on the service first, so later work done by
        // OngoingNotificationService sees the same style as the layout built below.
        OngoingNotificationService.setNotificationStyle(style);
        NotificationUtils.Builder builder = NotificationUtils.newBuilder();
        // A fixed id, passed on every call whatever the style.
        int notificationId = 200;

        RemoteViews remoteViews = OngoingNotificationService.getCustomView(style);
        Intent intent = new Intent("com.xiaomi.appuniverse.ongoingNotification.click");
        // The current time in milliseconds is cast to int, keeping its low 32 bits (the result can
        // be negative), so calls at different times get different request codes;
        // FLAG_UPDATE_CURRENT refreshes extras on a match, and FLAG_IMMUTABLE is required by newer
        // platform versions when the intent needs no later change.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppGlobals.getContext(),
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, not auto-cancelled, silent and low importance, with a click that sends the
        // broadcast above instead of opening an activity.
        builder.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis()).setOngoing(true)
                .setChannelId(NotificationUtils.DEFAULT_CHANNEL_ID).setPriority(Notification.PRIORITY_MAX)
                .setNotificationId(notificationId).setAutoCancel(false).setUseSound(false)
                .setChannelImportance(NotificationManager.IMPORTANCE_LOW)
                .setPendingIntent(pendingIntent);

        // The same RemoteViews is used for both the collapsed and the expanded layout.
        builder.setContent(remoteViews, true);
        builder.setBigContent(remoteViews);
        builder.show();
    }

    /**
     * Action entry that asks AutoUpdateManager to try installing downloaded updates according to
     * its config, tagged with a debug reason.
     */
    private void startUpdateInstall() {
        Preference startUpdateInstallPreference = new Preference(this);
        startUpdateInstallPreference.setTitle("Start Update Install");
        getPreferenceScreen().addPreference(startUpdateInstallPreference);
        startUpdateInstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AutoUpdateManager.getManager().tryInstallByConfigLater("_debug");
                return false;
            }
        });
    }

    /**
     * Action entry that flips the download list between horizontal and vertical layouts.
     */
    private void switchDownloadListStyle() {
        Preference switchDownloadListStylePreference = new Preference(this);
        switchDownloadListStylePreference.setTitle("Switch Download List Style");
        getPreferenceScreen().addPreference(switchDownloadListStylePreference);
        switchDownloadListStylePreference.setOnPreferenceClickListener(preference -> {
            // Only the in-memory field on the ClientConfig instance is toggled; this code does not
            // save it, and the toast reports the new value.
            ClientConfig.get().isDownloadListHorizontal = !ClientConfig.get().isDownloadListHorizontal;
            if (ClientConfig.get().isDownloadListHorizontal) {
                Toast.makeText(AppGlobals.getContext(), "horizontal", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AppGlobals.getContext(), "vertical", Toast.LENGTH_LONG).show();
            }
            return true;
        });
    }

    /**
     * Action entry that runs a web-resource check and update, despite the variable name it reuses.
     */
    private void addCheckWebResourcePreference() {
        Preference startUpdateInstallPreference = new Preference(this);
        startUpdateInstallPreference.setTitle("Update web resource");
        getPreferenceScreen().addPreference(startUpdateInstallPreference);
        startUpdateInstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The check runs on a new plain thread so any network or file work stays off the
                // main thread; an exception only prints a stack trace and the click returns at
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            WebResourceManager.getManager().checkAndUpdateWebResource(false, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return false;
            }
        });
    }


    /**
     * Works like addEditTextPreference, and also passes each newly entered value to
     * DebugHelper.switchWebResVersion.
     */
    private void addSwitchWebVersionPreference(String key) {
        EditTextPreference pref = new EditTextPreference(this);
        pref.setKey(key);
        pref.setTitle(key);
        getPreferenceScreen().addPreference(pref);
        pref.setSummary(pref.getText());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                pref.setSummary(String.valueOf(newValue));
                MarketUtils.initDebugIfNeed();

                // newValue is the text just typed, passed before the framework stores it, so the
                // switch uses the new value rather than the old stored one.
                DebugHelper.switchWebResVersion(newValue);
                return true;
            }
        });
    }

    /**
     * Action entry that shows a combined status report in a dialog.
     */
    private void addStatusPreference() {
        Preference statusPreference = new Preference(this);
        statusPreference.setTitle("Dump status");
        getPreferenceScreen().addPreference(statusPreference);
        statusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String status = TextUtils.dumpToString(new TextUtils.DumpTask() {
                    @Override
                    public void doDump(PrintWriter pw) {
                        MarketProvider.dumpStatus(pw);
                    }
                });
                // After the provider status, the report adds the raw PageConfig JSON and
                // ClientConfig's toString, separated by blank lines.
                status += "\nPageConfig: \n" + PageConfig.get().originJson;
                status += "\n\nClientConfig: \n" + ClientConfig.get().toString();
                status += "\n";
                AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                builder.setTitle("Dump status");
                builder.setMessage(status);
                builder.show();
                return false;
            }
        });
    }


    /**
     * Action entry that lists the base parameters from Parameter.getBaseParametersForFe in a
     * scrollable dialog.
     */
    private void addShowBaseParametersPreference() {
        Preference status = new Preference(this);
        status.setTitle("Show base parameters");
        getPreferenceScreen().addPreference(status);
        status.setOnPreferenceClickListener(preference -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);

            // A RecyclerView is used as the dialog body so a long list scrolls inside the dialog.
            RecyclerView recyclerView = new RecyclerView(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            builder.setView(recyclerView);
            // The array is sized from one call and filled from a second call, so both calls are
            // expected to return the same number of entries.
            IItemModel[] bases = new IItemModel[Parameter.getBaseParametersForFe().size()];
            int i = 0;
            for (Map.Entry entry : Parameter.getBaseParametersForFe().entrySet()) {
                // Keys are cast to String and values turned into text with toString, giving one
                // row model per entry.
                bases[i] = new DebugBaseParamsModel((String) entry.getKey(), entry.getValue().toString());
                i++;
            }
            recyclerView.setAdapter(new CommonAdapter(DebugActivity.this, bases));
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(DebugActivity.this, DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(new ColorDrawable(getResources().getColor(R.color.divider)));
            recyclerView.addItemDecoration(dividerItemDecoration);

            builder.setTitle("Base parameters");
            builder.show();
            // The toast is shown right after the dialog opens, as a usage hint for the rows.
            MarketApp.showToast("长按以复制", Toast.LENGTH_LONG);
            return true;
        });
    }

    /**
     * Action entry that loads jump-check data from the server and shows it in a dialog.
     */
    private void addCheckJumpDpPreference() {
        Preference status = new Preference(this);
        status.setTitle("测试dp跳转");
        getPreferenceScreen().addPreference(status);
        status.setOnPreferenceClickListener(preference -> {
            // The request runs on the io scheduler and its result is delivered on the main thread,
            // since the dialog must be built there.
            new DefaultRepository().getCommonServiceApi().getCheckDpData().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(model -> {
                        List<CheckJumpDpData> checkJumpDpData = model.getData();
                        // A null or empty list shows nothing, and the error branch below also
                        // shows nothing, so a failed request gives no message on screen.
                        if (checkJumpDpData != null && !checkJumpDpData.isEmpty()) {
                            showCheckJumpDpDialog(checkJumpDpData);
                        }
                    }, e -> {
                        // Ignore
                    });
            return true;
        });
    }

    /**
     * Builds one DebugJumpDpModel per item in list order and shows them in a dialog whose body is
     * a RecyclerView.
     */
    private void showCheckJumpDpDialog(List<CheckJumpDpData> checkJumpDpData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);

        RecyclerView recyclerView = new RecyclerView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        builder.setView(recyclerView);
        IItemModel[] bases = new IItemModel[checkJumpDpData.size()];
        int i = 0;
        for (CheckJumpDpData data : checkJumpDpData) {
            bases[i] = new DebugJumpDpModel(data);
            i++;
        }
        recyclerView.setAdapter(new CommonAdapter(DebugActivity.this, bases));
        builder.setTitle("测试dp");
        builder.create().show();
    }

    /**
     * Action entry that stress-tests InstallKeepAliveService by acquiring and releasing it many
     * times in a row on a background thread.
     */
    private void addForegroundServiceTestPreference() {
        Preference startForegroundPreference = new Preference(this);
        startForegroundPreference.setTitle("Start foreground service test");
        getPreferenceScreen().addPreference(startForegroundPreference);
        startForegroundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread() {
                    @Override
                    public void run() {
                        // Each of the 1000 rounds acquires with a 5 * 60 * 1000 = 300000 ms
                        // (five-minute) timeout, releases at once, then sleeps 100 ms, so one run
                        // takes at least 1000 × 100 ms = 100 seconds.
                        for (int i = 0; i < 1000; i++) {
                            // A new DownloadInstallInfo with the same fixed package and display
                            // name is built each round and passed to both acquire and release.
                            DownloadInstallInfo info = new DownloadInstallInfo();
                            info.packageName = "test.test";
                            info.displayName = "Test";
                            InstallKeepAliveService.acquire(info, 5 * 60 * 1000L);
                            InstallKeepAliveService.release(info);
                            ThreadUtils.sleep(100L);
                        }
                    }
                }.start();
                return false;
            }
        });
    }
}
