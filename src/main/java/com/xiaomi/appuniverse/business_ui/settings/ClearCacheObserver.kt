/*
 * Receives the result of a package data clear through a binder stub and shows a short toast saying
 * whether the cache clear succeeded or failed. The package name is not used.
 */
package com.xiaomi.appuniverse.business_ui.settings

import android.content.pm.IPackageDataObserver
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R

class ClearCacheObserver : IPackageDataObserver.Stub() {
    public override fun onRemoveCompleted(packageName: String, succeeded: Boolean) {
        if (succeeded) {
            MarketApp.showToast(AppGlobals.getString(R.string.clear_cache_succeed), Toast.LENGTH_SHORT)
        } else {
            MarketApp.showToast(AppGlobals.getString(R.string.clear_cache_failed), Toast.LENGTH_SHORT)
        }
    }
}
