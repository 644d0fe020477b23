/*
 * Handles shortcuts on API 26 and above with ShortcutManager pinned shortcuts. Deleting and
 * updating still come from HelperV25. Shortcut ids here are the app's package name plus the given
 * id, matching the id in HelperV25's delete broadcast, so create, delete and the existence check
 * all refer to the same shortcut.
 */
package com.xiaomi.appuniverse.util.cloudgameicon

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import com.xiaomi.appuniverse.util.Log

@TargetApi(26)
class HelperV26 : HelperV25() {
    override fun createCloudGameIcon(
        context: Context?,
        label: String?,
        iconId: Int,
        bitmap: Bitmap?,
        shortcutId: String?,
        launcherIntent: Intent?
    ): Boolean {
        context ?: run {
            Log.i(CloudGameIconHelper.TAG, "Helper26 createCloudGameIcon context is null")
            return false
        }
        // First asks for the service by class, then by name with a safe cast; manager is null if
        // both fail.
        val manager = (context.getSystemService(ShortcutManager::class.java)
            ?: context.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager)
        try {
            // If pinning is unsupported or no manager exists, control falls through to the false
            // return below.
            if (manager?.isRequestPinShortcutSupported == true) {
                val shortcut = ShortcutInfo.Builder(context, context.packageName + shortcutId)
                // A bitmap is required, because the shortcut icon is built only from it.
                bitmap ?: return false
                shortcut.setIcon(Icon.createWithBitmap(bitmap))
                // The label and intent are set only when they are given; a null one is left out of
                // the builder.
                label?.let {
                    shortcut.setShortLabel(label)
                }
                launcherIntent?.let {
                    shortcut.setIntent(launcherIntent)
                }
                // Passes no callback, so true means the pin request was made, not that the
                // shortcut was pinned.
                manager.requestPinShortcut(shortcut.build(), null)
                Log.i(CloudGameIconHelper.TAG, "Helper26 createCloudGameIcon true")
                return true
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        Log.i(CloudGameIconHelper.TAG, "Helper26 createCloudGameIcon manager is null")
        return false
    }

    override fun isCloudGameIconExist(
        context: Context?,
        cloudGameIconId: String?,
        intent: String?
    ): Boolean {
        context ?: return false
        val manager = (context.getSystemService(ShortcutManager::class.java)
            ?: context.getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager)
        manager?.let {
            // Reads only the shortcuts pinned by this app, so shortcuts that were never pinned or
            // were removed are not found.
            val pinnedShortcuts = it.pinnedShortcuts
            if (pinnedShortcuts.isNotEmpty()) {
                val packageName: String = context.packageName
                val shortcutId: String = packageName + cloudGameIconId
                for (shortcutInfo in pinnedShortcuts) {
                    shortcutInfo ?: continue
                    if (packageName != shortcutInfo.getPackage())
                        continue
                    // An exact id such as "com.example42", built from cloudGameIconId "42", counts
                    // as a match.
                    if (shortcutId.contains(shortcutInfo.id))
                        return true
                }
            }
        }
        return false
    }
}
