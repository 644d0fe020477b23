package app.dns;

import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;
import app.dns.cache.IpEntry;

import android.text.TextUtils;

import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.api.Probe;

import net.alletec.SocketProbe;

import java.util.Collections;
import java.util.List;

/**
 * Probes each IP, stores the result in IpEntry.ttl, and sorts the lists fastest first.
 */
public class DnsSpeedTester {

    /**
     * 启动域名探测任务并根据延迟排序IP地址
     *
     * @param domain   域名
     * @param hostRecord 域名记录
     */
    public void startProbe(final String domain, final HostRecord hostRecord) {
        // If the record is null or empty, or USE_NET is off, no probe runs and the cache is not
        // touched.
        if (hostRecord == null || hostRecord.isEmpty()) {
            return;
        }
        if (!Constant.USE_NET) {
            return;
        }
        // hostRecord is mutated on the DnsConfigManager executor, not on the caller's thread.
        DnsConfigManager.Holder.INSTANCE.executor.execute(() -> {
            probeAndStore(domain, hostRecord);
        });
    }

    /**
     * 探测并存储IPv4和IPv6地址，根据延迟进行排序
     *
     * @param domain   域名
     * @param hostRecord 域名记录
     */
    private void probeAndStore(String domain, HostRecord hostRecord) {
        // 创建一个 SocketProbe 实例，用于测试连接到各个 IP 的速度
        Probe probe = new SocketProbe(DnsConfigManager.Holder.INSTANCE.config.port);

        // 使用 probeAndSort 方法对 IPv4 地址列表进行探测并排序
        List<IpEntry> sortedIpv4s = probeAndSort(probe, domain, hostRecord.ipv4Addresses);

        // 将排序后的 IPv4 地址列表设置回 hostRecord
        hostRecord.setIpv4(sortedIpv4s);

        // 使用 probeAndSort 方法对 IPv6 地址列表进行探测并排序
        List<IpEntry> sortedIpv6s = probeAndSort(probe, domain, hostRecord.ipv6Addresses);

        // 将排序后的 IPv6 地址列表设置回 hostRecord
        hostRecord.setIpv6(sortedIpv6s);

        // 记录排序后的 IP 列表日志
        DnsUtils.logDebug("跑马排序后集合顺序：");
        DnsUtils.logIpLists(domain, sortedIpv4s, sortedIpv6s);

        // 将更新后的 HostRecord 存储到缓存中
        DnsConfigManager.Holder.INSTANCE.config.hostCache.put(domain, hostRecord);
    }




    /**
     * 对给定的IP地址列表进行探测并排序
     *
     * @param probe   探测器实例
     * @param domain  域名
     * @param ipList  IP地址列表
     * @return 排序后的IP地址列表
     */
    public final List<IpEntry> probeAndSort(Probe probe, String domain, List<IpEntry> ipList) {
        // Null or empty lists come back unchanged. Sorting is in place, so the returned list is
        // the same object that was passed in.
        if (ipList != null && ipList.size() > 0) {
            // 对每个IP地址进行探测
            for (int i = 0; i < ipList.size(); i++) {
                IpEntry ipEntry = ipList.get(i);
                String ip = ipEntry.ip;
                if (TextUtils.isEmpty(ip)) {
                    // The largest int compares greater than any non-negative latency, so such an
                    // entry sorts after those.
                    ipEntry.ttl = Integer.MAX_VALUE;
                } else {
                    // 使用探测器测试每个IP
                    ipEntry.ttl = probe.probe(domain, ip);
                    DnsUtils.logDebug(domain+" ："+ip+" 耗时"+ipEntry.ttl+"ms");
                }
            }
            // 根据IP延迟排序
            Collections.sort(ipList, (o1, o2) -> {
                if (o1.ttl == o2.ttl) {
                    return 0;
                }
                return o1.ttl - o2.ttl; // 升序排序
            });
        }
        return ipList;
    }
}
