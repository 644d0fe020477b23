package com.xiaomi.httpdns.api;

/**
 * 定义一个域名服务提供商
 */
public interface DnsProvider {

    /**
     * 判断DNS类型是否可用
     *
     * @return true or false
     */
    boolean isEnable();

    /**
     * @param domain    要解析的域名
     * @param networkType 用于生成查询类型参数
     * @return 解析出来的 ip 数组
     */
    String[] query(String domain, int networkType);

    /**
     * Every provider shown returns true here and 0 from ttl().
     */
    boolean enableDnsCache();

    int ttl();

}
