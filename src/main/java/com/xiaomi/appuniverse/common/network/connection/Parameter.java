/*
 * Collects request parameters as string key/value pairs in a sorted map, so serializing always
 * emits keys in ascending order. Values are turned into strings with toString when added, and null
 * values are skipped. The add methods chain and either overwrite a value or, in the IfAbsent
 * forms, keep the one already there. The static helpers gather common device, client and page
 * fields into unsorted maps for callers to merge in; for example, addBaseParameters merges
 * getBaseParameters without replacing keys already set. toString and toEncodedString join the
 * entries through UriUtils.
 */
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

public class Parameter {
    /**
     * Backed by a TreeMap, so iteration and getOrderedParams order keys by natural String order;
     * adding "b" and then "a" yields "a" first.
     */
    private final NonNullMap<String, String> params = new NonNullMap(new TreeMap());

    /**
     * Replaces any existing value for the key. A null value is ignored, so it leaves an earlier
     * value in place instead of removing it.
     */
    public Parameter add(String key, Object value) {
        if (value != null) {
            this.params.put(key, value.toString());
        }
        return this;
    }

    /**
     * Keys the caller has set win, because base values are added only for keys not yet present.
     * Calling this after add("la", "fr") keeps "fr".
     */
    public Parameter addBaseParameters() {
        return addMultiParamsIfAbsent(getBaseParameters());
    }

    /**
     * Stores the value under the key with an ext_apm_ prefix; addExt("cost", 12) puts
     * ext_apm_cost=12.
     */
    public Parameter addExt(String key, Object value) {
        if (value != null) {
            this.params.put("ext_apm_" + key, value.toString());
        }
        return this;
    }

    /**
     * putIfAbsent keeps the first value stored. A null value is skipped, so it does not claim the
     * key.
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
        return this.params.get(key);
    }

    /**
     * Casts the unwrapped backing map to TreeMap, which holds because the field is always built
     * over a TreeMap.
     */
    public TreeMap<String, String> getOrderedParams() {
        return (TreeMap) this.params.unwrap();
    }

    /**
     * Returns the field itself rather than a copy, so writes made through it change this
     * Parameter.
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
     * A null map does nothing. Entries with a null key or a null value are skipped one at a time,
     * so one bad entry does not stop the merge.
     */
    private Parameter addMultiParams(Map<String, ?> map, boolean ifAbsent) {
        if (map == null) {
            return this;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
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
        // An empty parameter set gives an empty string, not null.
        if (this.params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : this.params.keySet()) {
            // Each call returns the builder to continue with. The no-argument overload passes
            // UTF-8 as the charset name.
            sb = UriUtils.appendParameter(sb, key, this.params.get(key), charset);
        }
        return sb.toString();
    }

    /**
     * Walks the keys the same way as toEncodedString but joins the pairs with the given separator;
     * the no-argument toString uses '&'.
     */
    public String toString(char c) {
        if (this.params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : this.params.keySet()) {
            sb = UriUtils.appendParameter(sb, key, this.params.get(key), c);
        }
        return sb.toString();
    }

    /**
     * Builds a new map on each call from the current client, locale, config and settings state, so
     * the values reflect the moment the call is made.
     */
    public static NonNullMap<String, Object> getBaseParameters() {
        NonNullMap<String, Object> paramMap = new NonNullMap<>(new HashMap());
        paramMap.put("sdk", String.valueOf(Client.getSdkVersion()));
        paramMap.put("os", Client.getMiuiVersion());
        paramMap.put("la", LanguageManager.get().getLanguage());
        paramMap.put("co", LanguageManager.get().getCountry());
        paramMap.put("ro", Client.getRoCarrierName());
        paramMap.put("marketVersion", Client.getMarketVersion());
        paramMap.put("miuiBigVersionName", Client.getMiuiBigVersionName());
        paramMap.put("miuiBigVersionCode", Client.getMiuiBigVersionCode());
        paramMap.put("model", Client.getModel());
        paramMap.put("device", Client.getDevice());
        paramMap.put("resolution", Client.getDisplayResolution());
        paramMap.put("densityScaleFactor", Client.getDisplayScaleFactor());
        paramMap.put("lo", Client.getRegion());
        paramMap.put("customization", Client.getCustomization());
        paramMap.put("network", MarketUtils.getNetworkType().type);
        paramMap.put("cpuArchitecture", Client.getCpuArch());
        paramMap.put("deviceType", Client.getDeviceType());
        paramMap.put("pageConfigVersion", PageConfig.get().versionCode);
        paramMap.put("webResVersion", WebResourceManager.getManager().getWebResVersion());
        paramMap.put("clientConfigVersion", ClientConfig.get().versionCode);
        paramMap.put("apkSource", "SuperMarketExplorer");
        paramMap.put("useExpId", OneTrackParams.Companion.getExpId());
        // Flags like this one are added only when they hold, so they are left out rather than sent
        // as false.
        if (Client.isRestrictImei()) {
            paramMap.put("restrictImei", Boolean.valueOf(true));
        }
        paramMap.put("androidVersion", Client.getRelease());
        // international is sent only for a non-zero APP_TYPE; type 0 leaves the key out.
        if (AppConfig.APP_TYPE != 0) {
            paramMap.put("international", Integer.valueOf(AppConfig.APP_TYPE));
        }
        // In an XSpace environment both the xspacev2 and xspace keys are set to 1.
        if (MarketUtils.isXSpace()) {
            paramMap.put("xspacev2", Integer.valueOf(1));
            paramMap.put("xspace", Integer.valueOf(1));
        }
        paramMap.put("installDay", Client.getInstallElapseDay());
        paramMap.put("launchDay", Client.getFirstLaunchElapseDay());
        // The client flag and the XMS and ARCore fields depend on a non-zero flag value. With
        // flags 0, none of clientFlag, xmsClientId, xmsVersion or ARCoreApkVersion is added.
        if (ClientFlags.getFlags() != 0) {
            paramMap.put("clientFlag", ClientFlags.getFlags());
            if (ClientFlags.isXMS()) {
                paramMap.put("xmsClientId", Client.getXmsClientId());
                paramMap.put("xmsVersion", Client.getXmsVersion());
            }
            if (ClientFlags.isDeviceARCapable()) {
                paramMap.put("ARCoreApkVersion", Client.getARCoreApkVersionCode());
            }
        }
        paramMap.put("oaId", Client.getOaId());
        paramMap.put("instance_id", Client.getInstanceId());
        // android_id is added only as a fallback when the OAID is empty.
        if (TextUtils.isEmpty(Client.getOaId())) {
            paramMap.put("android_id", Client.getRestrictedAndroidId());
        }
        if (Client.hasGMSCore()) {
            paramMap.put("hasGMSCore", Boolean.valueOf(true));
        }
        paramMap.put("supportPatchVer", "0,1,2");
        // Unlike the other optional flags, personalizedRecommend appears only with the value
        // false.
        if (!SettingsUtils.shouldShowPersonalizedRecommend()) {
            paramMap.put("personalizedRecommend", Boolean.valueOf(false));
        }
        paramMap.put("newUser", Client.isNewUser());
        paramMap.put("activedTimeInterval", Client.getActivedTimeInterval());
        paramMap.put("session_id", OneTrackAnalyticUtils.getClientSessionId());
        paramMap.put("dctx", OneTrackParams.Companion.getEncryptDid());
        paramMap.put("debugMode", DebugUtilsKt.enableAndOpenDebugMode());
        paramMap.put("isMiuiLite", DeviceUtils.isMiuiLite());
        if (ElderChecker.INSTANCE.isElderMode()) {
            paramMap.put("elderMode", Boolean.valueOf(true));
        }
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            paramMap.put("barrierFreeMode", Boolean.valueOf(true));
        }
        paramMap.put("rankTypeV2", Boolean.valueOf(true));
        paramMap.put("privacyCompliance", Boolean.valueOf(true));
        paramMap.put("supportSmallApk", Boolean.valueOf(true));
        paramMap.put("needBlockWelfare", SettingsUtils.needBlockWelfare());
        paramMap.put("supportOperateIcon", UpdateDesktopOperateIconManager.Companion.isDesktopSupportOperationIcon());
        // The three child-mode fields are added only when the client config enables child-mode
        // support.
        if (ClientConfig.get().getEnableSupportChildMode()) {
            paramMap.put("childMode", ChildUtils.INSTANCE.getChildMode());
            paramMap.put("downloadRestriction", ChildUtils.INSTANCE.getDownloadRestriction());
            paramMap.put("downloadRestrictionMode", ChildUtils.INSTANCE.getDownloadRestrictionMode());
        }
        return paramMap;
    }

    /**
     * Returns exactly the base parameter set built by getBaseParameters.
     */
    public static NonNullMap<String, Object> getBaseParametersForFe() {
        return getBaseParameters();
    }

    /**
     * Collects page and installed-app fields for pages handed from H5 to native, drawing the
     * source package, page ref and last from-ref from the given context and managers.
     */
    public static NonNullMap<String, Object> getBaseParametersForH5ToNative(UIContext uiContext) {
        NonNullMap<String, Object> paramMap = new NonNullMap<>(new HashMap());
        // Throws NullPointerException when the context has no page config, before any field is
        // collected.
        Objects.requireNonNull(uiContext.getPageConfig());
        paramMap.put("bottomTab", Boolean.valueOf(true));
        if (MarketUtils.isTalkBackEnabled()) {
            paramMap.put("talkbackMode", Boolean.valueOf(true));
        }
        paramMap.put("sourcePackage", uiContext.getSourcePackage());
        paramMap.put("voiceAssistVersion", Long.valueOf(PkgUtils.getVersionCodeFromMemoryOrPMS("com.miui.voiceassist")));
        // The hybrid version is read once and used for both fields. minacompatible is 1 from
        // version 1000290 upward: 1000289 gives 0 and 1000290 gives 1.
        long hybridVersionCode = PkgUtils.getVersionCodeFromMemoryOrPMS("com.miui.hybrid");
        paramMap.put("minacompatible", Integer.valueOf(hybridVersionCode < 1000290 ? 0 : 1));
        paramMap.put("minaPlatformVersion", Long.valueOf(hybridVersionCode));
        paramMap.put("supportSlide", Integer.valueOf(1));
        paramMap.put("pageRef", uiContext.getPageRef());
        paramMap.put("feReload", Boolean.valueOf(false));
        paramMap.put("gameCenterVersionCode", Long.valueOf(PkgUtils.getVersionCodeFromMemoryOrPMS("com.xiaomi.gamecenter")));
        paramMap.put("isNewUI", Boolean.valueOf(true));
        paramMap.put("suggestV", Integer.valueOf(1));
        paramMap.put("native", Integer.valueOf(1));
        paramMap.put("previousFromRef", FromDataManager.getCurFromRef());
        paramMap.put("recentSearchHey", SearchKeyHelper.Companion.getInstance().getRecentSearchKeys());
        return paramMap;
    }

    /**
     * Unlike the H5 variant, this fills source package and page ref only when the context is a
     * BaseActivity. It reads version codes through PkgUtils.getVersionCode and the mini-app
     * version from MinaInterface, and fixes ref and refs to searchEntry.
     */
    public static Map getSearchRequestParams(Context context) {
        NonNullMap<String, Object> paramMap = new NonNullMap<>(new HashMap());
        if (MarketUtils.isTalkBackEnabled()) {
            paramMap.put("talkbackMode", Boolean.valueOf(true));
        }
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) context;
            paramMap.put("sourcePackage", baseActivity.getSourcePackage());
            paramMap.put("pageRef", baseActivity.getPageRef());
        }
        paramMap.put("voiceAssistVersion", PkgUtils.getVersionCode("com.miui.voiceassist"));
        int versionCode = new MinaInterface().getVersionCode();
        // Uses the same 1000290 threshold as the H5 variant, applied to the MinaInterface version
        // code.
        paramMap.put("minacompatible", Integer.valueOf(versionCode < 1000290 ? 0 : 1));
        paramMap.put("minaPlatformVersion", Integer.valueOf(versionCode));
        paramMap.put("supportSlide", Integer.valueOf(1));
        paramMap.put("feReload", Boolean.valueOf(false));
        paramMap.put("gameCenterVersionCode", PkgUtils.getVersionCode("com.xiaomi.gamecenter"));
        paramMap.put("isNewUI", Boolean.valueOf(true));
        paramMap.put("suggestV", Integer.valueOf(1));
        paramMap.put("native", Integer.valueOf(1));
        paramMap.put("ref", "searchEntry");
        paramMap.put("refs", "searchEntry");
        return paramMap;
    }
}
