/*
 * Fetches a floating icon's config over the network, loads its image and shows or hides the given
 * ImageView as a pop window. fetchDataAndShow runs the request on the main dispatcher,
 * parseResponseAndShow stores ids and the click element, and loadIcon loads the icon through Glide
 * and sets readyToShow. show needs three flags at once: not already shown, image ready and tab
 * selected. Each successful show records an exposure event. After that, scroll direction and tab
 * selection toggle the view, and a click hands the stored element to the jump handler.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

const val POS_POP_WIN = "popWin"
class PopWindowManager(private val context: INativeFragmentContext<BaseFragment>,private val imageView: ImageView) : RecyclerView.OnScrollListener() ,View.OnClickListener {

    /**
     * Guards show and hide so each acts only once per transition.
     */
    private var showed = false
    private var readyToShow = false
    /**
     * Reports false on the first exposure only, because show sets it true after trackExposure has
     * already read it.
     */
    private var repeatPV = false
    private var isSelected : Boolean = false

    /**
     * First entry of elementList; until a response is parsed it is null and clicks do nothing.
     */
    private var jsonOpt: JSONObject? = null
    private var id = 0
    private var rId = 0L
    private var sid : String = ""
    private var expId : String  = ""

    /**
     * The click listener is cleared first so the view can't be tapped while sliding out. With anim
     * it moves 500 px down over 250 ms and is set to GONE only when that ends.
     */
    fun hide(anim:Boolean = true) {
        if (showed){
            showed = false
            imageView.setOnClickListener(null)
            if (anim) {
                imageView.animate().setDuration(250L).translationY(500F).withEndAction{
                    imageView.visibility= View.GONE
                }
            } else {
                imageView.visibility= View.GONE
            }
        }
    }

    private fun loadIcon(icon: String) {

        val options: RequestOptions = RequestOptions()
            .priority(Priority.NORMAL)
            .placeholder(null)
            .error(null)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        GlideUtil.load(imageView.context, object: ImageViewTarget<Drawable?>(imageView) {
            override fun setResource(drawable: Drawable?) {
                if (drawable != null) {
                    // Posted to the main thread because it changes the view and the show state.
                    ThreadUtils.runOnMainThread {
                        view.setImageDrawable(drawable)
                        readyToShow = true
                        // Still needs isSelected; if the tab isn't selected, readyToShow stays
                        // true so a later updateSelectState(true) can show it.
                        show(false)
                    }
                } else {
                    ThreadUtils.runOnMainThread {
                        imageView.visibility = View.GONE
                        readyToShow = false
                        hide(false)
                    }

                }
            }
        }, icon, options)
    }

    private fun parseResponseAndShow(data: JSONObject) {

        var icon = ""

        // Only the first list item and its first element are used; absent keys leave the earlier
        // values in place.
        data.optJSONArray("list")?.optJSONObject(0)?.let {
            item->
            item.optJSONObject("data")?.let {
                rId = it.optLong("rId", rId)
                it.optJSONArray("elementList")?.optJSONObject(0)?.let { element ->
                    jsonOpt = element
                    // Reads id from the data object, not from the element.
                    id = it.optInt("id", this.id)
                    icon = element.optString("icon", "")
                }
            }
        }

        sid = data.optString("sid", sid)
        expId = data.optString("useExpId", expId)

        if (expId.isNotEmpty()) {
            OneTrackParams.addUseExpId(expId)
        }

        // With no icon nothing loads and the view keeps its current state.
        if(icon.isNotEmpty()) {
            loadIcon(icon)
        }
    }

    fun show(anim:Boolean = true) {
        // For example, the first scroll up after load with the tab selected passes; a second
        // scroll up does nothing while showed is true.
        if (!showed && readyToShow && isSelected) {
            trackExposure()
            showed = true
            repeatPV = true
            imageView.setOnClickListener(this)
            if (anim) {
                // Made visible at the start so the slide back to translation 0 can be seen.
                imageView.animate().setDuration(250L).translationY(0F).withStartAction {
                    imageView.visibility = View.VISIBLE
                }
            } else {
                imageView.visibility = View.VISIBLE
            }
        }
    }

    private fun trackExposure() {
        val param = AnalyticParams()
            .add("rId", rId)
            .add("id", id)
            .add("pos", POS_POP_WIN)
            .add("sid", sid)
            .addExt("repeatPV", repeatPV)
        NativeAnalyticUtils.trackNativeExposureEvent(context.analyticsParams, mutableListOf(param))
    }

    fun fetchDataAndShow(queryParam: MutableMap<String, Any>){
        val job = context.uiContext.launch(Dispatchers.Main) {
            try {
                // A response that isn't a JSONObject throws a ClassCastException, which the catch
                // below logs.
                val response = CoroutineRepository.getNativeResponse("floaticonV2", queryParam) as JSONObject
                parseResponseAndShow(response)
            } catch (e: Exception) {
                Log.e("PopWindowManager", "fetch popwin data exception: ", e)
            }
        }
        // The job is registered only when the fragment observer exists.
        context.uiContext.baseFragmentObserver?.addJob(job)
    }

    override fun onClick(v: View?) {
        jsonOpt?.let {
            JumpUtils.dealWithBannerJumps(context,it)
        }
    }

    // Hide the pop window while scrolling down, show it again when scrolling up
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // A dy of zero changes nothing.
        if (dy > 0) {
            hide()
        } else if (dy < 0) {
            show()
        }
    }

    /**
     * Switches without animation.
     */
    fun updateSelectState(select:Boolean){
        isSelected = select
        if(select){
            show(false)
        } else {
            hide(false)
        }
    }
}
