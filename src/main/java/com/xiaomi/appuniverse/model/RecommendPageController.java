/*
 * Decides whether to show a recall or a first-time recommendation page and then shows it.
 * tryShowRecallRecommend and tryShowFirstRecommendV2 hand a RecommendPageTask to
 * ThreadUtils.runInAsyncTask. The task runs a needShow check, which makes a blocking server
 * request, and on success calls showRecommend. Each successful request keeps the response JSON as
 * text on the singleton, where the getters expose it, along with the float web timeout. The
 * preference keys lastBackgroundSystemTime and lastRecallRecommendTimestamp link
 * setBackgroundTime, the recall check and the task.
 */
package com.xiaomi.appuniverse.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.useragreement.PrivacyHelperKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.FloatWebActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.RedirectUrls;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.TimeUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPageController {
    /**
     * Created lazily by get and cleared by reset; the cached response strings and timeout live on
     * this instance, so reset discards them.
     */
    private static RecommendPageController IMPL;
    private final String TAG = "RecommendPageController";
    /**
     * JSON text of the last OK, non-null recall response; it is stored even when its list turns
     * out empty.
     */
    private String mRecallRecommendInfo;
    /**
     * Read from pageConfig.floatWebTimeout, with 0 when the key is missing; if a response has no
     * pageConfig, the previous value stays.
     */
    private long mFloatWebTimeout;

    private String mFirstRecommendInfoV2;

    /**
     * Task types; showRecommend opens the recall page for any type other than
     * FIRST_RECOMMEND_TYPE_V2.
     */
    public static final int RECALL_RECOMMEND_TYPE = 1;
    public static final int FIRST_RECOMMEND_TYPE_V2 = 2;

    public static final String KEY_LIST = "list";
    public static final String KEY_PAGE_CONFIG = "pageConfig";
    public static final String KEY_FLOAT_WEB_ERROR = "floatWebError";
    public static final String KEY_FLOAT_WEB_TIMEOUT = "floatWebTimeout";

    public RecommendPageController() {
    }

    public static RecommendPageController get() {
        if (IMPL == null) {
            IMPL = new RecommendPageController();
        }
        return IMPL;
    }

    /**
     * Blocking request, run from RecommendPageTask off the caller's thread. It returns true only
     * when the request is OK, the body is non-null, pageConfig does not set floatWebError, and
     * list has at least one item.
     */
    private boolean getFirstRecommendV2InfoForFe() {
        Log.i(TAG, "getFirstRecommendV2InfoForFe");
        Connection connection = ConnectionBuilder
                .newBuilder(Constants.FIRST_RECOMMEND_URL)
                .newLoginConnection();
        if (connection.requestJSON() == Connection.NetworkError.OK) {
            JSONObject response = connection.getResponse();
            if (response == null) {
                Log.i(TAG, "getFirstRecommendV2InfoForFe : empty response");
                return false;
            }

            // Stored before the floatWebError and empty-list checks, so the cached text updates
            // even when the method returns false.
            mFirstRecommendInfoV2 = response.toString();

            JSONArray list = response.optJSONArray(KEY_LIST);
            JSONObject pageConfig = response.optJSONObject(KEY_PAGE_CONFIG);
            if (pageConfig != null) {
                if (pageConfig.optBoolean(KEY_FLOAT_WEB_ERROR, false)) {
                    Log.i(TAG, "getFirstRecommendV2InfoForFe : floatWebError");
                    return false;
                }
                mFloatWebTimeout = pageConfig.optLong(KEY_FLOAT_WEB_TIMEOUT, 0L);
            }

            boolean hasItems = list != null && list.length() > 0;

            if (!hasItems) {
                Log.i(TAG, "getFirstRecommendV2InfoForFe : empty list " + (list != null ? "0" : "null"));
            }

            return hasItems;
        }

        Log.i(TAG, "getFirstRecommendV2InfoForFe : response error");

        return false;
    }

    public String getFirstRecommendInfoV2() {
        return mFirstRecommendInfoV2;
    }

    /**
     * Sends unusedDuration and lastPopupTimestamp as request parameters. A network failure is
     * tracked as "callbackNetwork", while a null body returns false without tracking.
     */
    private boolean getRecallRecommendInfoForFe(Activity activity, long unusedDuration, long lastPopupTime) {
        Log.i(TAG, "unusedDuration for server: " + unusedDuration);
        Connection connection = ConnectionBuilder
                .newBuilder(Constants.RECALL_RECOMMEND_URL)
                .newLoginConnection();
        Parameter parameter = connection.getParameter();
        parameter.add("unusedDuration", unusedDuration);
        parameter.add("lastPopupTimestamp", lastPopupTime);

        boolean hasItems = false;
        if (connection.requestJSON() == Connection.NetworkError.OK) {
            JSONObject response = connection.getResponse();
            if (response == null) return false;

            mRecallRecommendInfo = response.toString();
            JSONArray list = response.optJSONArray(KEY_LIST);
            hasItems = list != null && list.length() > 0;
        } else {
            trackRecallEvent(activity, "callbackNetwork");
        }

        return hasItems;
    }

    /**
     * Checks run in order, and the first failure returns false: a BaseActivity with network
     * allowed, a launcher source, at least five minutes in the background, then server approval.
     * Most failures are tracked with their own callbackState.
     */
    public boolean needShowRecallRecommend(Context from) {
        trackRecallEvent(from, "callbackStart");

        if (!(from instanceof BaseActivity)
                || !ConnectivityManagerCompat.isConnected()
                || !UserAgreement.allowConnectNetwork()) {
            Log.i(TAG, from + "should not show recall recommend");
            return false;
        }

        BaseActivity activity = (BaseActivity) from;
        String source = activity.getSourcePackage();

        // 仅从桌面启动时才考虑召回推荐
        if (!TextUtils.equalsAny(source, "com.mi.android.globallauncher", "com.miui.home")) {
            Log.i(TAG, "should not show recall recommend in " + activity.getPageRef() + " | "
                    + activity.getCallingPackage());

            trackRecallEvent(activity, "callbackFrom | " + activity.getCallingPackage());
            return false;
        }

        // When no time is stored yet, the current time is saved, so the interval is about 0 and
        // the five-minute check rejects the first attempt.
        long backgroundTime = PrefUtils.getLong("lastBackgroundSystemTime", -1L);
        if (backgroundTime == -1) {
            backgroundTime = System.currentTimeMillis();
            PrefUtils.setLong("lastBackgroundSystemTime", backgroundTime);
        }

        long backgroundInterval = System.currentTimeMillis() - backgroundTime; //单位 毫秒

        // 至少后台 5 分钟
        if (backgroundInterval < 5 * 60 * 1000) {
            Log.i(TAG, "should not show recall recommend with backgroundInterval "
                    + backgroundInterval + " with backgroundTime: " + backgroundTime);

            trackRecallEvent(activity, "callbackTime | "
                    + TimeUtils.formatTime("yyyy-MM-dd HH:mm:ss", backgroundTime)
                    + " | " + String.valueOf(backgroundInterval / 60000));
            return false;
        }

        // 0 when the recall page has never been shown; RecommendPageTask writes this key after
        // each show.
        long lastPopupTimestamp = PrefUtils.getLong("lastRecallRecommendTimestamp", 0L);
        boolean shouldShow = getRecallRecommendInfoForFe(activity, backgroundInterval, lastPopupTimestamp);

        if (!shouldShow) {
            Log.i(TAG, "should not show recall recommend with server reject");
        }

        return shouldShow;
    }

    private boolean needShowFirstRecommendV2() {
        boolean shouldShow = getFirstRecommendV2InfoForFe();

        if (!shouldShow) {
            Log.i(TAG, "should not show first recommend with server reject");
        }

        return shouldShow;
    }

    /**
     * Non-BaseActivity contexts are ignored, so events for them, including "callbackStart", are
     * never sent.
     */
    private void trackRecallEvent(Context context, String callbackState) {
        if (!(context instanceof BaseActivity)) return;
        AnalyticParams params = AnalyticParams.commonParams();
        params.add("pageRef", ((BaseActivity) context).getPageRef());
        params.addExt("callbackState", callbackState);
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "marketCallback", params);
    }

    public String getRecallRecommendInfo() {
        return mRecallRecommendInfo;
    }

    public long getFloatWebTimeout() {
        return mFloatWebTimeout;
    }

    /**
     * Three gates apply: the page config flag, then "firstRecommend" in the default preferences,
     * then the same key in the H5_STORAGE file. Both preferences default to true, so only an
     * explicit false disables the page.
     */
    public boolean needShowFirstRecommend(){
        if (!PageConfig.get().isFirstRecommendSupported) {
            return false;
        }

        boolean isEssentialFirstRecommendEnabled = PrefUtils
                .getBoolean("firstRecommend", true);
        if (!isEssentialFirstRecommendEnabled) {
            return false;
        }

        boolean isWebFirstRecommendEnabled = PrefUtils.
                getBoolean("firstRecommend", true,
                        PrefUtils.PrefFile.H5_STORAGE);
        if (!isWebFirstRecommendEnabled) {
            return false;
        }

        Log.i(TAG, "needShowFirstRecommend: true");
        return true;
    }

    /**
     * Puts the base parameters plus loadingViewTimeout of 10 * 1000 = 10000 into the
     * "essential-recall" URL. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    private Intent getRecallRecommendIntent(Context from) {
        Intent intent = new Intent(from, FloatWebActivity.class);

        Map<String, Object> params = Parameter.getBaseParameters();
        params.put("loadingViewTimeout", 10 * 1000);

        String webUrl = UriUtils.appendParameters(RedirectUrls.buildUrl("essential-recall"), params);
        intent.putExtra("url", webUrl);

        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Records the time only when the current activity is a BaseActivity from the default MIUI home
     * package, or one whose pageRef starts with "push", and Client.isLocked is false. Any
     * exception during these checks records the time anyway.
     */
    public void setBackgroundTime(long currentTime) {
        try {
            Activity activity = ActivityMonitor.getCurrentActivity();
            boolean canRecord = false;
            if (activity instanceof BaseActivity
                    && (TextUtils.equals(((BaseActivity) activity).getSourcePackage(),
                    Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE)
                    || ((BaseActivity)activity).getPageRef().startsWith("push"))) {
                canRecord = true;
            }
            if (!Client.isLocked() && canRecord) {
                PrefUtils.setLong("lastBackgroundSystemTime", currentTime);
            }
        } catch (Exception e) {
            PrefUtils.setLong("lastBackgroundSystemTime", currentTime);
        }
    }

    /**
     * Called from the async task after the network round trip, so foreground state is checked
     * again here before anything is shown.
     */
    public void showRecommend(Context from, int type) {
        if (!ActivityMonitor.isApplicationForeground()) {
            Log.i(TAG, "application is background, hide recommend");
            return;
        }

        // 主页处于后台时不显示
        if (from instanceof MarketTabActivity) {
            boolean isShowing = ((MarketTabActivity) from).isShowing();
            if (!isShowing) {
                Log.i(TAG, "main page is background, hide recommend");
                return;
            }
        }

        if (type == FIRST_RECOMMEND_TYPE_V2) {
            PrivacyHelperKt.showRecommend(from);
        } else {
            MarketUtils.startActivityWithAnim(from,
                    getRecallRecommendIntent(from),
                    R.anim.appear, R.anim.disappear);
        }
    }

    public static void reset() {
        IMPL = null;
    }

    /**
     * Holds the context through a WeakReference, so run simply returns if the context has been
     * collected in the meantime.
     */
    static class RecommendPageTask implements Runnable {
        private final WeakReference<Context> contextRef;
        private final RecommendPageController recommendPageController;
        private final int type;

        RecommendPageTask(RecommendPageController
                                  recommendPageController, Context context, int type) {
            this.contextRef = new WeakReference<>(context);
            this.recommendPageController = recommendPageController;
            this.type = type;
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }
            // lastBackgroundSystemTime is reset to now whether or not the page was shown, so the
            // next recall check measures its five minutes from this run.
            if (type == RECALL_RECOMMEND_TYPE) {
                if (recommendPageController.needShowRecallRecommend(context)) {
                    Log.i("RecommendPageTask", "show recall recommend");
                    recommendPageController.showRecommend(context,
                            RecommendPageController.RECALL_RECOMMEND_TYPE);

                    PrefUtils.setLong("lastRecallRecommendTimestamp",
                            System.currentTimeMillis());
                }

                PrefUtils.setLong("lastBackgroundSystemTime",
                        System.currentTimeMillis());
            } else if (type == FIRST_RECOMMEND_TYPE_V2){
                if (recommendPageController.needShowFirstRecommendV2()) {
                    Log.i("RecommendPageTask", "show first recommend v2");
                    recommendPageController.showRecommend(context, FIRST_RECOMMEND_TYPE_V2);
                }
            }
        }
    }


    /**
     * Returns immediately; the server check and any display happen in the async task.
     */
    public void tryShowFirstRecommendV2(Context context) {
        ThreadUtils.runInAsyncTask(new RecommendPageTask(this, context, FIRST_RECOMMEND_TYPE_V2));
    }


    public void tryShowRecallRecommend(Context context) {
        ThreadUtils.runInAsyncTask(new RecommendPageTask(this, context, RECALL_RECOMMEND_TYPE));
    }
}
