/*
 * Base class for a feed fragment that shows video sets with a row of sub-category terms above the
 * list. `initPageData` runs in `onCreate`, then `onViewCreated` binds the title and the term
 * selection view and styles the empty and load-more views dark. Each response first passes through
 * `parseResponseData`, which reads the sub-category names from the `extension` object into
 * `videoSetTermList` and `videoSetTitleList` and hands the terms to the selection view on the main
 * thread. After a successful load the list scrolls to the subclass's content position, and 100 ms
 * later the item there is highlighted. Tapping a different term clears the data, stores it in
 * `lastSelectedTerm` and refreshes the page.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsRecycleViewExposureHelper
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.feedvideo.BaseSingleCollectionView
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject

abstract class BaseSetDialogFragment : NativeFeedFragment() {
    companion object {
        private const val TAG = "BaseSetDialogFragment"

        private const val SUB_CATEGORY = "subCategorys"
        private const val EXTENSION = "extension"
    }

    /**
     * Set only by the term click handler. It is compared there so a repeated tap on the same term
     * does nothing, and it is passed to `setData` as the current selection.
     */
    protected var lastSelectedTerm: TermsSelectionView.Term? = null

    /**
     * Held as a field, so each successful load posts the same `Runnable` object to the
     * `RecyclerView`.
     */
    private val adapterSelectedItemRunnable = Runnable { adapterSelectedItemView() }

    /**
     * Starts true and becomes false the first time a non-empty term list reaches the selection
     * view.
     */
    protected var isFirstLoad = true

    protected var videoSetSelectionView: TermsSelectionView? = null
    protected var collectionTitle: TextView? = null
    protected var termsRecycleViewExposureHelper: TermsRecycleViewExposureHelper? = null

    /**
     * Parallel to `videoSetTitleList`: the same loop fills both in the same order, and both are
     * cleared at the start of every parse.
     */
    protected var videoSetTermList = arrayListOf<TermsSelectionView.Term>()
    protected var videoSetTitleList = arrayListOf<String>()

    override fun initRefsForPage(savedInstanceState: Bundle?) = ""

    override fun getOneTrackRef() = "native_market_home"

    /**
     * Adapter position that `loadSuccess` scrolls to and that `adapterSelectedItemView`
     * highlights.
     */
    abstract fun getContentIdPosition(): Int

    abstract fun getOneTrackParams(): HashMap<String, Any?>

    abstract fun trackTermsSelectionClick(term: TermsSelectionView.Term?)

    abstract fun trackDialogExpose()

    abstract fun getCurrentSubCategory(): String?

    abstract fun initPageData()

    override fun getLoadMoreType(): NativeLoadMoreView.LoadMoreType {
        return NativeLoadMoreView.LoadMoreType.APP_VIDEO_SET_TYPE
    }

    override fun getUIConfig() = UIConfig(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view exists, so subclasses set up their page state before
        // `onViewCreated` and the first request.
        initPageData()
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, not only on the first show.
        trackDialogExpose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initVideoSetSelectionView(view)

        setEmptyViewOnlyShowDarkMode(true)
        val emptyView = emptyLoadingView
        emptyView.setBackgroundColor(emptyView.resources.getColor(R.color.color_0_transparent))
        emptyView.setLoadingColor(emptyView.resources.getColor((R.color.video_inflow_loading_color)))
        emptyView.setLoadingTextColor(emptyView.resources.getColor((R.color.video_inflow_loading_color)))

        // The cast throws if the adapter's load-more view is some other class.
        val loadMoreView = adapter.loadMoreModule.loadMoreView as NativeLoadMoreView
        loadMoreView.isDarkBackground = true
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // Scrolls first so the target item gets laid out. The delayed runnable then finds its
        // view, because `findViewByPosition` returns null for positions with no attached view.
        recyclerView.scrollToPosition(getContentIdPosition())
        recyclerView.postDelayed(adapterSelectedItemRunnable, 100)
    }

    /**
     * Highlights the item view at the current content position
     */
    private fun adapterSelectedItemView() {
        val position = getContentIdPosition()
        // A null layout manager, or a position that is still off screen, means nothing is
        // highlighted.
        val itemView = recyclerView.layoutManager?.findViewByPosition(position)
        if (itemView is BaseSingleCollectionView) {
            itemView.setSelectedBackgroundColor(position)
        }
    }

    private fun initView(view: View) {
        collectionTitle = view.findViewById(com.youth.banner.R.id.title)
    }

    private fun initVideoSetSelectionView(view: View) {
        videoSetSelectionView = view.findViewById(R.id.video_set_selection_view)
        // The handler ignores the extra callback arguments. A tap on the term already stored
        // clears nothing and makes no request.
        videoSetSelectionView?.onTermsSelectionItemClick = { term, _, _ ->
            if (term != lastSelectedTerm) {
                clearAllData()
                lastSelectedTerm = term
                refreshPage()
                trackTermsSelectionClick(term)
            }
        }

        videoSetSelectionView?.let {
            // The helper is attached as a scroll listener on the selection view and kept in a
            // field, so `setVideoSetSelectionViewData` can trigger an exposure check once the data
            // is set.
            val termsRecycleViewExposureHelper =
                TermsRecycleViewExposureHelper(it, this, getOneTrackParams())
            it.addOnScrollListener(termsRecycleViewExposureHelper)
            this.termsRecycleViewExposureHelper = termsRecycleViewExposureHelper
        }
    }

    override fun parseResponseData(
        responseData: JSONObject,
        isRequestCache: Boolean
    ): MutableList<BaseNativeComponent> {
        // Cleared before the parse refills them, so repeated responses do not add the same terms
        // twice.
        videoSetTermList.clear()
        videoSetTitleList.clear()
        setVideoSetSelectionViewData(responseData)
        return super.parseResponseData(responseData, isRequestCache)
    }

    private fun setVideoSetSelectionViewData(responseData: JSONObject) {
        val jsonObject = responseData.optJSONObject(EXTENSION)
        jsonObject?.let {
            // If `extension` or `subCategorys` is missing, both lists stay empty and the selection
            // view ends up hidden.
            it.optJSONArray(SUB_CATEGORY)?.let { jsonArray ->
                for (i in 0 until jsonArray.length()) {
                    videoSetTermList.add(TermsSelectionView.Term(jsonArray.getString(i)))
                    videoSetTitleList.add(jsonArray.getString(i))
                }
            }
        }

        // Stored even when the list is empty.
        VideoSetHelper.saveOrUpdateSubCategoryList(videoSetTitleList)

        // Switches to the main thread to touch the view. For example, `["A", "B"]` gives two
        // terms, with the preselected index looked up from `getCurrentSubCategory()`. An empty
        // array goes to the `run` branch, which sets the view to `GONE`.
        ThreadUtils.runOnMainThread {
            // `takeIf` yields null for an empty list, and that null is what routes control into
            // the `?: run` branch.
            videoSetTermList.takeIf { it.isNotEmpty() }.let { termList ->
                termList?.let { list ->
                    videoSetSelectionView?.let {
                        it.setData(
                            "video_set_selection",
                            list, lastSelectedTerm,
                            VideoSetHelper.getSubCategoryIndex(getCurrentSubCategory())
                        )
                    }
                    // Exposure is checked only after `setData`, so it sees the new terms.
                    termsRecycleViewExposureHelper?.tryNotifyExposureEvent()
                    isFirstLoad = false
                } ?: run {
                    videoSetSelectionView?.let {
                        it.visibility = View.GONE
                    }
                }
            }
        }
    }
}
