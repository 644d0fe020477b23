/*
 * A titled card that shows a group's recommended apps as HorizontalUnActiveAppListItem tiles in a
 * horizontal RecyclerView. onFinishInflate attaches the adapter and pre-inflates child views.
 * rebind then stores the group, stamps each app with its ref, positions and index, and refreshes
 * the adapter. The adapter reads mRecommendList on every bind, shows an unread dot on apps whose
 * install record is not active, and gives the first and last tiles an edge margin.
 */
package com.xiaomi.appuniverse.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.widget.SecondaryAppListView

import java.util.ArrayList

class HorizontalUnActiveAppListView : SecondaryAppListView {
    protected var mHorizontalListView: RecyclerView? = null
    protected var mRecommendList: List<RecommendAppInfo> = ArrayList()
    protected var mRecommendGroup: RecommendGroupInfo? = null
    protected var mRefInfo: RefInfo? = null
    protected var mCardPosition: Int = 0

    /**
     * Number of child layouts pre-inflated from the pool when the view finishes inflating.
     */
    private val PRE_INFLAATE_CHILD_COUNT = 6

    constructor(context: Context): this(context, null)

    constructor(context: Context, set: AttributeSet?): this(context, set, 0)

    constructor(context: Context, set: AttributeSet?, defStyle: Int) : super(context, set) {}

    override fun onFinishInflate() {
        super.onFinishInflate()

        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night)
        DarkUtils.adaptDarkBackground(mHorizontalListView, R.drawable.card_item_bg_day_night)

        val horizontalListView = findViewById<RecyclerView>(R.id.horizontal_list_view)
        horizontalListView.layoutManager = LinearLayoutManager(horizontalListView.context, RecyclerView.HORIZONTAL, false)
        // mAdapter is already set here, because property initializers run during construction,
        // before inflation calls onFinishInflate.
        horizontalListView.adapter = mAdapter

        mHorizontalListView = horizontalListView

        AsyncViewPool.get(this).preInflate(mChildLayoutRes, PRE_INFLAATE_CHILD_COUNT)

        DarkUtils.adaptDarkBackground(this)

    }

    fun rebind(refInfo: RefInfo, group: RecommendGroupInfo, context: INativeFragmentContext<BaseFragment>, cardPosition: Int) {
        mRefInfo = refInfo
        mRecommendGroup = group
        mRecommendList = group.recommendedApplist
        setTitle(group.title)
        mCardPosition = cardPosition

        var i = 0
        for (data in mRecommendList) {
            // Each app gets its item position and its index from the same i before i is
            // incremented. For example, in group position 3 at card 1, the third app gets pos "3",
            // itemPos 2, cardPos 1 and index 2.
            data.init(context).setRef(refInfo.ref).setPos(group.groupPosition.toString()).setItemPos(i).setCardPos(cardPosition).index = i++
        }
        // The whole list is rebound, since the new group can differ from the old one in both
        // length and content.
        mAdapter.notifyDataSetChanged()
    }

    private val mAdapter: RecyclerView.Adapter<*> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The begin/end trace section must stay paired, so any early return added below has to
            // end the section first.
            Trace.beginSection("bind secondary_app_list_item_local")
            updateItemPadding(holder.itemView, holder.adapterPosition)
            val info: RecommendAppInfo? = mRecommendList.getOrNull(position)
            if (info != null && info.appInfo != null) {
                val itemView: View = holder.itemView
                // Views that are not HorizontalUnActiveAppListItem are left unbound.
                val item: HorizontalUnActiveAppListItem? = if (itemView is HorizontalUnActiveAppListItem) itemView else null
                if (item != null) {
                    val record = InstallRecord.get(info.appInfo.packageName)
                    // Apps with no install record get no dot; only a record that exists and is not
                    // active shows one.
                    item.setUnreadHint(record != null && !record.isActive)
                    item.rebind(info)
                }
            }
            Trace.endSection()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): RecyclerView.ViewHolder {
            // mChildLayoutRes must produce a CommonAppItem, or this cast throws.
            val itemView = AsyncViewPool.get(this@HorizontalUnActiveAppListView).getView(mChildLayoutRes) as CommonAppItem
            itemView.setIsHorizontalList(true)
            itemView.setIgnoreDetachedFromWindow(true)
            itemView.setTrackExposureAndClick(true)
            // ViewHolder is abstract, which is why an empty anonymous subclass is created here.
            return object : RecyclerView.ViewHolder(itemView) {}
        }

        override fun getItemCount(): Int {
            return mRecommendList.size
        }

        // First item gets a start margin, last item an end margin
        private fun updateItemPadding(itemView: View?, position: Int) {
            if (itemView == null) {
                return
            }
            val padding = dp2Px(12.72f)
            val lastIndex = itemCount - 1
            // Fresh layout params replace the old ones on every bind, so recycled views also get
            // their margins reset. A lone item, where position 0 equals lastIndex 0, takes the
            // first branch and gets only the start margin.
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            if (position == 0) {
                params.marginStart = padding
                params.marginEnd = 0
            } else if (position == lastIndex) {
                params.marginStart = 0
                params.marginEnd = padding
            } else {
                params.marginStart = 0
                params.marginEnd = 0
            }
            itemView.layoutParams = params
        }
    }

}
