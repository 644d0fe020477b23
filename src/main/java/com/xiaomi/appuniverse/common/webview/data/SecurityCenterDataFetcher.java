/*
 * Gathers a one-off snapshot of device security, cleanup and battery figures into a
 * Gson-serializable object. getData reads secure settings, the XSpace package list, per-app access
 * control flags, the battery monitor and a content provider call, and builds a fresh
 * SecurityCenterData on each call. Most sources fall back to -1 when a value is absent, so -1
 * means unavailable rather than zero. The fetcher holds no fields of its own, so the shared
 * instance returned by get() carries no state between calls.
 */
package com.xiaomi.appuniverse.common.webview.data;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.SecurityManagerCompat;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.XSpaceCompact;

import java.util.List;

public class SecurityCenterDataFetcher {
    private static final String TAG = "SecurityCenterDataFetcher";
    /**
     * Created eagerly when the class loads, and handed out by get().
     */
    private static SecurityCenterDataFetcher sFetcher = new SecurityCenterDataFetcher();

    /**
     * A non-static inner class, so each instance is tied to an enclosing fetcher. Its
     * package-private constructor is used here only by getData. The fields are private and have no
     * getters, so their values leave this class only through reflection-based serialization under
     * the listed JSON keys.
     */
    public class SecurityCenterData {
        @SerializedName("accessControlEnabledAppCount")
        private int accessControlEnabledAppCount;
        @SerializedName("batteryEnduranceTime")
        private long batteryEnduranceTime;
        @SerializedName("batteryLevel")
        private int batteryLevel;
        @SerializedName("deepCleanGarbageSize")
        private long deepCleanGarbageSize;
        @SerializedName("drainedTime")
        private long drainedTime;
        @SerializedName("facebookGarbageSize")
        private long facebookGarbageSize;
        @SerializedName("garbageInstalledAppCount")
        private long garbageInstalledAppCount;
        @SerializedName("garbageNotUsedAppCount")
        private long garbageNotUsedAppCount;
        @SerializedName("lastVirusCheckTime")
        private long lastVirusCheckTime;
        @SerializedName("lastVirusRiskCount")
        private long lastVirusRiskCount;
        @SerializedName("normalGarbageSize")
        private long normalGarbageSize;
        @SerializedName("score")
        private int score;
        @SerializedName("wechatGarbageSize")
        private long wechatGarbageSize;
        @SerializedName("whatsappGarbageSize")
        private long whatsappGarbageSize;
        @SerializedName("xSpaceSupportPackageCount")
        private int xSpaceSupportPackageCount;

        SecurityCenterData() {
        }
    }

    public static SecurityCenterDataFetcher get() {
        return sFetcher;
    }

    /**
     * Makes one access control query per installed app, so the cost grows with the number of apps.
     * An empty app list gives 0, for example three apps with one enabled gives 1.
     */
    private int getApplicationAccessControlEnabledCount() {
        int i = 0;
        for (LocalAppInfo localAppInfo : LocalAppManager.getManager().getInstalledApps()) {
            if (SecurityManagerCompat.getApplicationAccessControlEnabledAsUser(localAppInfo.packageName)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Any exception from the provider call is logged and turned into null. getData treats null as
     * missing battery info and stores -1 in both battery time fields.
     */
    public static Bundle getPowerSaveInfo() {
        try {
            return AppGlobals.getContext().getContentResolver().call(Uri.parse("content://com.miui.powercenter.provider"), "getBatteryInfo", null, null);
        } catch (Exception e) {
            Log.e(TAG, "getPowerSaveInfo exception", e);
            return null;
        }
    }

    public SecurityCenterData getData() {
        SecurityCenterData securityCenterData = new SecurityCenterData();
        // Unlike the other settings, the score comes from the extra settings store.
        securityCenterData.score = SettingsCompat.Secure.getIntFromExtraSettings("key_score_in_security", -1);
        securityCenterData.lastVirusRiskCount = SettingsCompat.Secure.getInt("antivirus_last_risk_count", -1);
        securityCenterData.lastVirusCheckTime = SettingsCompat.Secure.getLong("key_latest_virus_scan_date", -1);
        securityCenterData.deepCleanGarbageSize = SettingsCompat.Secure.getLong("key_garbage_deepclean_size", -1);
        securityCenterData.normalGarbageSize = SettingsCompat.Secure.getLong("key_garbage_normal_size", -1);
        securityCenterData.wechatGarbageSize = SettingsCompat.Secure.getLong("key_garbage_wechat_size", -1);
        securityCenterData.facebookGarbageSize = SettingsCompat.Secure.getLong("key_garbage_facebook_size", -1);
        securityCenterData.whatsappGarbageSize = SettingsCompat.Secure.getLong("key_garbage_whatsapp_size", -1);
        List<String> xSpaceSupportPackages = XSpaceCompact.getXSpaceSupportPackages();
        // A null list gives -1, which keeps a failed lookup apart from an empty list, which gives
        // 0.
        if (xSpaceSupportPackages != null) {
            securityCenterData.xSpaceSupportPackageCount = xSpaceSupportPackages.size();
        } else {
            securityCenterData.xSpaceSupportPackageCount = -1;
        }
        // This count has no -1 fallback, so it is always zero or more.
        securityCenterData.accessControlEnabledAppCount = getApplicationAccessControlEnabledCount();
        securityCenterData.batteryLevel = BatteryMonitor.getPowerLevel();
        Bundle powerSaveInfo = getPowerSaveInfo();
        if (powerSaveInfo != null) {
            // A bundle that lacks either key also yields -1 for that field.
            securityCenterData.drainedTime = powerSaveInfo.getLong("last_drained_time", -1);
            securityCenterData.batteryEnduranceTime = powerSaveInfo.getLong("battery_endurance_time", -1);
        } else {
            securityCenterData.drainedTime = -1;
            securityCenterData.batteryEnduranceTime = -1;
        }
        securityCenterData.garbageNotUsedAppCount = SettingsCompat.Secure.getLong("key_garbage_not_used_app_count", -1);
        securityCenterData.garbageInstalledAppCount = SettingsCompat.Secure.getLong("key_garbage_installed_app_count", -1);
        return securityCenterData;
    }
}
