/*
 * Shows an app row above an optional horizontal strip of banner pictures, binds both from one
 * AppInfoNative, collects exposure analytics from each, and drives video auto-play in the strip.
 * onFinishInflate finds the child views and gives the strip a horizontal layout manager.
 * onBindData then builds a new BannerAdapter, shows or hides the strip, and sets isVideoList from
 * the bean's UI config. That flag gates the scroll-listener and event-bus registration done on
 * bind and attach and undone on detach. The IPlayable methods forward to the
 * HorizontalAutoPlayManager, which holds the current player.
 */
package com.xiaomi.appuniverse.common.component.search_collection

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BannerPicBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager
import com.xiaomi.appuniverse.common.player.IPlayable
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.show

import org.json.JSONObject

import miuix.recyclerview.widget.RecyclerView

class NativeSearchCollectionItemView : LinearLayout, IBindable, INestedAnalyticInterface, IPlayable {
    var appInfoNative: AppInfoNative? = null
    private var appView: NativeSearchCollectionAppItem? = null
    private var bannerAdapter: BannerAdapter? = null
    private var bannerRecyclerView: RecyclerView? = null
    /**
     * One instance serves as both the strip's scroll listener and the event-bus subscriber, so
     * each remove or unregister call matches the earlier add or register.
     */
    private val autoPlayManager: HorizontalAutoPlayManager = HorizontalAutoPlayManager(this)
    var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Set only in onBindData, so it is false until the first bind and attaching before that
     * registers nothing.
     */
    private var isVideoList = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()
        appView = findViewById(R.id.app_item_view)
        bannerRecyclerView = findViewById(R.id.recycler_view)
        // Exposure lookups later call findViewByPosition on this layout manager.
        bannerRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Inner class so that convert can read the outer view's appInfoNative.
     */
    inner class BannerAdapter(val mNativeContext: INativeFragmentContext<BaseFragment>) :
        BaseQuickAdapter<BannerPicBean, BaseViewHolder>(R.layout.native_search_collection_banner_view) {
        fun setData(data: List<BannerPicBean>?) {
            setList(data)
        }

        override fun convert(holder: BaseViewHolder, item: BannerPicBean) {
            if (item == null) {
                return
            }
            // Each banner takes the enclosing item's pos, or "0" when no bean has been bound yet.
            item.pos = (appInfoNative?.pos ?: "0")
            val beanBannerView = holder.itemView as? NativeSearchCollectionBannerView
            beanBannerView?.onBindItem(mNativeContext, item, getItemPosition(item))
            // A click first jumps using parentData serialized to JSON, then tracks a click from
            // the banner's own itemRefInfo; the tracking still runs when parentData is null.
            holder.itemView.findViewById<View?>(R.id.shadow_content_view)?.setOnClickListener {
                val parentData = item.parentData
                if (parentData != null) {
                    JumpUtils.dealWithBannerJumps(mNativeContext, JSONObject(JSONParser.get().objectToJSON(parentData)), parentData.itemRefInfo)
                }
                val onetrackParams = OneTrackAnalyticUtils.createOneTrackParams(item.itemRefInfo)
                if (onetrackParams != null) {
                    OneTrackAnalyticUtils.trackEvent("click", onetrackParams)
                }
            }
        }

        /**
         * Returns null when range has fewer than two entries or when isFirstShow is true;
         * otherwise it walks the inclusive range, so [1, 3] checks positions 1, 2 and 3. Any
         * exception goes to ExceptionUtils.throwExceptionIfDebug, and the method then falls
         * through to null.
         */
        fun getExposeEventItems(isFirstShow: Boolean, range: IntArray): List<AnalyticParams>? {
            try {
                if (range.size < 2) {
                    return null
                }
                if (isFirstShow) {
                    return null
                }

                val result: MutableList<AnalyticParams> = ArrayList()
                for (i in range[0]..range[1]) {
                    // recyclerView is the adapter's attached list; a null list or an unlaid
                    // position yields a null view, which the helper below skips.
                    val view = recyclerView?.layoutManager?.findViewByPosition(i)
                    val exposeEventItem = getExposeEventItems(view, i)
                    if (exposeEventItem != null) {
                        result.addAll(exposeEventItem)
                    }
                }
                return result
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            return null
        }


        /**
         * Skips views that are null, not VISIBLE, not shown, or with no on-screen area, then asks
         * the banner_view child for its items, passing whether that child is fully visible.
         */
        private fun getExposeEventItems(view: View?, position: Int): List<AnalyticParams>? {
            if (view == null || position < 0 || view.visibility != VISIBLE || !view.isShown
                || !view.getGlobalVisibleRect(Rect())
            ) {
                return null
            }
            try {
                val itemView = getViewByPosition(position, R.id.banner_view)
                return if (itemView is IAnalyticInterface) {
                    itemView.getExposeEventItems(
                        UIUtils.isViewCompleteVisible(
                            itemView
                        )
                    )
                } else null
            } catch (e: IllegalStateException) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            return null
        }
    }

    /**
     * Only AppInfoNative beans are bound; other bean types leave the view as it was.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        val appInfo = data as? AppInfoNative
        if (appInfo != null) {
            appInfoNative = appInfo
            this.iNativeContext = iNativeContext
            appView?.onBindData(iNativeContext, data, position)
            val bannerRecyclerView = bannerRecyclerView
            if (bannerRecyclerView != null && !appInfoNative!!.bannerPicList.isNullOrEmpty()) {
                bannerRecyclerView.show()
                // A new adapter is built on every bind and replaces the previous one.
                val bannerAdapter = BannerAdapter(iNativeContext)
                bannerAdapter.setData(appInfoNative!!.bannerPicList)
                this.bannerAdapter = bannerAdapter
                bannerRecyclerView.setAdapter(bannerAdapter)
                // Clears any fling listener left over from an earlier bind before a new
                // StartSnapHelper is attached.
                bannerRecyclerView.onFlingListener = null
                bannerRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                // The snap helper is built with 10.91dp converted to pixels.
                StartSnapHelper(10.91f.dp2Px()).attachToRecyclerView(bannerRecyclerView)
            } else {
                bannerRecyclerView?.hide()
            }
            // Horizontal banner lists are treated as video lists that auto-play
            isVideoList = !isVerticalList
            // addVideoPlayListener removes the scroll listener before adding it, so rebinding or
            // reattaching does not stack duplicate scroll listeners.
            addVideoPlayListener()
        }
    }

    /**
     * Merges the app row's items with the visible banners' items; when the strip's visible range
     * cannot be computed, it returns null and the app row's items are dropped too.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        val result: MutableList<AnalyticParams> = ArrayList()
        val items = appView?.getExposeEventItems(isCompleteVisible)
        if (items != null) {
            result.addAll(items)
        }
        val bannerRecyclerView = bannerRecyclerView
        if (bannerRecyclerView != null) {
            val range = UIUtils.getVisibleRange(bannerRecyclerView)
            if (range == null) {
                return null
            }

            // Passes false for isFirstShow so that the adapter does not return early.
            val bannerItems = bannerAdapter?.getExposeEventItems(false, range)
            if (bannerItems != null) {
                result.addAll(bannerItems)
            }
        }
        return result
    }

    private fun addVideoPlayListener() {
        if (isVideoList) {
            // A cache size of 0 keeps no off-screen banner views in the view cache.
            bannerRecyclerView?.setItemViewCacheSize(0)
            bannerRecyclerView?.removeOnScrollListener(autoPlayManager)
            bannerRecyclerView?.addOnScrollListener(autoPlayManager)
            EventBusWrapper.register(autoPlayManager)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addVideoPlayListener()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeVideoPlayListener()
    }

    /**
     * Mirrors addVideoPlayListener and also releases the current player, but only for video lists.
     */
    private fun removeVideoPlayListener() {
        if (isVideoList) {
            bannerRecyclerView?.removeOnScrollListener(autoPlayManager)
            autoPlayManager.releasePlayer()
            EventBusWrapper.unregister(autoPlayManager)
        }
    }

    override fun shouldAutoPlay(): Boolean {
        return isVideoList
    }

    /**
     * True only for a video list whose on-screen rect is at least its measured height; a strip
     * 300px tall with 200px visible returns false.
     */
    override fun isSuitablePositionToPlay(): Boolean {
        val rect = Rect()
        if (isVideoList && bannerRecyclerView != null && bannerRecyclerView!!.getGlobalVisibleRect(
                rect
            ) && rect.height() >= (bannerRecyclerView?.measuredHeight ?: 0)
        ) {
            return true
        }
        return false
    }

    /**
     * Reports whether the strip is fully visible rather than asking a player whether it is
     * actually playing.
     */
    override fun isPlaying(): Boolean {
        return isSuitablePositionToPlay()
    }

    /**
     * The manager chooses which banner in the strip to play.
     */
    override fun startOrResume() {
        val bannerRecyclerView = bannerRecyclerView
        if (bannerRecyclerView != null) {
            autoPlayManager.findPlayerToPlay(bannerRecyclerView)
        }
    }

    /**
     * Acts only on the manager's current player; does nothing when there is none.
     */
    override fun pause() {
        autoPlayManager.currentPlayer?.pause()
    }

    /**
     * Like pause, this does nothing when there is no current player.
     */
    override fun release() {
        autoPlayManager.currentPlayer?.release()
    }

    /**
     * A missing UI config reads as not vertical, so such a bean is treated as a video list.
     */
    private val isVerticalList: Boolean
        get() = appInfoNative?.nativeItemUiConfig?.verticalBanner ?: false
}
