/*
 * Sets up the OneTrack analytics SDK and feeds it network-quality data reported by ApiMonitor.
 * getInstance hands out a lazily built singleton whose constructor creates and configures the SDK,
 * or a no-op subclass when UserAgreement forbids network access. initOkHttpMonitor must be called
 * to start ApiMonitor. Its success and failure callbacks turn each request record into a
 * ServiceQualityEvent and send it through the SDK. The same method also mirrors account login and
 * logout into the SDK user id and caches the SDK instance id, and one static map of extra
 * parameters is shared by every reported event.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack;

import android.content.Context;
import android.text.TextUtils;

import com.commoncomponent.apimonitor.bean.ApiMonitorDataBean;
import com.commoncomponent.apimonitor.bean.NetState;
import com.google.gson.Gson;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.settings.PreferenceHelperKt;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.compat.TelephonyManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.receiver.BatteryMonitor;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CalendarUtils;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OnMainThreadException;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.onetrack.ServiceQualityEvent;
import com.xiaomi.xmsf.account.LoginManager;

import com.commoncomponent.apimonitor.ApiMonitor;
import com.commoncomponent.apimonitor.ApiMonitorCallback;

import java.util.HashMap;
import java.util.Map;

public class OneTrackManager {
    private static final String CHANNEL = "MiFans_BlogRecruit_Testing";
    public static final String INTERNAL_CHANNEL = "Mi_Internal_Testing";
    private static final String TAG = "OneTrackManager";
    /**
     * Both singleton fields are volatile so the double-checked locking in the getters only ever
     * publishes fully constructed objects.
     */
    private static volatile EmptyOneTrackManager emptyInstance = null;
    private static volatile OneTrackManager instance = null;
    /**
     * Shared by every reported event and changed in place: each report overwrites the same three
     * keys before the event is built.
     */
    private static Map<String, Object> sApiMonitorExtraMap = new HashMap();
    /**
     * Filled by updateInstanceId and stays null until that call succeeds.
     */
    private String instanceID;
    /**
     * Set by initOkHttpMonitor; when true, each service-quality event is also logged as JSON.
     */
    private boolean isDebug;
    private OneTrack.NetType netType;
    /**
     * Created in initOneTrack and left null in the no-op subclass, so the login, instance-id and
     * reporting paths check it for null before use.
     */
    private OneTrack sOneTrack;

    // No-op stand-in handed out while the user agreement does not allow network access.
    private static class EmptyOneTrackManager extends OneTrackManager {
        /**
         * Only logs, so in the no-op object ApiMonitor is never started and no login listener is
         * registered.
         */
        @Override
        public void initOkHttpMonitor(Context context, String monitorKey, int monitorMode, boolean isDebug) {
            Log.i(OneTrackManager.TAG, "initOkHttpMonitor blocked by CTA");
        }

        @Override
        public OneTrack getOneTrack() {
            Log.i(OneTrackManager.TAG, "getOneTrack blocked by CTA");
            return null;
        }

        @Override
        public String getInstanceId() {
            Log.i(OneTrackManager.TAG, "getInstanceId blocked by CTA");
            return "";
        }

        /**
         * Passing false skips initOneTrack, so sOneTrack stays null in this object.
         */
        private EmptyOneTrackManager() {
            super(false);
            Log.i(OneTrackManager.TAG, "init one track blocked by CTA");
        }
    }

    public String getChannel() {
        return CHANNEL;
    }

    /**
     * The agreement is checked on every call, so a caller can get the no-op object before consent
     * and the real singleton afterwards. The real one is built at most once and stays in its
     * static field even when later calls return the no-op object again.
     */
    public static OneTrackManager getInstance() {
        if (!UserAgreement.allowConnectNetwork()) {
            return getEmptyInstance();
        }
        // The second null test inside the lock stops two threads that both saw null from each
        // creating an SDK instance.
        if (instance == null) {
            synchronized (OneTrackManager.class) {
                if (instance == null) {
                    instance = new OneTrackManager(true);
                }
            }
        }
        return instance;
    }

    private static EmptyOneTrackManager getEmptyInstance() {
        if (emptyInstance == null) {
            synchronized (EmptyOneTrackManager.class) {
                if (emptyInstance == null) {
                    emptyInstance = new EmptyOneTrackManager();
                }
            }
        }
        return emptyInstance;
    }

    /**
     * The only call with false comes from the no-op subclass, which must not create the SDK.
     */
    private OneTrackManager(boolean isInit) {
        if (isInit) {
            initOneTrack();
        }
    }

    private void initOneTrack() {
        Log.i(TAG, "initOneTrack");
        // Custom privacy-policy mode is switched on and marked accepted straight away; this
        // constructor path only runs from getInstance after allowConnectNetwork returned true.
        this.sOneTrack = OneTrack.createInstance(AppGlobals.getContext(), new Configuration.Builder().setAppId("YOUR_ONETRACK_APP_ID").setChannel(getChannel()).setMode(OneTrack.Mode.APP).setUseCustomPrivacyPolicy(true).setExceptionCatcherEnable(true).build());
        this.sOneTrack.setCustomPrivacyPolicyAccepted(true);
        // With the silence-scene debug flag on, the SDK is still created, but tracking is switched
        // off globally.
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "---->>>OneTrackManager initOneTrack DEBUG_SILENCE_SCENE_ENABLE=true");
            OneTrack.setDisable(true);
        }
    }

    public OneTrack getOneTrack() {
        return this.sOneTrack;
    }

    /**
     * Mirrors account state into both ApiMonitor and the SDK. A logout clears the user id in both,
     * and a login with an empty user id is also treated as a logout by the SDK.
     */
    private void updateUserId() {
        LoginManager.getManager().addLoginListener(new LoginManager.AccountListener() {
            @Override
            public void onLogout() {
                ApiMonitor.getInstance().setUserId((String) null);
                if (OneTrackManager.this.sOneTrack != null) {
                    OneTrackManager.this.sOneTrack.logout();
                }
            }

            @Override
            public void onLogin(String userId, String token, String extra) {
                ApiMonitor.getInstance().setUserId(userId);
                if (OneTrackManager.this.sOneTrack != null) {
                    if (TextUtils.isEmpty(userId)) {
                        OneTrackManager.this.sOneTrack.logout();
                    } else {
                        OneTrackManager.this.sOneTrack.login(userId, OneTrack.UserIdType.OTHER, null);
                    }
                }
            }
        });
    }

    /**
     * getInstanceId can throw OnMainThreadException. That is only printed, which leaves instanceID
     * unchanged, or null if it was never set.
     */
    private void updateInstanceId() {
        OneTrack oneTrack = this.sOneTrack;
        if (oneTrack != null) {
            try {
                this.instanceID = oneTrack.getInstanceId();
            } catch (OnMainThreadException e) {
                e.printStackTrace();
            }
        }
    }

    public String getInstanceId() {
        Log.i(TAG, "getOneTrackInstanceId : " + this.instanceID);
        return this.instanceID;
    }

    /**
     * adb_enabled defaults to 0 when unset, which gives false; any nonzero value gives true.
     */
    private Map<String, Object> getRiskControlParams() {
        HashMap params = new HashMap();
        params.put("is_adb_enabled", Boolean.valueOf(SettingsCompat.Global.getInt("adb_enabled", 0) != 0));
        params.put("is_power_plugged", Boolean.valueOf(BatteryMonitor.isChargingOrFull()));
        params.put("is_sim_state_ready", Boolean.valueOf(TelephonyManagerCompat.isSimStateReady()));
        return params;
    }

    /**
     * Order matters here: debug mode is set before and after ApiMonitor.init, and the login
     * listener and instance id come last. Until this method has run, getInstanceId returns null.
     */
    public void initOkHttpMonitor(Context context, String monitorKey, int monitorMode, boolean isDebug) {
        this.isDebug = isDebug;
        OneTrack.setDebugMode(this.isDebug);
        ApiMonitor.getInstance().init(context, monitorKey, null, monitorMode, getChannel(), new ApiMonitorCallback() {
            @Override
            public String getPingDomain() {
                return "http://www.baidu.com";
            }

            @Override
            public void onFailReport(ApiMonitorDataBean apiMonitorDataBean, NetState netState) {
                // Failed and successful requests take the same path; only the result type passed
                // on differs.
                OneTrackManager.this.analyByOneTrack(apiMonitorDataBean, netState, false);
            }

            @Override
            public void onSuccessReport(ApiMonitorDataBean apiMonitorDataBean, NetState netState) {
                if (MarketUtils.DEBUG_NETWORK) {
                    Log.i(OneTrackManager.TAG, "Network time OkHttp = " + apiMonitorDataBean.getAllDuration() + " url = " + apiMonitorDataBean.getPath());
                }
                OneTrackManager.this.analyByOneTrack(apiMonitorDataBean, netState, true);
            }
        });
        ApiMonitor.setDebug(this.isDebug);
        updateUserId();
        updateInstanceId();
    }

    /**
     * Maps each NetState to the OneTrack NetType of the same name, so WIFI becomes NetType.WIFI. A
     * null input, or any value not listed, gives null.
     */
    private OneTrack.NetType netStateChange(NetState netState) {
        if (netState == null) {
            return null;
        }
        if (netState == NetState.NOT_CONNECTED) {
            return OneTrack.NetType.NOT_CONNECTED;
        }
        if (netState == NetState.UNKNOWN) {
            return OneTrack.NetType.UNKNOWN;
        }
        if (netState == NetState.ETHERNET) {
            return OneTrack.NetType.ETHERNET;
        }
        if (netState == NetState.WIFI) {
            return OneTrack.NetType.WIFI;
        }
        if (netState == NetState.MOBILE_2G) {
            return OneTrack.NetType.MOBILE_2G;
        }
        if (netState == NetState.MOBILE_3G) {
            return OneTrack.NetType.MOBILE_3G;
        }
        if (netState == NetState.MOBILE_4G) {
            return OneTrack.NetType.MOBILE_4G;
        }
        return netState == NetState.MOBILE_5G ? OneTrack.NetType.MOBILE_5G : null;
    }

    /**
     * Builds and tracks the launch event. It returns without tracking anything when no TrustZone
     * sign data is available for the current instance id.
     */
    private void addTZParamToDauEvent() {
        TrustZoneSignHelper.TZSignData tzSignData = TrustZoneSignHelper.getTzSignData(5L, getInstanceId());
        if (tzSignData == null) {
            return;
        }
        HashMap params = new HashMap();
        params.put("tzsdk_params", tzSignData.getTzParams());
        params.put("tzsdk_sign", tzSignData.getTzSign());
        // The sign time is sent as a string, so 42 becomes "42".
        params.put("tzsdk_time", tzSignData.getTzTime() + "");
        params.put("market_update_notification_status", SettingsUtils.shouldNotifyUpdate());
        // red_icon is only added when the app was entered from the launcher at least once and this
        // run was a cold boot from the launcher.
        if (SubScriptManager.enterCountFromLauncher > 0 && MarketApp.isColdBootFromLauncher) {
            params.put("message", "red_icon");
        }
        params.put("system_push_notification_status", Boolean.valueOf(NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID)));
        params.put("calendar_permission_status", Boolean.valueOf(CalendarUtils.checkCalendarPermission()));
        params.put("setting_info", PreferenceHelperKt.getLaunchSettingInfo());
        // The risk-control flags are merged last, and their keys don't collide with the ones
        // above.
        params.putAll(getRiskControlParams());
        OneTrackAnalyticUtils.trackEvent("launch", params);
    }

    private void analyByOneTrack(ApiMonitorDataBean apiMonitorDataBean, NetState netState, boolean isSuccess) {
        // The shared map is refreshed with the current download and foreground state before each
        // event. netType here is always the label okhttp, while the measured network type goes
        // into setRequestNetType.
        sApiMonitorExtraMap.put("is_downloading", String.valueOf(!CollectionUtils.isEmpty(DownloadInstallInfo.getRunningApps())));
        sApiMonitorExtraMap.put("netType", "okhttp");
        sApiMonitorExtraMap.put("is_foreground", String.valueOf(ActivityMonitor.isApplicationForeground()));
        // The IP list is copied into an array, or passed as null when absent. The result type
        // comes from isSuccess and the request network type from netStateChange, which may be
        // null.
        ServiceQualityEvent event = new ServiceQualityEvent.Builder().setScheme(apiMonitorDataBean.getScheme()).setHost(apiMonitorDataBean.getHost()).setPort(apiMonitorDataBean.getPort()).setPath(apiMonitorDataBean.getPath()).setIps(apiMonitorDataBean.getIps() == null ? null : (String[]) apiMonitorDataBean.getIps().toArray(new String[apiMonitorDataBean.getIps().size()])).setResponseCode(apiMonitorDataBean.getNetCode()).setResultType(isSuccess ? ServiceQualityEvent.ResultType.SUCCESS : ServiceQualityEvent.ResultType.FAILED).setDnsLookupTime(apiMonitorDataBean.getDns()).setTcpConnectTime(apiMonitorDataBean.getConnect()).setExceptionTag(apiMonitorDataBean.getErrorMsg()).setHandshakeTime(apiMonitorDataBean.getHandShake()).setRequestDataSendTime(apiMonitorDataBean.getRequestDataSend()).setReceiveFirstByteTime(apiMonitorDataBean.getResponseFirstByte()).setReceiveAllByteTime(apiMonitorDataBean.getResponseAllByte()).setDuration(apiMonitorDataBean.getAllDuration()).setNetSdkVersion("4.4.1").setRequestTimestamp(apiMonitorDataBean.getDateTime()).setRequestNetType(netStateChange(netState)).setExtraParams(sApiMonitorExtraMap).build();
        if (this.isDebug) {
            Log.d("API_MONITOR", new Gson().toJson(event));
        }
        // The field is read once into a local for the null check and the send.
        OneTrack oneTrack = this.sOneTrack;
        if (oneTrack != null) {
            oneTrack.trackServiceQualityEvent(event);
        }
    }
}
