/*
 * Holds the client settings that the server pushes to this app as one mutable object, mostly
 * public fields, which callers read directly or through a few accessors. The no-argument
 * constructor builds the built-in defaults, and the JSON constructor rebuilds the same defaults
 * before overriding them key by key from an OverlayedJSONObject. A static initializer fills the
 * shared sDefault* collections, and both constructors seed per-instance collections from them.
 * get() returns the instance that WebResourceManager currently holds. onNewConfigChecked and
 * partlyApplyUpdateFromNewConfig copy chosen fields from another instance into this one, and
 * update copies every declared field by reflection.
 */
package com.xiaomi.appuniverse.model;

import com.squareup.moshi.Moshi;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager;
import com.xiaomi.appuniverse.business_core.update.manual.ManualUpdateScheduler;
import com.xiaomi.appuniverse.business_ui.directmail.DmDetailStyle;
import com.xiaomi.appuniverse.common.utils.ColorFilterUtilKt;
import com.xiaomi.appuniverse.data.AutoDownloadLevelManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DesktopUtils;
import com.xiaomi.appuniverse.util.Features;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web client configuration.
 *
 * 应用市场客户端服务器远端管理配置
 * get()方法即可获取远端服务器推送配置下来的远端客户端配置
 *
 * 配置由 WebResourceManager 管理
 */
public class ClientConfig {
    /**
     * Log tag for the Moshi parse-failure logs and for the support checks in
     * supportUpdateNotificationCondition.
     */
    private static final String TAG = "ClientConfig";

    /**
     * These three constants name the values that externalDownloadByDetailH5Immediately can hold.
     * That field starts at DOWNLOAD_IMMEDIATELY_BY_CALLER.
     */
    public static final int DOWNLOAD_IMMEDIATELY_OFF = -1;
    public static final int DOWNLOAD_IMMEDIATELY_BY_CALLER = 0;
    public static final int DOWNLOAD_IMMEDIATELY_ON = 1;
    /**
     * Created here and filled by the static block at the bottom of the class. The initializer
     * comes first in the text, so the map exists before the block adds its ten entries. Each
     * instance copies it into brandMap, and the payload's brandMap entries are merged on top of
     * that copy.
     */
    private static Map<String, String> sDefaultBrandMap = new HashMap<String, String>();
    /**
     * Used both as the initializer of homeViewPagerSwipeEnabled and as the fallback when the
     * payload has no homeViewPagerSwipeEnabled key, so default-built and parsed configs start from
     * the same value.
     */
    private static final boolean DEFAULT_HOME_VIEWPAGER_SWIPE_ENABLED = true;

    /**
     * The backUrlWhiteList field initializer reads this set. That works because the static block
     * fills it before any instance can be created.
     */
    public static Set<String> sDefaultBackUrlWhiteList;
    /**
     * Neither constructor sets isValid to true. isDefault is true only for a config built by the
     * no-argument constructor, because the JSON constructor leaves it false. Both fields are
     * volatile, so a write on one thread is visible to readers on others.
     */
    public volatile boolean isValid = false;
    public volatile boolean isDefault = false;

    //是否启用url参数XSS过滤
    public boolean checkXssUrl = false;

    /**
     * Both constructors seed these sets from the matching sDefault* statics, except
     * detailForbidPackageSet, which starts empty. The JSON constructor passes each one through
     * parseStringSet. An absent key keeps the defaults, while a key holding an empty array leaves
     * the set empty.
     */
    public Set<String> xssParamSet;
    public Set<String> trustedHostSet;
    public Set<String> privilegedHostSet;
    public Set<String> trustedLandingPackageSet;
    public Set<String> trustedLaunchWithDeeplinkPackageSet;
    public Set<String> detailForbidPackageSet;

    /**
     * 自动更新指定适用包名
     */
    public Set<String> trustedAutoUpdateSet;

    /**
     * A list in spite of its name. It is seeded from sDefaultCheckSingleUpdateSet and replaced
     * whole by the checkSingleUpdateAllowArray array, so any duplicates in the payload are kept.
     */
    public List<String> checkSingleUpdateAllowSet;

    public static Set<String> sDefaultXssParamSet;

    public static Set<String> sDefaultTrustedHostSet;

    public static Set<String> sDefaultPrivilegedHostSet;

    public static Set<String> sDefaultTrustedLandingPackageSet;

    public static Set<String> sDefaultTrustedLaunchWithDeeplinkPackageSet;

    public static Set<String> sDefaultUrlPatternBlackSet;

    public static Set<String> sDefaultCheckSingleUpdateSet;

    public static Set<String> sDefaultTrustedAutoUpdateSet;

    public static Set<String> sDefaultBatchInstallRefSet;

    public static Set<String> sDefaultUrlPatternWhiteSet;

    /**
     * Default fallback IP lists, copied into backupApiIps and backupFileIps. A payload list
     * replaces them with only the entries that pass UriUtils.isIpHost.
     */
    private static List<String> sDefaultBackupApiIps;
    private static List<String> sDefaultBackupFileIps;

    public List<String> backupApiIps;
    public List<String> backupFileIps;

    /**
     * Seeded from the default pattern sets and replaced whole by the urlPatternBlackList and
     * urlPatternWhiteList arrays when those are present.
     */
    public List<String> urlPatternBlackSet;
    public List<String> urlPatternWhiteSet;

    /**
     * Regular-expression strings with escaped dots. The payload keys apiDomainNamePattern and
     * fileDomainNamePattern override them; otherwise each constructor's literal is kept.
     */
    public String apiDomainNamePattern;
    public String fileDomainNamePattern;

    /**
     * The raw quotas object from the payload. It is null when the key is absent or its value is
     * not an object, and nothing in this class parses it further.
     */
    public JSONObject downloadQuotaJSON;

    public String appActiveStatUploadUrl;
    /**
     * The no-argument constructor sets these two fields again to the same values. The payload keys
     * are appActiveStatPercent and updateUploadPercent.
     */
    public int appActiveStatPercent = 1000;
    public int updateResultUploadPercent = 5;

    /**
     * Private, because callers read it through isNotificationRecallEnabled, which also requires
     * Features support. The payload key is notificationRecallEnabled.
     */
    private boolean isNotificationRecallEnabled = false;

    public int maxAppInstallNotifyCount = 3;
    /**
     * Read from the payload key HDIconCheckInterval; zero by default.
     */
    public long hdIconCheckInerval = 0;

    /**
     * Starts from what Features reports for this device. The payload key checkUpdateV2 overrides
     * it.
     */
    public boolean shouldCheckUpdate = Features.get().isDefaultCheckUpdateSupported();

    /**
     * 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days. The product is computed in int and
     * stays below the int maximum of 2,147,483,647 before it is widened to long. The payload key
     * is clearHostHijackedInterval.
     */
    public long hostHijackedExpireInterval = 2 * 24 * 3600 * 1000;
    /**
     * The JSON constructor reads this with a literal fallback of 2 rather than the current value.
     * Both give the same result while the initializer is also 2.
     */
    public int maxHostHijackedCount = 2;

    /**
     * Read only through shouldShowUpdatePageRecommendSwitch, which returns false on devices that
     * lack the Features switcher support.
     */
    private boolean showUpdatePageRecommendSwitch = false;

    public boolean recordDataUsage = true;

    public boolean waitUpdatePageAd = false;

    public boolean isActiveNotificationFloat = false;
    public boolean isUpdateNotificationFloat = false;

    public boolean needCheckUpdateBeforeNotification = true;

    public boolean needCheckUpdateBeforeOutStandingNotification = false;

    public boolean isActiveNotificationOnKeyguard = false;
    public boolean isUpdateNotificationOnKeyguard = false;

    /**
     * Null unless the payload has an ongoingNotificationSwitchConfig object that Moshi can map. A
     * mapping failure is logged and also leaves it null.
     */
    public OngoingNotificationSwitchConfig ongoingNotificationSwitchConfig;
    /**
     * The six private notification flags are read by their getters and by
     * supportUpdateNotificationCondition. onNewConfigChecked copies all six from a newer config.
     */
    private boolean isUpdateNotificationUseText = false;
    private boolean isUpdateNotificationRemoveButton = false;
    private boolean isUpdateNotificationRemoveSoundVibration = false;
    private boolean supportUpdateNotification = true;
    private boolean supportOutstandingUpdateNotification = true;
    private boolean supportUpdateCompleteNotification = true;
    public boolean desktopUpdateCount = true;
    public boolean showSearchTextHint = true;
    public long showPrivacyNoticeStartTime = 0L;
    public long showPrivacyNoticeEndTime = 0L;

    public boolean disableNormalAutoUpdate = false;
    public int autoUpdateBatchSize = 2;
    /**
     * Read from the payload key autoUpdateFailRetryIntervalHour; the field name has no Hour
     * suffix.
     */
    public long autoUpdateFailRetryInterval = 16;
    /**
     * 2 * 60 = 120. The payload key is serverRejectRetryDelay.
     */
    public long serverRejectRetryDelay = 2 * 60;
    /**
     * updateCheckInterval multiplies this value, or nonCacheUpdateCheckInterval, by 3600 * 1000,
     * so both check intervals count hours.
     */
    public int autoUpdateCheckInterval = 16;
    /**
     * Read from the payload key localUpdateCheckInterval. updateCheckInterval uses this value when
     * there are no visible local update apps.
     */
    public int nonCacheUpdateCheckInterval = 12;
    public int autoUpdateInstallInterval = 2;
    public int manualUpdateNotificationInterval = 14;
    public int outsideInstallNotificationInterval = 6;
    public int clearSubScriptShowNotificationInterval = 16;
    public int updateFinishShowNotificationInterval = 24;
    /**
     * 7 * 24 = 168. updateNotificationIgnoreDuplicateInterval below uses the same product.
     */
    public int showSubScriptInterval = 7 * 24;
    public boolean showNewStyleSubScript = false;
    public int updateNotificationIgnoreDuplicateInterval = 7 * 24;
    public boolean supportUninstallPush = true;
    public int blockUninstallPushDay = 30;
    /**
     * A non-negative MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY wins. Otherwise the value is
     * 20 * 60000 = 1,200,000 ms, which is twenty minutes. The JSON constructor reads
     * autoUpdateDelay only when the debug value is negative, so the debug delay survives parsing.
     */
    public long autoUpdateDelay = MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY >= 0 ? MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY : 20 * 60000;
    public int autoUpdateBatteryLevelCharging = 40;
    public int autoUpdateBatteryLevel = 40;

    public int autoUpdateMaxTemperature = 400;

    /**
     * Starts from the style that DmDetailStyle returns for showing an exit toast. The payload key
     * directDetailExitToastStyle replaces it.
     */
    public String directDetailExitToastStyle = DmDetailStyle.Companion.getShowExitToastDetailStyle();
    public boolean enableDirectMiniCardIgnoreCancel = false;
    public int directScreenConfig = 0;

    /**
     * Copy-on-write, so iterators see a snapshot even if another thread changes the list. Parsed
     * levels are sorted before being wrapped, while the default levels keep the insertion order of
     * the static block. onNewConfigChecked swaps this reference for the newer config's list.
     */
    public CopyOnWriteArrayList<UpdateLevelManager.LevelConfig> updateLevelList;
    /**
     * Parsed from updateInstallLevelsV2 and sorted. The defaults are the two timer levels built in
     * the static block.
     */
    public List<UpdateLevelManager.LevelConfig> updateInstallLevelList;
    private static List<UpdateLevelManager.LevelConfig> sDefaultUpdateLevelList;
    private static List<UpdateLevelManager.LevelConfig> sDefaultUpdateInstallLevelList;
    public boolean disableAutoDownload = false;
    public int autoDownloadBatchSize = 2;
    public long autoDownloadFailRetryInterval = 16;
    public long autoDownloadServerRejectRetryInterval = 2;
    public int autoDownloadCheckInterval = 16;
    public int autoDownloadInstallInterval = 2;
    public int autoDownloadDelaySetInterval = 30;
    /**
     * 30 * 60000 = 1,800,000 ms unless the debug delay is non-negative. The JSON constructor reads
     * autoDownloadDelay without checking the debug value, so a payload key replaces it in either
     * case.
     */
    public long autoDownloadDelay = MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY >= 0 ? MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY : 30 * 60000;
    public int autoDownloadBatteryLevelCharging = 40;
    public int autoDownloadBatteryLevel = 40;
    public int autoDownloadMaxTemperature = 400;

    /**
     * Parsed from autoDownloadLevels and sorted. The defaults use the same six conditions and
     * numbers as the default update levels.
     */
    public List<AutoDownloadLevelManager.LevelConfig> autoDownloadLevelList;
    private static final List<AutoDownloadLevelManager.LevelConfig> sDefaultAutoDownloadLevelList;

    /**
     * Raw payload value. Callers go through getMaxParallelDownloadCount, which ignores it when the
     * device has no download task queue.
     */
    private int maxParallelDownloadCount = 2;

    /**
     * Starts with one region code and is replaced whole by the appChooserRecommendRegions array.
     */
    public List<String> appChooserRecommendRegions;

    /**
     * Starts as a copy of sDefaultAdSwitch. Entries in the payload's adSwitch object overwrite or
     * add keys, and any key the payload leaves out keeps its default.
     */
    public Map<String, Boolean> adSwitch;
    private static Map<String, Boolean> sDefaultAdSwitch;

    /**
     * Merged the same way as adSwitch: payload keys override, and every other entry keeps its
     * value from sDefaultTrustAppsMap.
     */
    public Map<String, String> queryPermissionTrustApps;

    private static Map<String, String> sDefaultTrustAppsMap;

    //采样率
    public int sampleRatio = 5;
    public int sampleRatioNormal = 1;
    public int sampleRatioMiLink = 1;
    //mi link重新采样率
    public int miLinkRatio = 0;
    public boolean isSampleReportImage = false;
    /**
     * Empty by default, because sDefaultSamplePingList gets no entries. The samplePingHosts array
     * replaces it whole.
     */
    public List<String> samplePingHosts;
    public int imgSampleRatio = 1;
    public boolean isImgLoadFailUploadAll = true;
    public boolean isImgMonitorNeedBaseParam = false;
    public int aLiYunHttpDnsRatio = 1000;
    public int httpDnsType = 2;
    public int samplePerformanceRatio = 1;
    public int sampleReportDetailShowTime = 10;
    public int samplePatchRatio = 1;

    /**
     * Empty by default for the same reason. The array with the same name replaces it.
     */
    public List<String> desktopHotAppsEnabledRegions;

    private static final List<String> sDefaultSamplePingList;

    private static final List<String> sDefaultDesktopHotAppsEnabledRegions;

    public boolean autoDownloadRetryable = false;

    public boolean webViewHttpLimit = true;

    public boolean showRelatedRecommendGroup = true;

    public int lruCacheSize = 100;
    // 下载任务出错后重试次数
    public int connectionTryCount = 3;
    public int autoRetryCount = 6;
    // 单位毫秒
    public long autoRetryInterval = 3600000;
    // 单位小时数
    public long maxAutoRetryInterval = 1;
    // 自动更新和自动下载推迟延迟时间
    public long delayUpdateInterval = 120;


    public int downloadCacheCheckInterval = 1;
    public int appInfoCacheCheckInterval = 1;

    /**
     * The JSON constructor does not assign this field before it reads
     * autoUpdateOnlyWhenChargeDevices, so on that path this initializer supplies the two default
     * names. The no-argument constructor sets the same two names again.
     */
    public List<String> autoUpdateOnlyWhenChargeDevices = CollectionUtils.newArrayList("olive", "olivelite");//自动更新只在充电时进行的机型

    public boolean showDownloadIconInDesktop = true;
    public boolean showDownloadIconInDownloadManager = true;
    public boolean showDownloadNotification = true;
    public boolean showInstallSuccessNotification = true;
    public boolean showInstallSuccessNotificationButton = true;
    public int showInstallSuccessNotificationSampleRatio = 0;
    public int proxyReportSampleRatio = 5;
    public boolean downloadAndInstallInParallel = true;
    public boolean allowShowNoSpaceDialogBeforeDownload = true;
    public boolean allowShowNoSpaceDialogBeforeInstall = true;

    /**
     * Seeded with the single default ref and replaced through parseStringSet by the
     * batchInstallRefs array. In that case it ends up holding the copy-on-write set that
     * parseStringSet returns.
     */
    public Set<String> batchInstallRefSet;
    public boolean interceptUnTrustedHost = true;
    /**
     * Has no initializer, so it stays false until the payload sets it.
     * partlyApplyUpdateFromNewConfig also copies it from another config.
     */
    public boolean allowTrustedHostStartAutoDownload;
    public boolean showSizeInAppDetailButton = true;
    public boolean detailUsePopupStyle = true;
    public double detailPopupTopMarginMaxPercent = 0.5;
    public boolean detailCanSupportCancelDownload = false;
    /**
     * Has no initializer. Both constructors set it to the same two device names, and no payload
     * key is read for it.
     */
    public List<String> autoDownloadOnlyWhenChargeDevices;//自动下载只在充电时进行的机型

    /**
     * 0 - by caller
     * 1 - immediately
     * -1 - don't download immediately
     */
    public int externalDownloadByDetailH5Immediately = 0;
    public int gZipCompressionTimes = 5;
    // 开屏广告显示间隔，单位毫秒数
    public long splashInterval = 60 * 1000;
    // 订阅游戏的过期时间 毫秒数
    public long subscribeGameValidDuration = 365 * 24 * 60 * 60 * 1000L;
    public long autoDownloadSuccessNotificationDelay = 0;
    public int outstandingNotificationLogicVersion = 2;
    public int outstandingNotificationTopUsageCount = 15;
    /**
     * 15 * 60 * 1000 = 900,000 ms.
     */
    public long outstandingNotificationDelay = 15 * 60 * 1000;

    public int maxNotificationCount = 3;
    public boolean shouldShowSubScript = true;

    public boolean enableOngoingNotification = true;
    public boolean shouldShowOngoingNotificationNotice = false;
    // 是否支持返回键跳回到配置下发的初始响应的Tab，默认为：true
    public boolean isBackToConfigTabAllowedV2 = true;
    public boolean canLaunchAppWithDeeplink = true;
    public boolean isDownloadListHorizontal = false;
    public boolean enableNativeSearchPage = true;
    public boolean enableFocusVideo = false;
    public boolean enableDynamicIcon = false;
    private int maxDynamicIconCountByPage = 2;
    private int appDynamicIconPlayCount = 3;

    public boolean enableDoubleBack = false;
    public boolean supportInterveneBottomTab = true;
    public long doubleBackTimeInterval = 3000;
    public boolean enableScrollHideKeyboard = true;
    public int blockCanaryRatio = 0;
    public int blockCanaryTimeThreshold = 3000;

    public long join2DetailTimeout = 600;

    public long join2DetailColdStartTimeout = 1000;

    // Dm实验开关
    public boolean enableDmExperiment = true;

    // 拉取Dm实验配置的时间间隔
    public int loadDmExpConfigInterval = 120*60;

    public boolean thermalSwitch = true;

    private boolean enableNonMiuiHuanji = true;

    //厂商信息map，key：厂商名称，value：厂商ID，请注意，因为兼容服务端接口，服务端返回值也是字符串，所以客户端的值类型也为String
    private Map<String, String> brandMap;

    private boolean gameCenterPreloadSdkSwitch = true;

    private boolean enableGameCenterPreloadSdkPolling = true;

    private boolean gameCenterPreloadPushRetrySwitch = true;

    public boolean enablePreloadBasicInfo = true;

    public boolean enablePreloadBasicInfoList = true;

    public int preloadBasicInfoListInterval = 0;

    private boolean uploadOkHttpErrorSwitch = true;

    public int outerInstallControlMode = 4;
    public int innerInstallControlMode = 4;

    /**
     * The JSON constructor appends payload entries to the three defaults instead of replacing
     * them, so a package already in the defaults can appear twice.
     */
    public List<String> elderInnerModePackages;
    private static final List<String> sDefaultElderInnerModePackages;

    public int maxMultiLinkDialogCountV2 = 0;
    public boolean useMultiLinkSdk = true;

    public boolean showSubscribeNotification = false;

    private boolean homeViewPagerSwipeEnabled = DEFAULT_HOME_VIEWPAGER_SWIPE_ENABLED;
    // 静默推送消息时间
    public String setSilentMiPushTime = "00:00";
    // 取消静默推送消息时间
    public String cancelSilentMiPushTime = "00:00";

    public boolean supportMultipleWindows = false;

    public boolean clientTypeVerify = true; // 是否开启client_type验证，默认开启验证

    public long useSpeedInstallThresholdSize = 0L;
    public boolean isDeltaUpdateUseSpeedInstall = true;
    private boolean enableShowFloatAfterAutoDownload = false;

    private boolean enableUploadUnActiveInUpdatePage = true;

    private int installedTimeMaxDayCountOnUpload = 30;

    private boolean enableShowLocalUnActiveInUpdatePage = false;
    private boolean enableUpdateUnActiveNotUseCache = true;
    private boolean enableShowUnActiveCloseBtn = true;

    private boolean enableCacheUpgradeAdParams = true;

    private boolean enableSupportCardOverScrollAndPage = true;

    private boolean useServeUpdatePriority = true;

    private int usageStatsInterval = 0;

    private boolean enableSupportChildMode = true;

    public boolean firstInstallLaunchOngoingNotifyEnable = false;

    public boolean wakeUpWMService = true;
    public boolean canUseFileRename = true;

    public List<String> systemRemovableAppList;

    public boolean useReverseAdCache = true;
    public int refreshReverseAdCacheInterval = 12;
    public boolean useNewReverseAdPage = false;
    public boolean needInterceptReverseAdShoppingRequest = true;
    // 详情页TabFeed清除开关
    public boolean clearDetailTabFeed = true;

    public boolean saveBitmap2LocalSecure = true;

    public boolean checkContentProviderPath = true;
    public boolean needVerifyCompressFileHash = false;

    /**
     * Empty on both construction paths. The payload's webInstallLocalWhiteSet array fills it
     * through parseStringSet.
     */
    public Set<String> webInstallLocalWhiteSet = new CopyOnWriteArraySet<String>();

    /**
     * The JSON constructor relies on this initializer, since it does not assign the field before
     * parseStringSet reads it. The no-argument constructor copies the defaults a second time.
     */
    public Set<String> backUrlWhiteList = new CopyOnWriteArraySet<String>(sDefaultBackUrlWhiteList);

    /**
     * Stays null unless the payload has thermalLimitSpeedJson, because the optString call falls
     * back to this null value.
     */
    private String thermalLimitSpeedJson = null;
    private boolean enableThermalLimitSpeed = true;

    //黑白模式过滤
    private int colorFilterType = 0;

    private boolean supportUpdateDomain = true;

    /**
     * Refers to the shared Constants.HttpDns.sDefaultHttpDnsHostList object itself, not a copy.
     * Only a payload httpDnsHostList array gives an instance its own list.
     */
    private List<String> httpDnsHostList = Constants.HttpDns.sDefaultHttpDnsHostList;

    /**
     * Flags that are all true until parseMarketInitRequestList reads the marketInitRequest object.
     * Its keys carry an allow prefix, for example allowUserComment sets userComment.
     */
    public static class OptionalRequest {
        public boolean userComment = true;
        public boolean zoneConfigUpdate = true;
        public boolean searchWordCarousel = true;
        public boolean checkUpdateInForeground = true;
        // 是否开启二楼
        public boolean secondFloor = true;
        public boolean downloadCache = true;

        public boolean marketConfig = true;
    }

    /**
     * partlyApplyUpdateFromNewConfig replaces this by reference, so after that call both configs
     * share one OptionalRequest.
     */
    public OptionalRequest optionalRequest;

    /**
     * Zero for built-in defaults. The JSON constructor requires the versionCode key and throws
     * JSONException when it is missing.
     */
    public volatile int versionCode;

    /**
     * The payload this config was parsed from, or an empty OverlayedJSONObject for defaults.
     * toString returns its text.
     */
    public OverlayedJSONObject json;
    /**
     * Null unless the payload's trustHostApiConfig object maps through Moshi.
     */
    public TrustHostApiConfig trustHostApiConfig;
    public String installControlWhiteListPattern;

    /**
     * Builds the built-in defaults. Each collection field gets its own instance seeded from a
     * static default, so later changes to an instance collection do not reach the statics. The
     * JSON constructor repeats this setup, so a new collection field must be added in both places.
     */
    public ClientConfig() {
        xssParamSet = new CopyOnWriteArraySet<String>(sDefaultXssParamSet);
        trustedHostSet = new CopyOnWriteArraySet<String>(sDefaultTrustedHostSet);
        privilegedHostSet = new CopyOnWriteArraySet<String>(sDefaultPrivilegedHostSet);
        trustedLandingPackageSet = new CopyOnWriteArraySet<String>(sDefaultTrustedLandingPackageSet);
        trustedLaunchWithDeeplinkPackageSet = new CopyOnWriteArraySet<String>(sDefaultTrustedLaunchWithDeeplinkPackageSet);
        detailForbidPackageSet = new CopyOnWriteArraySet<String>();
        trustedAutoUpdateSet = new CopyOnWriteArraySet<String>(sDefaultTrustedAutoUpdateSet);
        checkSingleUpdateAllowSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultCheckSingleUpdateSet);
        backupApiIps = CollectionUtils.newCopyOnWriteArrayList(sDefaultBackupApiIps);
        backupFileIps = CollectionUtils.newCopyOnWriteArrayList(sDefaultBackupFileIps);
        urlPatternBlackSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultUrlPatternBlackSet);
        urlPatternWhiteSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultUrlPatternWhiteSet);
        // The JSON constructor uses the same two literal patterns, and a change to one must be
        // repeated in the other.
        apiDomainNamePattern = "app\\.market\\.vendor\\.example";
        fileDomainNamePattern = "(file|ts|(f|t|b|h)[1-9]?[0-9])\\.market\\.(vendor|vendor-img)\\.example";
        downloadQuotaJSON = null;
        appActiveStatUploadUrl = Constants.APP_ACTIVE_UPLOAD_URL;
        appActiveStatPercent = 1000;
        updateResultUploadPercent = 5;
        updateLevelList = CollectionUtils.newCopyOnWriteArrayList(sDefaultUpdateLevelList);
        updateInstallLevelList = CollectionUtils.newArrayList(sDefaultUpdateInstallLevelList);
        autoDownloadLevelList = CollectionUtils.newArrayList(sDefaultAutoDownloadLevelList);
        appChooserRecommendRegions = CollectionUtils.newArrayList("IN");
        adSwitch = new HashMap<String, Boolean>(sDefaultAdSwitch);
        queryPermissionTrustApps = new HashMap<String, String>(sDefaultTrustAppsMap);
        samplePingHosts = new ArrayList<String>(sDefaultSamplePingList);
        desktopHotAppsEnabledRegions = new ArrayList<String>(sDefaultDesktopHotAppsEnabledRegions);
        optionalRequest = new OptionalRequest();
        autoUpdateOnlyWhenChargeDevices = CollectionUtils.newArrayList("olive", "olivelite");
        autoDownloadOnlyWhenChargeDevices = CollectionUtils.newArrayList("olive", "olivelite");
        batchInstallRefSet = CollectionUtils.newHashSet(sDefaultBatchInstallRefSet);
        systemRemovableAppList = CollectionUtils.newArrayList("com.android.contacts", "com.android.fileexplorer");
        // Sets the field to the same shared constant list as its initializer.
        httpDnsHostList = Constants.HttpDns.sDefaultHttpDnsHostList;
        brandMap = new HashMap<>(sDefaultBrandMap);
        webInstallLocalWhiteSet = new CopyOnWriteArraySet<String>();
        backUrlWhiteList = new CopyOnWriteArraySet<String>(sDefaultBackUrlWhiteList);
        elderInnerModePackages = CollectionUtils.newArrayList(sDefaultElderInnerModePackages);
        json = new OverlayedJSONObject();
        versionCode = 0;
        isValid = false;
        // The only place where isDefault becomes true; the JSON constructor never sets it.
        isDefault = true;
    }

    /**
     * Delegates to the WebResourceManager singleton; this class keeps no static instance of its
     * own.
     */
    public static ClientConfig get() {
        return WebResourceManager.getManager().getClientConfig();
    }

    /**
     * 解析推送内容
     * 会覆盖本地保存值（默认值）
     */
    public ClientConfig(OverlayedJSONObject overlayedObj) throws JSONException {
        // Rebuilds the defaults first, then overrides them field by field from the payload. Most
        // scalars use optX with the current value as fallback, so a missing or unconvertible value
        // keeps the default. The getX calls (versionCode, level fields, adSwitch and map values,
        // string-array elements) throw JSONException out of the constructor instead, and no config
        // is built.
        xssParamSet = new CopyOnWriteArraySet<String>(sDefaultXssParamSet);
        trustedHostSet = new CopyOnWriteArraySet<String>(sDefaultTrustedHostSet);
        privilegedHostSet = new CopyOnWriteArraySet<String>(sDefaultPrivilegedHostSet);
        trustedLandingPackageSet = new CopyOnWriteArraySet<String>(sDefaultTrustedLandingPackageSet);
        trustedLaunchWithDeeplinkPackageSet = new CopyOnWriteArraySet<String>(sDefaultTrustedLaunchWithDeeplinkPackageSet);
        detailForbidPackageSet = new CopyOnWriteArraySet<String>();
        trustedAutoUpdateSet = new CopyOnWriteArraySet<String>(sDefaultTrustedAutoUpdateSet);
        checkSingleUpdateAllowSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultCheckSingleUpdateSet);
        backupApiIps = CollectionUtils.newCopyOnWriteArrayList(sDefaultBackupApiIps);
        backupFileIps = CollectionUtils.newCopyOnWriteArrayList(sDefaultBackupFileIps);
        urlPatternBlackSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultUrlPatternBlackSet);
        urlPatternWhiteSet = CollectionUtils.newCopyOnWriteArrayList(sDefaultUrlPatternWhiteSet);
        apiDomainNamePattern = "app\\.market\\.vendor\\.example";
        fileDomainNamePattern = "(file|ts|(f|t|b|h)[1-9]?[0-9])\\.market\\.(vendor|vendor-img)\\.example";
        downloadQuotaJSON = null;
        appActiveStatUploadUrl = Constants.APP_ACTIVE_UPLOAD_URL;
        updateLevelList = CollectionUtils.newCopyOnWriteArrayList(sDefaultUpdateLevelList);
        updateInstallLevelList = CollectionUtils.newArrayList(sDefaultUpdateInstallLevelList);
        autoDownloadLevelList = CollectionUtils.newArrayList(sDefaultAutoDownloadLevelList);
        appChooserRecommendRegions = CollectionUtils.newArrayList("IN");
        adSwitch = new HashMap<String, Boolean>(sDefaultAdSwitch);
        queryPermissionTrustApps = new HashMap<String, String>(sDefaultTrustAppsMap);
        samplePingHosts = new ArrayList<String>(sDefaultSamplePingList);
        desktopHotAppsEnabledRegions = new ArrayList<String>(sDefaultDesktopHotAppsEnabledRegions);
        autoDownloadOnlyWhenChargeDevices = CollectionUtils.newArrayList("olive", "olivelite");
        batchInstallRefSet = CollectionUtils.newHashSet(sDefaultBatchInstallRefSet);
        systemRemovableAppList = CollectionUtils.newArrayList("com.android.contacts", "com.android.fileexplorer");
        brandMap = new HashMap<>(sDefaultBrandMap);
        elderInnerModePackages = CollectionUtils.newArrayList(sDefaultElderInnerModePackages);
        // Must be created before parseMarketInitRequestList runs further down, because that method
        // skips its work when optionalRequest is null.
        optionalRequest = new OptionalRequest();

        // The payload is kept as json so that toString can return it later.
        json = overlayedObj;
        versionCode = json.getInt("versionCode");
        // has checks only whether the key exists. If trustedHostV2 is present but is not an array,
        // optJSONArray returns null, parseStringSet keeps the defaults, and trustedHost is not
        // consulted.
        if (json.has("trustedHostV2")) {
            trustedHostSet = parseStringSet(json.optJSONArray("trustedHostV2"), trustedHostSet);
        } else {
            trustedHostSet = parseStringSet(json.optJSONArray("trustedHost"), trustedHostSet);
        }
        privilegedHostSet = parseStringSet(json.optJSONArray("privilegedHost"), privilegedHostSet);
        xssParamSet = parseStringSet(json.optJSONArray("xssParam"), xssParamSet);
        trustedLandingPackageSet = parseStringSet(json.optJSONArray("trustedLandingPackage"), trustedLandingPackageSet);
        trustedLaunchWithDeeplinkPackageSet = parseStringSet(json.optJSONArray("trustedLaunchWithDeeplinkPackage"), trustedLaunchWithDeeplinkPackageSet);
        detailForbidPackageSet = parseStringSet(json.optJSONArray("detailForbidPackages"), detailForbidPackageSet);
        trustedAutoUpdateSet = parseStringSet(json.optJSONArray("trustedAutoUpdateSet"), trustedAutoUpdateSet);

        // A present backupApiIp array replaces the defaults even if every entry fails
        // UriUtils.isIpHost, which leaves an empty list. An absent array keeps the four default
        // entries.
        List<String> tmpBackupApiIps = CollectionUtils.newArrayList();
        JSONArray apiArray = json.optJSONArray("backupApiIp");
        if (apiArray != null) {
            for (int i = 0; i < apiArray.length(); ++i) {
                String ip = apiArray.getString(i);
                if (UriUtils.isIpHost(ip)) {
                    tmpBackupApiIps.add(ip);
                }
            }
            backupApiIps = tmpBackupApiIps;
        }

        // Same rules as the API list: filtered through UriUtils.isIpHost, and any present array
        // replaces the defaults.
        List<String> tmpBackupFileIps = CollectionUtils.newArrayList();
        JSONArray fileArray = json.optJSONArray("backupFileIp");
        if (fileArray != null) {
            for (int i = 0; i < fileArray.length(); ++i) {
                String ip = fileArray.getString(i);
                if (UriUtils.isIpHost(ip)) {
                    tmpBackupFileIps.add(ip);
                }
            }
            backupFileIps = tmpBackupFileIps;
        }

        apiDomainNamePattern = json.optString("apiDomainNamePattern", apiDomainNamePattern);
        fileDomainNamePattern = json.optString("fileDomainNamePattern", fileDomainNamePattern);
        // optJSONObject returns null for a missing key or a non-object value, so either case
        // clears the quota object.
        downloadQuotaJSON = json.optJSONObject("quotas");
        appActiveStatUploadUrl = json.optString("appActiveStatUrl", appActiveStatUploadUrl);
        appActiveStatPercent = json.optInt("appActiveStatPercent", appActiveStatPercent);
        updateResultUploadPercent = json.optInt("updateUploadPercent", updateResultUploadPercent);
        isNotificationRecallEnabled = json.optBoolean("notificationRecallEnabled", isNotificationRecallEnabled);
        maxAppInstallNotifyCount = json.optInt("appInstallNotifyCount", maxAppInstallNotifyCount);
        hdIconCheckInerval = json.optLong("HDIconCheckInterval", hdIconCheckInerval);
        showPrivacyNoticeStartTime = json.optLong("showPrivacyNoticeStartTime", showPrivacyNoticeStartTime);
        showPrivacyNoticeEndTime = json.optLong("showPrivacyNoticeEndTime", showPrivacyNoticeEndTime);
        autoUpdateBatchSize = json.optInt("autoUpdateBatchSize", autoUpdateBatchSize);
        autoUpdateFailRetryInterval = json.optLong("autoUpdateFailRetryIntervalHour", autoUpdateFailRetryInterval);
        serverRejectRetryDelay = json.optLong("serverRejectRetryDelay", serverRejectRetryDelay);
        autoUpdateCheckInterval = json.optInt("autoUpdateCheckInterval", autoUpdateCheckInterval);
        nonCacheUpdateCheckInterval = json.optInt("localUpdateCheckInterval", nonCacheUpdateCheckInterval);
        autoUpdateInstallInterval = json.optInt("autoUpdateInstallInterval", autoUpdateInstallInterval);
        manualUpdateNotificationInterval = json.optInt("manualUpdateNotificationInterval", manualUpdateNotificationInterval);
        updateNotificationIgnoreDuplicateInterval = json.optInt("updateNotificationIgnoreDuplicateInterval", updateNotificationIgnoreDuplicateInterval);
        outsideInstallNotificationInterval = json.optInt("outsideInstallNotificationInterval", outsideInstallNotificationInterval);
        clearSubScriptShowNotificationInterval = json.optInt("clearSubScriptShowNotificationInterval", clearSubScriptShowNotificationInterval);
        updateFinishShowNotificationInterval = json.optInt("updateFinishShowNotificationInterval", updateFinishShowNotificationInterval);
        showSubScriptInterval = json.optInt("showSubScriptInterval", showSubScriptInterval);
        showNewStyleSubScript = json.optBoolean("showNewStyleSubScript", showNewStyleSubScript);
        supportUninstallPush = json.optBoolean("supportUninstallPush", supportUninstallPush);
        blockUninstallPushDay = json.optInt("blockUninstallPushDay", blockUninstallPushDay);
        directDetailExitToastStyle = json.optString("directDetailExitToastStyle", directDetailExitToastStyle);
        enableDirectMiniCardIgnoreCancel = json.optBoolean("enableDirectMiniCardIgnoreCancel", enableDirectMiniCardIgnoreCancel);
        directScreenConfig = json.optInt("directScreenConfig", directScreenConfig);
        // Matches the test in the field initializer, so a non-negative debug delay fixes
        // autoUpdateDelay for the whole config.
        if (MarketUtils.DEBUG_UPDATE_OR_AUTO_DOWNLOAD_DELAY < 0) {
            // don't use remote config to set delay when debugging
            autoUpdateDelay = json.optLong("autoUpdateDelay", autoUpdateDelay);
        }
        autoUpdateBatteryLevel = json.optInt("autoUpdateBatteryLevel", autoUpdateBatteryLevel);
        autoUpdateBatteryLevelCharging = json.optInt("autoUpdateBatteryLevelCharging", autoUpdateBatteryLevelCharging);
        autoUpdateMaxTemperature = json.optInt("autoUpdateMaxTemperature", autoUpdateMaxTemperature);
        // updateLevelsV2 replaces the defaults rather than merging with them. The sorted result is
        // wrapped in a copy-on-write list to match the field type.
        JSONArray levels = json.optJSONArray("updateLevelsV2");
        if (levels != null) {
            updateLevelList = CollectionUtils.newCopyOnWriteArrayList(parseLevelConfigList(levels));
        }

        // Replaces the two default install levels with the sorted parsed list. An empty array
        // yields an empty list.
        JSONArray updateInstallLevels = json.optJSONArray("updateInstallLevelsV2");
        if (updateInstallLevels != null) {
            updateInstallLevelList = parseLevelConfigList(updateInstallLevels);
        }

        // An absent marketInitRequest object leaves every OptionalRequest flag at true.
        parseMarketInitRequestList(json.optJSONObject("marketInitRequest"));
        shouldCheckUpdate = json.optBoolean("checkUpdateV2", shouldCheckUpdate);
        hostHijackedExpireInterval = json.optLong("clearHostHijackedInterval", hostHijackedExpireInterval);
        // Uses a literal 2 as fallback rather than the field's current value.
        maxHostHijackedCount = json.optInt("maxHostHijackedCount", 2);
        showUpdatePageRecommendSwitch = json.optBoolean("showUpdatePageRecommendSwitch", showUpdatePageRecommendSwitch);
        recordDataUsage = json.optBoolean("recordDataUsage", recordDataUsage);
        maxParallelDownloadCount = json.optInt("maxParallelDownloadCount", maxParallelDownloadCount);
        waitUpdatePageAd = json.optBoolean("waitUpdatePageAd", waitUpdatePageAd);
        isActiveNotificationFloat = json.optBoolean("isActiveNotificationFloat", isActiveNotificationFloat);
        isUpdateNotificationFloat = json.optBoolean("isUpdateNotificationFloat", isUpdateNotificationFloat);
        needCheckUpdateBeforeNotification = (json.optBoolean("needCheckUpdateBeforeNotification",
                needCheckUpdateBeforeNotification));
        needCheckUpdateBeforeOutStandingNotification = (json.optBoolean(
                        "needCheckUpdateBeforeOutStandingNotification",
                needCheckUpdateBeforeOutStandingNotification));
        isActiveNotificationOnKeyguard = json.optBoolean("isActiveNotificationOnKeyguard", isActiveNotificationOnKeyguard);
        isUpdateNotificationOnKeyguard = json.optBoolean("isUpdateNotificationOnKeyguard", isUpdateNotificationOnKeyguard);
        isUpdateNotificationUseText = json.optBoolean("isUpdateNotificationUseText", isUpdateNotificationUseText);
        isUpdateNotificationRemoveButton = json.optBoolean("isUpdateNotificationRemoveButton", isUpdateNotificationRemoveButton);
        isUpdateNotificationRemoveSoundVibration = json.optBoolean("isUpdateNotificationRemoveSoundVibration", isUpdateNotificationRemoveSoundVibration);
        supportUpdateNotification = json.optBoolean("supportUpdateNotification", supportUpdateNotification);
        supportOutstandingUpdateNotification = json.optBoolean("supportOutstandingUpdateNotification", supportOutstandingUpdateNotification);
        supportUpdateCompleteNotification = json.optBoolean("supportUpdateCompleteNotification", supportUpdateCompleteNotification);
        desktopUpdateCount = json.optBoolean("desktopUpdateCount", desktopUpdateCount);
        showSearchTextHint = json.optBoolean("showSearchTextHint", showSearchTextHint);
        autoDownloadRetryable = json.optBoolean("autoDownloadRetryable", autoDownloadRetryable);
        webViewHttpLimit = json.optBoolean("webViewHttpLimit", webViewHttpLimit);
        splashInterval = json.optLong("splashInterval", splashInterval);
        externalDownloadByDetailH5Immediately = json.optInt("externalDownloadByDetailH5Immediately", externalDownloadByDetailH5Immediately);
        gZipCompressionTimes = json.optInt("gZipCompressionTimes", gZipCompressionTimes);
        // jsonArray is reused for several later arrays. Each use reassigns it before the null
        // test, so one key's array never leaks into another field.
        JSONArray jsonArray = json.optJSONArray("appChooserRecommendRegions");
        if (jsonArray != null) {
            appChooserRecommendRegions = JSONUtils.parseJSONStringArray(jsonArray);
        }
        // Merges into the copy of the defaults. getBoolean throws JSONException for a value it
        // cannot treat as a boolean, and that aborts the whole constructor.
        JSONObject jsonObj = json.optJSONObject("adSwitch");
        if (jsonObj != null) {
            Iterator<String> adKeys = jsonObj.keys();
            while (adKeys.hasNext()) {
                String adKey = adKeys.next();
                adSwitch.put(adKey, jsonObj.getBoolean(adKey));
            }
        }

        // Merges brand entries into the default map. A payload key that matches a default brand
        // replaces its ID string.
        JSONObject brandMapJsonObj = json.optJSONObject("brandMap");
        if (brandMapJsonObj != null) {
            Iterator<String> brandMapKeys = brandMapJsonObj.keys();
            while (brandMapKeys.hasNext()) {
                String brandName = brandMapKeys.next();
                brandMap.put(brandName, brandMapJsonObj.getString(brandName));
            }
        }

        sampleRatio = json.optInt("sampleRatio", sampleRatio);
        sampleRatioNormal = json.optInt("sampleRatioNormal", sampleRatioNormal);
        sampleRatioMiLink = json.optInt("sampleRatioMiLink", sampleRatioMiLink);
        miLinkRatio = json.optInt("miLinkRatioV1", miLinkRatio);
        isSampleReportImage = json.optBoolean("isSampleReportImage", isSampleReportImage);
        imgSampleRatio = json.optInt("imgSampleRatio", imgSampleRatio);
        isImgLoadFailUploadAll = json.optBoolean("isImgLoadFailUploadAll", isImgLoadFailUploadAll);
        isImgMonitorNeedBaseParam = json.optBoolean("isImgMonitorNeedBaseParam", isImgMonitorNeedBaseParam);

        aLiYunHttpDnsRatio = json.optInt("aLiYunHttpDnsRatio", aLiYunHttpDnsRatio);
        httpDnsType = json.optInt("httpDnsType", httpDnsType);

        samplePerformanceRatio = json.optInt("samplePerformanceRatio", samplePerformanceRatio);

        sampleReportDetailShowTime = json.optInt("sampleReportDetailShowTime", sampleReportDetailShowTime);

        samplePatchRatio = json.optInt("samplePatchRatio", samplePatchRatio);

        JSONArray jsonArraySamplePing = json.optJSONArray("samplePingHosts");
        if (jsonArraySamplePing != null) {
            samplePingHosts = JSONUtils.parseJSONStringArray(jsonArraySamplePing);
        }

        JSONArray jsonArrayDesktopHotApps = json.optJSONArray("desktopHotAppsEnabledRegions");
        if (jsonArrayDesktopHotApps != null) {
            desktopHotAppsEnabledRegions = JSONUtils.parseJSONStringArray(jsonArrayDesktopHotApps);
        }

        lruCacheSize = json.optInt("lruCacheSize", lruCacheSize);
        connectionTryCount = json.optInt("connectionTryCount", connectionTryCount);
        autoRetryCount = json.optInt("autoRetryCount", autoRetryCount);
        autoRetryInterval = json.optLong("autoRetryInterval", autoRetryInterval);
        maxAutoRetryInterval = json.optLong("maxAutoRetryInterval", maxAutoRetryInterval);
        disableNormalAutoUpdate = json.optBoolean("disableNormalAutoUpdate", disableNormalAutoUpdate);

        // The fallbacks here are 24:00 and 08:00, while the field initializers use 00:00. A parsed
        // config without these keys therefore ends with the fallback values, and a default-built
        // one keeps 00:00.
        setSilentMiPushTime = json.optString("setSilentMiPushTime", "24:00");
        cancelSilentMiPushTime = json.optString("cancelSilentMiPushTime", "08:00");

        delayUpdateInterval = json.optLong("delayUpdateInterval", delayUpdateInterval);
        subscribeGameValidDuration = json.optLong("subscribeGameValidDuration", subscribeGameValidDuration);

        autoDownloadSuccessNotificationDelay = json.optLong("autoDownloadSuccessNotificationDelay", autoDownloadSuccessNotificationDelay);

        downloadCacheCheckInterval = json.optInt("downloadCacheCheckInterval", downloadCacheCheckInterval);
        appInfoCacheCheckInterval = json.optInt("appInfoCacheCheckInterval", appInfoCacheCheckInterval);

        outstandingNotificationLogicVersion = json.optInt("outstandingNotificationLogicVersion", outstandingNotificationLogicVersion);
        outstandingNotificationTopUsageCount = json.optInt("outstandingNotificationTopUsageCount", outstandingNotificationTopUsageCount);
        outstandingNotificationDelay = json.optLong("outstandingNotificationDelay", outstandingNotificationDelay);
        maxNotificationCount = json.optInt("maxNotificationCount", maxNotificationCount);
        shouldShowSubScript = json.optBoolean("shouldShowSubScript", shouldShowSubScript);
        enableOngoingNotification = json.optBoolean("enableOngoingNotification", enableOngoingNotification);
        // A present object that Moshi cannot map still sets the field to null, since the helper
        // returns null on failure.
        JSONObject configJsonObj = json.optJSONObject("ongoingNotificationSwitchConfig");
        if (configJsonObj != null) {
            ongoingNotificationSwitchConfig = parseOngoingNotificationSwitchConfigJson(configJsonObj);
        }
        shouldShowOngoingNotificationNotice = json.optBoolean("shouldShowOngoingNotificationNotice", shouldShowOngoingNotificationNotice);
        isBackToConfigTabAllowedV2 = json.optBoolean("isBackToConfigTabAllowedV2", isBackToConfigTabAllowedV2);
        canLaunchAppWithDeeplink = json.optBoolean("canLaunchAppWithDeeplink", canLaunchAppWithDeeplink);
        isDownloadListHorizontal = json.optBoolean("isDownloadListHorizontal", isDownloadListHorizontal);
        showRelatedRecommendGroup = json.optBoolean("showRelatedRecommendGroup", showRelatedRecommendGroup);
        // Replaces the initializer's two device names only when the array is present.
        jsonArray = json.optJSONArray("autoUpdateOnlyWhenChargeDevices");
        if (jsonArray != null) {
            autoUpdateOnlyWhenChargeDevices = JSONUtils.parseJSONStringArray(jsonArray);
        }
        showDownloadIconInDesktop = json.optBoolean("showDownloadIconInDesktop", showDownloadIconInDesktop);
        showDownloadIconInDownloadManager = json.optBoolean("showDownloadIconInDownloadManager", showDownloadIconInDownloadManager);
        showDownloadNotification = json.optBoolean("showDownloadNotification", showDownloadNotification);

        thermalSwitch = json.optBoolean("thermalSwitch", thermalSwitch);

        gameCenterPreloadSdkSwitch = json.optBoolean("gameCenterPreloadSdkSwitch", gameCenterPreloadSdkSwitch);
        enableGameCenterPreloadSdkPolling = json.optBoolean("enableGameCenterPreloadSdkPolling", enableGameCenterPreloadSdkPolling);
        gameCenterPreloadPushRetrySwitch = json.optBoolean("gameCenterPreloadPushRetrySwitch", gameCenterPreloadPushRetrySwitch);

        disableAutoDownload = json.optBoolean("disableAutoDownload", disableAutoDownload);
        autoDownloadFailRetryInterval = json.optLong("autoDownloadFailRetryInterval", autoDownloadFailRetryInterval);
        autoDownloadServerRejectRetryInterval = json.optLong("autoDownloadServerRejectRetryInterval", autoDownloadServerRejectRetryInterval);
        autoDownloadCheckInterval = json.optInt("autoDownloadCheckInterval", autoDownloadCheckInterval);
        autoDownloadInstallInterval = json.optInt("autoDownloadInstallInterval", autoDownloadInstallInterval);
        autoDownloadDelaySetInterval = json.optInt("autoDownloadDelaySetInterval", autoDownloadDelaySetInterval);
        // Read with no check of the debug delay, unlike autoUpdateDelay above.
        autoDownloadDelay = json.optLong("autoDownloadDelay", autoDownloadDelay);
        autoDownloadBatteryLevelCharging = json.optInt("autoDownloadBatteryLevelCharging", autoDownloadBatteryLevelCharging);
        autoDownloadBatteryLevel = json.optInt("autoDownloadBatteryLevel", autoDownloadBatteryLevel);
        autoDownloadMaxTemperature = json.optInt("autoDownloadMaxTemperature", autoDownloadMaxTemperature);
        // Replaces the six default auto-download levels with the sorted parsed list when the array
        // is present.
        JSONArray autoDownloadLevels = json.optJSONArray("autoDownloadLevels");
        if (autoDownloadLevels != null) {
            autoDownloadLevelList = parseAutoDownloadLevelList(autoDownloadLevels);
        }

        showInstallSuccessNotification = json.optBoolean("showInstallSuccessNotification", showInstallSuccessNotification);
        showInstallSuccessNotificationButton = json.optBoolean("showInstallSuccessNotificationButton", showInstallSuccessNotificationButton);
        showInstallSuccessNotificationSampleRatio = json.optInt("showInstallSuccessNotificationSampleRatio", showInstallSuccessNotificationSampleRatio);
        proxyReportSampleRatio = json.optInt("proxyReportSampleRatio", proxyReportSampleRatio);
        downloadAndInstallInParallel = json.optBoolean("downloadAndInstallInParallel", downloadAndInstallInParallel);
        // The field stays null when the key is absent.
        JSONObject hostApiJson = json.optJSONObject("trustHostApiConfig");
        if (hostApiJson != null) {
            trustHostApiConfig = parseJSONTrustHostApiArray(hostApiJson);
        }
        interceptUnTrustedHost = json.optBoolean("interceptUnTrustedHost", interceptUnTrustedHost);
        allowTrustedHostStartAutoDownload = json.optBoolean("allowTrustedHostStartAutoDownload", allowTrustedHostStartAutoDownload);
        outerInstallControlMode = json.optInt("outerInstallControlMode", outerInstallControlMode);
        innerInstallControlMode = json.optInt("innerInstallControlMode", innerInstallControlMode);
        installControlWhiteListPattern = json.optString("installControlWhiteListPattern");
        // The helper returns an empty list when the key is absent, so addAll then leaves the
        // defaults unchanged.
        elderInnerModePackages.addAll(parseJSONElderInnerModePackageArray(json));

        // Falls back to the constant rather than the current field, which holds the same value.
        homeViewPagerSwipeEnabled = json.optBoolean("homeViewPagerSwipeEnabled", DEFAULT_HOME_VIEWPAGER_SWIPE_ENABLED);
        supportMultipleWindows = json.optBoolean("supportMultipleWindows", supportMultipleWindows);
        clientTypeVerify = json.optBoolean("clientTypeVerify", clientTypeVerify);

        // Both URL pattern lists are replaced whole, with no merge with the defaults.
        jsonArray = json.optJSONArray("urlPatternBlackList");
        if (jsonArray != null) {
            urlPatternBlackSet = JSONUtils.parseJSONStringArray(jsonArray);
        }

        jsonArray = json.optJSONArray("urlPatternWhiteList");
        if (jsonArray != null) {
            urlPatternWhiteSet = JSONUtils.parseJSONStringArray(jsonArray);
        }

        jsonArray = json.optJSONArray("checkSingleUpdateAllowArray");
        if (jsonArray != null) {
            checkSingleUpdateAllowSet = JSONUtils.parseJSONStringArray(jsonArray);
        }

        allowShowNoSpaceDialogBeforeDownload = json.optBoolean("allowShowNoSpaceDialogBeforeDownload", allowShowNoSpaceDialogBeforeDownload);
        allowShowNoSpaceDialogBeforeInstall = json.optBoolean("allowShowNoSpaceDialogBeforeInstall", allowShowNoSpaceDialogBeforeInstall);
        // parseStringSet clears the seeded set and returns a new copy-on-write set, which becomes
        // the field.
        batchInstallRefSet = parseStringSet(json.optJSONArray("batchInstallRefs"), batchInstallRefSet);
        showSizeInAppDetailButton = json.optBoolean("showSizeInAppDetailButton", showSizeInAppDetailButton);

        detailUsePopupStyle = json.optBoolean("detailUsePopupStyle", detailUsePopupStyle);
        detailCanSupportCancelDownload = json.optBoolean("detailCanSupportCancelDownload", detailCanSupportCancelDownload);
        // Read with optDouble, so an integer in the payload such as 1 becomes 1.0.
        detailPopupTopMarginMaxPercent = json.optDouble("detailPopupTopMarginMaxPercent", detailPopupTopMarginMaxPercent);

        showSubscribeNotification = json.optBoolean("showSubscribeNotification", showSubscribeNotification);

        enableNativeSearchPage = json.optBoolean("enableNativeSearchPage", enableNativeSearchPage);
        enableFocusVideo = json.optBoolean("enableFocusVideo", enableFocusVideo);
        enableDynamicIcon = json.optBoolean("enableDynamicIcon", enableDynamicIcon);
        maxDynamicIconCountByPage = json.optInt("maxDynamicIconCountByPage", maxDynamicIconCountByPage);
        appDynamicIconPlayCount = json.optInt("appDynamicIconPlayCount", appDynamicIconPlayCount);
        enableDoubleBack = json.optBoolean("enableDoubleBack", enableDoubleBack);
        supportInterveneBottomTab = json.optBoolean("supportInterveneBottomTab", supportInterveneBottomTab);
        enableScrollHideKeyboard = json.optBoolean("enableScrollHideKeyboard", enableScrollHideKeyboard);
        doubleBackTimeInterval = json.optLong("doubleBackTimeInterval", doubleBackTimeInterval);
        blockCanaryRatio = json.optInt("blockCanaryRatio", blockCanaryRatio);
        blockCanaryTimeThreshold = json.optInt("blockCanaryTimeThreshold", blockCanaryTimeThreshold);

        // Merged like adSwitch. getString throws JSONException for a missing value and aborts the
        // constructor.
        JSONObject queryJsonObj = json.optJSONObject("queryPermissionTrustApps");
        if (queryJsonObj != null) {
            Iterator<String> queryKeys = queryJsonObj.keys();
            while (queryKeys.hasNext()) {
                String key = queryKeys.next();
                queryPermissionTrustApps.put(key, queryJsonObj.getString(key));
            }
        }

        join2DetailTimeout = json.optLong("join2DetailTimeout", join2DetailTimeout);
        join2DetailColdStartTimeout = json.optLong("join2DetailColdStartTimeout", join2DetailColdStartTimeout);

        useSpeedInstallThresholdSize = json.optLong("useSpeedInstallThresholdSize", useSpeedInstallThresholdSize);
        isDeltaUpdateUseSpeedInstall = json.optBoolean("isDeltaUpdateUseSpeedInstall", isDeltaUpdateUseSpeedInstall);
        enableShowFloatAfterAutoDownload = json.optBoolean("enableShowFloatAfterAutoDownload", enableShowFloatAfterAutoDownload);
        enableUploadUnActiveInUpdatePage = json.optBoolean("enableUploadUnActiveInUpdatePage", enableUploadUnActiveInUpdatePage);
        installedTimeMaxDayCountOnUpload = json.optInt("installedTimeMaxDayCountOnUpload", installedTimeMaxDayCountOnUpload);
        enableShowLocalUnActiveInUpdatePage = json.optBoolean("enableShowLocalUnActiveInUpdatePage", enableShowLocalUnActiveInUpdatePage);
        enableDmExperiment = json.optBoolean("enableDmExperiment", enableDmExperiment);

        enableNonMiuiHuanji = json.optBoolean("enableNonMiuiHuanji", enableNonMiuiHuanji);
        loadDmExpConfigInterval = json.optInt("loadDmExpConfigInterval", loadDmExpConfigInterval);

        enablePreloadBasicInfo = json.optBoolean("enablePreloadBasicInfo", enablePreloadBasicInfo);
        enablePreloadBasicInfoList = json.optBoolean("enablePreloadBasicInfoList", enablePreloadBasicInfoList);
        preloadBasicInfoListInterval = json.optInt("preloadBasicInfoListInterval", preloadBasicInfoListInterval);

        useReverseAdCache = json.optBoolean("useReverseAdCache", useReverseAdCache);
        refreshReverseAdCacheInterval = json.optInt("refreshReverseAdCacheInterval", refreshReverseAdCacheInterval);
        useNewReverseAdPage = json.optBoolean("useNewReverseAdPage", useNewReverseAdPage);
        needInterceptReverseAdShoppingRequest = json.optBoolean("needInterceptReverseAdShoppingRequest", needInterceptReverseAdShoppingRequest);

        // Clears and refills the set created by the field initializer, then stores the fresh set
        // that parseStringSet returns.
        backUrlWhiteList = parseStringSet(json.optJSONArray("backUrlWhiteList"), backUrlWhiteList);

        enableShowUnActiveCloseBtn = json.optBoolean("enableShowUnActiveCloseBtn", enableShowUnActiveCloseBtn);
        enableCacheUpgradeAdParams = json.optBoolean("enableCacheUpgradeAdParams", enableCacheUpgradeAdParams);
        enableSupportCardOverScrollAndPage = json.optBoolean("enableSupportCardOverScrollAndPage", enableSupportCardOverScrollAndPage);
        useServeUpdatePriority = json.optBoolean("useServeUpdatePriority", useServeUpdatePriority);
        usageStatsInterval = json.optInt("usageStatsInterval", usageStatsInterval);
        uploadOkHttpErrorSwitch = json.optBoolean("uploadOkHttpErrorSwitch", uploadOkHttpErrorSwitch);

        checkXssUrl = json.optBoolean("checkXssUrl", checkXssUrl);
        clearDetailTabFeed = json.optBoolean("clearDetailTabFeed", clearDetailTabFeed);
        saveBitmap2LocalSecure = json.optBoolean("saveBitmap2LocalSecure", saveBitmap2LocalSecure);
        // Starts from the empty set made by the field initializer.
        webInstallLocalWhiteSet = parseStringSet(json.optJSONArray("webInstallLocalWhiteSet"), webInstallLocalWhiteSet);

        enableSupportChildMode = json.optBoolean("enableSupportChildMode", enableSupportChildMode);
        checkContentProviderPath = json.optBoolean("checkContentProviderPath", checkContentProviderPath);
        enableUpdateUnActiveNotUseCache = json.optBoolean("enableUpdateUnActiveNotUseCache", enableUpdateUnActiveNotUseCache);
        // Stays null when the key is absent, because the fallback is the null initializer value.
        thermalLimitSpeedJson = json.optString("thermalLimitSpeedJson", thermalLimitSpeedJson);
        enableThermalLimitSpeed = json.optBoolean("enableThermalLimitSpeed", enableThermalLimitSpeed);
        maxMultiLinkDialogCountV2 = json.optInt("maxMultiLinkDialogCountV2", maxMultiLinkDialogCountV2);
        useMultiLinkSdk = json.optBoolean("useMultiLinkSdk", useMultiLinkSdk);
        colorFilterType = json.optInt("colorFilterType", colorFilterType);
        firstInstallLaunchOngoingNotifyEnable = json.optBoolean("firstInstallLaunchOngoingNotifyEnable", firstInstallLaunchOngoingNotifyEnable);
        wakeUpWMService = json.optBoolean("wakeUpWMService", wakeUpWMService);
        supportUpdateDomain = json.optBoolean("supportUpdateDomain", supportUpdateDomain);
        canUseFileRename = json.optBoolean("canUseFileRename", canUseFileRename);

        // Only this branch gives the instance a list of its own; otherwise it keeps the shared
        // constant list.
        jsonArray = json.optJSONArray("httpDnsHostList");
        if (jsonArray != null) {
            httpDnsHostList = JSONUtils.parseJSONStringArray(jsonArray);
        }

        needVerifyCompressFileHash = json.optBoolean("needVerifyCompressFileHash", needVerifyCompressFileHash);

        // Replaces the two default package names whole when the array is present.
        jsonArray = json.optJSONArray("systemRemovableAppList");
        if (jsonArray != null) {
            systemRemovableAppList = JSONUtils.parseJSONStringArray(jsonArray);
        }
    }

    /**
     * 从服务端返回获取配置内容
     * 无服务端返回则采用本地保存的默认值
     */
    private List<UpdateLevelManager.LevelConfig> parseLevelConfigList(JSONArray array) throws JSONException {
        // Skips array entries that are not JSON objects. condition, sinceLastStart and
        // sinceLastCompleteAll are required, and getString or getInt throws JSONException when one
        // is missing. The other fields keep the defaults of a newly built LevelConfig. Example:
        // {"condition":"timer","sinceLastStart":24,"sinceLastCompleteAll":48} gives a timer level
        // whose start, end, minutes and chance are LevelConfig's own defaults.
        List<UpdateLevelManager.LevelConfig> levelConfigList = CollectionUtils.newArrayList();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject levelObj = array.optJSONObject(i);
            if (levelObj != null) {
                UpdateLevelManager.LevelConfig config = new UpdateLevelManager.LevelConfig();
                config.condition = levelObj.getString("condition");
                config.sinceLastStart = levelObj.getInt("sinceLastStart");
                config.sinceLastCompleteAll = levelObj.getInt("sinceLastCompleteAll");
                config.start = levelObj.optInt("start", config.start);
                config.startMinute = levelObj.optInt("startMinute", config.startMinute);
                config.end = levelObj.optInt("end", config.end);
                config.endMinute = levelObj.optInt("endMinute", config.endMinute);
                config.chance = levelObj.optDouble("chance", config.chance);

                levelConfigList.add(config);
            }
        }

        // Sorting uses LevelConfig's natural order, so the order of the payload array does not
        // decide the order of the result.
        Collections.sort(levelConfigList);
        return levelConfigList;
    }

    private List<AutoDownloadLevelManager.LevelConfig> parseAutoDownloadLevelList(JSONArray array) throws JSONException {
        // Same rules as parseLevelConfigList, but this LevelConfig reads no startMinute or
        // endMinute.
        List<AutoDownloadLevelManager.LevelConfig> levelConfigList = CollectionUtils.newArrayList();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject levelObj = array.optJSONObject(i);
            if (levelObj != null) {
                AutoDownloadLevelManager.LevelConfig config = new AutoDownloadLevelManager.LevelConfig();
                config.condition = levelObj.getString("condition");
                config.sinceLastStart = levelObj.getInt("sinceLastStart");
                config.sinceLastCompleteAll = levelObj.getInt("sinceLastCompleteAll");
                config.start = levelObj.optInt("start", config.start);
                config.end = levelObj.optInt("end", config.end);
                config.chance = levelObj.optDouble("chance", config.chance);

                levelConfigList.add(config);
            }
        }

        // Sorted by AutoDownloadLevelManager.LevelConfig's own natural order.
        Collections.sort(levelConfigList);
        return levelConfigList;
    }

    private void parseMarketInitRequestList(JSONObject jsonObject) {
        // Each flag falls back to its current value, so a key missing from marketInitRequest
        // leaves that flag unchanged.
        if (jsonObject != null && optionalRequest != null) {
            optionalRequest.userComment = jsonObject.optBoolean("allowUserComment", optionalRequest.userComment);
            optionalRequest.zoneConfigUpdate = jsonObject.optBoolean("allowZoneConfigUpdate", optionalRequest.zoneConfigUpdate);
            optionalRequest.secondFloor = jsonObject.optBoolean("allowSecondFloor", optionalRequest.secondFloor);
            optionalRequest.searchWordCarousel = jsonObject.optBoolean("allowSearchWordCarousel", optionalRequest.searchWordCarousel);
            optionalRequest.checkUpdateInForeground = jsonObject.optBoolean("allowCheckUpdateInForeground", optionalRequest.checkUpdateInForeground);
            optionalRequest.downloadCache = jsonObject.optBoolean("allowDownloadCache", optionalRequest.downloadCache);
            optionalRequest.marketConfig = jsonObject.optBoolean("allowMarketConfig", optionalRequest.marketConfig);
        }
    }

    private ArrayList<String> parseJSONElderInnerModePackageArray(JSONObject jsonObject) {
        // optString never throws for an element, so every array position adds one entry to the
        // result. Returns an empty list when the key is absent.
        ArrayList<String> elderInnerMode = CollectionUtils.newArrayList();
        JSONArray elderInnerModePackagesJson = jsonObject.optJSONArray("elderInnerModePackages");
        if (null != elderInnerModePackagesJson) {
            for (int i = 0; i < elderInnerModePackagesJson.length(); i++) {
                elderInnerMode.add(elderInnerModePackagesJson.optString(i));
            }
        }
        return elderInnerMode;
    }

    private TrustHostApiConfig parseJSONTrustHostApiArray(JSONObject jsonObject) {
        TrustHostApiConfig config = null;
        try {
            // Builds a new Moshi instance on each call and maps the object's JSON text onto
            // TrustHostApiConfig. Any exception is logged with TAG and the method returns null.
            Moshi moshi = new Moshi.Builder().build();
            config = (TrustHostApiConfig) moshi.adapter(TrustHostApiConfig.class).fromJson(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return config;
    }

    private OngoingNotificationSwitchConfig parseOngoingNotificationSwitchConfigJson(JSONObject jsonObject) {
        OngoingNotificationSwitchConfig config = null;
        try {
            // Same pattern as parseJSONTrustHostApiArray: a new Moshi instance, and null on any
            // exception after logging.
            Moshi moshi = new Moshi.Builder().build();
            config = (OngoingNotificationSwitchConfig) moshi.adapter(OngoingNotificationSwitchConfig.class).fromJson(jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return config;
    }

    //解析字符串数组，非空时同时覆盖currentSet的内容
    private Set<String> parseStringSet(JSONArray jsonArray, Set<String> currentSet) throws JSONException {
        // A null array returns currentSet untouched. Otherwise the method fills a new
        // copy-on-write set, which drops duplicates, copies those strings into currentSet, and
        // returns the new set rather than currentSet. Example: ["a","a","b"] gives {a, b} in both
        // sets. getString throws JSONException on an element it cannot read.
        Set<String> newSet = new CopyOnWriteArraySet<String>();
        if (jsonArray == null) {
            return currentSet;
        }
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            newSet.add(jsonArray.getString(i));
        }
        // Clearing before addAll means that, once this returns, another holder of currentSet sees
        // only the new strings and none of the old ones.
        currentSet.clear();
        currentSet.addAll(newSet);
        return newSet;
    }

    /**
     * 更新配置
     */
    public void onNewConfigChecked(ClientConfig newConfig) {
        // A null newConfig leaves this config unchanged and skips both refresh calls.
        if (newConfig == null) {
            return;
        }

        // Copies only the update-level list, the six notification flags and colorFilterType, all
        // by reference or value. Every other field keeps its current value.
        updateLevelList = newConfig.updateLevelList;
        this.isUpdateNotificationUseText = newConfig.isUpdateNotificationUseText;
        this.isUpdateNotificationRemoveButton = newConfig.isUpdateNotificationRemoveButton;
        this.isUpdateNotificationRemoveSoundVibration = newConfig.isUpdateNotificationRemoveSoundVibration;
        this.supportUpdateNotification = newConfig.supportUpdateNotification;
        this.supportOutstandingUpdateNotification = newConfig.supportOutstandingUpdateNotification;
        this.supportUpdateCompleteNotification = newConfig.supportUpdateCompleteNotification;
        this.colorFilterType = newConfig.colorFilterType;

        // Runs after the fields are copied, so anything these calls read from this config already
        // sees the new values.
        ManualUpdateScheduler.rescheduleAll();
        ColorFilterUtilKt.skinFilterForCurActivity();

    }

    public void update(ClientConfig defaultConfig) {
        // defaultConfig must not be null, and its fields are looked up on its runtime class. Every
        // declared field is copied by reference, so afterwards both configs share the same sets,
        // lists, maps and json. Private fields are included, because the reflective call is made
        // from inside this class. The volatile isValid, isDefault and versionCode are overwritten
        // like any other field.
        Class<?> cls = defaultConfig.getClass();
        // getDeclaredFields also returns static fields. For a static final field, set throws
        // IllegalAccessException, which the catch ignores. A non-final static field gets its own
        // value written back unchanged.
        Field[] declaredFields = cls.getDeclaredFields();
        for (Field declaredField : declaredFields) {
            try {
                declaredField.set(this, declaredField.get(defaultConfig));
            } catch (IllegalAccessException ignore) {
            }
        }
    }

    static {
        // Static initialization runs in text order, so every static field initializer above,
        // including the one that creates sDefaultBrandMap, has already run. The block also
        // finishes before any constructor copies these defaults.
        sDefaultBrandMap.put("huawei", "1");
        sDefaultBrandMap.put("vivo", "2");
        sDefaultBrandMap.put("oppo", "3");
        sDefaultBrandMap.put("honor", "4");
        sDefaultBrandMap.put("meizu", "5");
        sDefaultBrandMap.put("oneplus", "6");
        sDefaultBrandMap.put("samsung", "7");
        sDefaultBrandMap.put("nubia", "8");
        sDefaultBrandMap.put("iqoo", "9");
        sDefaultBrandMap.put("realme", "10");

        // The five default back-URL names are seeded into each instance's backUrlWhiteList.
        sDefaultBackUrlWhiteList = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultBackUrlWhiteList,
                new String[]{
                        "home",
                        "search",
                        "subpagecard",
                        "browse",
                        "rank"
                }
        );

        // The default xssParamSet entries, all written in lower case.
        sDefaultXssParamSet = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultXssParamSet,
                new String[]{"<script",
                        "script>",
                        "/script",
                        "<svgonload",
                        "<svg/onload",
                        "<iframe/onload",
                        "<iframeonload",
                        "<body/onload",
                        "<bodyonload",
                        "<frameset/onload",
                        "<framesetonload",
                        "<img/src",
                        "<imgsrc",
                        "<img/onerror",
                        "<imgonerror",
                        "<input onfocus",
                        "<input/onfocus",
                        "autofocus/onfocus",
                        "string.fromcharcode",
                        "<svg",
                        "javascript:",
                        ":javascript",
                        "eval("
                }
        );

        // 信任配置白名单列表
        sDefaultTrustedHostSet = CollectionUtils.newHashSet();
        // Eighteen default trusted host names, copied into each instance's trustedHostSet.
        Collections.addAll(sDefaultTrustedHostSet, new String[]{
                "tiny.games.example",
                "api.h5game.games.example",
                "gcact.games.example",
                "static.games.example",
                "www.reader.example",
                "sec-cdn.static.vendor.example",
                "life.vendor.example",
                "fm.web.music.vendor.example",
                "static.music.vendor.example",
                "themes.vendor.example",
                "cloud.vendor.example",
                "account.vendor.example",
                "m.pay.example",
                "redpack.pay.example",
                "site.ads.example",
                "act.ads.example",
                "m.video.vendor.example",
                "img.cdn.mvideo.vendor.example",
        });
        // Eight default privileged host names, copied into privilegedHostSet.
        sDefaultPrivilegedHostSet = CollectionUtils.newHashSet();
        // 各环境变量的域名都属于应该属于特权域名
        Collections.addAll(sDefaultPrivilegedHostSet, new String[]{
                "app.market.vendor.example",
                "explorer.market.vendor.example",
                "global.market.vendor.example",
                "nileapi.market.vendor.example",
                "globalnileapi.market.vendor.example",
                "fe.market.pt.vendor.example",
                "preview.nileapi.appstore.pt.vendor.example",
                "preview.globalnileapi.appstore.pt.vendor.example"});

        // 信任外链名单列表
        sDefaultTrustedLandingPackageSet = CollectionUtils.newHashSet();
        // Nine default package names, copied into trustedLandingPackageSet.
        Collections.addAll(sDefaultTrustedLandingPackageSet, new String[]{
                "com.android.browser",
                "com.android.chrome",
                "com.android.vending",
                "com.tencent.mm",
                "com.tencent.mobileqq",
                "com.eg.android.AlipayGphone",
                "com.taobao.taobao",
                "com.tmall.wireless",
                "com.mipay.wallet"});

        // 信任直接deeplink启动包名列表
        sDefaultTrustedLaunchWithDeeplinkPackageSet = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultTrustedLaunchWithDeeplinkPackageSet, new String[]{
                "com.miui.cleanmaster"
        });
        sDefaultUrlPatternBlackSet = CollectionUtils.newHashSet();
        // Seven path fragments by default. The single white-list entry below, /download/cache,
        // lies under the /download/ prefix in this list.
        Collections.addAll(sDefaultUrlPatternBlackSet, new String[]{"/app/id", "/comment/list", "/comment/app/", "/download/", "/thirdpart/id/", "/AppStore/", "/AdCenter/"});

        sDefaultCheckSingleUpdateSet = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultCheckSingleUpdateSet, new String[]{
                "com.miui.thirdappassistant"
        });

        // 应用市场默认信任自动更新名单列表
        sDefaultTrustedAutoUpdateSet = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultTrustedAutoUpdateSet, new String[]{
                "com.miui.huanji"
        });

        sDefaultBatchInstallRefSet = CollectionUtils.newHashSet();
        sDefaultBatchInstallRefSet.add("otaRecommend");

        sDefaultUrlPatternWhiteSet = CollectionUtils.newHashSet();
        Collections.addAll(sDefaultUrlPatternWhiteSet, new String[]{"/download/cache"});

        // 默认备用接口ip
        sDefaultBackupApiIps = CollectionUtils.newCopyOnWriteArrayList();
        // Four default entries in each backup IP list.
        Collections.addAll(sDefaultBackupApiIps, new String[]{"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4"});

        // 默认备用文件下载ip
        sDefaultBackupFileIps = CollectionUtils.newCopyOnWriteArrayList();
        Collections.addAll(sDefaultBackupFileIps, new String[]{"203.0.113.11", "203.0.113.12", "203.0.113.13", "203.0.113.14"});

        // Six default update levels, each filled in from LevelConfig's own defaults for the fields
        // that are not set. Unlike parsed lists, these are not sorted here.
        sDefaultUpdateLevelList = CollectionUtils.newArrayList();
        sDefaultUpdateInstallLevelList = CollectionUtils.newArrayList();
        // 充电
        {
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "charge";
            sDefaultUpdateLevelList.add(level);
        }
        // 熄屏充电
        {
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "lockScreenWhenCharge";
            sDefaultUpdateLevelList.add(level);
        }
        // 凌晨
        {
            // A timer level with start 0 and end 8; the other fields keep LevelConfig's defaults.
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "timer";
            level.start = 0;
            level.end = 8;
            sDefaultUpdateLevelList.add(level);
        }
        // 24小时没启动
        {
            // A timer level covering start 0 to end 23 with chance 1.0, which also needs
            // sinceLastStart 24 and sinceLastCompleteAll 48.
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "timer";
            level.sinceLastStart = 24;
            level.sinceLastCompleteAll = 48;
            level.start = 0;
            level.end = 23;
            level.chance = 1.0;
            sDefaultUpdateLevelList.add(level);
        }
        // 设备空闲
        {
            // An idle level with sinceLastStart 30 and sinceLastCompleteAll 54.
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "idle";
            level.sinceLastStart = 30;
            level.sinceLastCompleteAll = 54;
            sDefaultUpdateLevelList.add(level);
        }
        // 锁屏
        {
            // A lockScreen level that uses 54 for both since-last values.
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "lockScreen";
            level.sinceLastStart = 54;
            level.sinceLastCompleteAll = 54;
            sDefaultUpdateLevelList.add(level);
        }

        {
            // Both default install levels are timer levels with start 0, end 23 and chance 1.0.
            // Only the second also sets both since-last values, to 24.
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "timer";
            level.start = 0;
            level.end = 23;
            level.chance = 1.0;
            sDefaultUpdateInstallLevelList.add(level);
        }

        {
            UpdateLevelManager.LevelConfig level = new UpdateLevelManager.LevelConfig();
            level.condition = "timer";
            level.sinceLastStart = 24;
            level.sinceLastCompleteAll = 24;
            level.start = 0;
            level.end = 23;
            level.chance = 1.0;
            sDefaultUpdateInstallLevelList.add(level);
        }

        // Repeats the six update-level defaults with AutoDownloadLevelManager.LevelConfig, in the
        // same order and with the same numbers.
        sDefaultAutoDownloadLevelList = CollectionUtils.newArrayList();
        // 充电
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "charge";
            sDefaultAutoDownloadLevelList.add(level);
        }
        // 熄屏充电
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "lockScreenWhenCharge";
            sDefaultAutoDownloadLevelList.add(level);
        }
        // 凌晨
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "timer";
            level.start = 0;
            level.end = 8;
            sDefaultAutoDownloadLevelList.add(level);
        }
        // 24小时没启动
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "timer";
            level.sinceLastStart = 24;
            level.sinceLastCompleteAll = 48;
            level.start = 0;
            level.end = 23;
            level.chance = 1.0;
            sDefaultAutoDownloadLevelList.add(level);
        }
        // 设备空闲
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "idle";
            level.sinceLastStart = 30;
            level.sinceLastCompleteAll = 54;
            sDefaultAutoDownloadLevelList.add(level);
        }
        // 锁屏
        {
            AutoDownloadLevelManager.LevelConfig level = new AutoDownloadLevelManager.LevelConfig();
            level.condition = "lockScreen";
            level.sinceLastStart = 54;
            level.sinceLastCompleteAll = 54;
            sDefaultAutoDownloadLevelList.add(level);
        }

        //默认广告开关
        sDefaultAdSwitch = new HashMap<String, Boolean>();
        // Six ad keys by default; only updateGrid is false.
        sDefaultAdSwitch.put("updateList", true);
        sDefaultAdSwitch.put("updateGrid", false);
        sDefaultAdSwitch.put("updateAppRelated", true);
        sDefaultAdSwitch.put("updateHistoryList", true);
        sDefaultAdSwitch.put("updateHistoryGrid", true);
        sDefaultAdSwitch.put("download", true);

        //默认信任应用
        sDefaultTrustAppsMap = new HashMap<String, String>();
        // Two package names, each mapped to a fixed string value that is copied into
        // queryPermissionTrustApps.
        sDefaultTrustAppsMap.put("com.xiaomi.gamecenter.sdk.service", "3889f67cb62e251a9632c65c6070f521");
        sDefaultTrustAppsMap.put("com.xiaomi.appuniverse.sdk.test.mi", "201b9333279672a11ddfc5784a313b78");

        // Both lists stay empty, so the matching instance lists start empty.
        sDefaultSamplePingList = new ArrayList<String>();

        sDefaultDesktopHotAppsEnabledRegions = new ArrayList<String>();

        // Three entries: the literal adb, the package that DesktopUtils reports as the default
        // home, and this app's package from MarketApp. These calls run during class
        // initialization.
        sDefaultElderInnerModePackages = new ArrayList<>();
        sDefaultElderInnerModePackages.add("adb");
        sDefaultElderInnerModePackages.add(DesktopUtils.getDefaultMiuiHomePackage());
        sDefaultElderInnerModePackages.add(MarketApp.getPkgName());
    }

    /**
     * Without a download task queue, the method returns Integer.MAX_VALUE, so a running count
     * compared against it never reaches the limit and the configured value is ignored.
     */
    public int getMaxParallelDownloadCount() {
        if (!Features.get().isDownloadTaskQueueSupported()) {
            return Integer.MAX_VALUE;
        }
        return maxParallelDownloadCount;
    }

    public boolean shouldShowUpdatePageRecommendSwitch() {
        // Returns false on unsupported devices whatever the payload set.
        if (!Features.get().isUpdateRecommendSwitcherSupported()) {
            return false;
        }
        return showUpdatePageRecommendSwitch;
    }

    public boolean isNotificationRecallEnabled() {
        // Same gating as above, using Features' notification recall support.
        if (!Features.get().isNotificationRecallSupported()) {
            return false;
        }
        return isNotificationRecallEnabled;
    }

    public boolean isUpdateNotificationUseText() {
        return isUpdateNotificationUseText;
    }

    public boolean isUpdateNotificationRemoveButton() {
        return isUpdateNotificationRemoveButton;
    }

    public boolean isUpdateNotificationRemoveSoundVibration() {
        return isUpdateNotificationRemoveSoundVibration;
    }

    /**
     * Only two condition strings can return true: manualUpdateTimerV2 when
     * supportUpdateNotification is on, and manualOutStandingUpdateTimer when
     * supportOutstandingUpdateNotification is on. Any other text, including null, is logged and
     * rejected. Example: with supportUpdateNotification false, manualUpdateTimerV2 falls through
     * both checks and returns false.
     */
    public boolean supportUpdateNotificationCondition(String conditionText) {
        if (supportUpdateNotification && "manualUpdateTimerV2".equals(conditionText)) {
            Log.i(TAG, "support " + conditionText);
            return true;
        }
        if (supportOutstandingUpdateNotification && "manualOutStandingUpdateTimer".equals(conditionText)) {
            Log.i(TAG, "support " + conditionText);
            return true;
        }
        Log.i(TAG, "not support " + conditionText);
        return false;
    }

    public boolean supportUpdateCompleteNotification() {
        return supportUpdateCompleteNotification;
    }

    /**
     * Turns the hour setting into milliseconds; the arithmetic is long because
     * updateCheckIntervalHour is long. A null list counts as empty. With no visible update apps
     * and defaults, 12 * 3600 * 1000 = 43,200,000 ms. Otherwise 16 * 3600 * 1000 = 57,600,000 ms.
     */
    public long updateCheckInterval() {
        List<LocalAppInfo> localUpdateInfoList = LocalAppManager.getManager().getVisibleUpdateApps(false);
        boolean noLocalUpdate = localUpdateInfoList == null || localUpdateInfoList.isEmpty();
        long updateCheckIntervalHour = noLocalUpdate ? nonCacheUpdateCheckInterval : autoUpdateCheckInterval;
        return updateCheckIntervalHour * 3600 * 1000;
    }

    public boolean isClientTypeVerifyEnabled() {
        return clientTypeVerify;
    }

    /**
     * Copies seven fields by reference and has no null check, so a null argument throws
     * NullPointerException. Afterwards the three sets and optionalRequest are shared with
     * newConfigCache.
     */
    public void partlyApplyUpdateFromNewConfig(ClientConfig newConfigCache) {
        trustedHostSet = newConfigCache.trustedHostSet;
        privilegedHostSet = newConfigCache.privilegedHostSet;
        trustedLandingPackageSet = newConfigCache.trustedLandingPackageSet;
        optionalRequest = newConfigCache.optionalRequest;
        webViewHttpLimit = newConfigCache.webViewHttpLimit;
        interceptUnTrustedHost = newConfigCache.interceptUnTrustedHost;
        allowTrustedHostStartAutoDownload = newConfigCache.allowTrustedHostStartAutoDownload;
    }


    public boolean isEnableNonMiuiHuanji() {
        return enableNonMiuiHuanji;
    }

    public boolean isHomeViewPagerSwipeEnabled() {
        return homeViewPagerSwipeEnabled;
    }

    /**
     * True for this app's own package or any package in trustedAutoUpdateSet. A null name fails
     * the equals test and is then looked up in the set.
     */
    public boolean canAutoUpdate(String packageName) {
        if (AppGlobals.getPkgName().equals(packageName)) {
            return true;
        }
        if (trustedAutoUpdateSet.contains(packageName)) {
            return true;
        }
        return false;
    }

    public boolean showFloatAfterAutoDownload() {
        return enableShowFloatAfterAutoDownload;
    }

    public int getAppDynamicIconPlayCount() {
        return appDynamicIconPlayCount;
    }

    public int getMaxDynamicIconCountByPage() {
        return maxDynamicIconCountByPage;
    }

    public boolean getEnableUploadUnActiveInUpdatePage() {
        return enableUploadUnActiveInUpdatePage;
    }

    public int getInstalledTimeMaxDayCountOnUpload() {
        return installedTimeMaxDayCountOnUpload;
    }

    public boolean getEnableShowLocalUnActiveInUpdatePage() {
        return enableShowLocalUnActiveInUpdatePage;
    }

    public boolean getEnableUpdateUnActiveNotUseCache() {
        return enableUpdateUnActiveNotUseCache;
    }

    public boolean getEnableShowUnActiveCloseBtn() {
        return enableShowUnActiveCloseBtn;
    }

    public boolean getEnableSupportCardOverScrollAndPage() {
        return enableSupportCardOverScrollAndPage;
    }

    public boolean getEnableThermalLimitSpeed() {
        return enableThermalLimitSpeed;
    }

    public String getThermalLimitSpeedJson() {
        return thermalLimitSpeedJson;
    }

    public boolean getEnableCacheUpgradeAdParams() {
        return enableCacheUpgradeAdParams;
    }

    /**
     * Returns the live map, so a change made by a caller changes this config.
     */
    public Map<String , String> getBrandMap() {
        return brandMap;
    }

    public boolean getEnableGameCenterPreloadSdkPolling() {
        return enableGameCenterPreloadSdkPolling;
    }

    public boolean getGameCenterPreloadPushRetrySwitch() {
        return gameCenterPreloadPushRetrySwitch;
    }

    public boolean getGameCenterPreloadSdkSwitch() {
        return gameCenterPreloadSdkSwitch;
    }

    /**
     * onNewConfigChecked updates this value before it reapplies the color filter to the current
     * activity.
     */
    public int getColorFilterType() {
        return colorFilterType;
    }

    public boolean isUseServeUpdatePriority() {
        return useServeUpdatePriority;
    }

    public int getUsageStatsInterval() {
        return usageStatsInterval;
    }

    public boolean getUploadOkHttpErrorSwitch() {
        return uploadOkHttpErrorSwitch;
    }

    public boolean isSupportUpdateDomain() {
        return supportUpdateDomain;
    }

    /**
     * Returns the shared constant list unless the payload supplied httpDnsHostList.
     */
    public List<String> getHttpDnsHostList() {
        return httpDnsHostList;
    }

    public boolean getEnableSupportChildMode() {
        return enableSupportChildMode;
    }

    @Override
    public String toString() {
        // Returns the text of the stored payload, or of the empty object for a default-built
        // config.
        return json.toString();
    }
}
