// Stand-in for the dual Wi-Fi network boost service SDK (com.xiaomi.NetworkBoost): told when the service connects.
package com.xiaomi.NetworkBoost;

public interface ServiceCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
