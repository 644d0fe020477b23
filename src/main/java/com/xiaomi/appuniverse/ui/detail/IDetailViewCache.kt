/*
 * Caches inflated views, keyed by layout resource ID, for reuse.
 */
package com.xiaomi.appuniverse.ui.detail

import android.view.View

interface IDetailViewCache {

    fun getCachedView(layoutID: Int): View?

    fun putCachedView(layoutID: Int, view: View)
}
