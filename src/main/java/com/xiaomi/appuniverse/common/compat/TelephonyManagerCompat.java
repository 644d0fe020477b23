/*
 * Wraps TelephonyManager lookups so callers get a fallback value instead of an exception: the SIM
 * operator code, whether the SIM is ready, and a coarse 2G/3G/4G class for a network type. The
 * class lookup chooses its path by SDK level. Up to Q it reflectively calls
 * TelephonyManager.getNetworkClass. On later levels it reflectively fetches a bitmask for the type
 * and tests it against local masks.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

public class TelephonyManagerCompat {
    private static final String TAG = "TelephonyManagerCompat";

    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;

    /**
     * Retrieve the operator of Data.
     */
    public static String getDataOperator() {
        // Stays empty when the user agreement disallows network access or the lookup throws. The
        // value comes from getSimOperator, so it reports the SIM's operator code.
        String dataOperator = "";
        try {
            if (UserAgreement.allowConnectNetwork()) {
                TelephonyManager telephonyManager = (TelephonyManager) AppGlobals.getSystemService(Context.TELEPHONY_SERVICE);
                dataOperator = telephonyManager.getSimOperator();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return dataOperator;
    }

    /**
     * Return a general classification of the given network type, such as
     * {@link #NETWORK_CLASS_2_G}, {@link #NETWORK_CLASS_3_G}, and
     * {@link #NETWORK_CLASS_4_G}.
     * @param networkType network type as defined by {@code TelephonyManager}
     */
    public static synchronized int getNetworkClass(int networkType) {
        // Q and earlier return the reflective getNetworkClass result as is; newer levels classify
        // the type's bitmask locally.
        if (Client.getSdkVersion() <= Build.VERSION_CODES.Q) {
            return getNetworkClassAndroidQ(networkType);
        }
        return getNetworkClassAndroidR(networkType);
    }

    private static synchronized int getNetworkClassAndroidQ(int networkType) {
        int ret = NETWORK_CLASS_UNKNOWN;
        // Static reflective call, with TelephonyManager passed as both the owner class and the
        // target; a null result leaves NETWORK_CLASS_UNKNOWN.
        Integer value = (Integer) ReflectUtils.invokeObject(
                TelephonyManager.class,
                TelephonyManager.class,
                "getNetworkClass",
                ReflectUtils.getMethodSignature(int.class, int.class),
                networkType
        );
        if (value != null) {
            ret = value;
        }
        // ret should be one of NETWORK_CLASS_xxxxxx.
        return ret;
    }

    private static synchronized int getNetworkClassAndroidR(int networkType) {
        // Static reflective call that maps the network type to one long bitmask; a null result is
        // reported as unknown.
        Long bitMask = (Long) ReflectUtils.invokeObject(
                TelephonyManager.class,
                TelephonyManager.class,
                "getBitMaskForNetworkType",
                ReflectUtils.getMethodSignature(long.class, int.class),
                networkType
        );
        if (bitMask == null) {
            return NETWORK_CLASS_UNKNOWN;
        }
        // GPRS, EDGE, CDMA, 1xRTT, GSM
        long mask2g = 0x804bL;
        // Masks are tested in the order 2G, 3G, 4G and the first overlap wins, so a bitmask
        // touching several groups gets the lowest class.
        if ((bitMask & mask2g) != 0) {
            return NETWORK_CLASS_2_G;
        }
        // UMTS, EVDO_0, EVDO_A, HSDPA, HSUPA, HSPA, EVDO_B, EHRPD, HSPAP, TD_SCDMA
        long mask3g = 0x16bb4L;
        if ((bitMask & mask3g) != 0) {
            return NETWORK_CLASS_3_G;
        }
        // LTE, IWLAN, LTE_CA
        long mask4g = 0x61000L;
        if ((bitMask & mask4g) != 0) {
            return NETWORK_CLASS_4_G;
        }
        return NETWORK_CLASS_UNKNOWN;
    }

    public static boolean isSimStateReady() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) AppGlobals.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from the lookup is logged and reported as not ready.
            return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return false;
    }
}
