/*
 * Decides whether a download may proceed based on a grant code, and for client-id grants enforces
 * a per-client rate limit over second, minute, hour and day windows. Window lengths and limits
 * start from built-in defaults and are replaced from the client config's downloadQuotaJSON when
 * the lazily created singleton is constructed. Counters and window start times are kept per client
 * id in the DOWNLOAD_COUNTER preference file as comma-separated strings.
 * getAppDownloadInfoFromServer fetches app details together with the server's grant code.
 */
package com.xiaomi.appuniverse.data;

import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAuthManager {

    private static final String TAG = "DownloadAuthManager";

    public static class OpenGrantCode {
        public static final int FORBIDDEN = 0;// 禁用市场
        public static final int EXCEPT_MARKET = 1;// 可打开所有应用，除了市场本身
        public static final int ANY = 2;// 可打开所有应用
    }

    /**
     * Only CLIENTID and ALWAYS can lead allowDownload to grant; every other code, including
     * DEFAULT and the negative ones, is denied.
     */
    public static class DownloadGrantCode {
        public static final int DEFAULT = 0;
        public static final int FORBIDDEN = 1;
        public static final int CLIENTID = 2;
        public static final int ALWAYS = 3;
        public static final int NOT_AUTOSTART = 4;
        public static final int TIMESTAMP_EXPIRED = -1;
        public static final int INVALID_SIGNATURE = -2;
        public static final int INVALID_PARAMETER = -3;
        public static final int ACCESS_NOT_ALLOWED = -4;
        public static final int FORBIDDEN_SYSAPP = -6;
    }

    public static class DownloadAuthInfo {
        public DownloadAuthInfo(AppInfo info, int grantCode) {
            this.appInfo = info;
            this.downloadGrantCode = grantCode;
        }
        public AppInfo appInfo;
        public int downloadGrantCode = DownloadGrantCode.DEFAULT;
    }

    private static volatile DownloadAuthManager sInstance;

    private static final String KEY_TIME_QUANTITY = "timequantity";
    private static final String KEY_MAX_COUNT = "maxCount";
    private static final String KEY_TIME_UNIT_DAY = "day";
    private static final String KEY_TIME_UNIT_HOUR = "hour";
    private static final String KEY_TIME_UNIT_MIN = "minute";
    private static final String KEY_TIME_UNIT_SEC = "second";
    /**
     * Each item is (window length in its unit, maximum downloads per window). For example, second
     * (5, 10) allows 10 downloads per 5 seconds, and day (1, 100) allows 100 per day.
     */
    private static Map<String, DownloadQuotaItem> sDownloadQuatas = CollectionUtils.newHashMap();
    static {
        sDownloadQuatas.put(KEY_TIME_UNIT_SEC, new DownloadQuotaItem(5, 10));
        sDownloadQuatas.put(KEY_TIME_UNIT_MIN, new DownloadQuotaItem(1, 10));
        sDownloadQuatas.put(KEY_TIME_UNIT_HOUR, new DownloadQuotaItem(1, 50));
        sDownloadQuatas.put(KEY_TIME_UNIT_DAY, new DownloadQuotaItem(1, 100));
    }

    public static class DownloadQuotaItem {
        public int mTimeQuantity;
        public int mMaxCount;

        public DownloadQuotaItem(int timeQuantity, int maxCount) {
            mTimeQuantity = timeQuantity;
            mMaxCount = maxCount;
        }
    }

    /**
     * Double-checked lazy creation; the volatile field publishes the built instance to other
     * threads, and the constructor, with its quota load, runs once per process.
     */
    public static DownloadAuthManager getManager() {
        if (null == sInstance) {
            synchronized (InstallManager.class) {
                if (null == sInstance) {
                    sInstance = new DownloadAuthManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * If downloadQuotaJSON is null, the defaults stay. A unit absent from the JSON gets window 1
     * and maxCount Integer.MAX_VALUE, so that window effectively never limits. Within a present
     * unit, timequantity defaults to 1 but maxCount is required. getInt throws when it is missing,
     * which ends the loop: units already processed keep their config values and the rest keep
     * their previous ones.
     */
    private static void initDownloadQuota() {
        try {
            JSONObject downloadQuotaJSON = ClientConfig.get().downloadQuotaJSON;
            if (null != downloadQuotaJSON) {
                List<String> timeUnits = CollectionUtils.newArrayList();
                timeUnits.add(KEY_TIME_UNIT_SEC);
                timeUnits.add(KEY_TIME_UNIT_MIN);
                timeUnits.add(KEY_TIME_UNIT_HOUR);
                timeUnits.add(KEY_TIME_UNIT_DAY);
                for (String unit : timeUnits) {
                    JSONObject timeUnitObj = downloadQuotaJSON.optJSONObject(unit);
                    int timeQuantity = 1;
                    int maxCount = Integer.MAX_VALUE;
                    if (null != timeUnitObj) {
                        timeQuantity = timeUnitObj.optInt(KEY_TIME_QUANTITY, 1);
                        maxCount = timeUnitObj.getInt(KEY_MAX_COUNT);
                    }
                    sDownloadQuatas.put(unit, new DownloadQuotaItem(timeQuantity, maxCount));
                }

            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception when load download quota data: " + e);
        }
    }

    private DownloadAuthManager() {
        initDownloadQuota();
    }

    public boolean allowDownload(String clientId, int grantCode) {
        boolean isGranted = false;
        // CLIENTID goes through the per-client rate limit; ALWAYS grants without touching
        // counters.
        switch (grantCode) {
        case DownloadAuthManager.DownloadGrantCode.CLIENTID:
            isGranted = allowDownload(clientId);
            break;
        case DownloadAuthManager.DownloadGrantCode.ALWAYS:
            isGranted = true;
            break;
        default:
        }
        Log.i(TAG, "download auth code=%d, isGranted=%s", grantCode, isGranted);
        // Debug builds show a toast with the code on each denial.
        if (MarketUtils.DEBUG && !isGranted) {
            MarketApp.showToastWithAppContext("Permission Denied! Auth Code: " + grantCode, Toast.LENGTH_LONG);
        }
        return isGranted;
    }

    /**
     * Sends the caller's auth params plus appId and packageName over a login connection. It
     * returns null on a network error or when the details do not parse. A missing grantCode
     * becomes DEFAULT, which allowDownload denies.
     */
    public DownloadAuthInfo getAppDownloadInfoFromServer(String appId, String packageName, Map<String, String> authParams) {
        Connection conn = ConnectionBuilder.newLoginConnection(Constants.APP_DETAIL_URL);
        Parameter params = conn.getParameter();
        params.addMultiParams(authParams);
        params.add("appId", appId);
        params.add("packageName", packageName);

        if (Connection.NetworkError.OK == conn.requestJSON()) {
            JSONObject response = conn.getResponse();
            AppInfo appInfo = DataParser.getAppDetail(response);
            if (appInfo != null) {
                JSONObject app = response.optJSONObject("app");
                int code = app.optInt("grantCode", DownloadAuthManager.DownloadGrantCode.DEFAULT);
                Log.i(TAG, "getAppDownloadInfoFromServer: " + appInfo.packageName + ", grantCode = " + code);
                return new DownloadAuthInfo(appInfo, code);
            }
        }
        return null;
    }

    // Counts downloads per second/minute/hour/day window and grants only while all windows are under quota
    private boolean allowDownload(String pkgName) {
        boolean isGranted = false;
        if (TextUtils.isEmpty(pkgName) || CollectionUtils.isEmpty(sDownloadQuatas)) {
            return isGranted;
        }

        // Keys are built from the id passed in, which is the client id from the public overload.
        // "count_<id>" holds the second,minute,hour,day counts, and "time_<id>" holds the window
        // start times in milliseconds in the same order.
        String countKey = "count_" + pkgName;
        String timeKey = "time_" + pkgName;
        String[] countArray = PrefUtils.getString(countKey, "", PrefUtils.PrefFile.DOWNLOAD_COUNTER).split(",");
        String[] timeArray = PrefUtils.getString(timeKey, "", PrefUtils.PrefFile.DOWNLOAD_COUNTER).split(",");
        int downloadCountSec = 0;
        int downloadCountMin = 0;
        int downloadCountHour = 0;
        int downloadCountDay = 0;
        long downloadTimeSec = 0;
        long downloadTimeMin = 0;
        long downloadTimeHour = 0;
        long downloadTimeDay = 0;
        // On first use the empty string splits to one empty element, parseInt throws and
        // everything stays 0. A start time of 0 makes every window look expired below, so all
        // counts start fresh. Parsing stops at the first bad element, keeping the values read
        // before it.
        try {
            downloadCountSec = Integer.parseInt(countArray[0]);
            downloadCountMin = Integer.parseInt(countArray[1]);
            downloadCountHour = Integer.parseInt(countArray[2]);
            downloadCountDay = Integer.parseInt(countArray[3]);
            downloadTimeSec = Long.parseLong(timeArray[0]);
            downloadTimeMin = Long.parseLong(timeArray[1]);
            downloadTimeHour = Long.parseLong(timeArray[2]);
            downloadTimeDay = Long.parseLong(timeArray[3]);
        } catch (Exception e) {
            Log.e(TAG, "Exception when parse download count");
        }
        // A window resets when more than its length has passed since it started. For example, with
        // second quota (5, 10) and a start at t, a call at t+6000 ms gives 6000 > 5 * 1000, so the
        // count drops to 0 and the start becomes t+6000. The long multipliers keep day-length
        // products from overflowing int.
        long timeNow = System.currentTimeMillis();
        if (timeNow - downloadTimeSec > sDownloadQuatas.get(KEY_TIME_UNIT_SEC).mTimeQuantity * 1000L) {
            downloadCountSec = 0;
            downloadTimeSec = timeNow;
        }
        if (timeNow - downloadTimeMin > sDownloadQuatas.get(KEY_TIME_UNIT_MIN).mTimeQuantity * 60L * 1000) {
            downloadCountMin = 0;
            downloadTimeMin = timeNow;
        }
        if (timeNow - downloadTimeHour > sDownloadQuatas.get(KEY_TIME_UNIT_HOUR).mTimeQuantity * 60L * 60 * 1000) {
            downloadCountHour = 0;
            downloadTimeHour = timeNow;
        }
        if (timeNow - downloadTimeDay > sDownloadQuatas.get(KEY_TIME_UNIT_DAY).mTimeQuantity * 24L * 60 * 60 * 1000) {
            downloadCountDay = 0;
            downloadTimeDay = timeNow;
        }
        // A grant requires every window to be below its limit, and then all four counters advance
        // together. A denial leaves the counts unchanged.
        if (downloadCountSec < sDownloadQuatas.get(KEY_TIME_UNIT_SEC).mMaxCount
                && downloadCountMin < sDownloadQuatas.get(KEY_TIME_UNIT_MIN).mMaxCount
                && downloadCountHour < sDownloadQuatas.get(KEY_TIME_UNIT_HOUR).mMaxCount
                && downloadCountDay < sDownloadQuatas.get(KEY_TIME_UNIT_DAY).mMaxCount ){
            ++downloadCountSec;
            ++downloadCountMin;
            ++downloadCountHour;
            ++downloadCountDay;
            isGranted = true;
        }
        String downloadCountStr = TextUtils.join(",", new Integer[]{downloadCountSec, downloadCountMin, downloadCountHour, downloadCountDay});
        String downloadTimeStr = TextUtils.join(",", new Long[]{downloadTimeSec, downloadTimeMin, downloadTimeHour, downloadTimeDay});

        // State is written on denials too, so window resets computed above are kept.
        PrefUtils.setString(countKey, downloadCountStr, PrefUtils.PrefFile.DOWNLOAD_COUNTER);
        PrefUtils.setString(timeKey, downloadTimeStr, PrefUtils.PrefFile.DOWNLOAD_COUNTER);
        return isGranted;
    }
}
