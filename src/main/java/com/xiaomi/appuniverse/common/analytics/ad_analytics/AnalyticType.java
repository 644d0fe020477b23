/*
 * Holds string constants naming analytic event types: ad view, click and close, network requests,
 * app launches started, succeeded or failed by package name or deep link, download pause and
 * resume, and store page views.
 */
package com.xiaomi.appuniverse.common.analytics.ad_analytics;

/**
 * Kinds of Analytic type .
 */
public class AnalyticType {
    /**
     * 曝光分析.
     */
    public static final String AD_VIEW = "VIEW";
    /**
     * 点击分析.
     */
    public static final String AD_CLICK = "CLICK";
    /**
     * 关闭曝光分析.
     */
    public static final String AD_CLOSE = "CLOSE";
    /**
     * 网络请求分析.
     */
    public static final String REQUEST = "REQUEST";
    /**
     * SDK拉起应用失败分析.
     */
    public static final String AD_APP_LAUNCH_FAIL = "APP_LAUNCH_FAIL_PACKAGENAME";
    /**
     * SDK开始拉起应用分析.
     */
    public static final String AD_APP_LAUNCH_START = "APP_LAUNCH_START_PACKAGENAME";
    /**
     * SDK拉起应用成功率分析.
     */
    public static final String AD_APP_LAUNCH_SUCCESS = "APP_LAUNCH_SUCCESS_PACKAGENAME";
    /**
     * SDK拉起应用失败分析.
     */
    public static final String AD_APP_LAUNCH_FAIL_DEEPLINK = "APP_LAUNCH_FAIL_DEEPLINK";
    /**
     * SDK开始拉起应用分析.
     */
    public static final String AD_APP_LAUNCH_START_DEEPLINK = "APP_LAUNCH_START_DEEPLINK";
    /**
     * SDK拉起应用成功率分析.
     */
    public static final String AD_APP_LAUNCH_SUCCESS_DEEPLINK = "APP_LAUNCH_SUCCESS_DEEPLINK";
    /**
     * 应用下载恢复.
     */
    public static final String DOWNLOAD_RESUME = "APP_DOWNLOAD_RESUME";
    /**
     * 应用下载暂停.
     */
    public static final String DOWNLOAD_PAUSE = "APP_DOWNLOAD_PAUSE";
    /**
     * 应用商店PV.
     */
    public static final String PV = "MARKET_STAT_PV";
    /**
     * Count-only variants whose strings differ from AD_VIEW ("VIEW") and AD_CLICK ("CLICK"), so
     * the two kinds stay apart when used as type values.
     */
    public static final String VIEW = "COUNT_ONLY_VIEW";
    public static final String CLICK = "COUNT_ONLY_CLICK";
}
