package com.xiaomi.httpdns.api;

/**
 * 数据收集器：由接入方通过 HttpDnsManager.addCollect 设置
 */
public interface ICollector {
}
