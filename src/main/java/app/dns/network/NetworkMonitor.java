package app.dns.network;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import app.dns.net.HostUtils;

/**
 * The network as the DNS layer sees it: whether one is connected, its name (WIFI, MOBILE…), an id
 * that changes with the network, and which IP families it has (1 IPv4, 2 IPv6, 3 both), which
 * picks the record types the resolvers ask for. HttpDnsManager sets the context and registers the
 * receiver; prepare() reads the state again.
 */
public class NetworkMonitor {
    public Context context;
    public boolean available;
    public String networkId = "";
    public String networkName = "";
    public int networkType = 1;

    public static final class Holder {
        public static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static boolean canMonitor(Context context) {
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAvailable() {
        prepare();
        return available;
    }

    public int getNetworkType() {
        return networkType;
    }

    public synchronized void prepare() {
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        available = info != null && info.isConnected();
        if (!available) {
            networkName = "";
            networkId = "";
            return;
        }
        networkName = info.getTypeName();
        networkId = networkName + "_" + info.getSubtypeName() + "_" + (info.getExtraInfo() == null ? "" : info.getExtraInfo());
        int type = 0;
        LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (address instanceof Inet4Address) {
                    type |= 1;
                } else if (address instanceof Inet6Address && HostUtils.isGlobalIpv6Address(address.getHostAddress())) {
                    type |= 2;
                }
            }
        }
        // Without address details the network counts as IPv4.
        networkType = type == 0 ? 1 : type;
    }

    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            prepare();
        }
    }
}
