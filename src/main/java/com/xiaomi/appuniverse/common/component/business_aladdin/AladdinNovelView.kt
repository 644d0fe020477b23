/*
 * A vertical list item that shows a novel: a cover image, title, author and description, plus a
 * small display name line. The child views are found once in onFinishInflate. onBindData then runs
 * the base bind and fills the novel fields from appInfoNative. Binding therefore relies on
 * inflation having finished first.
 */
package com.xiaomi.appuniverse.common.component.business_aladdin

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils

class AladdinNovelView(
    context: Context,
    attrs: AttributeSet?
) :
    BaseVerticalItemView(context, attrs) {

    private lateinit var novelAuthor: TextView
    private lateinit var novelDes: TextView
    private lateinit var novelTitle: TextView
    private lateinit var novelIcon: ImageView
    private lateinit var jumpButton: TextView
    private lateinit var displayNameSmallTv: TextView

    private fun bindNovelInfo() {
        val novelInfo = appInfoNative.novelInfo
        // When novelInfo is null, none of the novel views or button visibilities change, so they
        // keep whatever an earlier bind set.
        novelInfo?.apply {
            // The cover URL is built from thumbnail, falling back to host when it is null, plus
            // the banner path, asking for 210 by 210.
            GlideUtil.load(
                context,
                novelIcon,
                UriUtils.getImageUrl(
                    appInfoNative.thumbnail ?: appInfoNative.host,
                    banner,
                    210,
                    210,
                    80
                ),
                -1,
                -1
            )
            novelAuthor.text = author
            novelTitle.text = title
            novelDes.text = desc
            // An invalid link shows the inherited action container and hides the jump button; a
            // valid link does the reverse, so exactly one of the two is visible.
            if (!isLinkValid()) {
                actionContainer.visibility = VISIBLE
                jumpButton.visibility = GONE
            } else {
                actionContainer.visibility = GONE
                jumpButton.visibility = VISIBLE
            }
        }
    }

    override fun getAppIconRadius(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_9)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.px_48)
    }


    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The base bind runs before bindNovelInfo and the display name line, both of which read
        // appInfoNative.
        super.onBindData(iNativeContext, data, position)
        bindNovelInfo()
        displayNameSmallTv.setTextOrGone(appInfoNative.displayName)

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // These lateinit fields are set only here; touching them before inflation finishes throws
        // UninitializedPropertyAccessException.
        novelIcon = findViewById(R.id.novel_icon)
        novelTitle = findViewById(R.id.novel_title)
        novelAuthor = findViewById(R.id.novel_author)
        novelDes = findViewById(R.id.novel_description)
        jumpButton = findViewById(R.id.jump_btn)
        displayNameSmallTv = findViewById(R.id.display_name_small)
    }
}
