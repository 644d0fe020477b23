/*
 * Collects DNS server addresses by parsing the output of the getprop command. When that yields
 * none, it reads them from the link properties of networks that match the active network's type.
 * The list is written to the payload as a string, and the task fails only when both sources come
 * up empty.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class DnsIpTask extends DiagnoseTask {
    private static final String KEY = "DnsIp";

    public DnsIpTask() {
        super(KEY, R.string.diagnostics_dns_ip);
    }

    /**
     * Returns an empty list below Lollipop, when the context is null, or when there is no active
     * network. Every network whose type equals the active network's type adds its DNS servers, so
     * the same address can appear more than once.
     */
    private LinkedList<String> getDnsFromConnectionManager(Context context) {
        LinkedList<String> dnsServers = new LinkedList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network != null) {
                    Network[] networks = cm.getAllNetworks();
                    for (Network item : networks) {
                        NetworkInfo info = cm.getNetworkInfo(item);
                        if (info != null && info.getType() == network.getType()) {
                            LinkProperties properties = cm.getLinkProperties(item);
                            List<InetAddress> dnsList = properties.getDnsServers();
                            for (InetAddress address : dnsList) {
                                dnsServers.add(address.getHostAddress());
                            }
                        }
                    }
                }
            }
        }
        return dnsServers;
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        Process process = Runtime.getRuntime().exec("getprop");
        InputStream is = process.getInputStream();
        LineNumberReader line = new LineNumberReader(new InputStreamReader(is));
        String dns = "";
        LinkedList<String> dnsServers = new LinkedList<>();
        // dns starts as "" only so the loop condition passes the first time; the break at end of
        // stream is what ends the loop.
        while (dns != null) {
            dns = line.readLine();
            if (dns == null)
                break;
            // getprop prints lines as "[name]: [value]"
            int split = dns.indexOf("]: [");
            if (split == -1)
                continue;
            String property = dns.substring(1, split);
            String value = dns.substring(split + 4, dns.length() - 1);
            // Only property names ending in .dns or .dns1 to .dns4 are taken; a name ending in
            // .dns5, for example, is ignored.
            if (property.endsWith(".dns") || property.endsWith(".dns1") || property.endsWith(".dns2") || property.endsWith(".dns3") || property.endsWith(".dns4")) {
                // getByName turns the value into an InetAddress, so the stored form is the textual
                // host address; a value that is a host name rather than a literal would be looked
                // up, and one that cannot be resolved throws UnknownHostException out of diagnose.
                InetAddress address = InetAddress.getByName(value);
                if (address == null)
                    continue;
                value = address.getHostAddress();
                if (value == null || value.length() == 0)
                    continue;
                dnsServers.add(value);
            }
        }
        // The ConnectivityManager lookup runs only as a fallback when getprop gives no DNS
        // entries.
        if (dnsServers.isEmpty()) {
            dnsServers = getDnsFromConnectionManager(AppGlobals.getContext());
        }
        payload().put("dnsIp", dnsServers.toString());
        return dnsServers.isEmpty() ? IDiagnosticTask.TaskStatus.FAILED : IDiagnosticTask.TaskStatus.SUCCESS;
    }
}
