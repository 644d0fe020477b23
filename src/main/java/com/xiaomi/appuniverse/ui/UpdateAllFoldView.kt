/*
 * Summary view for an update-all run: keeps the original set of packages to update (persisted in
 * prefs) and the set still pending, and shows finished/total text with up to three rounded icons
 * of pending apps. onFinishInflate restores the original set; callers then use initOrigData,
 * initCurrentUpdateApps and setAllAppsUpdating, and call setUpdateAllFoldViewData to refresh or
 * reset. updateOrigData drops packages no longer installed.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils

class UpdateAllFoldView (context: Context, attrs: AttributeSet?) : ShadowLayout(context, attrs) {

    /**
     * Can become null when the stored value fails the cast; shouldShowView treats null like empty.
     */
    private var origUpdatePkgs: MutableSet<String>? = linkedSetOf()
    private val currentUpdatePkgs = linkedSetOf<String>()

    private var textView: TextView? = null
    private var ivIconLists: ImageView? = null

    private var isAllAppsUpdating = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        textView = findViewById(R.id.title)
        ivIconLists = findViewById(R.id.icon_list)
        try {
            // If the stored set is not a MutableSet the safe cast yields null; on an exception the
            // previous empty set is kept.
            origUpdatePkgs = PrefUtils.getStringSet(SP_ORIG_UPDATE_PKGS, linkedSetOf()) as? MutableSet<String>
        } catch (e: Exception) {
            Log.i(TAG, "the error message is : ${e.message}")
        }
    }

    /**
     * Shown only when both sets are non-empty, update-all is running, and every pending package
     * belongs to the original batch.
     */
    fun shouldShowView(): Boolean {
        origUpdatePkgs?.run {
            if (this.isEmpty()) return false
        } ?: return false
        if (currentUpdatePkgs.isEmpty()) return false
        if (!isAllAppsUpdating) return false
        if (hasNewUpdateApp()) return false
        return true
    }

    /**
     * Example: original {a,b,c} and pending {b,d} returns true because d is new; with a null
     * original set it returns false.
     */
    private fun hasNewUpdateApp(): Boolean {
        currentUpdatePkgs.forEach {
            origUpdatePkgs?.run {
                if (!this.contains(it)) return true
            }
        }
        return false
    }

    /**
     * Clears memory and prefs, so the view stays hidden until initOrigData records a new batch.
     */
    private fun resetData() {
        currentUpdatePkgs.clear()
        origUpdatePkgs?.clear()
        PrefUtils.remove(SP_ORIG_UPDATE_PKGS)
    }

    fun isAllAppsUpdating(): Boolean {
        return isAllAppsUpdating
    }

    fun setAllAppsUpdating(isAllAppsUpdating: Boolean) {
        this.isAllAppsUpdating = isAllAppsUpdating
    }

    fun initCurrentUpdateApps(appList: List<AppInfo>) {
        currentUpdatePkgs.clear()
        appList.forEach {
            currentUpdatePkgs.add(it.packageName)
        }
    }

    fun initOrigData(appList: List<AppInfo>?) {
        // A fresh set is assigned rather than clearing the old one; a null list stores an empty
        // set.
        origUpdatePkgs = linkedSetOf()
        appList?.forEach {
            origUpdatePkgs?.add(it.packageName)
        }
        PrefUtils.setStringSet(SP_ORIG_UPDATE_PKGS, origUpdatePkgs)
    }

    fun updateOrigData() {
        val uninstalled = mutableSetOf<String>()
        origUpdatePkgs?.run {
            forEach {
                // A package with no package info counts as uninstalled; removal happens after the
                // loop to avoid changing the set while iterating it.
                PkgUtils.getPackageInfo(it, 0) ?: uninstalled.add(it)
            }
        }
        // Prefs are rewritten only when something was removed.
        if (uninstalled.size == 0) return
        origUpdatePkgs?.removeAll(uninstalled)
        PrefUtils.setStringSet(SP_ORIG_UPDATE_PKGS, origUpdatePkgs)
    }

    private fun setText(finishCount: Int, updateCount: Int) {
        textView?.text = context.getString(R.string.update_progress, finishCount, updateCount)
    }

    private fun setIconList() {
        val appImages = mutableListOf<Bitmap>()
        currentUpdatePkgs.forEach {
            // return@forEach only skips the current package, so icons stop being added after three
            // while the loop still runs to the end.
            if (appImages.size >= ICON_MAX_NUM) {
                return@forEach
            }
            val drawable = LocalAppInfoIconLoader.getInstance().loadIconByPackageName(it)
            ImageUtils.drawable2Bitmap(drawable)?.let { bitmap ->
                ImageUtils.getRoundBitmap(bitmap,
                    ICON_SIZE,
                    ICON_SIZE,
                    ICON_RADIUS)?.let { newBitmap ->
                    appImages.add(newBitmap)
                }
            }
        }
        val concatBitmap = ImageUtils.spliceHorizontal(appImages, ICON_MAX_NUM, ICON_PADDING)
        ivIconLists?.setImageBitmap(concatBitmap)
    }

    fun setUpdateAllFoldViewData() {
        // A pending package outside the original batch means the stored batch is stale, so data is
        // wiped and the view is not refreshed.
        if (hasNewUpdateApp()) {
            resetData()
            return
        }
        if (!shouldShowView()) return
        val totalUpdateSize = origUpdatePkgs?.size ?: 0
        // Example: 5 original and 2 pending gives setText(3, 5); packages dropped by
        // updateOrigData shrink the total.
        val finishCount = totalUpdateSize - currentUpdatePkgs.size
        setText(finishCount, totalUpdateSize)
        setIconList()
    }

    companion object {
        private const val TAG = "UpdateAllFoldView"
        private const val SP_ORIG_UPDATE_PKGS = "sp_origUpdatePkgs"
        private const val ICON_MAX_NUM = 3
        private const val ICON_SIZE = 100
        private const val ICON_RADIUS = 24
        private const val ICON_PADDING = 15
    }

}
