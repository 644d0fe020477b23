/*
 * Holds a component's label texts and link, and decides which of them to show. The optional
 * ComponentUiConfig can switch each title off or force the more button; getCutHeight also writes a
 * default corner-cut height into that config.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.TextUtils

data class CommonLabelData(
    var title: String? = null,
    var showMore: Boolean?=false,
    var link: String?=null,
    var linkTitle: String?=null,
    var sourceName:String?= null,
    var uiConfig: ComponentUiConfig? = null,
    var mainTitle: String? = null,
    var subTitle: String? = null,
    var secondTitle: String? = null
) {
    var formattedTitle: String = ""

    fun showTitle(): Boolean {
        // A missing config or a null flag counts as shown, so only an explicit false hides the
        // title.
        val hasShowTitle = uiConfig?.showTitle != false
        return !(TextUtils.isEmpty(title) || !hasShowTitle)
    }

    fun showSubTitle(): Boolean {
        val hasSubTitle = uiConfig?.showSubTitle != false
        return !TextUtils.isEmpty(this.subTitle) && hasSubTitle
    }

    fun showMainTitle(): Boolean {
        val hasMainTitle = uiConfig?.showMainTitle != false
        return !TextUtils.isEmpty(this.mainTitle) && hasMainTitle
    }

    fun showSecondTitle(): Boolean {
        val hasSubTitle = uiConfig?.showSecondTitle != false
        return !TextUtils.isEmpty(this.secondTitle) && hasSubTitle
    }
    fun showMore(): Boolean {
        // An explicit showHasMore wins, even false when a link is present.
        uiConfig?.showHasMore?.let {
            return it
        }
        return showMore == true || !TextUtils.isEmpty(link)
    }

    fun getCutHeight(fragmentContext: INativeFragmentContext<*>): Int?{
        uiConfig?.apply {
            // The default is stored in the shared config, so later calls return it. A config that
            // is neither in the guide fragment nor extra small keeps its null or non-positive
            // value.
            if (this.cutHeight == null || this.cutHeight!!<=0) {
                if (fragmentContext.uiContext is NativeSearchGuideFragment) {
                    this.cutHeight = dp2Px(7.2727275f)// 切角高度
                } else if (this.isXXSmall || this.isXSmall) {
                    this.cutHeight = dp2Px(3.6363637f)
                }
            }
            return this.cutHeight
        }
        return null
    }
}
