/*
 * Gives a native component access to its host: the fragment of type T, the RefInfo that the
 * defaults read, analytics parameters and an exposure callback. Many defaults look up one transmit
 * param of getPageRefInfo by key, so an implementer that supplies RefInfo gets them without extra
 * code; each of these needs getPageRefInfo to be non-null. The remaining defaults return fixed
 * values that implementers may override.
 */
package com.xiaomi.appuniverse.common.component.base;

import android.view.View;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.Log;

public interface INativeFragmentContext<T extends BaseFragment> {
    T getUIContext();

    RefInfo getPageRefInfo();

    default String getOneTrackRefs() {
        return getPageRefInfo().getRefs();
    }

    default ActionContainerConfig getActionContainerConfig(View itemView, ActionContainerConfig actionContainerConfig) {
        return null;
    }

    default String getOneTrackRef() {
        return getPageRefInfo().getRef();
    }

    default String getOneTrackSubRef() {
        return getPageRefInfo().getRef();
    }

    /**
     * 返回混广分析所需要的参数，用于不同页面之间的区分
     */
    AnalyticParams getAnalyticsParams();

    default boolean needAdjustPrivacyTitle() {
        return true;
    }

    default String getImageHost() {
        return getPageRefInfo().getTransmitParam("host");
    }

    default String getEmptyResult() {
        return getPageRefInfo().getTransmitParam("emptyResult");
    }

    /**
     * The sid in the transmit params wins; the extra param of the same key is used only when the
     * transmit param is absent.
     */
    default String getSid() {
        String paramSid = getPageRefInfo().getTransmitParam("sid");
        return paramSid != null ? paramSid : getPageRefInfo().getExtraParam("sid");
    }

    /**
     * Returns null, not false, when the param is absent, so callers can tell unset from off; any
     * present value other than "true" in any case, such as "1", yields false.
     */
    default Boolean isUseCache() {
        String useCache = getPageRefInfo().getTransmitParam("useCache");
        if (useCache == null) return null;
        try {
            return Boolean.parseBoolean(useCache);
        } catch (NumberFormatException e) {
            Log.e("KtExtension", "toBooleanWithSafe catch exception= " + e);
            return null;
        }
    }


    default boolean needTrackBIEvent() {
        return true;
    }

    default String getThumbnail() {
        return getPageRefInfo().getTransmitParam("thumbnail");
    }

    void notifyExposeEvent();

    default String getSupportSearchMarket() {
        return getPageRefInfo().getTransmitParam("supportMarketList");
    }

    default ThemeConfig getThemeConfig() {
        return null;
    }
}
