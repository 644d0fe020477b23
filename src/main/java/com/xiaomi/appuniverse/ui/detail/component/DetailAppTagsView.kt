/*
 * Builds the tag row for an app's detail page from its tags plus an optional gold label and hands
 * them to AppTagsView2.setTags. It also sets an item click handler that jumps according to the
 * tag's icon type and logs two click events. bindData stores the fragment context before initView
 * runs; setTags and every jump and tracking call use it. Each click serializes the app info to a
 * new JSONObject, so a jump can carry an overridden link without touching the bean.
 */
package com.xiaomi.appuniverse.ui.detail.component

import android.content.Context
import android.util.AttributeSet
import com.xiaomi.appuniverse.business_ui.detail.AppTagsView2
import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.JSONParser
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

class DetailAppTagsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppTagsView2(context, attrs) {

    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appBasicInfo: AppInfoV3) {
        this.iNativeContext = iNativeContext
        initView(appBasicInfo)
    }

    fun initView(appBasicInfo: AppInfoV3) {
        // toMutableList builds a new list, so inserting the gold label leaves appBasicInfo.appTags
        // unchanged.
        val appTags = appBasicInfo.appTags?.toMutableList()
        val goldListTag = appBasicInfo.goldLabelConfig

        var tags = appTags

        if (goldListTag != null) {
            // With a gold label but no tags, the list ends up holding only the label.
            if (tags == null) {
                tags = ArrayList()
            }
            // The gold label is shown first, as a tag of icon type 3
            tags.add(
                0,
                AppTagBean(
                    1000000,
                    goldListTag.text,
                    goldListTag.clickUrl,
                    3
                )
            )
        }

        // Returns without calling setTags or setting a listener when there are neither tags nor a
        // gold label.
        if (tags.isNullOrEmpty()) return
        setTags(iNativeContext, tags)
        setOnItemClickListener(object : AppTagsView2.OnItemClickListener {
            override fun onItemClick(position: Int, tag: AppTagBean) {
                // Built fresh on each click, so putting a link here never changes appBasicInfo or
                // the data for a later click.
                val appMiniInfo = JSONObject(JSONParser.get().objectToJSON(appBasicInfo))
                // Icon tag types 1 and 3 jump through the tag's own link
                when (tag.iconTagType) {
                    1 -> {
                        // Replaces the serialized link with the tag's own; for example, a gold
                        // label built from clickUrl sends that clickUrl to dealWithBannerJumps.
                        appMiniInfo.put("link", tag.link)
                        JumpUtils.dealWithBannerJumps(iNativeContext, appMiniInfo, null)
                    }

                    3 -> {
                        appMiniInfo.put("link", tag.link)
                        JumpUtils.dealWithBannerJumps(iNativeContext, appMiniInfo, null)
                    }

                    else -> {
                        // Any other icon type keeps the serialized link and passes the tag itself
                        // to the feed tag jump.
                        JumpUtils.dealWithFeedAppTagJump(iNativeContext, appMiniInfo, tag, null)
                    }
                }

                // This event carries tagId and tagName in its own map; the one-track event below
                // logs the same values under item_name and item_id, with item_type set to "tag".
                val logMap = HashMap<String, Any?>()
                logMap["tagId"] = tag.tagId
                logMap["tagName"] = tag.tagName
                DetailTrackUtils.trackClickEvent(iNativeContext, "app_tags", null, logMap)

                val oneTrackMap = HashMap<String, Any?>()
                oneTrackMap["item_type"] = "tag"
                oneTrackMap["item_name"] = tag.tagName
                oneTrackMap["item_id"] = tag.tagId
                DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", oneTrackMap)
            }
        })

    }

}
