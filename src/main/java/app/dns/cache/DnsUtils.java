/*
 * Shared helpers for the resolver: logging to the Android log and an optional listener, and
 * conversion of three kinds of resolver output into HostRecord objects. parseMiDnsResponse reads a
 * batched JSON reply that covers many hosts and the caller's forwarded IP. parseDnsResponse reads
 * a JSON DNS answer for one host, and fromInetAddresses wraps addresses from a system lookup. Each
 * builder splits addresses into IPv4 and IPv6 IpEntry lists and stores the current network id from
 * NetworkMonitor as the record's source. getTypeParam gives the query suffix for the record type
 * wanted.
 */
package app.dns.cache;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.HttpDnsManager;
import com.xiaomi.httpdns.api.ILog;

import app.dns.network.NetworkMonitor;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsUtils {

    /**
     * Writes only when LOG_DEBUG is on: first to the Android log under tag HttpDnsLog, then to the
     * listener registered with HttpDnsManager if there is one. A null listener just skips the
     * second step.
     */
    public static void logDebug(String info) {
        if (Constant.LOG_DEBUG) {
            Log.d("HttpDnsLog", info);
            ILog iLog = HttpDnsManager.getInstance().getLogListener();
            if (iLog != null) {
                iLog.log(info);
            }
        }
    }


    /**
     * Works like logDebug but at error level on the Android log; the listener receives the message
     * with no level.
     */
    public static void logError(String info) {
        if (Constant.LOG_DEBUG) {
            Log.e("HttpDnsLog", info);
            ILog iLog = HttpDnsManager.getInstance().getLogListener();
            if (iLog != null) {
                iLog.log(info);
            }
        }
    }

    /**
     * 处理MiDns服务器的正常响应
     */
    public static Object[] parseMiDnsResponse(String responseStr) {
        // Returns a two-slot array. Slot 0 holds a non-empty List of HostRecord and slot 1 the
        // X-Forwarded-Ip string; either slot stays null when its data is missing. The S field must
        // equal "Ok", otherwise both slots stay null. On a JSONException the trace is printed and
        // the array is returned as filled so far, so slot 1 can be set while slot 0 is null.
        Object[] result = new Object[2];
        try {
            logDebug("MiDns服务响应数据：" + responseStr);
            JSONObject jsonObject = new JSONObject(responseStr);
            String state;
            state = jsonObject.optString("S");
            if ("Ok".equals(state)) {
                JSONObject responseObj = jsonObject.getJSONObject("R");
                if (responseObj.has("X-Forwarded-Ip")) {
                    String originIp = responseObj.getString("X-Forwarded-Ip");
                    result[1] = originIp;
                }
                if (!responseObj.has("dns")) {
                    return result;
                }
                List<HostRecord> hostList = new ArrayList<>();
                String host;
                // Declared outside the loop, so a record without ttl takes the previous record's
                // value, and only records before the first ttl get 240. For example, ttls [absent,
                // 60, absent] give 240, 60, 60.
                int ttl = 240;
                JSONArray recordArr = responseObj.getJSONArray("dns");
                if (recordArr.length() > 0) {
                    for (int i = 0; i < recordArr.length(); i++) {
                        JSONObject recordObj = recordArr.getJSONObject(i);
                        List<IpEntry> ipList = new ArrayList<>();
                        List<IpEntry> ipV6List = new ArrayList<>();
                        host = null;
                        if (recordObj.has("host")) {
                            host = recordObj.optString("host");
                        }
                        // A record with a missing or empty host is skipped instead of failing the
                        // whole reply.
                        if (TextUtils.isEmpty(host)) {
                            continue;
                        }
                        if (recordObj.has("ttl")) {
                            // optInt yields 0 for a non-numeric value, and that 0 then carries
                            // over to later records as well.
                            ttl = recordObj.optInt("ttl");
                        }
                        JSONArray ips;
                        if (recordObj.has("ips")) {
                            ips = recordObj.getJSONArray("ips");
                            for (int j = 0; j < ips.length(); j++) {
                                String ip = ips.getString(j);
                                // Every address of a record gets the record-level ttl; the reply
                                // carries no ttl per address.
                                IpEntry ipEntry = new IpEntry(ip, ttl);
                                ipList.add(ipEntry);
                            }
                        }
                        if (recordObj.has("ipsv6")) {
                            ips = recordObj.getJSONArray("ipsv6");
                            for (int j = 0; j < ips.length(); j++) {
                                String ip = ips.getString(j);
                                IpEntry ipEntry = new IpEntry(ip, ttl);
                                ipV6List.add(ipEntry);
                            }
                        }
                        // A host with neither IPv4 nor IPv6 addresses produces no record.
                        if (ipList.size() > 0 || ipV6List.size() > 0) {
                            HostRecord hostRecord = new HostRecord(host, ttl, NetworkMonitor.Holder.INSTANCE.networkId, ipList,ipV6List);
                            hostList.add(hostRecord);
                        }
                    }
                }
                // When no host qualifies, slot 0 stays null rather than holding an empty list, so
                // callers test it for null.
                if (hostList.size() > 0) {
                    result[0] = hostList;
                    return result;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Logs a label followed by bracketed IPv4 and IPv6 lists, only under LOG_DEBUG; a null list
     * and an empty list print the same way.
     */
    public static void logIpLists(String keyName, List<IpEntry> ipV4List, List<IpEntry> ipV6List) {
        if (!Constant.LOG_DEBUG) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(keyName).append("\nipV4 = [ ");
        if (null == ipV4List || ipV4List.size() <= 0) {
            sb.append("]\n");
        } else {
            for (int j = 0; j < ipV4List.size(); j++) {
                if (ipV4List.size() - 1 == j) {
                    sb.append(ipV4List.get(j).ip);
                    sb.append("]\n");
                } else {
                    sb.append(ipV4List.get(j).ip).append(", ");
                }
            }
        }
        sb.append("ipV6 = [ ");
        if (null == ipV6List || ipV6List.size() <= 0) {
            sb.append("]");
        } else {
            for (int j = 0; j < ipV6List.size(); j++) {
                if (ipV6List.size() - 1 == j) {
                    sb.append(ipV6List.get(j).ip);
                    sb.append("]\n");
                } else {
                    sb.append(ipV6List.get(j).ip).append(", ");
                }
            }
        }
        logDebug(sb.toString());
    }

    /**
     * Returns null for a null or empty list. Addresses of any other InetAddress subclass are
     * dropped. Every entry and the record use DnsCache.defaultTtl, because InetAddress carries no
     * ttl.
     */
    public static HostRecord fromInetAddresses(String host, List<InetAddress> addresses) {
        if (null != addresses && addresses.size() > 0) {
            List<IpEntry> ipv4 = new ArrayList<>(addresses.size());
            List<IpEntry> ipv6 = new ArrayList<>(addresses.size());
            int size = addresses.size();
            for (int i = 0; i < size; i++) {
                InetAddress ad = addresses.get(i);
                if (ad instanceof Inet4Address) {
                    ipv4.add(new IpEntry(ad.getHostAddress(), DnsCache.defaultTtl));
                } else if (ad instanceof Inet6Address) {
                    ipv6.add(new IpEntry(ad.getHostAddress(), DnsCache.defaultTtl));
                }
            }
            return new HostRecord(host, DnsCache.defaultTtl, NetworkMonitor.Holder.INSTANCE.networkId,ipv4,ipv6);
        }
        return null;
    }

    public static String getTypeParam(int type) {
        // Maps HostRecord type 2 (IPv6 only) to DNS record type 28, which is AAAA. Any other
        // value, including 3 for both, asks for type 1, which is A. So 2 gives "&type=28", while 1
        // or 3 gives "&type=1".
        return (type == 2) ? "&type=28" : "&type=1";
    }

    /**
     * Expects a JSON DNS answer with a Status field and an Answer array; Status must be present
     * and 0, the DNS code for no error. Returns null when Status is missing or non-zero, when
     * Answer is missing or empty, or when the text is not JSON.
     */
    public static HostRecord parseDnsResponse(String responseStr, String host) {
        HostRecord record = null;
        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            logDebug("Dns服务网络响应数据：\n" + jsonObject);
            if (jsonObject.has("Status") && 0 == jsonObject.optInt("Status")) {
                JSONArray answerArr = jsonObject.optJSONArray("Answer");
                if (null != answerArr && answerArr.length() > 0) {
                    List<IpEntry> ipv4s = new ArrayList<>();
                    List<IpEntry> ipv6s = new ArrayList<>();
                    // Zero stands for "none seen yet", so the first ttl replaces it and later ones
                    // keep the smaller value. For example, TTLs 300 then 60 give 60.
                    int minTtl = 0;
                    for (int i = 0; i < answerArr.length(); i++) {
                        JSONObject answer = answerArr.getJSONObject(i);
                        int type = answer.optInt("type");
                        int ttl = answer.optInt("TTL");
                        // Types 1 and 28 are the DNS A and AAAA record types. Other answers, such
                        // as CNAME entries, are skipped and do not affect the ttl.
                        if (type == 1) {
                            minTtl = minTtl == 0 ? ttl : Math.min(minTtl, ttl);
                            IpEntry ipEntry = new IpEntry(answer.optString("data"), ttl);
                            ipv4s.add(ipEntry);
                        } else if (type == 28) {
                            minTtl = minTtl == 0 ? ttl : Math.min(minTtl, ttl);
                            IpEntry ipEntry = new IpEntry(answer.optString("data"), ttl);
                            ipv6s.add(ipEntry);
                        }
                    }
                    // The record is built whenever Answer is non-empty. A reply holding only other
                    // answer types therefore yields a record with empty lists, type 0 and ttl 0,
                    // which isValid reports as expired.
                    record = new HostRecord(host, minTtl, NetworkMonitor.Holder.INSTANCE.networkId,ipv4s, ipv6s);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

}
