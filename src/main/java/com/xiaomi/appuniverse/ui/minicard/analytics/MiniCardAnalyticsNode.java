/*
 * Holds the tracking data for one recommended app in a mini card: obtain fills the app's
 * RecommendAppInfo with reference, type, position, index and page parameters, then keeps that
 * object and its RefInfo for the view that shows the item. Callers read both through the getters,
 * for example to bind a download button and report exposure. A sealed flag rides along, starting
 * false and changed only through setSealed.
 */
package com.xiaomi.appuniverse.ui.minicard.analytics;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;

/**
 * 小卡上报树的节点
 */
public class MiniCardAnalyticsNode {
    /**
     * Starts false for every new node; transient, so Java serialization skips it.
     */
    private transient boolean isSealed = false;
    private RecommendAppInfo mRecAppInfo;
    private RefInfo mRefInfo;


    /**
     * Stores the RecommendAppInfo instance held by miniCardRecApps itself, not the value returned
     * by the builder chain, and reads mRefInfo only after the chain has run, so it reflects the
     * ref, type, pos and index just set.
     */
    public static MiniCardAnalyticsNode obtain(SuperMiniCardRecApps miniCardRecApps,
                                               UIContext context,
                                               String trackPageRef,
                                               String trackSource,
                                               String ref,
                                               String type,
                                               String pos,
                                               int index) {
        MiniCardAnalyticsNode miniCardAnalyticsNode = new MiniCardAnalyticsNode();
        RecommendAppInfo recAppInfo = miniCardRecApps.getRecAppInfo();
        recAppInfo.init(context)
                .setRef(ref)
                .setType(type)
                .setPos(pos)
                .setIndex(index)
                .addParam("pageRef", trackPageRef)
                .addParam("sourcePackage", trackSource)
                .addExtParam("installed", miniCardRecApps.getAppInfo().getStatus() == AppInfo.AppStatus.STATUS_INSTALLED);

        miniCardAnalyticsNode.mRefInfo = recAppInfo.getRefInfo();
        miniCardAnalyticsNode.mRecAppInfo = recAppInfo;
        return miniCardAnalyticsNode;
    }

    public RecommendAppInfo getRecAppInfo() {
        return mRecAppInfo;
    }

    public RefInfo getRefInfo() {
        return mRefInfo;
    }

    public boolean isSealed() {
        return isSealed;
    }

    public void setSealed(boolean sealed) {
        isSealed = sealed;
    }
}
