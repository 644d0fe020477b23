/*
 * Describes what a page offers to code that works on its behalf: a typed context, resources and
 * formatted strings, activity starts, and page metadata such as config, tag, features, source
 * package, calling package, ref and analytics parameters. It also has hooks for loading an inner
 * tab page, receiving data-change notices as parameter strings, and adding or removing lifecycle
 * observers. TranslucentActivity casts itself to this type when asking for storage permission.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.model.PageConfig;

import java.util.Map;

public interface UIContext<T extends Context> {
    T context();

    Resources getResources();

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    void startActivity(Intent intent);

    PageConfig getPageConfig();
    
    //获取页面source关联的源包名
    String getSourcePackage();

    String getPageTag();

    Map<String, Object> getPageFeatures();

    //判断是否是外部请求
    boolean isFromExternal();

    AnalyticParams getAnalyticsParams();

    String getCallingPackage();
    String getPageRef();

    //获取当前落地页上下文的参数
    Map<String, Object> getParamsForConnection();

    void loadInnerTabPage(String callbackId, String params);

    void notifyDataChangeFromFe(String params);

    void addLifeCycleCallback(LifeCycleObserverCallback callback);

    void removeLifeCycleCallback(LifeCycleObserverCallback callback);
}
