/*
 * Switches the launcher icon between activity-alias components of this package by enabling one
 * alias and disabling another, and reads which aliases are enabled. Each alias name resolves to a
 * component named by the package name, a dot and the alias. swipeAlias caches the target in
 * currentShowingAlias, logs an analytics event, clears badge counts and customized icon caches,
 * changes the component states and then broadcasts an icon update. getCurrentShowingAlias reads
 * that cache and fills it from the component states when it is empty.
 */
package com.xiaomi.appuniverse.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.data.SubScriptManager;

import java.util.ArrayList;
import java.util.List;

import miui.content.res.IconCustomizer;

public class AliasUtil {
    private static final String TAG = "AliasUtil";

    public static final String ALIAS_NEW_ROM_USER = "NewUserAlias";
    public static final String ALIAS_COOPERATE = "MiPicksAlias";
    public static final String ALIAS_DEFAULT = "DefaultAlias";
    public static final String ALIAS_FESTIVAL_1 = "Festival1Alias";
    public static final String ALIAS_FESTIVAL_2 = "Festival2Alias";
    public static final String ALIAS_FESTIVAL_3 = "Festival3Alias";

    /**
     * Last alias switched to; set to an empty string after a failed switch so that
     * getCurrentShowingAlias recomputes it.
     */
    private static String currentShowingAlias;

    /**
     * Candidate aliases checked by getShowingAliasList; this order fixes positions in its result.
     */
    private static final List<String> supportAliasListForMiPicks = new ArrayList<>();

    static {
        supportAliasListForMiPicks.add(ALIAS_DEFAULT);
        supportAliasListForMiPicks.add(ALIAS_COOPERATE);
        supportAliasListForMiPicks.add(ALIAS_FESTIVAL_1);
        supportAliasListForMiPicks.add(ALIAS_FESTIVAL_2);
        supportAliasListForMiPicks.add(ALIAS_FESTIVAL_3);
        supportAliasListForMiPicks.add(ALIAS_NEW_ROM_USER);
    }

    /**
     * Repairs inconsistent states. With no alias enabled, the default is enabled; with exactly
     * two, the first in candidate order is disabled and the second kept. One, or three or more,
     * are left as they are. Example: [DefaultAlias, Festival1Alias] turns off DefaultAlias and
     * keeps Festival1Alias.
     */
    public static void dealWithAliasError(List<String> showingAliasList) {
        final int realSize = showingAliasList.size();
        if (realSize == 0) {
            swipeAlias("", ALIAS_DEFAULT);
        } else if (realSize == 2) {
            swipeAlias(showingAliasList.get(0), showingAliasList.get(1));
        }
    }

    /**
     * 获取的是上一次切换时展示的文案
     */
    public static String getCurrentShowingAlias() {
        if (TextUtils.isEmpty(currentShowingAlias)) {
            List<String> showingAliasList = getShowingAliasList();
            // 找到展示的文案
            if (showingAliasList.size() == 1) {
                currentShowingAlias = showingAliasList.get(0);
            } else {
                currentShowingAlias = ALIAS_DEFAULT;
            }
        }
        return currentShowingAlias;
    }

    /**
     * 获取使能的Alias列表
     */
    public static List<String> getShowingAliasList() {
        List<String> allAliasList;
        allAliasList = supportAliasListForMiPicks;
        List<String> showingAliasList = new ArrayList<>();
        for (String alias : allAliasList) {
            if (isAliasShow(alias)) {
                showingAliasList.add(alias);
            }
        }
        return showingAliasList;
    }

    /**
     * 别名是否处于展示状态；默认别名只要未被禁用即视为展示
     */
    public static boolean isAliasShow(String alias) {
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        int enableState = AppGlobals.getPackageManager().getComponentEnabledSetting(
                new ComponentName(
                        AppGlobals.getContext(),
                        AppGlobals.getPkgName() + "." + alias
                )
        );

        // A component never touched by setComponentEnabledSetting reports the DEFAULT state, which
        // counts as shown for the default alias but not for the others.
        if (ALIAS_DEFAULT.equals(alias)) {
            return enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } else {
            return enableState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
    }

    /**
     * The broadcast carries this package name so receivers know whose icon to refresh.
     */
    public static void notifyIconUpdate() {
        Intent notifyIconUpdate = new Intent("com.xiaomi.appuniverse.ACTION_HD_ICON_UPDATE");
        notifyIconUpdate.putExtra("packageName", AppGlobals.getPkgName());
        AppGlobals.getContext().sendBroadcast(notifyIconUpdate);
    }

    /**
     * 禁用 oldAlias（为空时跳过），启用 alias，并通知图标更新
     */
    public static void swipeAlias(String oldAlias, String alias) {
        // Nothing changes unless isAliasLegal accepts the alias.
        try {
            if (!isAliasLegal(alias)) {
                return;
            }
            // The cache is set before the component changes and reset to empty by the catch block
            // if any later step throws.
            currentShowingAlias = alias;

            AnalyticParams params = AnalyticParams.commonParams();
            params.addExt("fromAlias", oldAlias);
            params.addExt("toAlias", alias);
            AnalyticsUtils.trackEvent("MARKET_STAT_PV", "aliasUpdateEvent", params);

            SubScriptManager.clearCount();
            // 切换图标前清除被角标定制过的图标缓存
            IconCustomizer.clearCustomizedIcons(AppGlobals.getPkgName());

            PackageManager packageManager = AppGlobals.getPackageManager();
            // The old alias is disabled with DONT_KILL_APP, while the new one is enabled with
            // flags 0, which lets the system stop the app process.
            if (!TextUtils.isEmpty(oldAlias)) {
                packageManager.setComponentEnabledSetting(new ComponentName(AppGlobals.getContext(), AppGlobals.getPkgName() + "." + oldAlias),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            packageManager.setComponentEnabledSetting(new ComponentName(AppGlobals.getContext(), AppGlobals.getPkgName() + "." + alias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

            notifyIconUpdate();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            currentShowingAlias = "";
        }
    }

    public static boolean isAliasLegal(String alias) {
        return false;
    }
}
