package com.xiaomi.httpdns.api;

/**
 * 测速：返回连接 ip 的耗时（毫秒），失败返回 Integer.MAX_VALUE
 */
public interface Probe {
    int probe(String host, String ip);
}
