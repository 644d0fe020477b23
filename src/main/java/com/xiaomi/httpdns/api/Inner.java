package com.xiaomi.httpdns.api;

/**
 * Marks the SDK's own resolvers; they cache their answers themselves, so HttpDnsManager caches
 * only the answers of providers without it.
 */
public interface Inner {
}
