/*
 * Handles cloud-game shortcuts on releases before API 26 through launcher broadcasts and the
 * launcher's favorites content provider. Creating sends the install-shortcut broadcast with a
 * bitmap icon. Deleting sends two broadcasts: one to the launcher package, keyed by id, and one
 * generic broadcast, keyed by label and intent. The existence check queries the favorites table of
 * a settings provider authority. The class is open so that HelperV26 can replace create and the
 * existence check while inheriting delete and update.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log

open class HelperV25 : CloudGameIconHelper.Helper {
    /**
     * Walks the installed packages and skips any app without the FLAG_SYSTEM bit. It returns the
     * authority of the first provider whose read or write permission equals the given one, or null
     * if no provider matches.
     */
    private fun getAuthorityFromPermission(ctx: Context, permission: String): String? {
        val packages = ctx.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
        packages?.let {
            for (packageInfo in packages) {
                packageInfo ?: continue
                packageInfo.applicationInfo ?: continue
                if ((packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) <= 0)
                    continue
                packageInfo.providers ?: continue
                for (providerInfo in packageInfo.providers) {
                    if (permission == providerInfo.readPermission
                        || permission == providerInfo.writePermission
                    ) {
                        return providerInfo.authority
                    }
                }
            }
        }
        return null
    }

    override fun createCloudGameIcon(
        context: Context?,
        label: String?,
        iconId: Int,
        bitmap: Bitmap?,
        cloudGameIconId: String?,
        launcherIntent: Intent?
    ): Boolean {
        try {
            // A true result only means the broadcast was sent; whether the launcher adds the
            // shortcut is not reported back.
            val shortcutIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", label)
            // No broadcast goes out without an icon, so a null bitmap returns false.
            bitmap ?: return false
            shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap)
            shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", launcherIntent)
            // Asks the launcher not to add a second copy of a shortcut it already has.
            shortcutIntent.putExtra("duplicate", false)
            context ?: return false
            context.applicationContext?.sendBroadcast(shortcutIntent)
            return true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    override fun updateCloudGameIcon(
        context: Context?,
        label: String?,
        iconId: Int,
        bitmap: Bitmap?,
        cloudGameIconId: String?,
        launcherIntent: Intent?
    ): Boolean {
        return false
    }

    override fun deleteCloudGameIcon(
        context: Context?,
        label: String?,
        cloudGameIconId: String?,
        intent: Intent?
    ): Boolean {
        context ?: return false
        val uninstallIntent =
            Intent("com.miui.home.launcher.action.UNINSTALL_SHORTCUT")
        // The id is this app's package name joined with cloudGameIconId, for example "com.example"
        // plus "42" gives "com.example42". HelperV26 builds its pinned shortcut ids the same way.
        uninstallIntent.putExtra("shortcut_id", context.packageName + cloudGameIconId)
        uninstallIntent.setPackage("com.miui.home")
        // Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND (hidden API)
        uninstallIntent.addFlags(0x01000000)
        context.sendBroadcast(uninstallIntent)
        // This second broadcast is for launchers that match by name and intent instead of by id.
        // The method returns true once both broadcasts are sent.
        val deleteIntent = Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
        deleteIntent.putExtra("android.intent.extra.shortcut.NAME", label)
        deleteIntent.putExtra("android.intent.extra.shortcut.INTENT", intent)
        context.sendBroadcast(deleteIntent)
        return true
    }

    override fun isCloudGameIconExist(
        context: Context?,
        cloudGameIconId: String?,
        intent: String?
    ): Boolean {
        context ?: return false
        // Matches rows whose intent starts with the given string and whose iconPackage is this
        // app. For example, intent "abc" becomes the pattern "abc%".
        val selection = "intent like ? and iconPackage=?"
        val selectionArgs = arrayOf(intent + "%", context.packageName)
        var cursor: Cursor? = null
        try {
            // The default authority is replaced only when Client.getMiuiBigVersionCode() is empty
            // and the provider scan finds a matching authority.
            var authority: String? = "com.miui.home.launcher.settings"
            if (TextUtils.isEmpty(Client.getMiuiBigVersionCode())) {
                val strFavoriteAuthority = getAuthorityFromPermission(context,"com.android.launcher.permission.READ_SETTINGS")
                if (!TextUtils.isEmpty(strFavoriteAuthority)) {
                    authority = strFavoriteAuthority
                }
            }
            val uri: Uri = Uri.parse("content://$authority/favorites?notify=true")
            val resolver = context.contentResolver
            if (resolver != null) {
                cursor = resolver.query(uri, arrayOf("intent"), selection, selectionArgs, null)
            }
            // Any one matching row is enough to report the shortcut as present.
            if (cursor != null && cursor.count > 0) {
                Log.i(CloudGameIconHelper.TAG, "short cut is exist")
                return true
            }
        } catch (e: Exception) {
            // A failed query or URI counts as "not present". The finally block closes the cursor
            // on every path, including the early return.
            Log.e(CloudGameIconHelper.TAG, e)
        } finally {
            cursor?.close()
        }
        return false
    }
}
