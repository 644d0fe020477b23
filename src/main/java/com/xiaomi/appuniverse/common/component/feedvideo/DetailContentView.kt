/*
 * A detail-style content card that, on top of the base binding, shows the app's tags, its brief
 * and a player count line. The child views are looked up in onFinishInflate, and each one is
 * skipped while null.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.FeedVideoTagsView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils

class DetailContentView(context: Context, attrs: AttributeSet) : BaseContentView(context, attrs) {
    private var appTagsView: FeedVideoTagsView? = null
    private var briefShow: TextView? = null
    private var downloadTv: TextView? = null

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: AppInfoNative,
    ) {
        super.onBindData(iNativeContext, data)
        appTagsView?.displayAppTags(appInfoNative?.appTags)
        briefShow?.text = appInfoNative?.briefShow
        // The count is formatted by getDownloadNumberStringV2 and followed by the fixed suffix
        // 人正在玩. A null downloadCount leaves only the suffix.
        val downloadNumTextBuilder = SpannableStringBuilder()
        downloadNumTextBuilder
            .append(appInfoNative?.downloadCount
                ?.run { TextUtils.getDownloadNumberStringV2(toLong(), 1) } ?: "")
            .append("人正在玩")
        downloadTv?.text = downloadNumTextBuilder
    }

    /**
     * Uses a smaller icon dimension (px_110) than the bottom card's px_120, with the same 9.82 dp
     * radius.
     */
    override fun getAppIconSize(): Int = resources.getDimensionPixelSize(R.dimen.px_110)

    override fun getAppIconRadius(): Int = ResourceUtils.dp2px(9.82f)

    override fun onFinishInflate() {
        super.onFinishInflate()
        appTagsView = findViewById(R.id.app_tags_view)
        briefShow = findViewById(R.id.brief_show)
        downloadTv = findViewById(R.id.download_text)
    }
}
