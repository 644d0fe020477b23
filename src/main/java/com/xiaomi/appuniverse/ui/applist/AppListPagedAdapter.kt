/*
 * Shows a paged list of app entries in a RecyclerView, inflating every row from one of two layouts
 * chosen by the layoutType given at construction. PagedListAdapter feeds AppJsonInfo items into
 * onBindViewHolder, and each holder builds an AppListInfo from the item plus the adapter's
 * uiContext, refs, prePos and layoutType. Every data observer is registered wrapped in an
 * AdapterDataObserverProxy, and a map from observer to proxy lets unregistering find the wrapper
 * again.
 */
package com.xiaomi.appuniverse.ui.applist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DiffUtil

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.today.AdapterDataObserverProxy
import com.xiaomi.appuniverse.util.Log

import androidx.paging.PagedListAdapter

class AppListPagedAdapter(
    private val uiContext: UIContext<*>,
    private val layoutType: Int,
    private val refs: String,
    private val prePos: String
) : PagedListAdapter<AppJsonInfo, AppListPagedAdapter.BaseAppViewHolder>(DIFF_CALLBACK) {

    /**
     * Created from uiContext on the first onCreateViewHolder call and reused for later rows.
     */
    private var layoutInflater: LayoutInflater? = null

    private val observerProxies = HashMap<RecyclerView.AdapterDataObserver, RecyclerView.AdapterDataObserver>()

    /**
     * Every position returns the same view type, so all rows in one adapter share one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return layoutType
    }

    override fun registerAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // Registers a proxy wrapping the observer instead of the observer itself.
        val proxy = AdapterDataObserverProxy(observer, 0)
        // Registering the same observer twice replaces this entry, so only the later proxy is
        // found on unregister.
        observerProxies[observer] = proxy
        super.registerAdapterDataObserver(proxy)
    }

    override fun unregisterAdapterDataObserver(observer: RecyclerView.AdapterDataObserver) {
        // Falls back to the observer itself when no proxy is stored for it.
        super.unregisterAdapterDataObserver(observerProxies.remove(observer) ?: observer)
    }

    override fun onBindViewHolder(holder: BaseAppViewHolder, position: Int) {
        Log.d("AppListRepository", "onBindViewHolder pos : $position")
        // A null item is not bound, so the holder keeps whatever it last showed.
        getItem(position)?.let { holder.bind(it, position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseAppViewHolder {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(uiContext.context())
        }
        Log.d(TAG, "onCreateViewHolder: viewType = $viewType")
        // Any viewType other than the three-column constant gets the one-line layout.
        val view = if (viewType == AppListFragment.LAYOUT_TYPE_THREE_COLUMNS) {
            layoutInflater!!.inflate(R.layout.app_list_item_recommend_three_columns, parent, false)
        } else {
            layoutInflater!!.inflate(R.layout.app_list_item_recommend_one_line, parent, false)
        }
        return BaseAppViewHolder(view)
    }

    open inner class BaseAppViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * The root view of both layouts must be an AppListItem, or these casts throw
         * ClassCastException.
         */
        open fun bind(appJsonInfo: AppJsonInfo, pos: Int) {
            (itemView as AppListItem).setTrackExposureAndClick(true)
            (itemView as AppListItem).rebind(
                AppListInfo(uiContext, appJsonInfo, refs, layoutType, prePos, pos)
            )
        }
    }

    companion object {
        private const val TAG = "AppListPagedAdapter"

        /**
         * Both checks compare by reference, so an item with equal content but a different instance
         * counts as a new item and its row is rebound.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<AppJsonInfo> = object : DiffUtil.ItemCallback<AppJsonInfo>() {
            override fun areItemsTheSame(oldItem: AppJsonInfo, newItem: AppJsonInfo): Boolean {
                return oldItem === newItem
            }

            override fun areContentsTheSame(
                oldItem: AppJsonInfo,
                newItem: AppJsonInfo
            ): Boolean {
                return oldItem === newItem
            }
        }
    }
}
