/*
 * Keeps a persistent notification in the status bar for as long as this foreground service runs,
 * built from one of several RemoteViews layouts chosen by a style. The static entry points
 * tryStart, tryStop and tryStopAndStartService wait for the user agreement, then weigh the user's
 * own switch setting against the remote switch config to start or stop the service or schedule a
 * delayed job. Once created, the service registers a receiver for the notification's click
 * actions, posts the notification, and turns each click into an activity launch plus analytics.
 * The static fields builder, currentStyle, normalView, nowHotWord and suggestUninstallApp are
 * shared by the rebuild paths, the click handlers and updateParams. Listeners on the local app
 * lists rewrite the update count in place or rebuild the whole layout.
 */
package com.xiaomi.appuniverse.ui;

import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.common.utils.OngoingNotificationManager;
import com.xiaomi.appuniverse.common.utils.OngoingNotificationStyle;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.OngoingNotificationConfig;
import com.xiaomi.appuniverse.model.OngoingNotificationSwitchConfig;
import com.xiaomi.appuniverse.service.OngoingNotificationScheduler;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.SizeUnit;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;

import java.util.HashMap;

import miui.content.res.IconCustomizer;

public class OngoingNotificationService extends Service {

    /**
     * The same id is used for startForeground, the builder, the existence checks and cancellation
     * in stop(), so they all refer to one notification.
     */
    public static final int ONGOING_NOTIFICATION_ID = 200;

    /**
     * Built once, when the class loads, from the application context. start() and stop() share
     * this intent, so stopService targets the service that start() launched.
     */
    private static final Intent serviceIntent =
            new Intent(AppGlobals.getContext(), OngoingNotificationService.class);
    /**
     * Sent as the "ref" extra to every activity opened from the notification, and used as the ref
     * in the legacy tracking calls.
     */
    private static final String ONGOING_NOTIFICATION_REF = "OngoingNotification";
    private static final String TAG = "OngoingNotificationService";

    /**
     * showNotification replaces this with a fresh builder. refreshUpdateCount,
     * showSearchNotification and tryUpdateNotificationStyle then call show() on it again, so they
     * rely on showNotification having configured it first.
     */
    private static NotificationUtils.Builder builder = NotificationUtils.newBuilder();
    /**
     * Null until showNotification or setNotificationStyle sets it. While it is null, updateParams
     * adds none of the experiment fields.
     */
    private static OngoingNotificationStyle currentStyle;
    /**
     * The view last set as both content and big content. refreshUpdateCount changes this object in
     * place and re-shows it, which works only because the builder still holds the same object.
     */
    private static RemoteViews normalView;
    /**
     * Set each time the search layout is built. handleSearchIntent forwards it as a hint only when
     * it is non-empty, and updateParams reports it as "query".
     */
    private static String nowHotWord = "";
    /**
     * Set only when the uninstall layout finds a suggestion. It keeps its last value when a later
     * build finds none.
     */
    private static LocalAppInfo suggestUninstallApp = null;

    /**
     * The application context rather than the service itself. showNotification uses it to create
     * the click PendingIntent.
     */
    private final Context context;
    /**
     * Created in the constructor, registered in onCreate and unregistered in onDestroy.
     */
    private final ActionReceiver receiver;

    /**
     * Reacts to changes in the update list. If the update layout is showing and the count falls
     * below the manager's threshold, the whole style is recomputed; otherwise the badge is
     * rewritten in place when needUpdateAppCount allows it. Example: UPDATE_STYLE with a threshold
     * of 3 and a count that drops to 2 makes needRefreshStyle true, so tryUpdateNotificationStyle
     * runs.
     */
    private LocalAppManager.LocalAppInfoUpdateListener updateAppsChangeListener =
            new LocalAppManager.AbstractUpdateAppsChangedListener() {
                @Override
                protected void onUpdateAppsChanged() {
                    // refreshUpdateCount dereferences normalView. This guard keeps it from running
                    // before showNotification has built a view, or after the notification is gone.
                    if (normalView == null || !NotificationUtils.isNotificationExisting(ONGOING_NOTIFICATION_ID)) {
                        return;
                    }
                    // This count comes from LocalAppController, while the layouts fill their badge
                    // from LocalAppManager.getVisibleUpdateApps(true).
                    int size = LocalAppController.getInstance().getUpdateApps().size();
                    if (needRefreshStyle(size)) {
                        tryUpdateNotificationStyle();
                    } else if (needUpdateAppCount()) {
                        refreshUpdateCount(size);
                    }
                }
            };

    /**
     * Installs are ignored. A removal recomputes the style only while the uninstall layout is
     * showing, so the suggested app can change after one is removed.
     */
    private final LocalAppManager.AppInstallRemoveListener installRemoveListener =
            new LocalAppManager.AppInstallRemoveListener() {
        @Override
        public void onAppInstalled(String packageName) {

        }

        @Override
        public void onAppRemoved(String packageName) {
            if (currentStyle != OngoingNotificationStyle.UNINSTALL_STYLE) {
                return;
            }
            tryUpdateNotificationStyle();
        }
    };

    /**
     * Both final fields are set here, before onCreate registers the receiver.
     */
    public OngoingNotificationService() {
        this.context = AppGlobals.getContext();
        this.receiver = new ActionReceiver();
    }

    /**
     * Returns false when there is no switch config; otherwise the config's own date check decides.
     */
    private static boolean checkSwitchConfigEffective() {
        OngoingNotificationSwitchConfig switchConfig = ClientConfig.get().ongoingNotificationSwitchConfig;
        if (switchConfig == null) {
            return false;
        }
        return switchConfig.isConfigDateEffective();
    }

    /**
     * The original layout is used whenever the style is ORIGINAL_STYLE or the classical
     * notification style is off, so the specialised layouts appear only in classical style. Any
     * other style, including null, falls through to the search layout. Example: UNINSTALL_STYLE
     * gives the uninstall layout in classical style and the original layout otherwise.
     */
    public static RemoteViews getCustomView(OngoingNotificationStyle style) {
        if (style == OngoingNotificationStyle.ORIGINAL_STYLE || !NotificationUtils.isClassicalNotificationStyle()) {
            return getOngoingNotificationCustomView();
        }
        if (style == OngoingNotificationStyle.GARBAGE_STYLE) {
            return getGarbageNotificationCustomView();
        } else if (style == OngoingNotificationStyle.UPDATE_STYLE) {
            return getUpdateNotificationCustomView();
        } else if (style == OngoingNotificationStyle.UNINSTALL_STYLE){
            return getUninstallNotificationCustomView();
        }
        return getSearchNotificationCustomView();
    }

    /**
     * Shared buttons come from initView. This layout adds the uninstall target and the garbage
     * size text.
     */
    private static RemoteViews getGarbageNotificationCustomView() {
        RemoteViews view = new RemoteViews(AppGlobals.getPkgName(), R.layout.ongoing_notification_garbage);
        initView(view);
        view.setOnClickPendingIntent(R.id.uninstall_app_layout,
                OngoingNotificationManager.Companion.getUninstallIntent());
        view.setTextViewText(R.id.garbage_size_text, SizeUnit.getUnit(SizeUnit.getGarbageSize(), 1000L));
        return view;
    }

    /**
     * Wires its own four click targets instead of calling initView. The badge becomes INVISIBLE at
     * zero, which keeps its space in the layout. If the icon loader returns null, the icon
     * customizer step is skipped and null is passed to drawable2Bitmap.
     */
    private static RemoteViews getOngoingNotificationCustomView() {
        RemoteViews view = new RemoteViews(AppGlobals.getPkgName(), R.layout.ongoing_notification);
        view.setOnClickPendingIntent(R.id.notification_search,
                OngoingNotificationManager.Companion.getSearchIntent());
        view.setOnClickPendingIntent(R.id.notification_update_app,
                OngoingNotificationManager.Companion.getUpdateIntent());
        view.setOnClickPendingIntent(R.id.notification_hot_area,
                OngoingNotificationManager.Companion.getGarbageIntent());
        view.setOnClickPendingIntent(R.id.notification_close,
                OngoingNotificationManager.Companion.getCloseIntent());

        int updateAppsCount = LocalAppManager.getManager().getVisibleUpdateApps(true).size();
        view.setViewVisibility(R.id.ongoing_notification_update_number, updateAppsCount > 0
                ? View.VISIBLE : View.INVISIBLE);
        view.setTextViewText(R.id.ongoing_notification_update_number,
                String.valueOf(updateAppsCount));
        Drawable drawable = LocalAppInfoIconLoader.getInstance().loadIconByPackageName(AppGlobals.getPkgName());
        if (drawable != null) {
            drawable = IconCustomizer.generateIconStyleDrawable(drawable, true);
        }
        Bitmap icon = ImageUtils.drawable2Bitmap(drawable);
        view.setViewVisibility(R.id.ongoing_notification_icon,
                NotificationUtils.isClassicalNotificationStyle() ? View.VISIBLE : View.GONE);
        view.setImageViewBitmap(R.id.ongoing_notification_icon, icon);

        view.setTextViewText(R.id.notification_search_text,
                TextUtils.getHtmlStyleText(OngoingNotificationConfig.get().getSearchText()));
        view.setTextViewText(R.id.notification_hot_area_text,
                TextUtils.getHtmlStyleText(OngoingNotificationConfig.get().getHotareaText()));
        if (!TextUtils.isEmpty(OngoingNotificationConfig.get().getHotareaIcon())) {
            Image image = ImageUtils.getIcon(OngoingNotificationConfig.get().getHotareaIcon());
            // If the loader calls back after this view has been posted, the bitmap reaches the
            // screen only when the notification is posted again, because a RemoteViews is applied
            // when the notification is sent. Failure and cancellation leave the icon view as the
            // layout defines it.
            ImageLoader.getImageLoader().loadImage(image, new Image.ImageLoadCallback() {
                @Override
                public void onImageLoadSuccessful(Image image) {
                    Bitmap bitmap = image.getMemoryCachedBitmap();
                    view.setImageViewBitmap(R.id.notification_hot_area_icon, bitmap);
                }

                @Override
                public void onImageLoadFailed(Image image) {

                }

                @Override
                public void onImageLoadCanceled(Image image) {

                }
            });
        }
        return view;
    }

    /**
     * Building this layout also picks a new random hot word into nowHotWord. Later search clicks
     * and analytics therefore use the word that is currently shown.
     */
    private static RemoteViews getSearchNotificationCustomView() {
        RemoteViews view = new RemoteViews(AppGlobals.getPkgName(), R.layout.ongoing_notification_search);
        view.setViewVisibility(R.id.ongoing_notification_icon,
                NotificationUtils.isClassicalNotificationStyle() ? View.VISIBLE : View.GONE);
        initView(view);
        view.setOnClickPendingIntent(R.id.uninstall_app_layout,
                OngoingNotificationManager.Companion.getUninstallIntent());
        view.setOnClickPendingIntent(R.id.search_layout, OngoingNotificationManager.Companion.getSearchIntent());

        int updateAppsCount = LocalAppManager.getManager().getVisibleUpdateApps(true).size();
        view.setViewVisibility(R.id.ongoing_notification_update_number, updateAppsCount > 0
                ? View.VISIBLE : View.INVISIBLE);
        view.setTextViewText(R.id.ongoing_notification_update_number,
                String.valueOf(updateAppsCount));

        // Stored statically so that handleSearchIntent and updateParams can read it later.
        nowHotWord = OngoingNotificationManager.Companion.getInstance().getRandomHotWord();
        view.setTextViewText(R.id.notification_search_text, nowHotWord);
        return view;
    }

    /**
     * Shows the free space as a percentage followed by "%". The app icon is hidden when the
     * manager suggests no app to uninstall.
     */
    private static RemoteViews getUninstallNotificationCustomView() {
        RemoteViews view = new RemoteViews(AppGlobals.getPkgName(), R.layout.ongoing_notification_uninstall);
        LocalAppInfo suggestApp = OngoingNotificationManager.Companion.getInstance().getSuggestUninstallApp();
        initView(view);
        view.setOnClickPendingIntent(R.id.uninstall_app_layout,
                OngoingNotificationManager.Companion.getUninstallIntent());
        view.setTextViewText(R.id.free_size_text, SizeUnit.getFreeSizePercent() + "%");
        if (suggestApp == null) {
            view.setViewVisibility(R.id.uninstall_app_icon, View.GONE);
        } else {
            view.setViewVisibility(R.id.uninstall_app_icon, View.VISIBLE);
            // Remembered so that an uninstall click can pass this package, and analytics can
            // report it.
            suggestUninstallApp = suggestApp;
            view.setImageViewBitmap(R.id.uninstall_app_icon,
                    ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance()
                            .loadIconByPackageName(suggestUninstallApp.packageName)));
        }
        return view;
    }

    /**
     * Unlike the other layouts, the count is set without a visibility check, so "0" is shown as
     * well.
     */
    private static RemoteViews getUpdateNotificationCustomView() {
        RemoteViews view = new RemoteViews(AppGlobals.getPkgName(), R.layout.ongoing_notification_update);
        initView(view);
        view.setOnClickPendingIntent(R.id.uninstall_app_layout,
                OngoingNotificationManager.Companion.getUninstallIntent());
        view.setTextViewText(R.id.ongoing_notification_update_number,
                String.valueOf(LocalAppManager.getManager().getVisibleUpdateApps(true).size()));
        return view;
    }

    /**
     * With no remote configs the clean page opens. Otherwise the configured hot-area URL goes to
     * tryStartIntent, which does nothing if the URL yields no intent.
     */
    private void handleConfigAreaClick() {
        if (OngoingNotificationConfig.get().getConfigs() == null) {
            jumpCleanPage();
        } else {
            tryStartIntent(OngoingNotificationConfig.get().getHotareaClickUrl());
        }
    }

    /**
     * Opens search in a new task, clearing activities above an existing instance. The shown hot
     * word goes along as the hint only under the experiment. trackClickEvent comes after
     * startActivity inside the try, so a failed launch is logged but not tracked.
     */
    private void handleSearchIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, SearchActivityPhone.class);
            intent.putExtra("ref", ONGOING_NOTIFICATION_REF);
            intent.putExtra("extra_need_back_to_home", true);
            if (OngoingNotificationManager.Companion.isHitExperiment() && !nowHotWord.isEmpty()) {
                intent.putExtra("searchHint", nowHotWord);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            trackClickEvent("search");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the preferences screen. As with the other handlers, the click is tracked only when
     * startActivity does not throw.
     */
    private void handleSettingIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, MarketPreferenceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ref", ONGOING_NOTIFICATION_REF);
            intent.putExtra("extra_need_back_to_home", true);
            startActivity(intent);
            trackClickEvent("setting");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The suggested package is passed only while the uninstall layout is current. This keeps a
     * suggestion remembered from an earlier layout from reaching other clicks.
     */
    private void handleUninstallIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, LocalAppsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra("ref", ONGOING_NOTIFICATION_REF);
            if (currentStyle == OngoingNotificationStyle.UNINSTALL_STYLE && suggestUninstallApp != null) {
                intent.putExtra("uninstall_app", suggestUninstallApp.packageName);
            }
            intent.putExtra("extra_need_back_to_home", true);
            startActivity(intent);
            trackClickEvent("uninstall");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the update list. A failed start is logged and not tracked.
     */
    private void handleUpdateIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(this, UpdateListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ref", ONGOING_NOTIFICATION_REF);
            intent.putExtra("extra_need_back_to_home", true);
            startActivity(intent);
            trackClickEvent("update");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Common setup for the three button-row layouts: icon visibility by notification style, plus
     * the update, garbage and setting click targets. Each caller adds its own uninstall target
     * afterwards.
     */
    private static void initView(RemoteViews view) {
        view.setViewVisibility(R.id.ongoing_notification_icon,
                NotificationUtils.isClassicalNotificationStyle() ? View.VISIBLE : View.GONE);
        view.setOnClickPendingIntent(R.id.update_app_layout, OngoingNotificationManager.Companion.getUpdateIntent());
        view.setOnClickPendingIntent(R.id.garbage_layout, OngoingNotificationManager.Companion.getGarbageIntent());
        view.setOnClickPendingIntent(R.id.setting_layout, OngoingNotificationManager.Companion.getSettingIntent());
    }

    /**
     * Builds a market browse link to the clean page. The inner URL gets refs=mine and both icon
     * flags set to false, then it is percent-encoded together with the localized title, so its own
     * "&" and "=" do not split the outer query.
     */
    private void jumpCleanPage() {
        String url = Constants.MINE_PHONE_CLEAR_URL;
        url = UriUtils.appendParameter(url, "refs", "mine");

        Boolean isOneSide = false;
        url = UriUtils.appendParameter(url, "show_sicon", isOneSide);
        url = UriUtils.appendParameter(url, "show_dicon", isOneSide);

        String targetUrl = "mimarket://browse?url=" + Uri.encode(url)
                + "&title="
                + Uri.encode(AppGlobals.getContext().getString(R.string.mine_phone_clear));

        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(targetUrl));
        intent.putExtra("extra_need_back_to_home", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Example: with the manager's update size at 5, the update layout and 4 pending apps give
     * true; the search or original layout gives false whatever the count.
     */
    private boolean needRefreshStyle(int updateAppsCount) {
        return currentStyle == OngoingNotificationStyle.UPDATE_STYLE
                && updateAppsCount < OngoingNotificationManager.Companion.getUpdateSize();
    }

    /**
     * Outside the experiment this is true; inside it, it is true only when the update or search
     * style is current.
     */
    private boolean needUpdateAppCount() {
        return !OngoingNotificationManager.Companion.isHitExperiment() ||
                currentStyle == OngoingNotificationStyle.UPDATE_STYLE ||
                currentStyle == OngoingNotificationStyle.SEARCH_STYLE;
    }

    /**
     * Applies the same visibility rule as the layout builders to the shared view, then re-posts it
     * through the builder, which already holds this view as its content.
     */
    private static void refreshUpdateCount(int updateAppsCount) {
        normalView.setViewVisibility(R.id.ongoing_notification_update_number, updateAppsCount > 0
                ? View.VISIBLE : View.INVISIBLE);
        normalView.setTextViewText(R.id.ongoing_notification_update_number,
                String.valueOf(updateAppsCount));
        builder.show();
    }

    /**
     * After the user agreement, a job is scheduled only if the user has never operated the switch,
     * a switch config exists and auto-show is enabled. The job itself is set up on an async task.
     */
    private static void scheduleOngoingNotificationTimeTask() {
        UserAgreement.runWithUserAgreement(() -> {

            if (SettingsUtils.hasOperatedOngoingNotificationSwitch()) {
                Log.i(TAG, "scheduleOngoingNotificationTimeTask ->  has operated，return");
                return;
            }

            if (ClientConfig.get().ongoingNotificationSwitchConfig == null) {
                Log.i(TAG, "scheduleOngoingNotificationTimeTask -> ongoingNotificationSwitchConfig = null, return");
                return;
            }
            OngoingNotificationSwitchConfig switchConfig = ClientConfig.get().ongoingNotificationSwitchConfig;
            if (!switchConfig.getEnableAutoShowOngoingNotification()) {
                Log.i(TAG, "scheduleOngoingNotificationTimeTask ->  clientConfig enableAutoShowOngoingNotification = false ，return");
                return;
            }

            ThreadUtils.runInAsyncTask(() -> setJobSchedulerTask());
        });
    }

    /**
     * Schedules a persisted job for the scheduler component once the config's target time, in
     * milliseconds, has passed. Times of zero or less skip scheduling. Example log: 90,000,000 ms
     * gives min 1500, hour 25 and day 1, because the divisions are integer divisions.
     */
    private static void setJobSchedulerTask() {

        if (!checkSwitchConfigEffective()) {
            return;
        }
        OngoingNotificationSwitchConfig switchConfig = ClientConfig.get().ongoingNotificationSwitchConfig;
        if (switchConfig == null) {
            return;
        }
        long time = switchConfig.getTargetTime();

        Log.i(TAG, "setJobSchedulerTask  targetTime = " + time +
                " min: " + (time / (1000 * 60)) +
                " hour: " + (time / (1000 * 60 * 60)) +
                " day: " + (time / (1000 * 60 * 60 * 24)));

        if (time <= 0) {
            return;
        }
        ComponentName serviceComponent = new ComponentName(AppGlobals.getContext(), OngoingNotificationScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(640, serviceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // setMinimumLatency holds the job back at least this many milliseconds. setPersisted keeps
        // it scheduled across reboots.
        builder.setMinimumLatency(time);
        builder.setPersisted(true);
        OngoingNotificationScheduler.Companion.schedule(builder.build());

    }

    /**
     * Only records the style; it neither rebuilds nor re-posts the view. showNotification and
     * tryUpdateNotificationStyle overwrite it with the manager's style, while the click handlers
     * and analytics read it in between.
     */
    public static void setNotificationStyle(OngoingNotificationStyle style) {
        currentStyle = style;
    }

    /**
     * Called on the main thread after a button click. Under the experiment it switches to the
     * search layout unless that layout is already current, then re-posts and reports a receive
     * event. It builds the search layout directly, without the classical-style check in
     * getCustomView.
     */
    private void showSearchNotification() {
        if (OngoingNotificationManager.Companion.isHitExperiment()
                && currentStyle != OngoingNotificationStyle.SEARCH_STYLE) {
            currentStyle = OngoingNotificationStyle.SEARCH_STYLE;
            normalView = getSearchNotificationCustomView();
            builder.setContent(normalView, true);
            builder.setBigContent(normalView);
            builder.show();
            trackOneTrackReceiveEvent();
        }
    }

    /**
     * Reads the config off the main thread and starts the service only when the ongoing
     * notification is enabled in it.
     */
    public static void start() {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (ClientConfig.get().enableOngoingNotification) {
                    Log.i(TAG, "start ongoing notification");
                    AppGlobals.startService(serviceIntent);
                }
            }
        });
    }

    /**
     * Cancels the notification first, then stops the service, whose onDestroy leaves the
     * foreground state and removes the receiver and listeners.
     */
    public static void stop() {
        NotificationUtils.cancelNotification(OngoingNotificationService.ONGOING_NOTIFICATION_ID);
        AppGlobals.getContext().stopService(serviceIntent);
    }

    /**
     * Clears the stored from-data before sending the click event, then adds the experiment fields
     * through updateParams.
     */
    private void trackClickEvent(String clickArea) {
        FromDataManager.clearFromData();
        HashMap<String, Object> params = new HashMap<>();
        params.put("ref", "system_notification_bar");
        params.put("item_type", "push");
        params.put("item_name", "system_notification");
        params.put("click_area", clickArea);
        OneTrackAnalyticUtils.trackEvent("click", updateParams(params));
    }

    /**
     * Static so the static rebuild paths can report each re-post of the notification.
     */
    private static void trackOneTrackReceiveEvent() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ref", "system_notification_bar");
        params.put("item_type", "push");
        params.put("item_name", "system_notification_bar");
        OneTrackAnalyticUtils.trackEvent("receive",
                updateParams(params));
    }

    /**
     * Sends the legacy view event, with the default channel's enabled state, alongside the
     * OneTrack receive event. onCreate calls it once per creation.
     */
    private void trackReceiveEvent() {
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", ONGOING_NOTIFICATION_REF,
                AnalyticParams.commonParams().addExt("isNotificationEnable",
                        Boolean.valueOf(NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID))));
        trackOneTrackReceiveEvent();
        Log.i(TAG, "trackReceiveEvent");
    }

    /**
     * Checks in order: a notification already showing means nothing to do; a user setting to show
     * starts the service; a user who has operated the switch, a missing config or disabled
     * auto-show ends the check; a config asking to show stores show=true and starts the service.
     * The final "not handle" log is written on that last path too, including after a start.
     */
    public static void tryStart() {
        UserAgreement.runWithUserAgreement(() -> {

            if (NotificationUtils.isNotificationExisting(ONGOING_NOTIFICATION_ID)) {
                Log.i(TAG, "tryStart ->  exist，return");
                return;
            }
            if (SettingsUtils.shouldShowOngoingNotification()) {
                start();
                Log.i(TAG, "tryStart ->  should show，start");
                return;
            }

            if (SettingsUtils.hasOperatedOngoingNotificationSwitch() || ClientConfig.get().ongoingNotificationSwitchConfig == null ||
                    !ClientConfig.get().ongoingNotificationSwitchConfig.getEnableAutoShowOngoingNotification()) {
                Log.i(TAG, "tryStart ->  has operated = " + SettingsUtils.hasOperatedOngoingNotificationSwitch() + "switchConfig = null, or enableAutoShowOngoingNotification = false ，return");
                return;
            }

            if (ClientConfig.get().ongoingNotificationSwitchConfig.needShowOngoingNotification()) {
                SettingsUtils.updateShowOngoingNotification(true);
                start();
                Log.i(TAG, "tryStart -> switchConfig need show，start");
            }

            Log.i(TAG, "tryStart -> not handle");
        });
    }

    /**
     * A URL that parses to no intent is ignored. Otherwise the intent is resolved through PkgUtils
     * before launch, and any exception is logged.
     */
    private void tryStartIntent(String url) {
        try {
            Intent intent = MarketUtils.parseUrlIntoIntent(url);
            if (intent == null) {
                return;
            }
            intent.putExtra("ref", ONGOING_NOTIFICATION_REF);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(PkgUtils.getResolveActivityIntent(intent));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * If the user has operated the switch, their choice wins: the service is stopped only when
     * they turned the notification off, and the setting is left as it is. Otherwise the remote
     * config rules: with auto-show on and the config asking to show, nothing changes; every other
     * case stops the service and stores show=false. Example: no user operation and no config leads
     * to stop and show=false.
     */
    private static void tryStop() {

        UserAgreement.runWithUserAgreement(() -> {

            if (SettingsUtils.hasOperatedOngoingNotificationSwitch()) {
                if (!SettingsUtils.shouldShowOngoingNotification()) {
                    stop();
                    Log.i(TAG, "tryStop -> hasOperated, shouldShowNotification -> false, stop");
                }
                Log.i(TAG, "tryStop -> hasOperated, return");
                return;
            }


            if (ClientConfig.get().ongoingNotificationSwitchConfig != null &&
                    ClientConfig.get().ongoingNotificationSwitchConfig.getEnableAutoShowOngoingNotification()) {

                if (ClientConfig.get().ongoingNotificationSwitchConfig.needShowOngoingNotification()) {
                    Log.i(TAG, "tryStop -> switchConfig needShown，return");
                    return;
                }

                stop();
                SettingsUtils.setShowOngoingNotification(false);
                Log.i(TAG, "tryStop -> stop");
                return;
            }

            stop();
            SettingsUtils.setShowOngoingNotification(false);
            Log.i(TAG, "tryStop -> switchConfig = null，or clientConfig enableAutoShowOngoingNotification = false ，stop");
        });
    }

    /**
     * Runs the stop check, then the scheduling, then the start check. A show=false stored by
     * tryStop is what a following tryStart reads through shouldShowOngoingNotification.
     */
    public static void tryStopAndStartService(){
        tryStop();
        scheduleOngoingNotificationTimeTask();
        tryStart();
    }

    /**
     * Acts only while the notification is showing and the experiment is hit. On an async task it
     * takes the style from the manager, rebuilds the view, re-posts it and reports a receive
     * event.
     */
    public static void tryUpdateNotificationStyle() {
        if (NotificationUtils.isNotificationExisting(ONGOING_NOTIFICATION_ID) &&
                OngoingNotificationManager.Companion.isHitExperiment()) {
            ThreadUtils.runInAsyncTask(() -> {
                currentStyle = OngoingNotificationManager.Companion.getInstance().getCurNotificationStyle();
                normalView = getCustomView(currentStyle);
                builder.setContent(normalView, true);
                builder.setBigContent(normalView);
                builder.show();
                trackOneTrackReceiveEvent();
            });
        }
    }

    /**
     * Changes the given map and returns that same map. The extra fields are added only under the
     * experiment and with a style set; package_name is an empty string when no uninstall app has
     * been remembered.
     */
    private static HashMap<String, Object> updateParams(HashMap<String, Object> params) {
        if (OngoingNotificationManager.Companion.isHitExperiment() && currentStyle != null) {
            params.put("show_type", currentStyle.getTag());
            params.put("garbage_size", SizeUnit.getUnitSize(SizeUnit.getGarbageSize(), 1048576L));

            params.put("update_app_num", LocalAppManager.getManager().getVisibleUpdateApps(true).size());
            params.put("available_space", SizeUnit.getFreeSizePercent());

            params.put("query", nowHotWord);

            if (suggestUninstallApp != null) {
                params.put("package_name", suggestUninstallApp.packageName);
            } else {
                params.put("package_name", "");
            }
        }
        return params;
    }

    /**
     * The manager's data is initialised before the listeners are added and before the asynchronous
     * showNotification builds a layout from it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.click");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.search");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.update");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.garbage");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.setting");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.uninstall");
        filter.addAction("com.xiaomi.appuniverse.ongoingNotification.close");
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        OngoingNotificationManager.Companion.getInstance().initData();
        LocalAppController.getInstance().addUpdateListener(updateAppsChangeListener);
        // The install/remove listener is added only under the experiment, and onDestroy checks the
        // same condition before removing it.
        if (OngoingNotificationManager.Companion.isHitExperiment()) {
            LocalAppController.getInstance().addInstallRemoveListener(installRemoveListener);
        }
        ThreadUtils.runInAsyncTask(() -> {
            showNotification();
            trackReceiveEvent();
        });
    }

    /**
     * The foreground state is dropped first, then the receiver and the listeners that onCreate
     * added are removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ServiceUtils.stopForeground(this);
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        LocalAppController.getInstance().removeUpdateListener(updateAppsChangeListener);
        if (OngoingNotificationManager.Companion.isHitExperiment()) {
            LocalAppController.getInstance().removeAppInstallRemoveListener(installRemoveListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which runs onCreate
     * again and re-posts the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * Starts each time from a fresh builder. The click PendingIntent uses the current time as its
     * request code and is immutable. startForeground posts the notification, and show() runs only
     * when the notification is still not found afterwards.
     */
    public void showNotification() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                new Intent("com.xiaomi.appuniverse.ongoingNotification.click"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder = NotificationUtils.newBuilder();
        builder.setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setChannelId(NotificationUtils.DEFAULT_CHANNEL_ID)
                .setPriority(2)
                .setNotificationId(ONGOING_NOTIFICATION_ID)
                .setAutoCancel(false)
                .setUseSound(false)
                .setChannelImportance(2)
                .setPendingIntent(pendingIntent);
        currentStyle = OngoingNotificationManager.Companion.getInstance().getCurNotificationStyle();
        normalView = getCustomView(currentStyle);
        builder.setContent(normalView, true);
        builder.setBigContent(normalView);
        startForeground(ONGOING_NOTIFICATION_ID, builder.getNotification());
        if (!NotificationUtils.isNotificationExisting(ONGOING_NOTIFICATION_ID)) {
            builder.show();
        }
    }

    /**
     * Each action is handled on the main thread and first logged as a legacy click event carrying
     * its action name. Except for search and close, a button click also switches the notification
     * back to the search layout through showSearchNotification.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            ThreadUtils.runOnMainThread(() -> {
                AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", ONGOING_NOTIFICATION_REF,
                        AnalyticParams.commonParams()
                                .addExt("type", intent.getAction()));
                switch (intent.getAction()) {
                    case "com.xiaomi.appuniverse.ongoingNotification.click":
                        tryStartIntent(OngoingNotificationConfig.get().getNotificationClickUrl());
                        trackClickEvent("jump_home");
                        break;
                    case "com.xiaomi.appuniverse.ongoingNotification.search":
                        handleSearchIntent();
                        Client.collapseStatusBar(OngoingNotificationService.this);
                        break;
                    case "com.xiaomi.appuniverse.ongoingNotification.update":
                        handleUpdateIntent();
                        Client.collapseStatusBar(OngoingNotificationService.this);
                        showSearchNotification();
                        break;
                    case "com.xiaomi.appuniverse.ongoingNotification.garbage":
                        if (!OngoingNotificationManager.Companion.isHitExperiment()) {
                            handleConfigAreaClick();
                        } else {
                            jumpCleanPage();
                        }
                        trackClickEvent("clean");
                        Client.collapseStatusBar(OngoingNotificationService.this);
                        showSearchNotification();
                        break;
                    case "com.xiaomi.appuniverse.ongoingNotification.uninstall":
                        handleUninstallIntent();
                        Client.collapseStatusBar(OngoingNotificationService.this);
                        showSearchNotification();
                        break;
                    case "com.xiaomi.appuniverse.ongoingNotification.setting":
                        handleSettingIntent();
                        Client.collapseStatusBar(OngoingNotificationService.this);
                        showSearchNotification();
                        break;
                    // Closing stops the service and stores both show=false and the operated flag.
                    // tryStart and tryStop then honour the user's choice instead of the remote
                    // config.
                    case "com.xiaomi.appuniverse.ongoingNotification.close":
                        stop();
                        SettingsUtils.setShowOngoingNotification(false);
                        SettingsUtils.setHasOperatedOngoingNotificationSwitch();
                        trackClickEvent("close");
                        break;
                }
            });
        }
    }
}
