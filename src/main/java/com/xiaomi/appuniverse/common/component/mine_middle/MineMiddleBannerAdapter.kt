/*
 * Feeds MineMiddleBannerBean items to a carousel built on the BannerAdapter from the youth banner
 * library. onCreateHolder inflates each page. onBindView then resolves that page's image URL,
 * loads the image with a placeholder, attaches a press animation and sends clicks to
 * onBannerItemListener along with the bean and its position.
 */
package com.xiaomi.appuniverse.common.component.mine_middle

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleBannerBean
import com.xiaomi.appuniverse.ui.RoundImageView
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.youth.banner.adapter.BannerAdapter

import miuix.animation.ITouchStyle
import miuix.animation.Folme

class MineMiddleBannerAdapter(dateList: List<MineMiddleBannerBean>) :
    BannerAdapter<MineMiddleBannerBean, MineMiddleBannerAdapter.BannerViewHolder>(dateList) {

    /**
     * Stays null unless a caller sets it, and while it is null clicks on a page do nothing.
     */
    var onBannerItemListener: OnBannerItemListener<MineMiddleBannerBean>? =
        null

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        // Inflated without a parent, so the layout params from the root's XML are dropped. The
        // lines that follow give it full width and height instead.
        val view = View.inflate(parent?.context, R.layout.native_mine_banner_item, null)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.layoutParams = params
        return BannerViewHolder(view)
    }

    override fun onBindView(
        holder: BannerViewHolder,
        data: MineMiddleBannerBean?,
        position: Int,
        size: Int
    ) {
        var bannerIconUrl: String? = null
        // An absolute bannerIcon is loaded exactly as given. A relative one is combined with the
        // bean's host through UriUtils.
        if (UriUtils.isAbsoluteUrl(data?.bannerIcon)) {
            bannerIconUrl = data?.bannerIcon
        } else {
            bannerIconUrl =
                UriUtils.getImageUrl(data?.host, data?.bannerIcon, -1, -1, 80)
        }

        GlideUtil.load(
            holder.itemView.context,
            holder.bannerIv,
            bannerIconUrl,
            -1,
            R.drawable.native_banner_placeholder
        )
        // Only the image, not the whole page, shrinks to 95% while pressed.
        ThreadUtils.runOnMainThread(Runnable {
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.setScale(0.95f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(holder.bannerIv, *arrayOf<miuix.animation.base.AnimConfig>())
        })
        // The listener is read when the click happens, so one set after binding still takes
        // effect. A null bean makes the click do nothing.
        holder.bannerIv.setOnClickListener {
            if (data != null) {
                onBannerItemListener?.OnBannerItemClick(data, position)
            }
        }

    }


    /**
     * Looks up both views once for each inflated page, so later binds reuse them without searching
     * again.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var bannerLayout: FrameLayout
        var bannerIv: RoundImageView

        init {
            bannerLayout = itemView.findViewById(R.id.mine_banner)
            bannerIv = itemView.findViewById(R.id.mine_banner_iv)
        }
    }
}
