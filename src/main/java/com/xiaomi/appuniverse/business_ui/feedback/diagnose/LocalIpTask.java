/*
 * Lists every non-loopback address on every network interface, IPv4 and IPv6 alike, and stores
 * them in the payload as one string.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalIpTask extends DiagnoseTask {
    private static final String KEY = "LocalIp";

    public LocalIpTask() {
        super(KEY, R.string.diagnostics_local_ip);
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        List<String> ips = new ArrayList<>();
        // No check is made on whether an interface is up, so addresses on inactive interfaces are
        // included as well.
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface networkInterface : interfaces) {
            List<InetAddress> addressList = Collections.list(networkInterface.getInetAddresses());
            for (InetAddress address : addressList) {
                if (!address.isLoopbackAddress()) {
                    ips.add(address.getHostAddress());
                }
            }
        }
        payload().put("ip", ips.toString());
        // The task reports SUCCESS even when no address is found, in which case the payload holds
        // "[]".
        return IDiagnosticTask.TaskStatus.SUCCESS;
    }
}
