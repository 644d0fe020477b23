/*
 * Maintains this app's launcher badge count, stored in the global setting named by the package
 * name plus SUPER_SCRIPT_COUNT. Public entry points post work through ThreadUtils.runInAsyncTask.
 * Updates merge TabIndicatorData into the shared sData and write its summed count, while clears
 * reset sData and write -1; both paths record analytics. updateAndRecord and clearAndRecord are
 * synchronized on the class, so a merge and a clear cannot interleave. setCount writes -1 when
 * notifications are off, and a plain int for zero or less or without styled-badge support;
 * otherwise it writes a count-plus-drawable string.
 */
package com.xiaomi.appuniverse.data;

import android.app.Activity;
import android.provider.Settings;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.OtherConfig;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.DesktopUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

public class SubScriptManager {
    private static final String HISTORY_COUNT = "history_count";
    private static final String IS_FORCE_SHOW = "isForceShow";
    private static final String IS_FORM_HOME = "isFromHome";
    public static final String KEY_LAST_CLEAR_TIME = "sub_script_last_clear_time";
    private static final String SUB_SCRIPT_REF = "SubScriptRef";
    public static final String SUPER_SCRIPT_COUNT = ".superscript_count";
    public static final String TAG = "SubScriptManager";
    public static final String TAG_CLEAR_ICON = "tag_clear_icon";
    public static final String TAG_CLEAR_MINE_PAGE = "tag_clear_mine_page";
    public static final String TAG_CLEAR_UPDATE_PAGE = "tag_clear_update_page";
    public static final String TAG_SPLIT = ",";
    /**
     * Badge count seen at the last clear triggered from the launcher; -1 until such a clear
     * happens.
     */
    public static int enterCountFromLauncher = -1;
    /**
     * Tab numbers accumulated since the last clear; null means the next update starts fresh from
     * its own data.
     */
    private static TabIndicatorData sData;

    /**
     * Does nothing when the stored count is already -1, so repeated clears record no extra events.
     */
    private static synchronized void clearAndRecord(String tag, boolean isFromLauncher) {
        int historyCount = getCount();
        if (historyCount == -1) {
            return;
        }
        if (isFromLauncher) {
            enterCountFromLauncher = historyCount;
        }
        sData = null;
        setCount(-1);
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", SUB_SCRIPT_REF, AnalyticParams.commonParams().addExt("type", "ClearSubScript").addExt("tag", tag).addExt(IS_FORM_HOME, Boolean.valueOf(isFromLauncher)));
    }

    /**
     * Writes -1 without checking the current count, resetting sData or recording analytics.
     */
    public static void clearCount() {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SubScriptManager.setCount(-1);
            }
        });
    }

    /**
     * Reads the first comma-separated field, so both the int form and the count-plus-drawable
     * string parse; a missing setting or a parse error yields 0, not -1.
     */
    private static int getCount() {
        int result = 0;
        try {
            String superscript = Settings.Global.getString(AppGlobals.getContentResolver(), AppGlobals.getPkgName() + SUPER_SCRIPT_COUNT);
            if (superscript != null) {
                result = Integer.parseInt(superscript.split(TAG_SPLIT)[0]);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to getCount, exception:" + e);
        }
        Log.i(TAG, "get count " + result);
        return result;
    }

    public static boolean isFromLauncher(Activity activity) {
        if (activity instanceof UIContext) {
            return isFromLauncher((UIContext) activity);
        }
        return false;
    }

    private static void setCount(int count) {
        if (!NotificationUtils.isNotificationEnabled(null)) {
            setCountUseInt(-1);
        } else if (count <= 0) {
            setCountUseInt(count);
            PrefUtils.setLong(KEY_LAST_CLEAR_TIME, System.currentTimeMillis());
        } else if (!DesktopUtils.isHomeSupportScriptBgForMarket() || !ClientConfig.get().showNewStyleSubScript) {
            setCountUseInt(count);
        } else {
            setCountUseString(count);
        }
    }

    private static void setCountUseInt(int count) {
        try {
            Settings.Global.putInt(AppGlobals.getContentResolver(), AppGlobals.getPkgName() + SUPER_SCRIPT_COUNT, count);
        } catch (Exception e) {
            Log.e(TAG, "failed to setCount, exception:" + e);
        }
        Log.i(TAG, "set count " + count);
    }

    private static void setCountUseString(int count) {
        try {
            // Stored as, e.g., "3,<package>:drawable/action_badge_home_bg", and getCount recovers
            // 3 from the part before the comma.
            Settings.Global.putString(AppGlobals.getContentResolver(), AppGlobals.getPkgName() + SUPER_SCRIPT_COUNT, count + TAG_SPLIT + AppGlobals.getPkgName() + ":drawable/action_badge_home_bg");
        } catch (Exception e) {
            Log.e(TAG, "failed to setCount, exception:" + e);
        }
        Log.i(TAG, "set count " + count);
    }

    public static void tryClearSubScript(final String tryClearSubScriptPosition, final boolean isFromLauncher) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // The network-consent flag is read inside the task at run time, not when the task
                // was posted.
                SubScriptManager.tryClearSubScriptSync(tryClearSubScriptPosition, isFromLauncher, UserAgreement.allowConnectNetwork());
            }
        });
    }

    private static void tryClearSubScriptSync(String tryClearSubScriptPosition, boolean isFromLauncher, boolean allowConnectNetwork) {
        Log.i(TAG, "tryClearSubScript : " + tryClearSubScriptPosition + " , isFromLauncher : " + isFromLauncher);
        int position = -1;
        // The hash checks plus equals map the three TAG_CLEAR_* constants to positions 0, 1 and 2;
        // any other string stays -1 and clears nothing.
        int hashCode = tryClearSubScriptPosition.hashCode();
        if (hashCode != -439756560) {
            if (hashCode != 28199140) {
                if (hashCode == 2117842926 && tryClearSubScriptPosition.equals(TAG_CLEAR_UPDATE_PAGE)) {
                    position = 2;
                }
            } else if (tryClearSubScriptPosition.equals(TAG_CLEAR_MINE_PAGE)) {
                position = 1;
            }
        } else if (tryClearSubScriptPosition.equals(TAG_CLEAR_ICON)) {
            position = 0;
        }
        // Each position clears only if OtherConfig allows that source, given whether entry came
        // from the launcher.
        if (position == 0) {
            if (OtherConfig.get(allowConnectNetwork).canClearByIcon(isFromLauncher)) {
                clearAndRecord(tryClearSubScriptPosition, isFromLauncher);
            }
        } else if (position == 1) {
            if (OtherConfig.get(allowConnectNetwork).canClearByMinePage(isFromLauncher)) {
                clearAndRecord(tryClearSubScriptPosition, isFromLauncher);
            }
        } else if (position == 2 && OtherConfig.get(allowConnectNetwork).canClearByUpdatePage(isFromLauncher)) {
            clearAndRecord(tryClearSubScriptPosition, isFromLauncher);
        }
    }

    public static void tryUpdateSubScript(final boolean isForceShow) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                TabIndicatorData data = new TabIndicatorData("");
                // The only tab number set here is the count of visible updatable apps, under key
                // "update".
                data.numberMap.put("update", UpdateAppList.getInstance().getVisiblePkgList().size());
                // This overload posts a second async task, so the update runs two hops from the
                // caller.
                SubScriptManager.tryUpdateSubScript(data, isForceShow);
            }
        });
    }

    private static synchronized void updateAndRecord(TabIndicatorData data, boolean isForceShow) {
        // With shouldShowSubScript off, sData is neither merged nor written.
        if (ClientConfig.get().shouldShowSubScript) {
            if (sData == null) {
                sData = data;
            } else {
                sData.merge(data);
            }
            // Sums all merged tabs. For example, an update count of 3 against a stored 2 writes 3
            // and records the event; an equal count writes nothing and records only when forced.
            int nowCount = sData.getNumberSum();
            int historyCount = getCount();
            AnalyticParams params = AnalyticParams.commonParams().addExt("type", "SetSubScript").addExt("count", Integer.valueOf(nowCount)).addExt(HISTORY_COUNT, Integer.valueOf(historyCount)).addExt(IS_FORCE_SHOW, Boolean.valueOf(isForceShow));
            if (nowCount != historyCount) {
                setCount(nowCount);
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", SUB_SCRIPT_REF, params);
            } else if (isForceShow) {
                AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", SUB_SCRIPT_REF, params);
            }
        }
    }

    private static void updateMarketSubScript(TabIndicatorData data, boolean isForceShow) {
        Log.i(TAG, "updateMarketSubScript forceShow : " + isForceShow);
        if (isForceShow) {
            updateAndRecord(data, true);
        } else if (getCount() > 0) {
            updateAndRecord(data, false);
        }
    }

    public static void tryUpdateSubScript(final TabIndicatorData data, final boolean isForceShow) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                SubScriptManager.updateMarketSubScript(data, isForceShow);
            }
        });
    }

    /**
     * True only when the context's source package equals the home-screen package literal checked
     * here; null gives false.
     */
    public static boolean isFromLauncher(UIContext uiContext) {
        if (uiContext != null) {
            return "com.miui.home".equals(uiContext.getSourcePackage());
        }
        return false;
    }
}
