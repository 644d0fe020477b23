/*
 * Decides after an app install whether to show a floating card offering to open the app, and if so
 * builds and schedules it with MarketFloatNotification. tryShowNotification is a chain of early
 * returns: the rate limit in the "dismiss_time" preference, the cached AppInfo, a launch intent
 * from LocalAppManager, the promote-activation check, and the pop-after-download JSON with a
 * nonzero stay time. The singleton keeps the last loaded AppInfo in a field that the tracking
 * helpers and the click listener read when they run, so a later call changes the app those
 * callbacks report.
 */
package com.xiaomi.appuniverse.business_core.push.market_float_notification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.componentbeans.PromoteActivationBean;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.IActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.PromoteActivationUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInstallCompleteActive {
    private static final String TAG = "AppInstallCompleteActive";
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final AppInstallCompleteActive sInstance = new AppInstallCompleteActive();

    /**
     * Null until a tryShowNotification call finds the app; trackEvent and trackDownload read it
     * without a null check.
     */
    private AppInfo appInfo;

    private AppInstallCompleteActive(){}

    public static AppInstallCompleteActive getInstance(){
        return sInstance;
    }

    // "dismiss_time" holds the earliest moment at which the next notification may be shown
    private Boolean handleNotificationTimeLogic(){
        Boolean isShouldShowNotification = true;
        long lastDismissTime = PrefUtils.getLong("dismiss_time");
        long currentTime = System.currentTimeMillis();
        // A stored 0 means nothing was dismissed yet; otherwise the current time must be past the
        // stored time, e.g. a stored 1,060,000 ms allows showing from 1,060,001 ms on.
        if (lastDismissTime == 0 || currentTime - lastDismissTime > 0) {
            isShouldShowNotification = true;
        } else {
            isShouldShowNotification = false;
        }
        return isShouldShowNotification;
    }

    /**
     * Returns null for an empty string or any parse failure, which makes tryShowNotification stop.
     */
    private PromoteActivationBean parseJSONObject(String jsonString) {
        if(!TextUtils.isEmpty(jsonString)){
            try {
                return JSONParser.get().fromJSON(jsonString, PromoteActivationBean.class);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends the open result as a download-flow event named APP_INSTALL_OPEN, tagged with
     * action_ref top_toast.
     */
    private void trackDownload(RefInfo refInfo, Boolean returnResult, boolean canOpenDeeplink){
        HashMap<String,Object> trackParams = new HashMap();
        if(canOpenDeeplink){
            trackParams.put("return_result",returnResult);
        }
        trackParams.put("action_ref", "top_toast");
        OneTrackAnalyticUtils.trackDownload(appInfo, "APP_INSTALL_OPEN", refInfo,trackParams);
    }

    private void trackEvent(String eventType, RefInfo refInfo, Boolean returnResult, boolean canOpenDeeplink) {
        HashMap<String, Object> params = new HashMap<>();
        Activity activity = ActivityMonitor.getResumedActivity();
        // Inside a market page that page's own tracking params are copied; any other foreground
        // activity, or none, is marked outside_market.
        if (activity instanceof IActivity) {
            params.putAll(OneTrackAnalyticUtils.getPageParams(activity));
        } else {
            params.put("ref", "outside_market");
        }
        String packageName=appInfo.packageName;
        ArrayList<String>category=appInfo.category;
        params.put("item_type", "toast");
        params.put("item_name", "top_toast");
        params.put("item_id", appInfo.appId);
        params.put("package_name", packageName);
        params.put("category", category);
        params.put("inner_deeplink",refInfo.getExtDeeplink());
        // return_result is only sent when the deeplink could be opened; the expose event passes
        // false for both flags, so it never carries it.
        if(canOpenDeeplink){
            params.put("return_result", returnResult);
        }
        OneTrackAnalyticUtils.trackEvent(eventType, params);
    }

    public void tryShowNotification(String appId, String packageName, RefInfo refInfo){
        if (!handleNotificationTimeLogic()) return;
        appInfo = AppInfo.get(appId);
        if (appInfo == null || refInfo == null) return;
        // first tells whether the deeplink can be opened and second is the intent to start; a null
        // intent ends the attempt.
        Pair<Boolean, Intent> result = LocalAppManager.getManager().getDeeplinkLaunchIntent(refInfo.getExtDeeplink(), packageName, refInfo.isSupportDelayDeeplink());
        boolean canOpenDeeplink = result.first;
        Intent intent = result.second;
        if (intent == null) return;
        // With valid promote data the code logs that the promote activation is shown and skips
        // this card.
        if(PromoteActivationUtils.Companion.isValidPromoteData(refInfo)){
            Log.d(TAG,"Promote active is shown");
            return;
        }
        PromoteActivationBean bean = parseJSONObject(refInfo.getPopAfterDownload());
        if(bean == null)return;
        String activeTitle = bean.getActiveTitle();
        String activeSubTitle = bean.getActiveSubTitle();
        // Missing fields become 0, and all three values are always passed to the builder, so its
        // defaults of 2000, 3000 and 60000 ms never apply here; e.g. waitSecond 3, staySecond 5,
        // stopSecond null give a 3000 ms delay, 5000 ms on screen and no extra quiet interval.
        int waitSecond = bean.getWaitSecond() != null?bean.getWaitSecond():0;
        int staySecond = bean.getStaySecond() != null? bean.getStaySecond():0;
        int stopSecond = bean.getStopSecond() != null?bean.getStopSecond():0;
        long staySecondLong = staySecond;
        // A zero stay would schedule removal with no delay, so the card is not shown at all.
        if (staySecondLong == 0)return;
        // MarketFloatNotification starts the intent from the application context, which Android
        // only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Drawable drawable = LocalAppInfoIconLoader.getInstance().getApplicationDrawable(packageName);
        // The title falls back to the app's display name; the show listener only logs exposure,
        // and the click listener records the launch before the intent is started.
        MarketFloatNotification marketInteractivePush = new MarketFloatNotification.Builder()
                .setTitle(TextUtils.isEmpty(activeTitle)?appInfo.displayName:activeTitle)
                .setContent(activeSubTitle)
                .setDrawable(drawable)
                .setIntent(intent)
                .setWaitSecond(waitSecond*1000L)
                .setStaySecond(staySecondLong*1000)
                .setStopSecond(stopSecond*1000L)
                .setNotificationShowListener(()->trackEvent("expose", refInfo, false,false))
                .setNotificationClickListener((eventName) ->
                        AppActiveStatService.recordAppLaunch(appInfo.packageName,new RefInfo("top_toast", 0L)))
                .setOnOpenAppListener(new MarketFloatNotification.OnOpenAppListener() {
                    // The first argument of onAdClickOpenAnalyticTrack is 0 on start, 1 on success
                    // and 2 on failure.
                    @Override
                    public void onOpenFail() {
                        DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(2, refInfo, appInfo, canOpenDeeplink);
                        trackDownload(refInfo,false,canOpenDeeplink);
                        trackEvent("click",refInfo,false,canOpenDeeplink);
                    }

                    @Override
                    public void onOpenStart() {
                        DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(0, refInfo, appInfo, canOpenDeeplink);
                    }

                    @Override
                    public void onOpenSuccess() {
                        DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(1, refInfo, appInfo, canOpenDeeplink);
                        trackDownload(refInfo,true,canOpenDeeplink);
                        trackEvent("click",refInfo,true,canOpenDeeplink);
                    }
                })
                .build();
        marketInteractivePush.show();
    }

}
