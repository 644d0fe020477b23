/*
 * Handles debug command intents. onHandleIntent checks permission first. processIntent then reads
 * the command from the "cmd" extra, or from the data URI path when that extra is empty.
 * getProcessor maps the command to a Processor subclass, creates it by reflection, gives it the
 * intent and command, and calls process on it. Permission passes at once when MarketUtils.DEBUG is
 * set. Otherwise the MD5 of the logged-in user id is compared with the last approved hash in
 * preferences, and only a mismatch triggers a server check whose success is stored. The service
 * stops itself only after an intent passes the check.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.service.ForegroundIntentService;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.xmsf.account.LoginManager;

/**
 * 调试命令入口，校验权限后按 cmd 分发给对应的 Processor 处理<br>
 * cmd 可通过 extra 传入，也可取自 data 的 path<br>
 */
public class DebugService extends ForegroundIntentService {
    public static final String TAG = "DebugService";

    public static final String EXTRA_CMD = "cmd";

    public static final String CMD_DOWNLOAD_SERVICE = "downloadService";
    /**
     * 请求同步云端配置
     */
    public static final String CMD_SYNC_CLOUD_CONFIG = "cloudConfig";

    public static final String EXTRA_TIME_STAMP = "encrypted_time_stamp";

    /**
     * 模拟检查更新场景测试
     */
    public static final String CMD_CHECK_UPDATE = "checkUpdate";

    public static final String CMD_PUSH_PASS_THROUGH = "push_pass_through";

    /**
     * 模拟自动更新流程
     */
    public static final String CMD_AUTO_UPDATE = "autoUpdate";

    public static final String CMD_NON_MIUI_HUANJI = "non_miui_huanji";

    public static final String CMD_SELF_UPDATE = "selfUpdate";

    public static final String CMD_JOB = "job";

    /**
     * Preferences key holding the MD5 of the last user id that the server approved, so later
     * commands from the same account skip the network check.
     */
    private static final String PREF_LAST_DEBUG_VERIFIED_USER_ID = "last_verified_user_id";
    public static final String CMD_SYSTEM_INFO = "systemInfo";
    public static final String CMD_SET_PREF = "setPref";
    public static final String CMD_PUSH_RECEIVED = "push_received";
    public static final String CMD_PUSH = "push";
    public static final String CMD_ANALYTICS = "analytics";
    public static final String CMD_CONFIG_SERVER = "server";
    public static final String CMD_CLIENT_CONFIG = "clientConfig";
    public static final String CMD_PREF = "pref";
    public static final String CMD_ENABLE_DEBUG = "enable";
    public static final String CMD_GAME_DOWNLOAD = "game_download";
    public static final String CMD_NETWORK_REPORT = "network_report";


    public DebugService() {
        super(TAG);
    }


    /**
     * 提供安全性保护，防止匿名或非特定用户直接发送广播将本应用拉起完成攻击<br>
     *
     * @return true, if verify permission success; otherwise false.
     */
    private boolean checkedPermission() {
        // This flag is also set at runtime by EnableDebugProcessor, after which every later
        // command skips the checks below.
        if (MarketUtils.DEBUG) {
            return true;
        }

        // The user is prompted when network use has not been agreed, but the check carries on
        // either way.
        if (!UserAgreement.allowConnectNetwork()) {
            UserAgreement.notifyUserAgree();
        }
        boolean result = false;

        // The user id is fetched synchronously. An empty id fails here without a toast;
        // onHandleIntent still shows its own failure message.
        String userId = LoginManager.getManager().getUserIdSync(10000L);
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        String id = Coder.encodeMD5(userId);
        // An empty hash shows a not-logged-in toast. A hash equal to the stored one passes without
        // any network call. Any other hash goes to the server, and a pass is written to
        // preferences synchronously.
        if (TextUtils.isEmpty(id)) {
            MarketApp.showToast("verify permission failed: not login!", Toast.LENGTH_SHORT);
        } else if (TextUtils.equals(PrefUtils.getString(PREF_LAST_DEBUG_VERIFIED_USER_ID, null), id)) {
            result = true;
        } else {
            if (checkPermissionFromServer()) {
                result = true;
                PrefUtils.setStringSync(PREF_LAST_DEBUG_VERIFIED_USER_ID, id);
            } else {
                MarketApp.showToast("verify permission from server failed!", Toast.LENGTH_SHORT);
            }
        }
        return result;
    }

    /**
     * Passes only when the login request returns OK and the JSON response has "code" equal to 1. A
     * network error, another code, or a missing or non-int field all give false.
     */
    private boolean checkPermissionFromServer() {
        Connection connection = ConnectionBuilder.
                newLoginConnection("https://app.market.xiaomi.com/apm/statistics/checkdatauser");
        if (connection.requestJSON() == Connection.NetworkError.OK) {
            try {
                int code = connection.getResponse().getInt("code");
                return code == 1;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a failed check shows the failure toast and returns before stopSelf.
        if (intent == null || !checkedPermission()) {
            String message = "授权失败!";
            Log.e(TAG, message);
            MarketApp.showToast(message, Toast.LENGTH_SHORT);
            return;
        }
        processIntent(intent);
        stopSelf();
    }

    /**
     * @param intent 上报的原始Intent对象
     */
    public void processIntent(Intent intent) {
        // This logs only the extra, so a command taken from the data path shows here as null or
        // empty.
        Log.d(TAG, "cmd: " + ExtraParser.getStringFromIntent(intent, "cmd"));
        Processor processor = getProcessor(intent);
        if (processor == null) {
            Log.e(TAG, "no process found for: " + intent.getAction());
            return;
        }
        processor.process(intent);
    }

    /**
     * The extra wins. The data URI path is used only when the extra is null or empty, and it is
     * passed through TextUtils.trim with '/' as the character to strip. With neither an extra nor
     * data, the extra lookup result is returned unchanged.
     */
    private static String getCmd(Intent intent) {
        String cmd = ExtraParser.getStringFromIntent(intent, EXTRA_CMD);
        if (TextUtils.isEmpty(cmd) && intent.getData() != null) {
            cmd = TextUtils.trim(intent.getData().getPath(),
                    new char[]{'/'});
        }
        return cmd;
    }

    /**
     * 根据不同的Cmd选择不同的Processor
     *
     * @param intent 上报的Intent对象
     * @return 对Intent特定的处理对象
     */
    private Processor getProcessor(Intent intent) {
        String cmd = getCmd(intent);
        Log.i(TAG, cmd);
        // The guard is needed because switching on a null String throws NullPointerException. An
        // empty command reaches the default case and also yields null.
        if (cmd == null) {
            return null;
        }
        Class<? extends Processor> c;
        // Some commands share a processor: autoUpdate and checkUpdate both map to
        // UpdateTestProccessor, and push_received and push both map to PushReceivedProcessor.
        // Constants without a case, such as systemInfo, return null.
        switch (cmd) {
            case CMD_ENABLE_DEBUG:
                c = EnableDebugProcessor.class;
                break;
            case CMD_AUTO_UPDATE:
            case CMD_CHECK_UPDATE:
                c = UpdateTestProccessor.class;
                break;
            case CMD_SYNC_CLOUD_CONFIG:
                c = CloudConfigProccessor.class;
                break;
            case CMD_CONFIG_SERVER:
                c = HostConfigProcessor.class;
                break;
            case CMD_SELF_UPDATE:
                c = SelfUpdateServiceProcessor.class;
                break;
            case CMD_ANALYTICS:
                c = AnalyticsProcessor.class;
                break;
            case CMD_PUSH_RECEIVED:
            case CMD_PUSH:
                c = PushReceivedProcessor.class;
                break;
            case CMD_DOWNLOAD_SERVICE:
                c = DownloadServiceProcessor.class;
                break;

            case CMD_PREF:
                c = PrefProcessor.class;
                break;
            case CMD_CLIENT_CONFIG:
                c = ClientConfigProcessor.class;
                break;
            case CMD_JOB:
                c = JobSchedulerProccessor.class;
                break;
            case CMD_PUSH_PASS_THROUGH:
                c = PushPassThroughProcessor.class;
                break;
            case CMD_NON_MIUI_HUANJI:
                c = HuanjiProcessor.class;
                break;
            default:
                return null;
        }
        try {
            // A new instance is made for every intent through its no-argument constructor. Any
            // reflection failure is logged and treated like an unknown command.
            Processor p = c.getDeclaredConstructor().newInstance();
            // The intent and command are set before returning, so they are in place when
            // processIntent calls process.
            p.setIntent(intent);
            p.setCmd(cmd);
            return p;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

}
