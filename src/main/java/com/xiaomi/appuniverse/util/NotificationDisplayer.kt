/*
 * Builds and posts the system notifications for finished or stopped installs: success, two
 * low-space stops and install failure. Each show method reads strings through the app context and
 * picks a tap action. It then hands everything to the NotificationUtils builder and tags the
 * notification with the package name, which is the key cancelInstallSuccessNotification checks.
 * The success path also renders a custom RemoteViews layout and records a show event after
 * posting.
 */
package com.xiaomi.appuniverse.util

import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.RemoteViews
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.receiver.PendingNotificationReceiver
import com.xiaomi.appuniverse.ui.DownloadListActivity
import com.xiaomi.appuniverse.ui.LocalAppsActivity

object NotificationDisplayer {
    fun showInstallSuccessNotification(info: DownloadInstallInfo) {
        val context = AppGlobals.getContext()
        // Returns without posting anything when no AppInfo exists for the package.
        val appInfo = AppInfo.getByPackageName(info.packageName) ?: return
        // A positive userSubScribeTime marks a reserved app; it switches both strings below and is
        // passed to setFloat, so of the success notifications only reserved ones float.
        val isReservedApp = appInfo.userSubScribeTime > 0
        val title: String
        if (isReservedApp) {
            title = context.getString(
                R.string.app_install_complete_reserved_notification_title,
                info.displayName
            )
        } else {
            title = context.getString(R.string.app_install_complete_notification_title, info.displayName)
        }
        val body: String
        // false only when the body shows the installed app count
        var isNormalBody = true
        if (isReservedApp) {
            // The subscribe time is formatted with a pattern read from resources, so its layout
            // follows the localized string.
            val time = TimeUtils.formatTimeByLocale(
                context.getString(R.string.app_install_time_format),
                appInfo.userSubScribeTime
            )
            body = context.getString(R.string.app_install_complete_reserved_notification_body, time, info.displayName)
        } else {
            // Category id 15 gets the game body; any other category gets a body with the current
            // count of user-installed apps, e.g. "12" when 12 are installed.
            if (appInfo.level1CategoryId == 15) {
                body = context.getString(R.string.app_install_complete_notification_body_game)
            } else {
                body = context.getString(
                    R.string.app_install_complete_notification_body_app,
                    LocalAppManager.getManager().userInstalledApps.size.toString()
                )
                isNormalBody = false
            }
        }
        val button = context.getString(R.string.app_install_complete_experience)
        // pageTag is null when refInfo or the extra is absent; the value, null included, goes
        // unchanged to both the tap intent and the tracking call.
        val pageTag = info.refInfo?.getExtraParam("pageTag")
        val intent = PendingNotificationReceiver.getIntent(info.packageName, info.appId, pageTag)
        // The package name's hashCode is used as the request code, so different packages get
        // distinct broadcast actions unless their hashes collide.
        NotificationUtils.newBuilder()
            .setBroadcastIntent(intent, info.packageName.hashCode())
            .setTitle(title).setBody(body)
            .setContent(getInstallSuccessNotificationCustomView(info.packageName, title, body, button))
            .setNotificationTag(info.packageName).setFloat(isReservedApp).show()

        // Tracking runs after show() and reports through isNormalBody whether the body was the
        // installed-count variant.
        PendingNotificationReceiver.trackShowEvent(info.packageName, info.appId, pageTag, isNormalBody)
    }

    /**
     * Builds the custom view with the installed app's icon composited with this app's own icon,
     * plus the title, the body and a button that ClientConfig can turn off.
     */
    fun getInstallSuccessNotificationCustomView(
        packageName: String, title: String, body: String, buttonText: String
    ): RemoteViews {
        val isAboveV12 = Client.isAboveMiui12Version()
        val remoteViews = RemoteViews(
            AppGlobals.getPkgName(),
            if (isAboveV12) R.layout.check_update_push_layout_miui12 else R.layout.check_update_push_layout
        )
        var iconInner = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader.getInstance().loadIconByPackageName(packageName))
        var iconAppUniversity = ImageUtils.drawable2Bitmap(LocalAppInfoIconLoader
            .getInstance().loadIconByPackageName(AppGlobals.getPkgName()))
        if (isAboveV12) {
            // Two passes with standard Porter-Duff modes: DST_OUT clears the first bitmap wherever
            // the second is opaque, then SRC_OVER draws the second on top. The numeric arguments
            // go straight to mixBitmap and differ per layout.
            iconInner = ImageUtils.mixBitmap(iconInner, iconAppUniversity, 0.59f, 15, 9, PorterDuff.Mode.DST_OUT)
            iconInner = ImageUtils.mixBitmap(iconInner, iconAppUniversity, 0.53f, 0, 0, PorterDuff.Mode.SRC_OVER)
            // This layout uses a separate ImageView, so the default icon is hidden and icon_miui12
            // shown instead.
            remoteViews.setViewVisibility(R.id.icon, View.GONE)
            remoteViews.setViewVisibility(R.id.icon_miui12, View.VISIBLE)
            remoteViews.setImageViewBitmap(R.id.icon_miui12, iconInner)
        } else {
            iconInner = ImageUtils.mixBitmap(iconInner, iconAppUniversity, 0.44f, 4, 4, PorterDuff.Mode.DST_OUT)
            iconInner = ImageUtils.mixBitmap(iconInner, iconAppUniversity, 0.38f, 0, 0, PorterDuff.Mode.SRC_OVER)
            remoteViews.setImageViewBitmap(R.id.icon, iconInner)
        }
        remoteViews.setTextViewText(R.id.title, title)
        remoteViews.setTextViewText(R.id.body, body)
        // icon_list is always hidden and body always shown, whatever the inflated layout's
        // defaults are.
        remoteViews.setViewVisibility(R.id.icon_list, View.GONE)
        remoteViews.setViewVisibility(R.id.body, View.VISIBLE)
        if (ClientConfig.get().showInstallSuccessNotificationButton) {
            remoteViews.setTextViewText(R.id.button, buttonText)
            remoteViews.setViewVisibility(R.id.button, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(R.id.button, View.GONE)
        }
        return remoteViews
    }

    /**
     * Every show method in this object tags with info.packageName, so this also removes a failure
     * or low-space notification for that package.
     */
    fun cancelInstallSuccessNotification(packageName: String) {
        if (NotificationUtils.isNotificationExisting(packageName)) {
            NotificationUtils.cancelNotification(packageName)
        }
    }

    fun showSpaceNotEnoughNotification(info: DownloadInstallInfo) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is launched from outside any
        // existing activity task.
        val deepCleanIntent = Intent("miui.intent.action.GARBAGE_DEEPCLEAN")
        deepCleanIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val title = AppGlobals.getContext().getString(
            R.string.notif_title_stop_by_space_not_enough, info.displayName
        )
        val body = AppGlobals.getContext().getString(R.string.notif_message_stop_by_space_not_enough)
        NotificationUtils.newBuilder()
            .setIntent(deepCleanIntent).setTitle(title).setBody(body)
            .setSmallIcon(R.drawable.stat_notify_install_fail)
            .setNotificationTag(info.packageName).setFloat(true).show()
    }

    fun showDataSpaceNotEnoughNotification(info: DownloadInstallInfo) {
        val context = AppGlobals.getContext()
        val appManagerIntent = Intent(context, LocalAppsActivity::class.java)
        // Same title as the general low-space notification, but with a data-space body and a tap
        // that opens LocalAppsActivity.
        val title = context.getString(R.string.notif_title_stop_by_space_not_enough, info.displayName)
        val body = context.getString(R.string.notif_message_stop_by_data_space_not_enough)
        NotificationUtils.newBuilder()
            .setIntent(appManagerIntent).setTitle(title).setBody(body)
            .setSmallIcon(R.drawable.stat_notify_install_fail)
            .setNotificationTag(info.packageName).setFloat(true).show()
    }

    fun showInstallFailNotification(info: DownloadInstallInfo) {
        val context = AppGlobals.getContext()
        val downloadListIntent = DownloadListActivity.getDownloadListIntent("download_fail")
        downloadListIntent.putExtra("ref", "installNotification")
        downloadListIntent.putExtra("pageRef", "installFailed")
        downloadListIntent.putExtra("extra_home", true)
        // Only error code 9 adds the flag asking the download list to show a library-missing
        // dialog.
        if (info.errorCode == 9) {
            downloadListIntent.putExtra("needShowLibraryMissingDialog", true)
        }

        val title = info.displayName
        var body: String
        // Only codes 10, 11 and 37 get specific bodies: the SD-card message for 10 and the storage
        // message for 11 and 37. Every other code, listed or not, yields download_fail; for
        // example, 25 and 99 both do.
        when (info.errorCode) {
            1, 2, 20, 23, 25 -> {
                body = context.getString(R.string.download_fail)
            }

            10 -> {
                body = context.getString(R.string.install_sdcard_not_available)
            }

            11 -> {
                body = context.getString(R.string.install_storage_not_enough)
            }

            4, 5, 6, 7, 8, 9,
            13, 14, 15,
            28, 29, 30,
            38, 39, 40, 41 -> {
                body = context.getString(R.string.download_fail)
            }

            37 -> {
                body = context.getString(R.string.install_storage_not_enough)
            }

            else -> {
                body = context.getString(R.string.download_fail)
            }
        }

        // The failure notification floats and is tagged with the package name, replacing nothing
        // else by itself but findable by cancelInstallSuccessNotification.
        NotificationUtils.newBuilder()
            .setIntent(downloadListIntent).setTitle(title).setBody(body)
            .setSmallIcon(R.drawable.stat_notify_install_fail)
            .setNotificationTag(info.packageName).setFloat(true).show()
    }
}
