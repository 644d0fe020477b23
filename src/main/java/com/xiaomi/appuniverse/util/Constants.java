package com.xiaomi.appuniverse.util;

import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server addresses and the constants shared across the app.
 *
 * Every URL below is built from a base that configServerEnvironment() picks, once when this class
 * loads and again whenever the server settings change:
 * - the host typed on the debug settings screen (preference "pref_key_host"), else
 * - the system property "appuniverse.store.base" (CUSTOM_HOST_PROPERTY). Either is a base URL
 *   such as http://127.0.0.1:8080 or a bare host (taken as http://host). The local store stand-in
 *   puts its address into the property when it starts, and a run points the app at it this way.
 *   A custom host serves the whole API and the H5 pages at its root;
 * - otherwise the environment picked on the debug settings screen ("pref_key_staging_mode"):
 *   online (0), staging (1, and 2, devStaging, which has no host of its own) or preview (3, the
 *   preview Nile host with the online API host).
 */
public class Constants {
    private static final String TAG = "Constants";

    /**
     * The system property holding a custom server base URL or host.
     */
    public static final String CUSTOM_HOST_PROPERTY = "appuniverse.store.base";

    private static final String ONLINE_MARKET_URL_BASE = "https://app.market.vendor.example/apm/";
    private static final String ONLINE_EXPLORER_MARKET_URL_BASE = "https://explorer.market.vendor.example/";
    private static final String ONLINE_NILE_URL_BASE_CN = "https://nileapi.market.vendor.example/";
    private static final String ONLINE_H5_URL_BASE = "https://app.market.vendor.example/hd/apm-h5-cdn/";
    private static final String STAGING_MARKET_URL_BASE = "http://staging.appapi.example/apm/";
    private static final String PREVIEW_NILE_URL_BASE_CN = "https://preview.nileapi.appstore.pt.vendor.example/";

    public static String MARKET_URL_BASE;
    public static String UPDATE_URL_BASE;
    public static String EXPLORER_MARKET_URL_BASE;
    public static String NILE_URL_BASE_CN;

    public static String APP_INFO_URL;
    public static String APP_DETAIL_URL;
    public static String APP_DETAIL_PAGE_URL;
    public static String APP_DETAIL_PAGE_BASICINFO_URL;
    public static String APP_DETAIL_PAGE_DETAILTAB_URL;
    public static String APP_DETAIL_PAGE_RECOMMENDTAB_URL;
    public static String API_DIRECT_RECOMMEND_URL;
    public static String THIRD_PART_APP_DETAIL_URL;
    public static String APP_PACKAGE;
    public static String APP_PERMISSION_INFO_URL;
    public static String SECURITY_DETAIL;
    public static String SAME_TAG;
    public static String APP_SET_ID;
    public static String CATEGORY_RANK_URL;
    public static String NEW_GAME_CAT;
    public static String RECOMMENDATION_URL;
    public static String RECOMMEND_GRID_LIST_URL;
    public static String FIRST_RECOMMEND_URL;
    public static String RECALL_RECOMMEND_URL;
    public static String SEARCH_URL;
    public static String COMMENT_LIST_URL;
    public static String GOOD_COMMENT_LIST_URL;
    public static String BAD_COMMENT_LIST_URL;
    public static String ADD_FAVORITE_URL;
    public static String DELETE_FAVORITE_URL;
    public static String VIDEO_URL;
    public static String NATIVE_TODAY_URL;
    public static String TODAY_GENERAL_DIALOG_URL;
    public static String SECOND_FLOOR_URL;
    public static String ZONE_CONFIG_URL;
    public static String SIGN_STATUS_URL;
    public static String IN_ACTIVE_APP_COUNT;
    public static String REDIRECT_URL;

    public static String DOWNLOAD_URL;
    public static String DOWNLOAD_SYSTEM_APP_URL;
    public static String DOWNLOAD_THIRD_PARTY_APP_URL;
    public static String DOWNLOAD_DIFF_URL;
    public static String DOWNLOAD_CACHE_URL;
    public static String APPINFO_CACHE_URL;
    public static String DOWNLOAD_INSTALL_RESULT_UPLOAD_URL;
    public static String GAMES_DOWNLOAD_URL;
    public static String CHECK_IF_NEED_VERIFY_URL;

    public static String APPS_UPDATE_URL;
    public static String APPS_UPDATE_DIFF_URL;
    public static String APPS_UPDATE_PRIORITY_URL;
    public static String NON_UPDATABLE_APPS_INFO;
    public static String MARKET_SELF_UPDATE;
    public static String MARKET_SELF_UPDATE_URL;
    public static String DOWNLOAD_SELF_UPDATE_URL;

    public static String CLOUD_CONFIG_URL;
    public static String PREVISION_CONFIG_URL;
    public static String WEB_RES_URL;
    public static String WEB_RES_URL_BACKGROUND;
    public static String DESKTOP_RECOMMEND_URL;
    public static String DESKTOP_CATEGORY_QUERY_URL;
    public static String DESKTOP_FOLDER_CONFIG_URL;

    public static String APP_ACTIVE_UPLOAD_URL;
    public static String SUBSCRIBE_INSTALLED_GAME_UPLOAD_URL;
    public static String REPORT_HIJACKED_URL;
    public static String NETWORK_DIAGNOSTICS_REPORT_URL;

    /**
     * H5 pages, opened in the app's web activity.
     */
    public static String AI_RECOMMEND_URL;
    public static String AI_APPLY_PAGE_URL;
    public static String MINE_PHONE_CLEAR_URL;

    /**
     * The page the network diagnostics' connectivity probe loads: the custom host when one is set.
     */
    public static String CONNECTIVITY_URL;

    /**
     * A path below MARKET_URL_BASE, named in reports rather than requested.
     */
    public static final String RECOMMEND_DOWNLOAD_LIST_URL_V2_PATH = "recommend/downloadListV2";

    static {
        configServerEnvironment();
    }

    /**
     * Rebuilds every URL from the current server settings (see the class comment). Requests
     * already built keep the URL they were built with.
     */
    public static synchronized void configServerEnvironment() {
        // The settings can only be read once the application has set its context.
        boolean settingsReadable = AppGlobals.getContext() != null;
        String propertyHost = System.getProperty(CUSTOM_HOST_PROPERTY);
        String customBase = customBaseUrl(settingsReadable ? SettingsUtils.getHost(propertyHost) : propertyHost);
        String marketBase;
        String h5Base;
        if (customBase != null) {
            marketBase = customBase;
            EXPLORER_MARKET_URL_BASE = customBase;
            NILE_URL_BASE_CN = customBase;
            h5Base = customBase;
        } else {
            int stagingMode = settingsReadable ? SettingsUtils.getStagingMode() : 0;
            marketBase = stagingMode == 1 || stagingMode == 2 ? STAGING_MARKET_URL_BASE : ONLINE_MARKET_URL_BASE;
            EXPLORER_MARKET_URL_BASE = ONLINE_EXPLORER_MARKET_URL_BASE;
            NILE_URL_BASE_CN = stagingMode == 3 ? PREVIEW_NILE_URL_BASE_CN : ONLINE_NILE_URL_BASE_CN;
            h5Base = ONLINE_H5_URL_BASE;
        }
        MARKET_URL_BASE = marketBase;
        UPDATE_URL_BASE = marketBase;
        Log.i(TAG, "server base: " + marketBase);

        APP_INFO_URL = marketBase + "app/info";
        APP_DETAIL_URL = marketBase + "app/detail";
        APP_DETAIL_PAGE_URL = marketBase + "app/id";
        APP_DETAIL_PAGE_BASICINFO_URL = marketBase + "app/tabs/basicInfo";
        APP_DETAIL_PAGE_DETAILTAB_URL = marketBase + "app/detailtab";
        APP_DETAIL_PAGE_RECOMMENDTAB_URL = marketBase + "app/recommendtab";
        API_DIRECT_RECOMMEND_URL = marketBase + "app/directScreenFeeds";
        THIRD_PART_APP_DETAIL_URL = marketBase + "thirdpart/id";
        APP_PACKAGE = marketBase + "app/package";
        APP_PERMISSION_INFO_URL = marketBase + "app/permission";
        SECURITY_DETAIL = marketBase + "app/security";
        SAME_TAG = marketBase + "subpage/sameTag";
        APP_SET_ID = marketBase + "appset";
        CATEGORY_RANK_URL = marketBase + "toplist/category";
        NEW_GAME_CAT = marketBase + "game/category";
        RECOMMENDATION_URL = marketBase + "recommend/relatedapps";
        RECOMMEND_GRID_LIST_URL = marketBase + "subject";
        FIRST_RECOMMEND_URL = marketBase + "recommend/first";
        RECALL_RECOMMEND_URL = marketBase + "recommend/recall";
        SEARCH_URL = marketBase + "search";
        COMMENT_LIST_URL = marketBase + "comment/list";
        GOOD_COMMENT_LIST_URL = marketBase + "comment/list/good";
        BAD_COMMENT_LIST_URL = marketBase + "comment/list/bad";
        ADD_FAVORITE_URL = marketBase + "app/favorite/add";
        DELETE_FAVORITE_URL = marketBase + "app/favorite/delete";
        VIDEO_URL = marketBase + "video/url";
        NATIVE_TODAY_URL = marketBase + "today";
        TODAY_GENERAL_DIALOG_URL = marketBase + "today/dialog";
        SECOND_FLOOR_URL = marketBase + "secondfloor";
        ZONE_CONFIG_URL = marketBase + "zoneConfig";
        SIGN_STATUS_URL = marketBase + "sign/status";
        IN_ACTIVE_APP_COUNT = marketBase + "inactive/count";
        REDIRECT_URL = marketBase + "redirect";

        DOWNLOAD_URL = marketBase + "download";
        DOWNLOAD_SYSTEM_APP_URL = marketBase + "sysapp/download";
        DOWNLOAD_THIRD_PARTY_APP_URL = marketBase + "thirdpart/download";
        DOWNLOAD_DIFF_URL = marketBase + "diff/download";
        DOWNLOAD_CACHE_URL = marketBase + "cache/download";
        APPINFO_CACHE_URL = marketBase + "cache/appinfo";
        DOWNLOAD_INSTALL_RESULT_UPLOAD_URL = marketBase + "installresult/upload";
        GAMES_DOWNLOAD_URL = marketBase + "game/autodownload";
        CHECK_IF_NEED_VERIFY_URL = marketBase + "verify/check";

        APPS_UPDATE_URL = marketBase + "update/check";
        APPS_UPDATE_DIFF_URL = marketBase + "update/diff";
        APPS_UPDATE_PRIORITY_URL = marketBase + "update/priority";
        NON_UPDATABLE_APPS_INFO = marketBase + "update/appsInfo";
        MARKET_SELF_UPDATE = marketBase + "selfupdate/check";
        MARKET_SELF_UPDATE_URL = marketBase + "selfupdate/info";
        DOWNLOAD_SELF_UPDATE_URL = marketBase + "selfupdate/download";

        CLOUD_CONFIG_URL = marketBase + "config/cloud";
        PREVISION_CONFIG_URL = marketBase + "config/provision";
        WEB_RES_URL = marketBase + "webres";
        WEB_RES_URL_BACKGROUND = marketBase + "webres/background";
        DESKTOP_RECOMMEND_URL = marketBase + "desktop/recommend";
        DESKTOP_CATEGORY_QUERY_URL = marketBase + "desktop/category";
        DESKTOP_FOLDER_CONFIG_URL = marketBase + "desktop/folderConfig";

        APP_ACTIVE_UPLOAD_URL = marketBase + "active/upload";
        SUBSCRIBE_INSTALLED_GAME_UPLOAD_URL = marketBase + "subscribe/installedGames";
        REPORT_HIJACKED_URL = marketBase + "hijack/report";
        NETWORK_DIAGNOSTICS_REPORT_URL = marketBase + "diagnostics/report";

        AI_RECOMMEND_URL = h5Base + "cdn-ai-recommend.html";
        AI_APPLY_PAGE_URL = h5Base + "cdn-ai-apply.html";
        MINE_PHONE_CLEAR_URL = h5Base + "cdn-phone-clear.html";
        CONNECTIVITY_URL = customBase != null ? customBase : MarketConstants.NETWORK_DIAGNOSE_URL;

        HttpDns.refresh(marketBase, EXPLORER_MARKET_URL_BASE, NILE_URL_BASE_CN);
    }

    /**
     * A base URL ending in "/", or null when no custom host is set.
     */
    private static String customBaseUrl(String value) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
            return null;
        }
        String base = value.trim();
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        return base.endsWith("/") ? base : base + "/";
    }

    public static class AppType {
        /**
         * The domestic store; other types send their number as the "international" parameter.
         */
        public static final int TYPE_MARKET = 0;
    }

    public static class PackageName {
        public static final String DEFAULT_MIUI_HOME_PACKAGE = "com.miui.home";
    }

    /**
     * Flags of the last update check answer; DataParser fills them from it.
     */
    public static class CheckUpdate {
        public static String VALUE_MAJOR_UPDATE = "";
        public static String VALUE_UPGRADE_BUTTON_CONTENT = "";
        public static String VALUE_NEW_UPDATE_BUTTON = "";
    }

    public enum SpeedDownloadMode {
        NORMAL(0),
        DUAL_WLAN_ACCELERATE(1);

        public final int index;

        SpeedDownloadMode(int index) {
            this.index = index;
        }
    }

    public static class HttpDns {
        /**
         * The server hosts resolved through HTTP DNS. The list object stays the same for the life
         * of the process (ClientConfig holds it); configServerEnvironment refills it. Hosts given
         * as an IP address are left out, as there is nothing to resolve.
         */
        public static final List<String> sDefaultHttpDnsHostList = new CopyOnWriteArrayList<>();

        private static void refresh(String... baseUrls) {
            List<String> hosts = new CopyOnWriteArrayList<>();
            for (String baseUrl : baseUrls) {
                String host;
                try {
                    host = URI.create(baseUrl).getHost();
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "bad server base " + baseUrl);
                    continue;
                }
                if (!TextUtils.isEmpty(host) && !hosts.contains(host) && !InetAddressUtils.isIpAddress(host)) {
                    hosts.add(host);
                }
            }
            sDefaultHttpDnsHostList.retainAll(hosts);
            for (String host : hosts) {
                if (!sDefaultHttpDnsHostList.contains(host)) {
                    sDefaultHttpDnsHostList.add(host);
                }
            }
        }
    }

    /**
     * Ids of the jobs the update and auto-download schedulers put into JobScheduler.
     */
    public static class JobId {
        /**
         * 0: delayed install; 1: check on charge; 2: check on idle; 50-99: timed checks.
         */
        public static boolean isAutoUpdateCheckJobId(int jobId) {
            return jobId == 1 || jobId == 2 || (jobId >= 50 && jobId < 100);
        }

        /**
         * 611-629: installs deferred to a later level window by AutoUpdateManager.
         */
        public static boolean isAutoUpdateInstallLaterJobId(int jobId) {
            return jobId >= 611 && jobId <= 629;
        }

        public static boolean isAutoUpdateInstallJobId(int jobId) {
            return jobId == 0 || isAutoUpdateInstallLaterJobId(jobId);
        }

        public static boolean isAutoUpdateJobId(int jobId) {
            return isAutoUpdateInstallJobId(jobId) || isAutoUpdateCheckJobId(jobId);
        }

        /**
         * 101-199: manual update checks and notifications.
         */
        public static boolean isManualUpdateJobId(int jobId) {
            return jobId > 100 && jobId < 200;
        }

        /**
         * 501: delayed install, 502: charge, 503: idle, 550-599: timed checks. The delayed setup
         * job 800 is handled on its own.
         */
        public static boolean isAutoDownloadJobId(int jobId) {
            return jobId > 500 && jobId < 600;
        }
    }

    /**
     * The sources an update check is started for: the auto-update conditions, the manual update
     * timers and the debug screen's test sources.
     */
    public static class UpdateSource {
        public static boolean isAutoUpdateSource(String source) {
            if (source == null) {
                return false;
            }
            switch (source) {
                case "charge":
                case "idle":
                case "timer":
                case "lockScreen":
                case "lockScreenWhenCharge":
                case "testAutoUpdate":
                    return true;
                default:
                    return false;
            }
        }

        public static boolean isPersonalUpdateSource(String source) {
            return "personalUpdateTimer".equals(source);
        }

        public static boolean isManualOutStandingUpdateSource(String source) {
            return "manualOutStandingUpdateTimer".equals(source);
        }
    }

    /**
     * Native tab tags whose page can stand as a whole tab, with no sub tabs.
     */
    public static class NativeTabTag {
        private static final String RANK_TAB_PREFIX = "native_rank_tab_";
        private static final String GAME_SUGGEST_CATEGORY = "native_market_game_suggest_category";
        private static final List<String> SINGLE_TAB_SUPPORTED = Arrays.asList(
                "native_market_feature",
                "native_market_playlet",
                "native_app_assemble_home",
                "native_market_sub_live",
                "native_market_myFavorite",
                "native_market_myActivities",
                "native_market_suggest",
                GAME_SUGGEST_CATEGORY,
                "native_market_rank_software",
                "native_market_rank_game");

        public static boolean isNativeSingleTabSupported(String tag) {
            if (TextUtils.isEmpty(tag)) {
                return false;
            }
            return SINGLE_TAB_SUPPORTED.contains(tag) || tag.startsWith(GAME_SUGGEST_CATEGORY)
                    || tag.startsWith(RANK_TAB_PREFIX);
        }
    }
}
