/*
 * Wraps Android's ConnectivityManager lookups so callers get plain strings, ints, enums and
 * booleans about the active network instead of exceptions. Most methods fetch the connectivity
 * service through MarketUtils on each call, read the active NetworkInfo or NetworkCapabilities,
 * and fall back to a fixed default such as "NULL", -1, "unknown", false or null when the lookup
 * throws. isConnected and isFreeNetworkConnected instead ask NetworkMonitor with the state from
 * SystemInfoManager, and getNetworkStatus, getNetworkAccessibility, isMeteredNetworkConnected and
 * isTruelyConnected build on those two. When MarketUtils.DEBUG_MOCK_4G_NETWORK is set, the
 * subtype, type and metered queries report an LTE/4G metered link whenever a network counts as
 * connected.
 */
package com.xiaomi.appuniverse.common.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.xiaomi.appuniverse.data.SystemInfoManager;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NetworkAccessibility;
import com.xiaomi.appuniverse.util.NetworkType;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;

import java.net.InetAddress;

public class ConnectivityManagerCompat {
    private static final String TAG = "ConntivityManager";

    /**
     * Returns the enum name of the active network's detailed state, for example "CONNECTED".
     * "NULL" covers both no active network and a failed lookup, and callers cannot tell these two
     * cases apart.
     */
    public static String getDetailedState() {
        try {
            NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null) {
                return info.getDetailedState().name();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return "NULL";
    }

    /**
     * Checks run in a fixed order: NetworkMonitor's connection state, then the SDK level, then
     * missing capabilities, then validated internet, then captive portal. A network that has
     * INTERNET but is neither VALIDATED nor flagged as a captive portal ends as
     * OTHER_UNACCESSIBLE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static NetworkAccessibility getNetworkAccessibility() {
        Trace.beginSection("getNetworkAccessibility");

        try {
            // The connection check comes before the SDK check, so a disconnected pre-M device
            // reports NOT_CONNECTED rather than NOT_SUPPORTED.
            if (!isConnected()) {
                return NetworkAccessibility.NOT_CONNECTED;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return NetworkAccessibility.NOT_SUPPORTED;
            }

            NetworkCapabilities networkCapabilities = getNetworkCapabilities();
            if (networkCapabilities == null) {
                return NetworkAccessibility.UNKNOWN;
            }

            // Both capabilities are required. INTERNET only says the network claims to reach the
            // internet, while VALIDATED means the system's connectivity probe passed.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return NetworkAccessibility.ACCESSABLE;
            }

            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                return NetworkAccessibility.CAPTIVE_PORTAL;
            }

            return NetworkAccessibility.OTHER_UNACCESSIBLE;
        } finally {
            // Because this sits in finally, the trace section opened above is closed on every
            // return path.
            Trace.endSection();
        }
    }

    /**
     * getActiveNetwork exists only from M, hence the early null. From M on, the result is null
     * when the lookup throws or when the platform has no capabilities for the active network, for
     * example when there is none.
     */
    public static NetworkCapabilities getNetworkCapabilities() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            return connectivityManager.getNetworkCapabilities(network);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Builds "type-subtype", for example "MOBILE-LTE", or just the type name when the subtype name
     * is empty. This method has no try/catch, so an exception from the service reaches the caller.
     * "NO-Network" covers both a missing service and no connected network.
     */
    public static final String getNetworkNameCompat() {
        ConnectivityManager manager = (ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "NO-Network";
        }

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getTypeName() + (TextUtils.isEmpty(networkInfo.getSubtypeName()) ? "" : ("-" + networkInfo.getSubtypeName()));
        }

        return "NO-Network";
    }

    // 2: free network, 1: metered network, 0: no network
    public static int getNetworkStatus() {
        // The order matters: a state that is both free and connected reports 2, not 1. Any
        // exception from either check falls through to 0.
        try {
            if (isFreeNetworkConnected()) {
                return 2;
            } else if (isConnected()) {
                return 1;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Returns the TelephonyManager NETWORK_TYPE_* code of the active connected network. It returns
     * -1 when nothing is connected or the lookup throws.
     */
    public static int getNetworkSubType() {
        try {
            NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
                    // Matches the "LTE" name that getNetworkSubTypeName reports under the same
                    // flag.
                    return TelephonyManager.NETWORK_TYPE_LTE;
                }

                return info.getSubtype();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return -1;
    }

    /**
     * There are two separate fallbacks: "notConnected" when no active network is connected, and
     * "unknown" only when the lookup throws.
     */
    public static String getNetworkSubTypeName() {
    	try {
    		NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    		if (info != null && info.isConnected()) {
    			if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
    				return "LTE";
    			}

    			return info.getSubtypeName();
    		} else {
    			return "notConnected";
    		}
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
    	}

        return "unknown";
    }

    public static NetworkType getNetworkType() {
        try {
        	ConnectivityManager connectivityManager = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
                    return NetworkType.TYPE_4G;
                }

                // network class: 1 = 2G, 2 = 3G, 3 = 4G
                int networkClass = TelephonyManagerCompat.getNetworkClass(info.getSubtype());
                switch (networkClass) {
                    case 1:
                        return NetworkType.TYPE_2G;
                    case 2:
                        return NetworkType.TYPE_3G;
                    case 3:
                        return NetworkType.TYPE_4G;
                    default:
                    	// No return follows this check. A metered network whose class is none of
                    	// 1, 2 or 3 leaves the switch and ends at TYPE_UNKNOWN below.
                    	if (!connectivityManager.isActiveNetworkMetered()) {
                    		return NetworkType.TYPE_WIFI;
                    	}
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return NetworkType.TYPE_UNKNOWN;
    }

    /**
     * NetworkInfo.isAvailable means connectivity is possible, not that it is established.
     * isConnectedCompat checks the established state.
     */
    public static boolean isAvailable() {
        try {
            NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isAvailable();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Relies on NetworkMonitor and SystemInfoManager's cached state rather than querying
     * ConnectivityManager. isConnectedCompat below is the direct query.
     */
    public static boolean isConnected() {
        return NetworkMonitor.get().isConnected(SystemInfoManager.getConnectedState());
    }

    public static boolean isConnectedCompat() {
        try {
            NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }

    public static boolean isFreeNetworkConnected() {
        return NetworkMonitor.get().isFreeNetworkConnected(SystemInfoManager.getConnectedState());
    }

    /**
     * Returns false when NetworkMonitor reports no connection, without asking the system. Under
     * the mock flag, every connected state counts as metered, and a thrown lookup gives false.
     */
    public static boolean isMeteredNetworkConnected() {
        if (!isConnected()) {
            return false;
        }
        if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
            return true;
        }
        try {
            return ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Resolves the host, then probes it with a 1000 ms timeout, blocking the calling thread
     * meanwhile. Any exception, including a failed name lookup, yields false.
     */
    public static final boolean isReachable(String host) {
        try {
            return InetAddress.getByName(host).isReachable(1000);
        } catch (Exception e) {
        }

        return false;
    }

    public static boolean isRoaming() {
        try {
            NetworkInfo info = ((ConnectivityManager) MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isRoaming();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }

    /**
     * From M on, this requires a validated, internet-capable network. Earlier releases have no
     * NetworkCapabilities, so it falls back to NetworkMonitor's connection state.
     */
    public static boolean isTruelyConnected() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                (getNetworkAccessibility() == NetworkAccessibility.ACCESSABLE)
                :
                isConnected();
    }

}
