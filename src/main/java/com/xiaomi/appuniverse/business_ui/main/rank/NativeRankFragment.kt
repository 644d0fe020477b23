/*
 * First-level ranking fragment built on PagerWebFragmentInPrimaryTab: it reports itself as
 * selected by default, titles the page, starts loading tab content as soon as its view exists,
 * enables swiping between tabs and nested scrolling for the current web view, and records the rank
 * display time on each resume.
 */
package com.xiaomi.appuniverse.business_ui.main.rank

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab

/**
 * 排行榜第一级 Fragment
 */
class NativeRankFragment : PagerWebFragmentInPrimaryTab() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_rank
    }

    override fun getUIContext(): BaseFragment {
        return this
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("native_sub_rank", 0)
    }

    override fun isDefaultSelected(): Boolean {
        return true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv_title = view.findViewById<TextView>(R.id.title_view)
        tv_title.text = resources.getString(R.string.ranking)
        // view!! is non-null here because the fragment's view is already set when onViewCreated
        // runs.
        this.view!!.findViewById<PagerTabContainer>(R.id.pager_tab_container).setSupportTabColor(false)
        // Loading starts only after the title and tab container are configured.
        dispatchLoadTabContent()
    }

    override fun initCompleted() {
        super.initCompleted()
        getCurrentWebView()?.let {
            it.enableNestedScrollInCoordinateLayout()
        }
    }

    override fun checkViewPagerSwipeEnabled() {
        pager.setSwipeEnabled(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from other screens.
        WebResourceManager.getManager().setLastShowRankTime()
    }
}
