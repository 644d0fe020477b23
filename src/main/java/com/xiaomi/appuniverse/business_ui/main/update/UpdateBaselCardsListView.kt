/*
 * Shows a group of recommended apps as a horizontally scrolling row of cards, for subclasses that
 * supply the card layout through mChildLayoutRes. onFinishInflate must run first: it finds the
 * inner RecyclerView, gives it a horizontal LinearLayoutManager, the built-in adapter and a snap
 * helper, and pre-inflates card views in AsyncViewPool. rebind then stores the group, tags each
 * app with its reference and positions, and refreshes the adapter. The adapter reads
 * mRecommendList on every bind, so replacing that list and notifying is how new data reaches the
 * cards.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.StartSnapHelper
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.AsyncViewPool
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.widget.SecondaryAppListView

abstract class UpdateBaselCardsListView<out T : BaseCardsItemView> @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SecondaryAppListView(context, attrs) {
    private var mRecommendGroup: RecommendGroupInfo? = null
    /**
     * Starts empty so getItemCount is zero until rebind runs, which keeps the adapter from reading
     * the lateinit iNativeFragmentContext before it is set.
     */
    private var mRecommendList: List<RecommendAppInfo> = mutableListOf()
    /**
     * Set in onFinishInflate; reading it earlier throws UninitializedPropertyAccessException, and
     * subclasses use it directly.
     */
    protected lateinit var mHorizontalListView: RecyclerView
    private lateinit var iNativeFragmentContext: INativeFragmentContext<BaseFragment>
    private var mRefInfo: RefInfo? = null
    private var mCardPosition = 0

    private var mAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onBindViewHolder(parent: RecyclerView.ViewHolder, position: Int) {
                // Both null checks fall through to endSection, so the trace section is closed on
                // every normal return.
                Trace.beginSection("bind secondary_app_list_item_local")
                // getOrNull makes a position past the end of the list skip binding instead of
                // throwing.
                val appInfo = mRecommendList.getOrNull(position)
                if (appInfo != null) {
                    // A safe cast, so an item view of another type is left as it is.
                    val cardView = parent.itemView as? BaseCardsItemView
                    if (cardView != null) {
                        // Fresh WRAP_CONTENT params on each bind, so sizes from an earlier bind of
                        // this recycled view do not carry over.
                        cardView.layoutParams = RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.WRAP_CONTENT,
                            RecyclerView.LayoutParams.WRAP_CONTENT
                        )
                        cardView.rebind(appInfo, iNativeFragmentContext)
                        // Passes the list size and this item's position so sizing can depend on
                        // where the card sits in the row.
                        cardView.adjustViewSize(
                            mRecommendList.size,
                            parent.adapterPosition,
                            appInfo.nativeItemUiConfig
                        )
                    }
                }
                Trace.endSection()
            }

            override fun getItemCount(): Int {
                return mRecommendList.size
            }

            @SuppressLint("ClickableViewAccessibility")
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Takes a view from the pool for mChildLayoutRes; the hard cast throws
                // ClassCastException if that layout's root is not a BaseCardsItemView.
                val view = AsyncViewPool.get(this@UpdateBaselCardsListView)
                    .getView(mChildLayoutRes) as BaseCardsItemView
                view.setIgnoreDetachedFromWindow(true)
                view.setTrackExposureAndClick(true)
                return object : RecyclerView.ViewHolder(view) {}
            }
        }

    /**
     * The list's overscroll mode and the snap helper's overscroll both follow the same
     * ClientConfig flag, so they always change together.
     */
    private fun setPageSnapHelper() {
        mHorizontalListView.onFlingListener = null
        val clientConfig = ClientConfig.get()
        val enableSupportCardOverScrollAndPage =
            clientConfig.enableSupportCardOverScrollAndPage
        if (enableSupportCardOverScrollAndPage) {
            mHorizontalListView.overScrollMode =
                RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS
        } else {
            mHorizontalListView.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }
        // The snap offset is 10.91dp converted to pixels.
        val startSnapHelper = StartSnapHelper(dp2Px(10.91f))
        startSnapHelper.setEnableOverScroll(enableSupportCardOverScrollAndPage)
        startSnapHelper.attachToRecyclerView(mHorizontalListView)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night)
        mHorizontalListView =
            findViewById(R.id.horizontal_list_view)
        mHorizontalListView.layoutManager =
            LinearLayoutManager(
                mHorizontalListView.context,
                LinearLayoutManager.HORIZONTAL, false
            )
        // The adapter is set after the layout manager and before the snap helper is attached, all
        // on the view found just above.
        mHorizontalListView.adapter = mAdapter
        setPageSnapHelper()
        // Warms the pool with six card views so the first onCreateViewHolder calls can reuse them.
        AsyncViewPool.get(this).preInflate(mChildLayoutRes, PRE_INFLATE_CHILD_COUNT)
    }

    fun rebind(
        refInfo: RefInfo,
        recommendGroup: RecommendGroupInfo,
        iNativeFragmentContext: INativeFragmentContext<BaseFragment>,
        cardPosition: Int
    ) {
        val recommendationInfo = recommendGroup
        this.iNativeFragmentContext = iNativeFragmentContext
        mRefInfo = refInfo
        mRecommendGroup = recommendationInfo
        mRecommendList = recommendationInfo.recommendedApplist
        setTitle(recommendationInfo.title)
        mCardPosition = cardPosition
        // Every app gets the same ref, group position and card position; its list index is used as
        // both item position and index.
        mRecommendList.forEachIndexed { index, recommendAppInfo ->
            recommendAppInfo.init(iNativeFragmentContext)
                .setRef(refInfo.ref)
                .setPos(recommendGroup.groupPosition.toString())
                .setItemPos(index).setCardPos(cardPosition).setIndex(index)
        }
        // A full refresh, since the whole list may have been replaced.
        mAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val PRE_INFLATE_CHILD_COUNT = 6
    }
}
