package com.belralin.playersdk.videoplayer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, as the player reacts to it.
 */
public class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when there is no active network or it is not connected.
     */
    public static boolean isDisconnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info == null || !info.isConnected();
    }

    /**
     * True when the active, connected network is a mobile (metered cellular) one.
     */
    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
