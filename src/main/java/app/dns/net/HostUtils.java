/*
 * Groups static helpers that classify and resolve host strings and addresses. Two methods report
 * which IP families are present as a bit mask, bit 0 for IPv4 and bit 1 for IPv6: one reads the
 * device's interfaces and one does a DNS lookup. resolveHosts turns supplied IP strings into
 * addresses labelled with a hostname, or falls back to the system resolver. isDomainName and
 * isIpv4Address share one IPv4 pattern, and isDomainName keeps its answers in a map shared by all
 * threads.
 */
package app.dns.net;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dns;

public class HostUtils {
    // IPv4地址正则表达式模式
    public static final Pattern ipv4Pattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])$");
    // 域名检查缓存
    public static final ConcurrentHashMap<String, Boolean> domainCheckCache = new ConcurrentHashMap<>();

    /**
     * 获取本地网络地址类型
     * 统计本机回环、链路本地与通配地址以外的地址中的IPv4与IPv6类型
     *
     * @return 地址类型标志，Bit 0：IPv4，Bit 1：IPv6
     */
    public static int getLocalAddressTypes() throws SocketException {
        int addressType = 0;
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                InetAddress inetAddress = address.getAddress();
                // 跳过回环、链路本地与通配地址
                boolean isLocal = inetAddress.isLoopbackAddress()
                        || inetAddress.isLinkLocalAddress()
                        || inetAddress.isAnyLocalAddress();
                if (isLocal) {
                    continue;
                }
                if (inetAddress instanceof Inet4Address) {
                    addressType |= 1;
                } else if (inetAddress instanceof Inet6Address) {
                    addressType |= 2;
                }
            }
        }
        // A device with a public IPv4 and a global IPv6 address gives 1 | 2 = 3; one with only
        // loopback and link-local addresses gives 0.
        return addressType;
    }

    /**
     * 获取主机地址类型
     * 用于检测主机是否有IPv4或IPv6地址
     *
     * @param host 主机名
     * @return 地址类型标志，Bit 0：IPv4，Bit 1：IPv6
     */
    public static int getHostAddressTypes(String host) {
        int addressType = 0;
        try {
            // This is a blocking DNS lookup; an unknown host is printed and leaves the mask at 0.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    addressType |= 1;
                } else if (address instanceof Inet6Address) {
                    addressType |= 2;
                }
            }
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
        return addressType;
    }

    /**
     * 将IP地址列表连接成字符串
     *
     * @param addresses IP地址列表
     * @return 连接后的字符串
     */
    public static String joinAddresses(List<InetAddress> addresses) {
        if (addresses == null || addresses.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            // Appends each address's toString form, which can carry a hostname before a slash as
            // well as the literal.
            sb.append(addresses.get(i));
            if (i != addresses.size() - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    public static String joinStrings(String[] ips) {
        if (ips == null || ips.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ips.length; i++) {
            sb.append(ips[i]);
            if (i != ips.length - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * 解析主机地址
     * 优先使用给定的IP，如果没有可用IP则使用系统解析
     *
     * @param hostname 主机名
     * @param apiIPs   给定的IP列表
     * @return InetAddress列表
     */
    public static List<InetAddress> resolveHosts(String hostname, String[] apiIPs) throws UnknownHostException {
        if (apiIPs != null && apiIPs.length > 0) {
            List<InetAddress> result = new ArrayList<>();
            for (String ip : apiIPs) {
                if (!TextUtils.isEmpty(ip)) {
                    // getByName parses the literal, and getByAddress attaches the requested
                    // hostname to its bytes. An entry that cannot be resolved throws
                    // UnknownHostException out of the method instead of reaching the fallback.
                    result.add(InetAddress.getByAddress(hostname, InetAddress.getByName(ip).getAddress()));
                }
            }
            if (result.size() > 0) { // 为空依然走系统API
                return result;
            }
        }
        // Reached with no supplied IPs or with only empty ones, e.g. {"", null}; OkHttp's system
        // resolver throws UnknownHostException when the name has no addresses.
        return Dns.SYSTEM.lookup(hostname);
    }

    /**
     * 检查主机地址是否为域名
     * 用于判断是否需要进行DNS解析
     *
     * @param host 主机地址
     * @return 是否为域名
     */
    public static boolean isDomainName(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // 从缓存中获取检查结果
        Boolean cachedResult = domainCheckCache.get(host);
        if (cachedResult != null) {
            return cachedResult;
        }
        // 缓存未命中
        boolean result;
        // A colon marks an IPv6 literal or a host with a port. A dotless name such as "localhost"
        // is also not treated as a domain.
        if (host.contains(":")) {
            result = false;
        } else {
            if (host.contains(".")) {
                Matcher matcher = ipv4Pattern.matcher(host);
                result = !matcher.matches();
            } else {
                result = false;
            }
        }
        domainCheckCache.put(host, result);
        return result;
    }

    /**
     * 判断字符串是否为IPv4地址
     *
     * @param host 字符串
     * @return 是否为IPv4地址
     */
    public static boolean isIpv4Address(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        Matcher matcher = ipv4Pattern.matcher(host);
        return matcher.matches();
    }

    /**
     * 判断IPv6地址是否不是特殊地址（回环地址、链路本地地址、唯一本地地址）
     *
     * @param ipv6 IPv6地址
     * @return 是否不是特殊地址
     */
    public static boolean isGlobalIpv6Address(String ipv6) {
        if (TextUtils.isEmpty(ipv6)) {
            return false;
        }
        if ("::1".equals(ipv6) || "0:0:0:0:0:0:0:1".equals(ipv6)) {
            // 本地回环地址
            return false;
        }
        // Strings shorter than four characters, other than the loopback forms, are treated as
        // global; "::" is one example.
        if (ipv6.length() < 4) {
            return true;
        }
        // The check compares text, so an address counts as special only when written with one of
        // these exact four-character prefixes; e.g. "FE80::1" lowercases to "fe80" and returns
        // false.
        String prefix = ipv6.substring(0, 4).toLowerCase();
        // 特殊地址前缀检查
        boolean isSpecialAddress = prefix.equals("fc00") // 唯一本地地址
                || prefix.equals("fe80") || prefix.equals("fe90") || prefix.equals("fea0") || prefix.equals("feb0"); // 链路本地地址前缀
        return !isSpecialAddress;
    }

    public static boolean isRoutableIpv4Address(String ipv4) {
        if (TextUtils.isEmpty(ipv4)) {
            // 空地址
            return false;
        }
        if (ipv4.startsWith("127.")) {
            // 本地回环地址
            return false;
        }
        if ("0.0.0.0".equals(ipv4)) {
            // 无效地址
            return false;
        }
        // No format check is made, so any other non-empty text, even "abc", returns true.
        return true;
    }
}
