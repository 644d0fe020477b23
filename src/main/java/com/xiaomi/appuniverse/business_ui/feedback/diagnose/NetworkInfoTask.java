/*
 * Records Wi-Fi connection details from WifiManager, namely link speed, signal strength and SSID.
 * It adds the connection state and network capabilities from ConnectivityManagerCompat, and
 * reports success whenever no exception occurs.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.util.MarketUtils;

public class NetworkInfoTask extends DiagnoseTask {
    private static final String KEY = "OtherInfo";

    public NetworkInfoTask() {
        super(KEY, R.string.diagnostics_net_info);
    }

    /**
     * The HardwareIds lint warning is suppressed for the WifiInfo reads below.
     */
    @SuppressLint("HardwareIds")
    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        WifiManager manager = (WifiManager) MarketUtils.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // getLinkSpeed returns Mbps, so that unit is appended; rssi is the signal level in dBm,
        // stored as a string.
        payload().put("linkSpeed", info.getLinkSpeed() + " Mbps");
        payload().put("rssi", String.valueOf(info.getRssi()));
        payload().put("ssid", info.getSSID());
        payload().put("connected", ConnectivityManagerCompat.isConnected());
        payload().put("networkAbilities", ConnectivityManagerCompat.getNetworkCapabilities());
        return IDiagnosticTask.TaskStatus.SUCCESS;
    }
}
