/*
 * Builds, posts, queries and cancels the app's status bar notifications, along with the
 * RemoteViews layouts that some of them use. Callers get a Builder from newBuilder(), chain
 * setters, then call show() or getNotification(). On Android O and later, getNotification() first
 * makes sure the chosen channel exists through createChannelIfNeeded, which caches channels in
 * sChannels. A PendingIntent request code of -1 is replaced by the next value of the shared
 * counter sPendingIntentIndex, so separately built intents do not overwrite one another. The
 * status bar style read from system settings is cached in sClassicalNotificationStyle, kept
 * current by a content observer, and decides whether Builder.setContent applies custom views.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.ui.DownloadListActivity;
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lib.build.BuildFlags;

public class NotificationUtils {
    /**
     * Passing this as a request code to the Builder's intent methods or to addShowButtonAction
     * makes them draw the next value from sPendingIntentIndex instead.
     */
    public static final int AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE = -1;

    /**
     * Three states of sClassicalNotificationStyle: 0 is the classical style, -2 means the setting
     * has not been read yet, and -1 means the setting was missing when read.
     */
    private static final int CLASSICAL_STYLE_VALUE = 0;
    private static final int DEFAULT_VALUE = -2;
    private static final int EXCEPTION_VALUE = -1;
    /**
     * The id used when only a tag is given, and the id every Builder posts with unless
     * setNotificationId changes it.
     */
    private static final int ID_DEFAULT = 0;
    public static final int ID_ONGOING_NOTIFICATION = 200;
    /**
     * These values equal NotificationManager's IMPORTANCE_MIN, LOW, DEFAULT and HIGH constants, so
     * they can be passed straight to NotificationChannel.
     */
    public static final int IMPORTANCE_DEFAULT = 3;
    public static final int IMPORTANCE_HIGH = 4;
    public static final int IMPORTANCE_LOW = 2;
    public static final int IMPORTANCE_MIN = 1;
    public static final String TAG_ACTIVE_CONTINUE_DOWNLOAD = "active_continue_download";
    public static final String TAG_AUTO_DOWNLOAD_FAIL = "auto_download_fail";
    public static final String TAG_AUTO_DOWNLOAD_SUCCESS = "auto_download_success";
    public static final String TAG_AUTO_PUSH_UNINSTALL = "auto_push_uninstall";
    public static final String TAG_AUTO_UPDATE_FAIL = "auto_update_fail";
    public static final String TAG_AUTO_UPDATE_SUCCESS = "auto_update_success";
    public static final String TAG_DOWNLOAD_FAIL = "download_fail";
    public static final String TAG_PENDING_UPDATE = "pending_update";
    public static final String TAG_PUSH_DOWNLOAD_ACTIVE = "push_download_active";
    public static final String TAG_PUSH_UPDATE_ACTIVE = "push_update_active";
    public static final String TAG_SUBSCRIBE_ADD_CLOUD_ICON = "subscribe_add_cloud_icon";
    /**
     * Channel ids are derived from the package name when the class loads. DEFAULT_CHANNEL_ID is
     * the Builder's default channel, SERVICES_CHANNEL_ID is the silent channel, and
     * SERVICES_CHANNEL_ID_HIDE backs the default foreground service notification.
     */
    public static final String DEFAULT_CHANNEL_ID = AppGlobals.getPkgName();
    public static final String SERVICES_CHANNEL_ID = AppGlobals.getPkgName() + "_lowPriority";
    public static final String SERVICES_CHANNEL_ID_HIDE = AppGlobals.getPkgName() + "_hide";
    public static final String NOTIFICATION_GROUP_KEY_FOR_HIDE = AppGlobals.getPkgName() + "group_hide";
    /**
     * gotoPushNotificationSetting points at this channel id, under
     * PUSH_SERVICE_FRAMEWORK_PACKAGE_NAME, only when the app's own PUSH_DEFAULT_CHANNEL_ID does
     * not exist.
     */
    public static final String PUSH_DEFAULT_CHANNEL_ID_OLD = "mipush_com.xiaomi.market_default";
    public static final String PUSH_SERVICE_FRAMEWORK_PACKAGE_NAME = "com.xiaomi.xmsf";

    public static final String PUSH_DEFAULT_CHANNEL_ID = "mipush|com.xiaomi.appuniverse|default";
    private static final String STATUS_BAR_NOTIFICATION_STYLE = "status_bar_notification_style";
    private static final String TAG = "NotificationUtils";
    /**
     * Seeded with the low 32 bits of the current time, so the value can start negative.
     * getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE rather than failing.
     */
    private static AtomicInteger sPendingIntentIndex = new AtomicInteger((int) System.currentTimeMillis());
    /**
     * Keyed by channel id. A channel enters the cache only after it has been found or created
     * successfully, so later lookups for that id skip the NotificationManager call.
     */
    private static ConcurrentHashMap<String, NotificationChannel> sChannels = new ConcurrentHashMap<>();
    /**
     * Starts at DEFAULT_VALUE. The first isClassicalNotificationStyle() call replaces it with the
     * setting value or EXCEPTION_VALUE.
     */
    private static int sClassicalNotificationStyle = DEFAULT_VALUE;

    public static void cancelNotification(String tag) {
        // Uses ID_DEFAULT, so it only removes a notification that was posted with this tag and id
        // 0.
        cancelNotification(tag, ID_DEFAULT);
    }

    /**
     * Creates the channel in advance
     *
     * @return true if the channel exists or was created
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static boolean createChannelIfNeeded(String channelId, String channelName, int importance) {
        // Channels do not exist before O. Returning false here is harmless because getNotification
        // only calls this method on O and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        if (sChannels.get(channelId) != null) {
            return true;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) AppGlobals.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reuses a channel the system already has, so a channel whose settings the user
            // changed is not recreated with the given name and importance.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, importance);
                notificationManager.createNotificationChannel(channel);
            }
            // These silent settings are applied to the channel object that goes into the cache.
            if (SERVICES_CHANNEL_ID.equals(channelId)) {
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
            }
            // putIfAbsent keeps the first cached object when two threads race to register the same
            // id.
            sChannels.putIfAbsent(channelId, channel);
            return true;
        } catch (Exception e) {
            // Any failure leads getNotification to return null, so show() posts nothing.
            ExceptionUtils.throwExceptionIfDebug(e);
            return false;
        }
    }

    public static String delHtmlTags(String text) {
        // Null or empty input gives "" rather than null.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Script and style blocks are removed together with their content before other tags are
        // stripped, so their text never leaks into the result. For example,
        // "<script>x</script><b>Go</b> now " becomes "Go now". Entities such as &amp; are left as
        // they are.
        return text.replaceAll("<script[^>]*?>[\\s\\S]*?<\\/script>", "").replaceAll("<style[^>]*?>[\\s\\S]*?<\\/style>", "").replaceAll("<[^>]+>", "").trim();
    }

    public static List<StatusBarNotification> getActiveNotifications() {
        // Always returns a new mutable list, never null. Below M, or when the query throws, the
        // list is empty.
        List notifications = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                NotificationManager notificationManager = (NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.getActiveNotifications();
                notifications.addAll(Arrays.asList(notificationManager.getActiveNotifications()));
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return notifications;
    }

    public static RemoteViews getActiveRemoteView(String title, String body, String buttonText, Intent intent) {
        // Uses an activity PendingIntent and no overlay bitmap.
        return getActiveRemoteView(title, body, buttonText, intent, false, null);
    }

    public static Notification getDefaultForegroundServiceNotification() {
        // Sits on the hidden channel at minimum importance with no default sound. On S and later,
        // getNotification also puts it in NOTIFICATION_GROUP_KEY_FOR_HIDE.
        return newBuilder().setTitle(com.xiaomi.appuniverse.R.string.notification_title_foreground_service_default).setUseSound(false).setPriority(Notification.PRIORITY_MIN).setChannelId(SERVICES_CHANNEL_ID_HIDE).setChannelName(AppGlobals.getSysLocaleContext().getString(com.xiaomi.appuniverse.R.string.notification_channel_name_others_hide)).setChannelImportance(IMPORTANCE_MIN).getNotification();
    }

    public static Notification getInstallForegroundServiceNotification(String appName, int count) {
        // The multiple-app string is used when count is above 1 or the name is empty. For count 3
        // it is filled with "3"; for count 1 and an empty name it gets "1". A named app with count
        // 0 or 1 gets the single-app string.
        String title = (count > 1 || TextUtils.isEmpty(appName)) ? AppGlobals.getContext().getString(com.xiaomi.appuniverse.R.string.notification_installing_multiple, String.valueOf(count)) : AppGlobals.getContext().getString(com.xiaomi.appuniverse.R.string.notification_installing_single, appName);
        return newBuilder().setTitle(title).setUseSound(false).setPriority(Notification.PRIORITY_MIN).setChannelId(SERVICES_CHANNEL_ID).setChannelName(AppGlobals.getSysLocaleContext().getString(com.xiaomi.appuniverse.R.string.notification_channel_name_others)).setChannelImportance(IMPORTANCE_MIN).setIntent(DownloadListActivity.getDownloadListIntent("ForegroundService")).getNotification();
    }

    /**
     * The identity hash gives each live object its own id for as long as no two objects share a
     * hash.
     */
    public static int getInstanceSpecifiedNotificationId(Object instance) {
        int identityHashCode = System.identityHashCode(instance);
        // Zero is mapped to -1, so the result is never ID_DEFAULT.
        return identityHashCode == 0 ? EXCEPTION_VALUE : identityHashCode;
    }

    public static int getNextAutoPendingIntentId() {
        // This is the same counter the Builder uses for -1 request codes, so ids handed out here
        // are not reissued there until the counter wraps.
        return sPendingIntentIndex.getAndIncrement();
    }

    /**
     * The button is shown only when showButton is true and buttonText is not empty, and it is
     * clickable only when intent is non-null. list must not be null. Icons that fail to load are
     * skipped.
     */
    public static RemoteViews getNotificationCustomView(String title, String body, String buttonText, List<LocalAppInfo> list, Intent intent, boolean showButton) {
        RemoteViews remoteViews;
        // Two flags pick one of four layouts: the new update button type or the old one, each in a
        // version-12 or older variant.
        boolean isAboveMiui12Version = Client.isAboveMiui12Version();
        if (UpdateAppsSortHelp.showNewUpdateButtonType()) {
            remoteViews = new RemoteViews(AppGlobals.getPkgName(), isAboveMiui12Version ?
                    com.xiaomi.appuniverse.R.layout.check_update_push_layout_miui12_new : com.xiaomi.appuniverse.R.layout.check_update_push_layout_new);
        } else {
            remoteViews = new RemoteViews(AppGlobals.getPkgName(), isAboveMiui12Version ?
                    com.xiaomi.appuniverse.R.layout.check_update_push_layout_miui12 : com.xiaomi.appuniverse.R.layout.check_update_push_layout);
        }
        // The app's own icon is shown as is when no single app icon is overlaid on it.
        Bitmap appIcon = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(AppGlobals.getPkgName()));
        remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon, appIcon);
        remoteViews.setTextViewText(com.youth.banner.R.id.title, TextUtils.getHtmlStyleText(title));
        remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.body, TextUtils.getHtmlStyleText(body));
        int buttonId = com.xiaomi.appuniverse.R.id.button;
        if (!showButton || TextUtils.isEmpty(buttonText)) {
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.button, View.GONE);
        } else {
            remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.button, delHtmlTags(buttonText));
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.button, View.VISIBLE);
            if (intent != null) {
                // The fixed request code 2 with FLAG_UPDATE_CURRENT means a later call with an
                // intent equal under Intent.filterEquals updates the extras of the PendingIntent
                // already held by an earlier view.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppGlobals.getContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // With the new button type, the click target is the button's container
                // rl_update_button rather than the button itself.
                remoteViews.setOnClickPendingIntent(UpdateAppsSortHelp.showNewUpdateButtonType() ? com.xiaomi.appuniverse.R.id.rl_update_button : buttonId, pendingIntent);
            }
        }
        List<Bitmap> icons = new ArrayList();
        // Each app icon is loaded by package name. A null bitmap is dropped, so icons can hold
        // fewer entries than list.
        for (LocalAppInfo localAppInfo : list) {
            Bitmap icon = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(localAppInfo.packageName));
            if (icon != null) {
                icons.add(icon);
            }
        }
        // Exactly one loaded icon is drawn over the app icon and the body text stays visible. Zero
        // or several icons take the other branch, which hides the body and shows the icons in a
        // horizontal strip.
        if (icons.size() == 1) {
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_list, View.GONE);
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.body, View.VISIBLE);
            if (isAboveMiui12Version) {
                // The mixing factors and offsets differ between the version-12 layout and the
                // older one. The first mix uses DST_OUT and the second draws the result with
                // SRC_OVER.
                Bitmap mixedBitmap = ImageUtils.mixBitmap(ImageUtils.mixBitmap(icons.get(0), appIcon, 0.59f, 15, 9, PorterDuff.Mode.DST_OUT), appIcon, 0.53f, 0, 0, PorterDuff.Mode.SRC_OVER);
                remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon, View.GONE);
                remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_miui12, View.VISIBLE);
                remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon_miui12, mixedBitmap);
            } else {
                Bitmap mixedBitmap = ImageUtils.mixBitmap(ImageUtils.mixBitmap(icons.get(0), appIcon, 0.44f, 4, 4, PorterDuff.Mode.DST_OUT), appIcon, 0.38f, 0, 0, PorterDuff.Mode.SRC_OVER);
                remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon, mixedBitmap);
            }
        } else {
            // An empty list, or one in which no icon loaded, also lands here, and spliceHorizontal
            // is then given an empty list.
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_list, View.VISIBLE);
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.body, View.GONE);
            remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon_list, ImageUtils.spliceHorizontal(icons, 8, 60));
        }
        return remoteViews;
    }

    public static void gotoPushNotificationSetting(Context context) {
        try {
            // On O and later this opens the channel settings page. Which extras are sent depends
            // on whether the app's own push channel exists and on the platform level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent();
                intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                if (isChannelExist(PUSH_DEFAULT_CHANNEL_ID)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // This compares Client.getSdkVersion(), not Build.VERSION.SDK_INT. On S
                        // and later it names the settings fragment and the SubSettings activity
                        // explicitly, and passes the package, channel and uid both as plain extras
                        // and in the fragment argument bundle.
                        if (Client.getSdkVersion() >= Build.VERSION_CODES.S) {
                            intent.putExtra("android.provider.extra.APP_PACKAGE", AppGlobals.getPkgName());
                            intent.putExtra("android.provider.extra.CHANNEL_ID", PUSH_DEFAULT_CHANNEL_ID);
                            Bundle bundle = new Bundle();
                            bundle.putString("android.provider.extra.APP_PACKAGE", AppGlobals.getPkgName());
                            bundle.putString("android.provider.extra.CHANNEL_ID", PUSH_DEFAULT_CHANNEL_ID);
                            // getApplicationInfo can throw NameNotFoundException. The catch below
                            // then falls back to the generic settings screen.
                            bundle.putInt("uid", AppGlobals.getPackageManager().getApplicationInfo(AppGlobals.getPkgName(), PackageManager.GET_META_DATA).uid);
                            intent.putExtra(":settings:show_fragment_args", bundle);
                            intent.putExtra(":android:show_fragment", "com.android.settings.notification.ChannelNotificationSettings");
                            intent.setClassName("com.android.settings", "com.android.settings.SubSettings");
                        } else {
                            // On R, below S, only the fragment argument bundle is filled, with the
                            // package under both "packageName" and the standard extra key.
                            Bundle bundle = new Bundle();
                            bundle.putString("packageName", AppGlobals.getPkgName());
                            bundle.putInt("uid", AppGlobals.getPackageManager().getApplicationInfo(AppGlobals.getPkgName(), PackageManager.GET_META_DATA).uid);
                            bundle.putString("android.provider.extra.APP_PACKAGE", AppGlobals.getPkgName());
                            bundle.putString("android.provider.extra.CHANNEL_ID", PUSH_DEFAULT_CHANNEL_ID);
                            intent.putExtra(":settings:show_fragment_args", bundle);
                        }
                    } else {
                        // O through Q take the standard APP_PACKAGE and CHANNEL_ID extras.
                        intent.putExtra("android.provider.extra.APP_PACKAGE", AppGlobals.getPkgName());
                        intent.putExtra("android.provider.extra.CHANNEL_ID", PUSH_DEFAULT_CHANNEL_ID);
                    }
                } else {
                    // Without the app's own channel, the page for the older push channel is opened
                    // under the push framework package.
                    intent.putExtra("android.provider.extra.APP_PACKAGE", PUSH_SERVICE_FRAMEWORK_PACKAGE_NAME);
                    intent.putExtra("android.provider.extra.CHANNEL_ID", PUSH_DEFAULT_CHANNEL_ID_OLD);
                }
                context.startActivity(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop up to just below O there are no channels, so the page comes from
                // jumpSystemSwitchPage. Below Lollipop nothing is opened.
                SystemSwitchPageKt.jumpSystemSwitchPage(context);
            }
        } catch (Exception e) {
            // Any failure in building or starting the intent, including a missing settings
            // activity, opens the generic settings screen.
            gotoSettings(context);
        }
    }

    public static void gotoSettings(Context context) {
        // Not guarded, so an exception from startActivity reaches the caller, including when it is
        // called from the catch block above.
        context.startActivity(new Intent("android.settings.SETTINGS"));
    }

    @TargetApi(26)
    public static boolean isChannelExist(String channelId) {
        // Below API 26, getNotificationChannel does not exist. gotoPushNotificationSetting calls
        // this only inside its O branch.
        return ((NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channelId) != null;
    }

    public static boolean isClassicalNotificationStyle() {
        // The first call reads the setting and registers an observer on the main looper, so later
        // changes to the setting refresh the cache without another read here.
        if (sClassicalNotificationStyle == DEFAULT_VALUE) {
            setNotificationStyle(MarketApp.getInstance());
            MarketApp.getInstance().getContentResolver().registerContentObserver(Settings.System.getUriFor(STATUS_BAR_NOTIFICATION_STYLE), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    NotificationUtils.setNotificationStyle(MarketApp.getInstance());
                }
            });
        }
        boolean isClassical = false;
        // Worked values: 0 returns true. -1 (setting missing) returns true only when neither
        // BuildFlags.IS_SPECIAL_BUILD nor the international build flag is set. Any other stored
        // value, for example 1, returns false.
        if (sClassicalNotificationStyle == EXCEPTION_VALUE) {
            if (!BuildFlags.IS_SPECIAL_BUILD && !miui.os.Build.IS_INTERNATIONAL_BUILD) {
                isClassical = true;
            }
        } else if (sClassicalNotificationStyle == CLASSICAL_STYLE_VALUE) {
            isClassical = true;
        }
        return isClassical;
    }

    public static boolean isNotificationEnabled(String channelId) {
        // With no channel id, or before O, only the app-wide switch is checked.
        if (TextUtils.isEmpty(channelId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return NotificationManagerCompat.from(AppGlobals.getContext()).areNotificationsEnabled();
        }
        NotificationManager notificationManager = (NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        // On O and later an unknown channel id counts as disabled. An existing channel also needs
        // the app-wide switch on and an importance other than NONE.
        return notificationChannel != null && notificationManager.areNotificationsEnabled() && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static boolean isNotificationExisting(int id) {
        // Matches on id alone, so a notification with any tag, or none, counts.
        for (StatusBarNotification notification : getActiveNotifications()) {
            if (id == notification.getId()) {
                return true;
            }
        }
        return false;
    }

    public static Builder newBuilder() {
        // Each call returns a fresh Builder whose constructor already sets defaults and a content
        // intent.
        return new Builder();
    }

    /**
     * requestCode is the request code of the button broadcast. appInfo must be non-null. The
     * button text is not stripped of HTML here, unlike the other views.
     */
    public static RemoteViews setNotificationContent(String body, String buttonText, AppInfo appInfo, Intent intent, int requestCode) {
        // Always uses the install-completed layout and overlays the app's icon, with no
        // version-specific variant.
        RemoteViews remoteViews = new RemoteViews(AppGlobals.getPkgName(), com.xiaomi.appuniverse.R.layout.layout_install_completed_push);
        Bitmap icon = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(AppGlobals.getPkgName()));
        // The installed app's icon is mixed with this app's icon in two passes, first DST_OUT and
        // then SRC_OVER, using factors of its own.
        icon = ImageUtils.mixBitmap(ImageUtils.mixBitmap(ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(appInfo.packageName)), icon, 0.42f, 6, 6, PorterDuff.Mode.DST_OUT), icon, 0.36f, 0, 0, PorterDuff.Mode.SRC_OVER);
        remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon, View.GONE);
        remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_miui, View.VISIBLE);
        remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon_miui, icon);
        remoteViews.setTextViewText(com.youth.banner.R.id.title, TextUtils.getHtmlStyleText(appInfo.displayName));
        remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.body, TextUtils.getHtmlStyleText(body));
        remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.button, buttonText);
        if (intent != null) {
            // The button sends a broadcast with the caller's request code, so distinct codes keep
            // several such notifications from sharing one PendingIntent.
            PendingIntent broadcast = PendingIntent.getBroadcast(AppGlobals.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(com.xiaomi.appuniverse.R.id.button, broadcast);
        }
        return remoteViews;
    }

    private static void setNotificationStyle(Context context) {
        try {
            // Stores whatever integer the setting holds. Only 0 is treated as classical by
            // isClassicalNotificationStyle.
            sClassicalNotificationStyle = Settings.System.getInt(context.getContentResolver(), STATUS_BAR_NOTIFICATION_STYLE);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting is stored as EXCEPTION_VALUE, not left at DEFAULT_VALUE, so the
            // observer is registered only once.
            sClassicalNotificationStyle = EXCEPTION_VALUE;
            e.printStackTrace();
        }
    }

    /**
     * Failures from the manager are reported through ExceptionUtils instead of propagating to the
     * caller.
     */
    public static void cancelNotification(String tag, int id) {
        try {
            ((NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, id);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    /**
     * isBroadcast picks a broadcast over an activity for the button. Title and body are set as
     * given, without HTML conversion. A null bitmap leaves the plain app icon.
     */
    public static RemoteViews getActiveRemoteView(String title, String body, String buttonText, Intent intent, boolean isBroadcast, Bitmap bitmap) {
        boolean isAboveMiui12Version = Client.isAboveMiui12Version();
        // Unlike getNotificationCustomView, there is no new-button-type layout here, and the icon
        // strip is always hidden in favour of the body.
        RemoteViews remoteViews = new RemoteViews(AppGlobals.getPkgName(), isAboveMiui12Version ? com.xiaomi.appuniverse.R.layout.check_update_push_layout_miui12 : com.xiaomi.appuniverse.R.layout.check_update_push_layout);
        remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_list, View.GONE);
        remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.body, View.VISIBLE);
        remoteViews.setTextViewText(com.youth.banner.R.id.title, title);
        remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.body, body);
        if (TextUtils.isEmpty(buttonText)) {
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.button, View.GONE);
        } else {
            remoteViews.setTextViewText(com.xiaomi.appuniverse.R.id.button, delHtmlTags(buttonText));
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.button, View.VISIBLE);
            if (intent != null) {
                PendingIntent broadcast;
                if (isBroadcast) {
                    // Both branches use the fixed request code 2, so an intent equal under
                    // filterEquals updates the extras of an earlier view's PendingIntent.
                    broadcast = PendingIntent.getBroadcast(AppGlobals.getContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    broadcast = PendingIntent.getActivity(AppGlobals.getContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                remoteViews.setOnClickPendingIntent(com.xiaomi.appuniverse.R.id.button, broadcast);
            }
        }
        Bitmap icon = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(AppGlobals.getPkgName()));
        if (bitmap != null) {
            // The caller's bitmap is overlaid on the app icon with the same version-specific
            // factors that getNotificationCustomView uses for a single icon.
            icon = isAboveMiui12Version ? ImageUtils.mixBitmap(ImageUtils.mixBitmap(bitmap, icon, 0.59f, 15, 9, PorterDuff.Mode.DST_OUT), icon, 0.53f, 0, 0, PorterDuff.Mode.SRC_OVER) : ImageUtils.mixBitmap(ImageUtils.mixBitmap(bitmap, icon, 0.44f, 4, 4, PorterDuff.Mode.DST_OUT), icon, 0.38f, 0, 0, PorterDuff.Mode.SRC_OVER);
        }
        if (isAboveMiui12Version) {
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon, View.GONE);
            remoteViews.setViewVisibility(com.xiaomi.appuniverse.R.id.icon_miui12, View.VISIBLE);
            remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon_miui12, icon);
        } else {
            remoteViews.setImageViewBitmap(com.xiaomi.appuniverse.R.id.icon, icon);
        }
        return remoteViews;
    }

    public static boolean isNotificationExisting(String tag) {
        // Only notifications posted with both this tag and ID_DEFAULT match.
        return isNotificationExisting(tag, ID_DEFAULT);
    }

    public static boolean isNotificationExisting(String tag, int id) {
        for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
            if (TextUtils.equals(tag, statusBarNotification.getTag()) && id == statusBarNotification.getId()) {
                return true;
            }
        }
        return false;
    }

    public static void cancelNotification(int id) {
        try {
            ((NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }

    /**
     * Collects notification settings, wraps a platform Notification.Builder and records any
     * invalid argument in a sticky flag. getNotification() then applies the priority rules,
     * creates the channel, builds the notification and sets extra fields through reflection, while
     * show() posts the result under mTag and mId.
     */
    public static class Builder {
        /**
         * The channel fields are used only by getNotification on O and later, to create the
         * channel if it does not exist yet.
         */
        private int mChannelImportance;
        private String mChannelId;
        private String mChannelName;
        /**
         * Passed to setMessageCount on the reflected extra notification object, unless it is 1 or
         * negative.
         */
        private int mDesktopCount;
        private boolean mIsFloat;
        private boolean mIsOnKeyguard;
        private Notification.Builder mBuilder;
        private int mId;
        private String messageClassName;
        private int mPriority;
        private String mTag;
        private boolean isAutoCancel;
        /**
         * Once true it is never reset, so getNotification returns null for the rest of this
         * builder's life.
         */
        private boolean isInvalid;

        public Builder() {
            this.mIsFloat = false;
            this.mIsOnKeyguard = false;
            this.mTag = null;
            this.mId = ID_DEFAULT;
            this.messageClassName = MarketTabActivity.class.getCanonicalName();
            // 1 when update notices are off or the config's desktopUpdateCount is false, which
            // setDesktopCount skips. Otherwise it is 0, which is passed through as a count of
            // zero.
            this.mDesktopCount = !SettingsUtils.shouldNotifyUpdate() || !ClientConfig.get().desktopUpdateCount ? 1 : 0;
            this.isInvalid = false;
            this.mChannelId = NotificationUtils.DEFAULT_CHANNEL_ID;
            this.mChannelName = AppGlobals.getSysLocaleContext().getString(com.xiaomi.appuniverse.R.string.notification_channel_name_default);
            this.mChannelImportance = IMPORTANCE_HIGH;
            this.mPriority = Notification.PRIORITY_DEFAULT;
            this.isAutoCancel = true;
            // setOnlyAlertOnce means reposting under the same tag and id does not sound or vibrate
            // again.
            this.mBuilder = new Notification.Builder(AppGlobals.getContext());
            this.mBuilder.setOnlyAlertOnce(true);
            // Every builder starts with a content intent to MarketTabActivity, using a fresh
            // request code, so a later intent setter replaces it rather than adding to it.
            setIntent(new Intent(AppGlobals.getContext(), MarketTabActivity.class));
            setWhen(System.currentTimeMillis());
            this.mBuilder.setShowWhen(true);
            setColor(AppGlobals.getResources().getColor(com.xiaomi.appuniverse.R.color.main_brand_color_notification));
            setSmallIcon(com.xiaomi.appuniverse.R.drawable.notification_icon_market);
        }

        private void recordInvalidParam(String message) {
            // Reports through ExceptionUtils and marks the builder invalid instead of failing at
            // the call site.
            ExceptionUtils.throwExceptionIfDebug(message);
            this.isInvalid = true;
        }

        private void setDesktopCount(Object extraNotification, int count) {
            // Examples: 0 and 5 are passed on, while 1 and -3 are skipped.
            if (count >= 0 && count != 1) {
                ReflectUtils.invoke(extraNotification.getClass(), extraNotification, "setMessageCount", ReflectUtils.getMethodSignature(Void.TYPE, Integer.TYPE), count);
            }
        }

        private void setNotificationFloat(Object extraNotification, boolean isFloat) {
            // These reflective helpers call methods by name on whatever object the
            // extraNotification field holds. They run only when getNotification finds that field
            // non-null.
            ReflectUtils.invoke(extraNotification.getClass(), extraNotification, "setEnableFloat", ReflectUtils.getMethodSignature(extraNotification.getClass(), Boolean.TYPE), isFloat);
        }

        private void setNotificationMessageclassName(Object extraNotification, String className) {
            ReflectUtils.invoke(extraNotification.getClass(), extraNotification, "setMessageClassName", ReflectUtils.getMethodSignature(Void.TYPE, CharSequence.class), className);
        }

        private void setNotificationOnKeyguard(Object extraNotification, boolean onKeyguard) {
            ReflectUtils.invoke(extraNotification.getClass(), extraNotification, "setEnableKeyguard", ReflectUtils.getMethodSignature(extraNotification.getClass(), Boolean.TYPE), onKeyguard);
        }

        public Builder addAction(Notification.Action action) {
            try {
                // Actions are added through reflection, and only from API 20. Below that the call
                // does nothing and the builder stays valid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    ReflectUtils.invoke(Notification.Builder.class, this.mBuilder, "addAction", ReflectUtils.getMethodSignature(Notification.Builder.class, Notification.Action.class), action);
                }
            } catch (Exception e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
            return this;
        }

        public Builder addShowButtonAction(String title, Intent intent, int requestCode, boolean broadcasted) {
            // Below API 20 this returns without marking the builder invalid, even if title or
            // intent are bad.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                return this;
            }
            if (!TextUtils.isEmpty(title) && intent != null) {
                // -1 draws a fresh request code so this button's PendingIntent does not overwrite
                // the content intent's.
                if (requestCode == AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE) {
                    requestCode = sPendingIntentIndex.getAndIncrement();
                }
                try {
                    PendingIntent pendingIntent;
                    if (broadcasted) {
                        pendingIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(AppGlobals.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    // The title is parsed as HTML, so markup in it is rendered rather than shown.
                    addAction(new Notification.Action(0, Html.fromHtml(title), pendingIntent));
                    Bundle bundle = new Bundle();
                    // The extras key is read from a static field of a class looked up by name. If
                    // the lookup throws, the error is only logged, and the action added just above
                    // stays in place.
                    bundle.putBoolean((String) ReflectUtils.getFieldValue(ReflectUtils.getClass("android.app.MiuiNotification"), null, "EXTRA_SHOW_ACTION"), true);
                    this.mBuilder.setExtras(bundle);
                } catch (Exception e) {
                    Log.e(NotificationUtils.TAG, e.getMessage(), e);
                }
                return this;
            }
            // Reached only on API 20 and later with an empty title or a null intent.
            recordInvalidParam("invalid title or intent for notification button");
            return this;
        }

        public Notification getNotification() {
            if (this.isInvalid) {
                return null;
            }
            // Floating or keyguard notifications are raised to at least priority 1. For example,
            // PRIORITY_MIN (-2) with setFloat(true) becomes 1, while 2 stays 2.
            if ((this.mIsFloat || this.mIsOnKeyguard) && this.mPriority < 1) {
                this.mPriority = 1;
            }
            this.mBuilder.setPriority(this.mPriority);
            // This runs after any setUseSound(false) call, so a floating notification always gets
            // the default sound.
            if (this.mIsFloat) {
                setUseSound(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel must exist before it is attached. If creating it fails, no
                // notification is returned.
                if (!NotificationUtils.createChannelIfNeeded(this.mChannelId, this.mChannelName, this.mChannelImportance)) {
                    return null;
                }
                this.mBuilder.setChannelId(this.mChannelId);
            }
            // On S and later, notifications on the hidden channel share one group key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && TextUtils.equals(this.mChannelId, NotificationUtils.SERVICES_CHANNEL_ID_HIDE)) {
                this.mBuilder.setGroup(NotificationUtils.NOTIFICATION_GROUP_KEY_FOR_HIDE);
            }
            Notification notification = this.mBuilder.build();
            // FLAG_AUTO_CANCEL is added on top of the builder setting, and isAutoCancel starts
            // true, so notifications cancel on tap unless setAutoCancel(false) is called.
            if (this.isAutoCancel) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            // The field is read by reflection. When it is null, float, keyguard, count and message
            // class are not applied beyond the priority and sound changes above.
            Object extraNotification = ReflectUtils.getFieldValue(Notification.class, notification, "extraNotification");
            if (extraNotification != null) {
                setNotificationFloat(extraNotification, this.mIsFloat);
                setNotificationOnKeyguard(extraNotification, this.mIsOnKeyguard);
                setDesktopCount(extraNotification, this.mDesktopCount);
                setNotificationMessageclassName(extraNotification, this.messageClassName);
            }
            return notification;
        }

        public Builder setActivityIntent(Intent intent) {
            // Draws a fresh request code for each call.
            return setActivityIntent(intent, AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE);
        }

        public Builder setAutoCancel(boolean autoCancel) {
            // Both the platform builder and isAutoCancel must change, because getNotification adds
            // the flag again from isAutoCancel.
            this.mBuilder.setAutoCancel(autoCancel);
            this.isAutoCancel = autoCancel;
            return this;
        }

        public Builder setBigContent(RemoteViews remoteViews) {
            // Below N the big view is dropped without marking the builder invalid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.mBuilder.setCustomBigContentView(remoteViews);
            }
            return this;
        }

        public Builder setBody(int resId) {
            // The string resource goes through the same empty check as setBody(String).
            return setBody(AppGlobals.getContext().getString(resId));
        }

        public Builder setBroadcastIntent(Intent intent) {
            // Draws a fresh request code for each call.
            setBroadcastIntent(intent, AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE);
            return this;
        }

        public Builder setChannelId(String channelId) {
            // Takes effect only at getNotification, which creates the channel with the name and
            // importance current at that time.
            this.mChannelId = channelId;
            return this;
        }

        public Builder setChannelImportance(int importance) {
            this.mChannelImportance = importance;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.mChannelName = channelName;
            return this;
        }

        @TargetApi(21)
        public Builder setColor(int color) {
            // Below Lollipop the color is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.mBuilder.setColor(color);
            }
            return this;
        }

        public Builder setContent(RemoteViews remoteViews) {
            // Custom content is applied only when the status bar uses the classical style.
            return setContent(remoteViews, false);
        }

        public Builder setCount(int count) {
            // 1 or any negative value means no count is sent. mDesktopCount otherwise starts at 0
            // or 1, depending on the update notice settings.
            this.mDesktopCount = count;
            return this;
        }

        public Builder setDeleteIntent(PendingIntent pendingIntent) {
            this.mBuilder.setDeleteIntent(pendingIntent);
            return this;
        }

        public Builder setFloat(boolean isFloat) {
            // Also raises the priority to at least 1 and turns on the default sound in
            // getNotification.
            this.mIsFloat = isFloat;
            return this;
        }

        @Deprecated
        public Builder setIntent(Intent intent) {
            return setActivityIntent(intent);
        }

        public Builder setLargeIcon(Bitmap bitmap) {
            this.mBuilder.setLargeIcon(bitmap);
            return this;
        }

        public Builder setMessageClassName(String className) {
            // Defaults to MarketTabActivity's canonical name and is passed to setMessageClassName
            // by reflection.
            this.messageClassName = className;
            return this;
        }

        public Builder setNotificationId(int id) {
            // Used by show() together with mTag. It also decides what cancelNotification and
            // isNotificationExisting must be given to find this notification.
            this.mId = id;
            return this;
        }

        public Builder setNotificationTag(String tag) {
            // An empty tag marks the builder invalid instead of posting untagged.
            if (TextUtils.isEmpty(tag)) {
                recordInvalidParam("empty tag for notification");
            } else {
                this.mTag = tag;
            }
            return this;
        }

        public Builder setOnKeyguard(boolean onKeyguard) {
            // Also raises the priority to at least 1 in getNotification.
            this.mIsOnKeyguard = onKeyguard;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setPendingIntent(PendingIntent pendingIntent) {
            // A null intent marks the builder invalid, and the content intent from the constructor
            // is kept.
            if (pendingIntent == null) {
                recordInvalidParam("null pendingIntent for notification");
            } else {
                this.mBuilder.setContentIntent(pendingIntent);
            }
            return this;
        }

        public Builder setPriority(int priority) {
            // Stored as is, and possibly raised later in getNotification for floating or keyguard
            // notifications.
            this.mPriority = priority;
            return this;
        }

        public Builder setSmallIcon(int resId) {
            // Resource id 0 means no drawable, so the builder is marked invalid.
            if (resId == 0) {
                recordInvalidParam("invalid drawable for notification");
            } else {
                this.mBuilder.setSmallIcon(resId);
            }
            return this;
        }

        public Builder setStyle(Notification.Style style) {
            this.mBuilder.setStyle(style);
            return this;
        }

        public Builder setTitle(int resId) {
            // The string resource goes through the same empty check as setTitle(String).
            return setTitle(AppGlobals.getContext().getString(resId));
        }

        public Builder setUseSilenceChannel(boolean isBelowOrEqual) {
            // true moves the notification to the silent services channel at minimum priority and
            // importance. false changes nothing and does not undo an earlier true.
            if (isBelowOrEqual) {
                setPriority(Notification.PRIORITY_MIN);
                setChannelId(NotificationUtils.SERVICES_CHANNEL_ID);
                setChannelName(AppGlobals.getSysLocaleContext().getString(com.xiaomi.appuniverse.R.string.notification_channel_name_others));
                setChannelImportance(IMPORTANCE_MIN);
            }
            return this;
        }

        public Builder setUseSound(boolean useSound) {
            if (useSound) {
                // Turning sound off with 0 clears all defaults, including vibration and lights.
                this.mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            } else {
                this.mBuilder.setDefaults(0);
            }
            return this;
        }

        /**
         * The constructor already sets the current time.
         */
        public Builder setWhen(long when) {
            this.mBuilder.setWhen(when);
            return this;
        }

        public void show() {
            NotificationManager notificationManager = (NotificationManager) MarketUtils.getSystemService(Context.NOTIFICATION_SERVICE);
            // An invalid builder or a failed channel creation yields null, and nothing is posted.
            Notification notification = getNotification();
            if (notification != null) {
                // Without setNotificationTag and setNotificationId this posts with a null tag and
                // id 0.
                notificationManager.notify(this.mTag, this.mId, notification);
            }
        }

        public Builder setActivityIntent(Intent intent, int requestCode) {
            // -1 is replaced by the next counter value, while any other code is used as given with
            // FLAG_UPDATE_CURRENT.
            if (requestCode == AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE) {
                requestCode = sPendingIntentIndex.getAndIncrement();
            }
            setPendingIntent(PendingIntent.getActivity(AppGlobals.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return this;
        }

        public Builder setBody(String body) {
            // An empty body marks the builder invalid, and the text is rendered through
            // TextUtils.getHtmlStyleText.
            if (TextUtils.isEmpty(body)) {
                recordInvalidParam("empty body for notification");
            } else {
                this.mBuilder.setContentText(TextUtils.getHtmlStyleText(body));
            }
            return this;
        }

        public Builder setBroadcastIntent(Intent intent, int requestCode) {
            // Same request code handling as setActivityIntent, but the PendingIntent sends a
            // broadcast.
            if (requestCode == AUTO_INCREASE_PENDING_INTENT_REQUEST_CODE) {
                requestCode = sPendingIntentIndex.getAndIncrement();
            }
            setPendingIntent(PendingIntent.getBroadcast(AppGlobals.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return this;
        }

        public Builder setContent(RemoteViews remoteViews, boolean force) {
            // Unless force is set, custom content applies only in classical style. Otherwise the
            // view is ignored without marking the builder invalid.
            if (!force && !NotificationUtils.isClassicalNotificationStyle()) {
                return this;
            }
            // N and later use setCustomContentView, while older versions use the deprecated
            // setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.mBuilder.setCustomContentView(remoteViews);
            } else {
                this.mBuilder.setContent(remoteViews);
            }
            return this;
        }

        @Deprecated
        public Builder setIntent(Intent intent, int requestCode) {
            return setActivityIntent(intent, requestCode);
        }

        public Builder setTitle(String title) {
            // An empty title marks the builder invalid.
            if (TextUtils.isEmpty(title)) {
                recordInvalidParam("empty title for notification");
            } else {
                this.mBuilder.setContentTitle(TextUtils.getHtmlStyleText(title));
            }
            return this;
        }

        public Builder setSmallIcon(Icon icon) {
            // A null icon marks the builder invalid, and the icon from the constructor is kept.
            if (icon == null) {
                recordInvalidParam("invalid icon for notification");
            } else {
                this.mBuilder.setSmallIcon(icon);
            }
            return this;
        }
    }
}
