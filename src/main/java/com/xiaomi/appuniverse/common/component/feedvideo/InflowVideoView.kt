/*
 * A feed video card that plays only while its host feed fragment is selected, and that adds
 * collection and content-type fields to its reference info on every bind.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment

class InflowVideoView(context: Context, attrs: AttributeSet?)
    : BaseVideoFeedView(context, attrs) {
    override fun isSuitablePositionToPlay(): Boolean {
        // A host that is not a NativeFeedFragment, or a missing context, counts as not selected.
        val shouldPlayVideo = (iNativeContext?.uiContext as? NativeFeedFragment)?.getIsSelected() ?: false
        return appInfoNative.appVideoInfoWithCover?.needShowVideo() == true && shouldPlayVideo
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        val refInfo = appInfoNative.itemRefInfo
        val params = HashMap<String, Any?>().apply {
            // Joins the video id and sub-category with an underscore, so id 42 and "rpg" give
            // "42_rpg", and a null id prints as "null".
            put("collection_tag", "${appInfoNative.videoInfo?.id}_${appInfoNative.currentSubCategory}")
            put("content_show_type", contentType)
        }
        refInfo.addLocalOneTrackParams(params)
    }
}
