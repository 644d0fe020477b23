/*
 * Shows one image per banner page, taking the image URL from each data item. onCreateHolder builds
 * a full-size LinearLayout holding a single ImageView, and PicViewHolder locates that ImageView as
 * the layout's first child. onBindView loads the page's URL into it with GlideUtil, sized to the
 * usable screen width. On MIUI Lite devices it uses a lighter pixel format.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.youth.banner.adapter.BannerAdapter

class PicPagerAdapter(
    dataList: List<String>
) : BannerAdapter<String, PicPagerAdapter.PicViewHolder>(dataList) {

    /**
     * Placeholder handed to every GlideUtil.load call for every page.
     */
    private var defaultImage = R.drawable.native_rich_top_dark_placeholder

    class PicViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        var picImageView: ImageView? = null

        init {
            // picImageView stays null if the item view is not a ViewGroup or its first child is
            // not an ImageView, and binding then loads nothing.
            val parent = (itemView as? ViewGroup)
            val firstChild = parent?.getChildAt(0)
            picImageView = firstChild as? ImageView
        }
    }

    override fun onBindView(holder: PicViewHolder, data: String, position: Int, size: Int) {
        holder.picImageView?.let {
            // Because let is inline, this return leaves onBindView entirely and skips the load.
            val context = it.context ?: return
            val picWidth = DeviceUtils.getUsableScreenWidth(context)

            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, so a 1080x1920 image takes
            // about 4 MB instead of 8 MB, at the cost of alpha.
            val decodeFormat = if (DeviceUtils.isMiuiLite()) {
                DecodeFormat.PREFER_RGB_565
            } else {
                DecodeFormat.PREFER_ARGB_8888
            }

            GlideUtil.load(
                context,
                it,
                data,
                0,
                defaultImage,
                false,
                decodeFormat,
                picWidth,
                Int.MIN_VALUE
            )
        }
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): PicViewHolder {
        val linearLayout = LinearLayout(parent.context)
        linearLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Centers the WRAP_CONTENT image vertically within the MATCH_PARENT page.
        linearLayout.gravity = Gravity.CENTER_VERTICAL

        val imageView = ImageView(parent.context)
        val layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        imageView.layoutParams = layoutParams
        // CENTER_CROP fills the width and crops any overflow rather than letterboxing.
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        linearLayout.addView(imageView)
        return PicViewHolder(linearLayout)
    }
}
