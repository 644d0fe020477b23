/*
 * Shows a pop-up icon over one pager tab until it is dismissed, with a preference keyed by the
 * icon string recording the dismissal. initPopView must run first: it picks the tab, sizes the
 * view and hides it. show then loads the icon through Glide and reveals it once loaded.
 * Positioning waits until the container can return the tab's view, and happens once per init.
 * dismiss writes the preference and hides the icon.
 */
package com.xiaomi.appuniverse.common.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.pager.BasePagerTabContainer
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UriUtils

class TabPopView constructor(
    context: Context, attrs: AttributeSet? = null,
) : ImageView(context, attrs), ICompatViewContext {
    /**
     * Stays -1 until initPopView finds a matching tag; isConfigInValid rejects any negative index.
     */
    private var popViewTabIndex = -1
    private var popViewTabInfo: TabInfo? = null

    private val activityContext = getActivityContext(context)

    /**
     * Becomes true only after the image is set, so show can skip reloading and dismiss knows there
     * is something to hide.
     */
    private var isPopEnable = false
    /**
     * Set by initPopView and cleared once a tab view is found, so the margin is computed only once
     * per init.
     */
    private var needInitPopLocation = false

    private fun adjustPopLocation(anchorView: View, tabInfo: TabInfo) {
        // Posted so the anchor's width and x are read after layout. Example: x=100, width=80, icon
        // width=30 gives center 40, offset 10 (integer division), marginStart 130.
        anchorView.post {
            val anchorCenterX = anchorView.width / 2
            val subTabPopIconOffsetX = tabInfo.subTabPopIconWidth / 3
            (layoutParams as LinearLayout.LayoutParams).let {
                it.width = tabInfo.subTabPopIconWidth
                it.height = tabInfo.subTabPopIconHeight
                it.marginStart =
                    (anchorView.x + (anchorCenterX - subTabPopIconOffsetX)).toInt()
                layoutParams = it
            }
        }
    }

    private fun isConfigInValid() =
        popViewTabIndex < 0 || popViewTabInfo?.subTabPopIcon.isNullOrBlank()

    fun initPopView(
        tags: List<String>,
        clickListener: (Int) -> Unit,
        initListener: (Int) -> Unit
    ) {
        // Each match overwrites the earlier one, so the last matching tag in the list wins.
        tags.forEachIndexed { index, tag ->
            PageConfig.get().getTabInfoByTag(tag)?.apply {
                if (hasPopNeedShow(this.subTabPopIcon)) {
                    popViewTabIndex = index
                    popViewTabInfo = this
                    layoutParams = (layoutParams as LinearLayout.LayoutParams).also {
                        it.width = subTabPopIconWidth
                        it.height = subTabPopIconHeight
                    }
                    // INVISIBLE, unlike GONE, keeps the sized slot in the layout before the image
                    // arrives.
                    visibility = INVISIBLE
                    needInitPopLocation = true
                    initListener(subTabPopIconHeight)
                    setOnClickListener {
                        clickListener(popViewTabIndex)
                    }
                }
            }
        }
    }

    fun dismiss() {
        if (isConfigInValid()) return
        // Once this is false, hasPopNeedShow rejects this icon string, including in later
        // initPopView calls.
        PrefUtils.setBoolean(
            "key_tab_pop_start_" + popViewTabInfo?.subTabPopIcon,
            false
        )
        if (visibility != VISIBLE) return
        // The view is hidden only if it was revealed by a successful load.
        if (isPopEnable) {
            isPopEnable = false
            visibility = INVISIBLE
        }
    }

    fun show(basePagerTabContainer: BasePagerTabContainer) {
        if (isConfigInValid()) {
            post {
                ensureInitPopLocation(basePagerTabContainer)
            }
            return
        }
        // Already loaded, so the view is shown again without a new request.
        if (isPopEnable) {
            visibility = VISIBLE
            return
        }

        val target = object : CustomViewTarget<View, Drawable>(this) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                // The slot is still positioned when loading fails, but the view stays invisible.
                post { ensureInitPopLocation(basePagerTabContainer) }
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                post {
                    ensureInitPopLocation(basePagerTabContainer)
                    popViewTabInfo?.let {
                        // Checked again because dismiss may have written the preference while the
                        // load was running.
                        if (hasPopNeedShow(it.subTabPopIcon)) {
                            isPopEnable = true
                            setImageDrawable(resource)
                            visibility = VISIBLE
                        }
                    }
                }
            }

            override fun onResourceCleared(placeholder: Drawable?) {
                // no need release
            }
        }

        // popViewTabInfo cannot be null here, because isConfigInValid returns true for a null
        // value.
        val imgUrlStr = UriUtils.getImageUrl(
            popViewTabInfo!!.subTabPopIcon,
            popViewTabInfo!!.subTabPopIconWidth,
            popViewTabInfo!!.subTabPopIconHeight,
            80
        )
        GlideUtil.load(
            activityContext, target,
            imgUrlStr,
            RequestOptions()
                .priority(Priority.NORMAL)
                .error(R.drawable.native_banner_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        )
    }

    // 确保视图位置信息正确
    private fun ensureInitPopLocation(basePagerTabContainer: BasePagerTabContainer) {
        if (!needInitPopLocation) return
        // If the tab view is not available yet, the flag stays set and a later call tries again.
        basePagerTabContainer.getTabViewAt(popViewTabIndex)?.let { anchorView ->
            popViewTabInfo?.let { tabInfo ->
                needInitPopLocation = false
                adjustPopLocation(anchorView, tabInfo)
            }
        }
    }

    private fun hasPopNeedShow(subTabPopIconStr: String?): Boolean {
        if (subTabPopIconStr.isNullOrEmpty()) return false
        // Defaults to true, so an icon shows until dismiss stores false for it.
        return PrefUtils.getBoolean("key_tab_pop_start_" + subTabPopIconStr, true)
    }
}
