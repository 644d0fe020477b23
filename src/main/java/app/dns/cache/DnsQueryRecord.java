package app.dns.cache;

/**
 * One DNS query as QueryLogger reports it. errorCode 0 means no error; the resolvers set the other
 * codes (1 local IPs not in the config list, 2 local lookup failed, 3 nothing to check, 4 record
 * expired, 5 no answer, 6 request failed, 7 every IP filtered out, 8 the host is an IP, 9 no common
 * IP with the cached config list, 10 that list is stale).
 */
public class DnsQueryRecord {
    public String host;
    // 查询名称：解析器或调用方
    public String provider;
    public String subSource;
    public String source;
    public String ipList;
    public String originIps;
    // "success" or "fail"
    public String result;
    public int errorCode;
    public String errorType;
    public int httpCode;
    public boolean redirected;
    public String message;
    public String netType;
    public long costMs;
    public String extra;

    @Override
    public String toString() {
        return "DnsQueryRecord{host=" + host + ", provider=" + provider + ", subSource=" + subSource
                + ", source=" + source + ", ipList=" + ipList + ", originIps=" + originIps
                + ", result=" + result + ", errorCode=" + errorCode + ", errorType=" + errorType
                + ", httpCode=" + httpCode + ", redirected=" + redirected + ", message=" + message
                + ", netType=" + netType + ", costMs=" + costMs + ", extra=" + extra + "}";
    }
}
