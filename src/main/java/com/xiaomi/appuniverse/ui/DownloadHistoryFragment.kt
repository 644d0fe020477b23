/*
 * A pager fragment for download history. It always reports its tab as selected and tags its page
 * as "download_history" at position 0.
 */
package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment
import com.xiaomi.appuniverse.model.RefInfo

class DownloadHistoryFragment : NativeBasePagerFragment() {
    override fun isTabSelected(): Boolean = true

    override fun getLayoutResId(): Int {
        return R.layout.fragment_download_history
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo(
            "download_history",
            0
        )
    }
}
