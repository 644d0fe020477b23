package com.xiaomi.appuniverse.common.network.connection;

import android.content.Context;

import com.xiaomi.appuniverse.AppConfig;
import com.xiaomi.appuniverse.business_core.debug.DebugUtilsKt;
import com.xiaomi.appuniverse.business_core.downloadinstall.UpdateDesktopOperateIconManager;
import com.xiaomi.appuniverse.business_ui.search.SearchKeyHelper;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.webview.MinaInterface;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ClientFlags;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keys live in a TreeMap, so iteration and both string forms come out sorted by key: adding "b"
 * and then "a" still yields "a" first.
 */
public class Parameter {
    private final NonNullMap<String, String> params = new NonNullMap(new TreeMap());

    /**
     * A null value is ignored. An existing key is overwritten. Every value is stored as its
     * toString().
     */
    public Parameter add(String key, Object value) {
        if (value != null) {
            this.params.put(key, value.toString());
        }
        return this;
    }

    /**
     * Base parameters only fill keys that are not yet set, so values the caller already added take
     * precedence.
     */
    public Parameter addBaseParameters() {
        return addMultiParamsIfAbsent(getBaseParameters());
    }

    /**
     * Adds the "ext_apm_" prefix to the key: addExt("cost", 12) stores ext_apm_cost = "12".
     */
    public Parameter addExt(String key, Object value) {
        if (value != null) {
            this.params.put("ext_apm_" + key, value.toString());
        }
        return this;
    }

    /**
     * Keeps the existing value when the key is already present. A null value is ignored.
     */
    public Parameter addIfAbsent(String key, Object value) {
        if (value != null) {
            this.params.putIfAbsent(key, value.toString());
        }
        return this;
    }

    public Parameter addMultiParams(Map<String, ?> map) {
        return addMultiParams(map, false);
    }

    public Parameter addMultiParamsIfAbsent(Map<String, ?> map) {
        return addMultiParams(map, true);
    }

    public String get(String key) {
        return (String) this.params.get(key);
    }

    /**
     * The cast holds because the field is always built over a TreeMap.
     */
    public TreeMap<String, String> getOrderedParams() {
        return (TreeMap) this.params.unwrap();
    }

    /**
     * Returns the field itself, so changes made through it change this Parameter.
     */
    public NonNullMap<String, String> getParams() {
        return this.params;
    }

    public boolean isEmpty() {
        return this.params.isEmpty();
    }

    public void remove(String key) {
        this.params.remove(key);
    }

    public String toEncodedString() {
        return toEncodedString("UTF-8");
    }

    public String toString() {
        return toString('&');
    }

    /**
     * A null map is a no-op. Entries with a null key or a null value are skipped. With ifAbsent,
     * existing keys keep their values.
     */
    private Parameter addMultiParams(Map<String, ?> map, boolean ifAbsent) {
        if (map == null) {
            return this;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (!(key == null || value == null)) {
                if (ifAbsent) {
                    this.params.putIfAbsent(key, value.toString());
                } else {
                    this.params.put(key, value.toString());
                }
            }
        }
        return this;
    }

    public String toEncodedString(String charset) {
        // An empty parameter gives "" without calling UriUtils.
        if (this.params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Appends in sorted key order using the given charset. toEncodedString() passes UTF-8.
        for (String key : this.params.keySet()) {
            sb = UriUtils.appendParameter(sb, key, (String) this.params.get(key), charset);
        }
        return sb.toString();
    }

    public String toString(char c) {
        // An empty parameter gives "". Otherwise pairs are joined in key order with the separator
        // c, which toString() sets to '&'.
        if (this.params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : this.params.keySet()) {
            sb = UriUtils.appendParameter(sb, key, (String) this.params.get(key), c);
        }
        return sb.toString();
    }

    /**
     * Builds a new map on every call from the current device, app and settings state. Values stay
     * objects until Parameter stores them as strings, so true becomes "true".
     */
    public static NonNullMap<String, Object> getBaseParameters() {
        NonNullMap<String, Object> nonNullMap = new NonNullMap<>(new HashMap());
        nonNullMap.put("sdk", String.valueOf(Client.getSdkVersion()));
        nonNullMap.put("os", Client.getMiuiVersion());
        nonNullMap.put("la", LanguageManager.get().getLanguage());
        nonNullMap.put("co", LanguageManager.get().getCountry());
        nonNullMap.put("ro", Client.getRoCarrierName());
        nonNullMap.put("marketVersion", Client.getMarketVersion());
        nonNullMap.put("miuiBigVersionName", Client.getMiuiBigVersionName());
        nonNullMap.put("miuiBigVersionCode", Client.getMiuiBigVersionCode());
        nonNullMap.put("model", Client.getModel());
        nonNullMap.put("device", Client.getDevice());
        nonNullMap.put("resolution", Client.getDisplayResolution());
        nonNullMap.put("densityScaleFactor", Client.getDisplayScaleFactor());
        nonNullMap.put("lo", Client.getRegion());
        nonNullMap.put("customization", Client.getCustomization());
        nonNullMap.put("network", MarketUtils.getNetworkType().type);
        nonNullMap.put("cpuArchitecture", Client.getCpuArch());
        nonNullMap.put("deviceType", Client.getDeviceType());
        nonNullMap.put("pageConfigVersion", PageConfig.get().versionCode);
        nonNullMap.put("webResVersion", WebResourceManager.getManager().getWebResVersion());
        nonNullMap.put("clientConfigVersion", ClientConfig.get().versionCode);
        nonNullMap.put("apkSource", "SuperMarketExplorer");
        nonNullMap.put("useExpId", OneTrackParams.Companion.getExpId());
        // Several flags are sent only when set and are otherwise absent rather than false.
        // personalizedRecommend is the inverse: it is added only as false.
        if (Client.isRestrictImei()) {
            nonNullMap.put("restrictImei", Boolean.valueOf(true));
        }
        nonNullMap.put("androidVersion", Client.getRelease());
        // "international" is sent only when APP_TYPE is non-zero.
        if (AppConfig.APP_TYPE != 0) {
            nonNullMap.put("international", Integer.valueOf(AppConfig.APP_TYPE));
        }
        if (MarketUtils.isXSpace()) {
            nonNullMap.put("xspacev2", Integer.valueOf(1));
            nonNullMap.put("xspace", Integer.valueOf(1));
        }
        nonNullMap.put("installDay", Client.getInstallElapseDay());
        nonNullMap.put("launchDay", Client.getFirstLaunchElapseDay());
        // clientFlag, the XMS keys and ARCoreApkVersion are all sent only when the flags are
        // non-zero. The XMS and AR keys also need their own flag.
        if (ClientFlags.getFlags() != 0) {
            nonNullMap.put("clientFlag", ClientFlags.getFlags());
            if (ClientFlags.isXMS()) {
                nonNullMap.put("xmsClientId", Client.getXmsClientId());
                nonNullMap.put("xmsVersion", Client.getXmsVersion());
            }
            if (ClientFlags.isDeviceARCapable()) {
                nonNullMap.put("ARCoreApkVersion", Client.getARCoreApkVersionCode());
            }
        }
        nonNullMap.put("oaId", Client.getOaId());
        nonNullMap.put("instance_id", Client.getInstanceId());
        // android_id is sent only when oaId is empty.
        if (TextUtils.isEmpty(Client.getOaId())) {
            nonNullMap.put("android_id", Client.getRestrictedAndroidId());
        }
        if (Client.hasGMSCore()) {
            nonNullMap.put("hasGMSCore", Boolean.valueOf(true));
        }
        // Sent as one comma-separated string, not as a list.
        nonNullMap.put("supportPatchVer", "0,1,2");
        if (!SettingsUtils.shouldShowPersonalizedRecommend()) {
            nonNullMap.put("personalizedRecommend", Boolean.valueOf(false));
        }
        nonNullMap.put("newUser", Client.isNewUser());
        nonNullMap.put("activedTimeInterval", Client.getActivedTimeInterval());
        nonNullMap.put("session_id", OneTrackAnalyticUtils.getClientSessionId());
        nonNullMap.put("dctx", OneTrackParams.Companion.getEncryptDid());
        nonNullMap.put("debugMode", DebugUtilsKt.enableAndOpenDebugMode());
        nonNullMap.put("isMiuiLite", DeviceUtils.isMiuiLite());
        if (ElderChecker.INSTANCE.isElderMode()) {
            nonNullMap.put("elderMode", Boolean.valueOf(true));
        }
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            nonNullMap.put("barrierFreeMode", Boolean.valueOf(true));
        }
        nonNullMap.put("rankTypeV2", Boolean.valueOf(true));
        nonNullMap.put("privacyCompliance", Boolean.valueOf(true));
        nonNullMap.put("supportSmallApk", Boolean.valueOf(true));
        nonNullMap.put("needBlockWelfare", SettingsUtils.needBlockWelfare());
        nonNullMap.put("supportOperateIcon", UpdateDesktopOperateIconManager.Companion.isDesktopSupportOperationIcon());
        if (ClientConfig.get().getEnableSupportChildMode()) {
            nonNullMap.put("childMode", ChildUtils.INSTANCE.getChildMode());
            nonNullMap.put("downloadRestriction", ChildUtils.INSTANCE.getDownloadRestriction());
            nonNullMap.put("downloadRestrictionMode", ChildUtils.INSTANCE.getDownloadRestrictionMode());
        }
        return nonNullMap;
    }

    /**
     * Returns exactly what getBaseParameters() returns.
     */
    public static NonNullMap<String, Object> getBaseParametersForFe() {
        return getBaseParameters();
    }

    /**
     * Throws NullPointerException when the page config is null, even though the config is not
     * otherwise read here.
     */
    public static NonNullMap<String, Object> getBaseParametersForH5ToNative(UIContext uIContext) {
        NonNullMap<String, Object> nonNullMap = new NonNullMap<>(new HashMap());
        Objects.requireNonNull(uIContext.getPageConfig());
        nonNullMap.put("bottomTab", Boolean.valueOf(true));
        if (MarketUtils.isTalkBackEnabled()) {
            nonNullMap.put("talkbackMode", Boolean.valueOf(true));
        }
        nonNullMap.put("sourcePackage", uIContext.getSourcePackage());
        nonNullMap.put("voiceAssistVersion", Long.valueOf(PkgUtils.getVersionCodeFromMemoryOrPMS("com.miui.voiceassist")));
        long versionCodeFromMemoryOrPMS = PkgUtils.getVersionCodeFromMemoryOrPMS("com.miui.hybrid");
        // The threshold is inclusive: version 1000289 gives minacompatible 0, and 1000290 gives 1.
        // The raw version is sent alongside it.
        nonNullMap.put("minacompatible", Integer.valueOf(versionCodeFromMemoryOrPMS < 1000290 ? 0 : 1));
        nonNullMap.put("minaPlatformVersion", Long.valueOf(versionCodeFromMemoryOrPMS));
        nonNullMap.put("supportSlide", Integer.valueOf(1));
        nonNullMap.put("pageRef", uIContext.getPageRef());
        nonNullMap.put("feReload", Boolean.valueOf(false));
        nonNullMap.put("gameCenterVersionCode", Long.valueOf(PkgUtils.getVersionCodeFromMemoryOrPMS("com.xiaomi.gamecenter")));
        nonNullMap.put("isNewUI", Boolean.valueOf(true));
        nonNullMap.put("suggestV", Integer.valueOf(1));
        nonNullMap.put("native", Integer.valueOf(1));
        nonNullMap.put("previousFromRef", FromDataManager.getCurFromRef());
        nonNullMap.put("recentSearchHey", SearchKeyHelper.Companion.getInstance().getRecentSearchKeys());
        return nonNullMap;
    }

    /**
     * sourcePackage and pageRef are included only when the context is a BaseActivity. Version
     * codes here come from PkgUtils.getVersionCode and MinaInterface, not from the memory-or-PMS
     * lookup used above.
     */
    public static Map getSearchRequestParams(Context context) {
        NonNullMap<String, Object> nonNullMap = new NonNullMap<>(new HashMap());
        if (MarketUtils.isTalkBackEnabled()) {
            nonNullMap.put("talkbackMode", Boolean.valueOf(true));
        }
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) context;
            nonNullMap.put("sourcePackage", baseActivity.getSourcePackage());
            nonNullMap.put("pageRef", baseActivity.getPageRef());
        }
        nonNullMap.put("voiceAssistVersion", PkgUtils.getVersionCode("com.miui.voiceassist"));
        int versionCode = new MinaInterface().getVersionCode();
        nonNullMap.put("minacompatible", Integer.valueOf(versionCode < 1000290 ? 0 : 1));
        nonNullMap.put("minaPlatformVersion", Integer.valueOf(versionCode));
        nonNullMap.put("supportSlide", Integer.valueOf(1));
        nonNullMap.put("feReload", Boolean.valueOf(false));
        nonNullMap.put("gameCenterVersionCode", PkgUtils.getVersionCode("com.xiaomi.gamecenter"));
        nonNullMap.put("isNewUI", Boolean.valueOf(true));
        nonNullMap.put("suggestV", Integer.valueOf(1));
        nonNullMap.put("native", Integer.valueOf(1));
        // Both ref and refs carry the same fixed value.
        nonNullMap.put("ref", "searchEntry");
        nonNullMap.put("refs", "searchEntry");
        return nonNullMap;
    }
}
