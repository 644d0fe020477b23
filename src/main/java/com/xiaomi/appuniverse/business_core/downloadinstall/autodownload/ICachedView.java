/*
 * Adds the calls a cached presenter needs to the basic view: showing cached app info, a network
 * error and a loading indicator, and supplying the page's ref info.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

/**
 * 可支持数据缓存的界面接口
 */
public interface ICachedView<M extends IModel, C extends Context> extends IView<M, C> {
    void updateCachedContent(AppInfo appInfo);

    void showNetworkError(Exception e);

    void setLoadingIndicator(boolean active);

    RefInfo getPageRefInfo();
}
