/*
 * A cached DNS result for one host: its IPv4 and IPv6 entries, a ttl in seconds, the network id it
 * came from, and its creation time. type is a bitmask derived from which lists are non-empty, and
 * getIps uses it to choose which addresses to return. Because of this, lists should be changed
 * through setIpv4 and setIpv6, which recompute type. isValid compares the record's age with ttl.
 */
package app.dns.cache;

import android.os.SystemClock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostRecord implements Serializable {
    public String host;
    public List<IpEntry> ipv4Addresses;
    public List<IpEntry> ipv6Addresses;
    public long ttl;
    /**
     * Holds 1 for IPv4 only, 2 for IPv6 only, 3 for both and 0 for neither, as computed by
     * computeType.
     */
    public int type;
    public String source;
    public long createdAt;

    /**
     * For type 3 the IPv4 addresses come first. Type 0 returns null, and so do getIpv4Ips and
     * getIpv6Ips for an empty list, so callers check for null rather than an empty array.
     */
    public String[] getIps() {
        if (type == 1)
            return getIpv4Ips();
        else if (type == 2)
            return getIpv6Ips();
        else if (type == 3) {
            List<String> ips = new ArrayList<>();
            if (null != ipv4Addresses && ipv4Addresses.size() > 0) {
                for (IpEntry ie : ipv4Addresses)
                    ips.add(ie.ip);
            }
            if (null != ipv6Addresses && ipv6Addresses.size() > 0) {
                for (IpEntry ie : ipv6Addresses) {
                    ips.add(ie.ip);
                }
            }
            return ips.toArray(new String[0]);
        } else
            return null;
    }

    public String[] getIpv4Ips() {
        if (null != ipv4Addresses && ipv4Addresses.size() > 0) {
            String[] ips = new String[ipv4Addresses.size()];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = ipv4Addresses.get(i).ip;
            }
            return ips;
        }
        return null;
    }

    public String[] getIpv6Ips() {
        if (null != ipv6Addresses && ipv6Addresses.size() > 0) {
            String[] ips = new String[ipv6Addresses.size()];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = ipv6Addresses.get(i).ip;
            }
            return ips;
        }
        return null;
    }

    public HostRecord(String host, long ttl, String source, List<IpEntry> ipv4Addresses, List<IpEntry> ipv6Addresses) {
        // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes, so
        // the age used by isValid stays correct.
        this.createdAt = SystemClock.elapsedRealtime();
        this.host = host;
        this.ttl = ttl;
        this.source = source;
        this.type = computeType(ipv4Addresses, ipv6Addresses);
        this.ipv4Addresses = ipv4Addresses;
        this.ipv6Addresses = ipv6Addresses;

    }

    /**
     * Each non-empty list sets its bit, so both lists give 1|2 = 3, and null or empty lists leave
     * 0.
     */
    public final int computeType(List<IpEntry> ipv4Addresses, List<IpEntry> ipv6Addresses) {
        int type = 0;
        if (null != ipv4Addresses && ipv4Addresses.size() > 0)
            type = type | 1;
        if (null != ipv6Addresses && ipv6Addresses.size() > 0)
            type = type | 2;
        return type;
    }

    public void setIpv4(List<IpEntry> ipv4Addrs) {
        this.ipv4Addresses = ipv4Addrs;
        this.type = computeType(ipv4Addrs, this.ipv6Addresses);
    }

    public void setIpv6(List<IpEntry> ipv6Addrs) {
        this.ipv6Addresses = ipv6Addrs;
        this.type = computeType(this.ipv4Addresses, ipv6Addrs);
    }

    public boolean isEmpty() {
        return (null == ipv4Addresses || ipv4Addresses.size() == 0)
                && (null == ipv6Addresses || ipv6Addresses.size() == 0);
    }

    public boolean isValid() {
        // The age is truncated to whole seconds. For example, ttl 600 and 120,900 ms since
        // creation leave 600 - 120 = 480 s, so the record is valid; a ttl of 0 is never valid.
        long timeLeft = ttl - ((SystemClock.elapsedRealtime() - createdAt) / 1000);
        return timeLeft > 0;
    }
}
