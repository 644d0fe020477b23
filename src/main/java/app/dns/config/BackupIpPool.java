package app.dns.config;

/**
 * DNS服务器IP配置
 */
public class BackupIpPool {
    // DNS服务器IP地址
    public final static String[] httpDnsServerIps = new String[]{"203.0.113.1", "203.0.113.2"};
    // 公共DNS服务器IP地址（阿里云DNS）
    public final static String[] publicDnsServerIps = new String[]{"223.5.5.5", "223.6.6.6"};
}
