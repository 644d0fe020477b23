/*
 * Binds the search-history component and keeps its tag list in step with the shared
 * SearchDataSource. SearchHistoryBinder passes a row's attach and detach on to a
 * SearchHistoryPresenter held in the item view's tag. While the row is attached, the presenter is
 * registered as a query observer and rebinds whenever a new query arrives. Each rebind compares
 * the new list with the last one shown, shows or hides the container, and pushes changed lists
 * into the container view. Tapping a tag starts a search and tapping clear wipes the source, and
 * both are tracked as clicks.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.JsonArray
import com.xiaomi.appuniverse.business_ui.search.SearchDataSource
import com.xiaomi.appuniverse.business_ui.search.view.SearchHistoryContainerView
import com.xiaomi.appuniverse.business_ui.search.view.SearchHistoryView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.SearchHistoryComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchHistoryData
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils

class SearchHistoryBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<SearchHistoryComponent>(iNativeContext) {




    /**
     * Only rows whose item view tag is a SearchHistoryPresenter react, and any other tag is
     * ignored.
     */
    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        val tag = holder.itemView.tag
        if (tag is SearchHistoryPresenter) {
            tag.onViewAttached()
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        val tag = holder.itemView.tag
        if (tag is SearchHistoryPresenter) {
            tag.onViewDetached()
        }
    }

    /**
     * Controller for one row that owns the view reference, the component data and the last list
     * shown. bindView must run before any bindData, because bindData and onClick dereference
     * mItemView with !!.
     */
    class SearchHistoryPresenter(private val iNativeContext: INativeFragmentContext<BaseFragment>) :
        SearchHistoryView.OnTagClickListener,
        View.OnClickListener, SearchDataSource.ISearchQueryObserver, LifecycleObserver {
        var mItemView: SearchHistoryContainerView? = null
        var mHistoryData: SearchHistoryData? = null
        /**
         * Holds the last list pushed to the view, which hasChanged compares element by element.
         */
        var mCurrentData: List<String>? = null

        /**
         * Registering with the fragment lifecycle lets onDestroy drop the query observer when the
         * UI is destroyed.
         */
        init {
            iNativeContext.uiContext.lifecycle.addObserver(this)
        }


        /**
         * Null and empty count as the same, so null against [] is no change. Otherwise the lists
         * differ on emptiness, size or any element. For example, ["a","b"] against ["a","c"]
         * passes the size check and returns true at index 1.
         */
        private fun hasChanged(newData: List<String>?): Boolean {
            if ((newData == null || newData.isEmpty()) && (mCurrentData == null || mCurrentData!!.isEmpty())) {
                return false
            }
            // Short-circuiting keeps the !! size check from failing, because it is reached only
            // when both lists are non-empty.
            return if ((newData == null || newData.isEmpty()) &&
                (mCurrentData != null && !mCurrentData!!
                    .isEmpty()) || (newData != null && !newData.isEmpty()) && (mCurrentData
                    == null || mCurrentData!!.isEmpty()) ||
                newData!!.size != mCurrentData!!.size
            ) {
                true
            } else {
                for (i in newData.indices) {
                    if (newData[i] != mCurrentData!![i]) {
                        return true
                    }
                }
                false
            }
        }


        fun bind(view: SearchHistoryContainerView, data: SearchHistoryData) {
            this.mHistoryData = data
            bindView(view)
            bindData(data.elementList)
        }

        fun bindData(newData: List<String>?) {
            val changed = hasChanged(newData)
            Log.d(TAG, "call bindData data diff: $changed")
            if (changed) {
                mCurrentData = newData
                // Writing the list back into mHistoryData keeps the component data, which the
                // container reads below, in line with what is shown.
                if(mHistoryData != null){
                    mHistoryData!!.elementList = newData
                }
                if (newData == null || newData.isEmpty()) {
                    mItemView!!.setViewState(false)
                } else {
                    mItemView!!.setViewState(true)
                    mItemView!!.bindData(iNativeContext, mHistoryData)
                }
            } else {
                // Even with no change, visibility is reapplied from newData, so an empty history
                // always hides the container.
                mItemView!!.setViewState(newData != null && !newData.isEmpty())
            }
        }

        /**
         * Both listeners forward to this presenter's own onClick and onTagClick.
         */
        fun bindView(view: SearchHistoryContainerView) {
            mItemView = view
            mItemView!!.setClearHistoryListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@SearchHistoryPresenter.onClick(v)
                    }
                })

            mItemView!!.historyView.setOnTagClickListener(object : SearchHistoryView.OnTagClickListener {
                override fun onTagClick(position: Int, text: String) {
                    this@SearchHistoryPresenter.onTagClick(position, text)
                }
            })

        }

        /**
         * Compares by reference, so the same object is skipped but an equal new instance still
         * triggers a rebind. Null input is ignored.
         */
        fun checkData(newData: SearchHistoryData?) {
            if (newData == null) {
                return
            }
            if (newData !== mHistoryData) {
                mHistoryData = newData
                bindData(mHistoryData!!.elementList)
            }
        }

        /**
         * Clear handler. Tracking happens only when mHistoryData and its item params exist, but
         * the source is cleared and the container hidden in every case.
         */
        override fun onClick(v: View) {
            if (mHistoryData != null) {
                val params =
                    NativeAnalyticUtils.createItemParams(mHistoryData!!.itemRefInfo)
                if (params != null) {
                    params.addExt("clickType", "searchHistoryClear")
                    if (!CollectionUtils.isEmpty(mCurrentData)) {
                        //历史记录以json数组上报，避免记录中的逗号导致分割成多条
                        val array = JsonArray()
                        for (item in mCurrentData!!) {
                            array.add(item)
                        }
                        params.addExt("historys", array.toString())
                    }
                    NativeAnalyticUtils.trackNativeClickEvent(iNativeContext.analyticsParams, params)
                }
            }
            // mCurrentData still holds the old list here. A later bindData with an empty list sees
            // a change and resets it.
            SearchDataSource.getInstance().clear()
            mItemView!!.setViewState(false)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            SearchDataSource.getInstance().removeDataQueryObserver(this)
        }

        /**
         * The query string is unused, and the full history list is reread from the data source.
         */
        override fun onNewQuery(query: String) {
            val instance = SearchDataSource.getInstance()
            val newData = instance.searchQuery
            bindData(newData)
        }

        /**
         * Acts only inside SearchActivityPhone and only for non-empty text. Tracking needs a
         * ref-info entry keyed by the tag text, but the search at the end runs without one.
         */
        override fun onTagClick(position: Int, text: String) {
            Log.d(TAG, "onTagClick tag:$text position:$position")
            if (mHistoryData == null || TextUtils.isEmpty(text)) {
                return
            }
            val context = iNativeContext.uiContext.context()
            if (context is SearchActivityPhone) {
                val analyticsParams = iNativeContext.analyticsParams
                val childRefInfoMap = mHistoryData!!.childRefInfoMap
                if (childRefInfoMap != null) {
                    val refInfo = childRefInfoMap[text]
                    if (refInfo != null) {
                        val params = NativeAnalyticUtils.createItemParams(refInfo)
                        if (params != null) {
                            params.addExt("clickType", "searchAction")
                            params.addExt("actionSource", mHistoryData!!.componentType)
                            NativeAnalyticUtils.trackNativeClickEvent(analyticsParams, params)
                        }

                        val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                        if (oneTrackParams != null) {
                            OneTrackAnalyticUtils.trackEvent("click", oneTrackParams)
                        }

                    }
                }
                context.search(SearchQuery(text, "searchHistory"))
            }
        }

        /**
         * Registers for query updates and binds the current history at once, so a row that was off
         * screen catches up on changes it missed.
         */
        fun onViewAttached() {
            SearchDataSource.getInstance().addDataQueryObserver(this)
            val instance = SearchDataSource.getInstance()
            val queryHistory = instance.searchQuery
            bindData(queryHistory)
        }

        /**
         * Pairs with onViewAttached so that detached rows stop receiving updates, and onDestroy
         * removes the observer again.
         */
        fun onViewDetached() {
            SearchDataSource.getInstance().removeDataQueryObserver(this)
        }

    }

    companion object {
        private const val TAG = "SearchHistory"
    }
}
