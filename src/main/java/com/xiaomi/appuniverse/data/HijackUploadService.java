/*
 * Background service that checks a host's DNS alias and reports it when it changes.
 * tryUploadHijack starts the service with the host in an intent. onHandleIntent pings the host and
 * compares the alias with the one stored in preferences for that host. It uploads the "alias,ip"
 * pair to the report URL when the alias differs, and stores the new pair either way.
 */
package com.xiaomi.appuniverse.data;

import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.service.ForegroundIntentService;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.NetworkUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.UriUtils;

public class HijackUploadService extends ForegroundIntentService {
    private static final String TAG = "HijackUploadService";
    private static final String ACTION_UPLOAD_REJACK = "upload_hijack";
    private static final String KEY_HOST = "host";

    public HijackUploadService() {
        super("HijackUploadService");
    }

    public static void tryUploadHijack(String host) {
        if (UriUtils.isIpHost(host)) { // 主机本身就是 ip 时不检测
            return;
        }
        Intent intent = new Intent(AppGlobals.getContext(), HijackUploadService.class);
        intent.putExtra(KEY_HOST, host);
        intent.setAction(ACTION_UPLOAD_REJACK);
        AppGlobals.startService(intent);
    }

    private void tryUploadHijackInner(String host) {
        NetworkUtils.PingResult pingResult = NetworkUtils.ping(host);
        // Nothing is stored or sent unless the ping yields both an alias and an IP.
        if (!TextUtils.isEmpty(pingResult.cName) && !TextUtils.isEmpty(pingResult.ip)) {
            String newCdnInfo = pingResult.cName + "," + pingResult.ip;
            String key = "pref_cdnInfo_" + host;
            String oldCdnInfo = PrefUtils.getString(key, "");
            String oldCname = null;
            if (!TextUtils.isEmpty(oldCdnInfo)) {
                try {
                    oldCname = oldCdnInfo.split(",")[0];
                } catch (Exception ignored) {
                }
            }
            // Only the alias is compared, so an IP change under the same alias is saved but not
            // reported. With no stored value oldCname stays null, so the first result for a host
            // is always reported.
            if (!TextUtils.equals(oldCname, pingResult.cName)) {
                uploadCdnInfo(newCdnInfo);
            }
            PrefUtils.setString(key, newCdnInfo);
        }
    }

    private void uploadCdnInfo(String newCdnInfo) {
        // Sent as a non-GET request with the pair in the cdnInfo parameter; the response is not
        // used.
        Connection jc = ConnectionBuilder.newBuilder(Constants.REPORT_HIJACKED_URL).useOkHttp().setUseGet(false).newConnection();
        jc.getParameter().add("cdnInfo", newCdnInfo);
        jc.requestString();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (TextUtils.equals(ACTION_UPLOAD_REJACK, intent.getAction())) {
            tryUploadHijackInner(intent.getStringExtra(KEY_HOST));
        }
    }
}
