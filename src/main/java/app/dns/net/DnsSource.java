package app.dns.net;

/**
 * Where an answer came from: the keys of DnsCacheManager's per-source caches and the values of
 * DnsQueryRecord.source. CacheDns reads the CACHE entries, which the SDK's own resolvers write.
 */
public class DnsSource {
    public static final String CACHE = "CacheDns";
    public static final String LOCAL_DNS = "LocalDns";
    public static final String FAILED = "Failed";
}
