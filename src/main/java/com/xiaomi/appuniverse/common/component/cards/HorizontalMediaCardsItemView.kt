/*
 * Shows one of two layouts in a horizontal card, chosen by appInfoNative.appType. When it is true,
 * the card shows the video player and app message views inherited from HorizontalCardsItemView,
 * bound by the parent class. Otherwise it shows a cover image with main and second titles that
 * opens a banner jump when tapped. onFinishInflate must run before binding, because it looks up
 * the views that bindViewData switches between GONE and VISIBLE. isSuitablePositionToPlay follows
 * the same split, so only app items can start playback.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class HorizontalMediaCardsItemView(
        context: Context, attrs: AttributeSet?) : HorizontalCardsItemView(context, attrs) {
    var videoCover: View? = null
    var appMessageView: View? = null

    var mediaCover: ImageView? = null
    var mediaMessageView: View? = null
    var mediaMainTitle: TextView? = null
    var mediaSecondTitle: TextView? = null



    private fun bindImageData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {

        val imageNative = this.appInfoNative

        mediaMainTitle?.text = imageNative.mainTitle
        mediaSecondTitle?.text = imageNative.secondTitle

        mediaCover?.let {
            val imageUrl = UriUtils.getImageUrl(imageNative.thumbnail, imageNative.bannerPic, 720, 720, 80)

            // The same placeholder is used while loading and on error. High-end devices decode at
            // ARGB_8888, others at RGB_565, which uses half the memory per pixel.
            GlideUtil.load(
                    it.context, it, imageUrl, R.drawable.native_player_placeholder,
                    R.drawable.native_player_placeholder, false, if (DeviceUtils.isHighendDeviceLevel()) {
                DecodeFormat.PREFER_ARGB_8888
            } else {
                DecodeFormat.PREFER_RGB_565
            })
        }

        // A tap serializes the whole bean to JSON and passes it, with itemRefInfo, to the banner
        // jump handler.
        setOnClickListener {
            JumpUtils.dealWithBannerJumps(iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(data)),
                data.itemRefInfo,
            )
        }
    }

    override fun bindViewData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // appType is nullable, so both null and false take the media branch.
        if (this.appInfoNative.appType == true) {
            mediaCover?.visibility = View.GONE
            mediaMessageView?.visibility = View.GONE
            videoCover?.visibility = View.VISIBLE
            appMessageView?.visibility = View.VISIBLE
            // Replaces the jump listener that an earlier media bind may have set on this view,
            // before the parent binds the app data.
            setOnClickListener { }
            super.bindViewData(iNativeContext, data, position)
        } else {
            videoCover?.visibility = View.GONE
            appMessageView?.visibility = View.GONE
            mediaCover?.visibility = View.VISIBLE
            mediaMessageView?.visibility = View.VISIBLE
            bindImageData(iNativeContext, data, position)
        }
    }

    override fun isSuitablePositionToPlay(): Boolean {
        return if (appInfoNative.appType == true) {
            super.isSuitablePositionToPlay()
        } else {
            // Media items show a static image, so they never qualify for playback.
            false
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Views missing from the layout leave these fields null, and the ?. calls elsewhere then
        // skip them.
        mediaCover = findViewById(R.id.covered_media)
        mediaMessageView = findViewById(R.id.media_item_view)
        mediaMainTitle = findViewById(R.id.main_title)
        mediaSecondTitle = findViewById(R.id.second_title)

        videoCover = findViewById(R.id.covered_player)
        appMessageView = findViewById(R.id.app_item_view)
    }
}
