/*
 * Shows report records as a paged vertical list, with a loading view and an empty-state
 * placeholder. onCreateView finds the list and loading views. onActivityCreated then wires the
 * layout manager, adapter and loading view before it starts the fetch, so the adapter exists when
 * the first data arrives. ReportProgressViewModel publishes pages through LiveData, the observer
 * appends them to the adapter, and the adapter's load-more callback asks the view model for the
 * next page.
 */
package com.xiaomi.appuniverse.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.viewmodels.ReportModel
import com.xiaomi.appuniverse.viewmodels.ReportProgressViewModel
import com.xiaomi.appuniverse.viewmodels.ReportRecordModel
import com.xiaomi.appuniverse.widget.MarketImageView

import java.math.BigDecimal

import miuix.recyclerview.widget.RecyclerView

import org.json.JSONObject

class ReportProgressFragment : NativeBaseFragment() {

    var mRootView: View? = null
    var mRecyclerView: RecyclerView? = null
    var mLoadingView: EmptyLoadingView? = null
    private var reportProgressViewModel: ReportProgressViewModel? = null
    var mAdapter: ReportProgressRvAdapter? = null

    /**
     * These page hooks return empty values or do nothing, so this page supplies no refs, screen
     * size, page view or exposure tracking of its own.
     */
    override fun initRefsForPage(savedInstanceState: Bundle?) = ""

    override fun createRefInfoOfPage() = RefInfo.EMPTY_REF

    override fun getFragmentLayoutId(): Int {
        return R.layout.common_recycler_view
    }

    override fun getScreenSize() = JSONObject()

    override fun tryTrackPvEvent() {
    }

    override fun notifyExposeEvent() {
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
    }

    /**
     * The layout must contain android.R.id.list and R.id.empty_loading, since later steps reach
     * those views through these nullable fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initParamsByNewIntent(savedInstanceState)
        mRootView = inflater.inflate(R.layout.common_recycler_view, container, false)
        mRecyclerView = mRootView!!.findViewById(android.R.id.list)
        mLoadingView = mRootView!!.findViewById(R.id.empty_loading)
        DarkUtils.adaptDarkBackground(mRecyclerView)
        return mRootView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val launchParams = NonNullMap<String, Any>(mapOf("launch_ref" to pageRef,
                "launch_source_package" to sourcePackage))
        pageRefInfo.addLocalOneTrackParams(launchParams)
        // rvAdapter builds a new adapter on every read, so it is read once and kept in mAdapter,
        // which the observer and setEmptyView use.
        mAdapter = rvAdapter
        mRecyclerView?.adapter = mAdapter
        initLoadingView()
        loadReportRecordData()
        // Opening this page resets the stored prefFeedbackCount to 0.
        PrefUtils.setInt("prefFeedbackCount", 0)
    }

    private val rvAdapter: ReportProgressRvAdapter
        get() {
            val reportAdapter = ReportProgressRvAdapter(this)
            reportAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
                val reportModel = adapter.getItem(position) as ReportModel
                ReportDetailActivity.loadReport(context(), reportModel)
            }
            val loadMoreModule = reportAdapter.loadMoreModule
            loadMoreModule.isEnableLoadMore = true
            // A load-more request is ignored until the view model exists. While more pages remain,
            // it requests the next page and marks this round complete. Otherwise loadMoreEnd(true)
            // ends paging and hides the end footer.
            loadMoreModule.setOnLoadMoreListener {
                if (reportProgressViewModel == null) {
                    return@setOnLoadMoreListener
                }
                if (reportProgressViewModel!!.hasMorePage()!!) {
                    reportProgressViewModel!!.loadNextPage()
                    loadMoreModule.loadMoreComplete()
                } else {
                    loadMoreModule.loadMoreEnd(true)
                }
            }
            return reportAdapter
        }

    /**
     * Makes this fragment the loading view's refresh target and turns off the loading view's own
     * load-more, since the adapter's module does the paging.
     */
    private fun initLoadingView() {
        if (null != mLoadingView) {
            mLoadingView!!.getArgs()?.setRefreshable(this)
        }
        if (null != mLoadingView) {
            mLoadingView!!.setNoLoadingMore(true)
        }
    }

    private fun loadReportRecordData() {
        if (mLoadingView != null) {
            mLoadingView!!.startLoading()
        }
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes.
        reportProgressViewModel = ViewModelProviders.of(this)[ReportProgressViewModel::class.java]
        if (null != reportProgressViewModel) {
            // viewLifecycleOwner stops delivery once the view is destroyed. Each emission appends
            // its list, so pages accumulate. Null data or a null list appends nothing, but the
            // loading view is still stopped.
            reportProgressViewModel!!.liveData.observe(viewLifecycleOwner, Observer { data: ReportRecordModel? ->
                data?.list?.let {
                    if (null != mAdapter) {
                        mAdapter!!.addData(it)
                    }
                    mAdapter?.run {
                        // This is checked after appending, so the empty view appears only when no
                        // rows have been collected.
                        if (this.data?.isEmpty() == true) {
                            setEmptyView()
                        }
                    }
                }
                if (null != mLoadingView) {
                    mLoadingView!!.stopLoading()
                }
            })
            reportProgressViewModel!!.fetchData()
        }
    }

    private fun setEmptyView() {
        if (null != mAdapter) {
            mAdapter!!.setEmptyView(R.layout.adaptive_empty_result_view_v2)
        }
        val emptyResultView = mAdapter?.emptyLayout?.findViewById<AdaptiveEmptyResultView>(R.id.empty_result_view)
        emptyResultView?.let {
            DarkUtils.adaptDarkBackground(it)
            val textView = it.findViewById<TextView>(R.id.text)
            textView.setText(R.string.report_progress_no_report)
            textView.setTextColor(AppGlobals.getResources().getColor(R.color.color_50_transparent))
            val icon = it.findViewById<MarketImageView>(R.id.image)
            icon.setImageResource(DarkUtils.adaptDarkRes(R.drawable.no_ignore_apps, R.drawable.no_ignore_apps_dark))
            val footerView = it.findViewById<View>(R.id.empty_footer_view)
            footerView.visibility = View.GONE
            val layoutParams = it.layoutParams
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                // The top margin is 15% of the second getScreenSize value, divided by 2.75 and
                // used as dp. For example, 2400 gives 360.00, and 360 / 2.75 is about 130.9 dp.
                // When the product truncates to 0, a fixed 128 dp is used.
                val topMargin = BigDecimal(ScreenUtils.getScreenSize(AppGlobals.getContext())[1])
                        .multiply(BigDecimal(0.15.toString()))
                layoutParams.topMargin = if (topMargin.toInt() == 0) {
                    dp2Px(128f)
                } else dp2Px(topMargin.toInt() / 2.75f)
            }
        }
        // While the placeholder shows, the list uses a layout manager that refuses vertical
        // scrolling, so the empty view stays in place.
        mRecyclerView?.layoutManager = object: LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

    }
}
