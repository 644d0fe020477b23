/*
 * Second-level ranking tab fragment that takes its analytics references from the parent pager
 * fragment when it is a NativeBasePagerFragment and otherwise from its own tabTag. Tab swiping
 * follows an experiment flag, the middle-tab behaviour is changed only inside an active
 * NativeRankActivity, and tab exposure tracking is posted one second after the pager becomes
 * selected and cleared when it is deselected.
 */
package com.xiaomi.appuniverse.business_ui.main.rank

import android.os.Bundle
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.component.pager.PagerTabContainer
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerWebFragmentInPrimaryTab
import com.xiaomi.appuniverse.util.ActivityMonitor

/**
 * 原生排行榜第二级tab Fragment
 */
class NativeRankSubPageFragment : PagerWebFragmentInPrimaryTab() {

    override fun getLayoutResId(): Int {
        return R.layout.fragment_native_rank_sub_page
    }

    override fun getUIContext(): BaseFragment {
        return this
    }

    override fun createRefInfoOfPage(): RefInfo {
        // Under a NativeBasePagerFragment parent the sub-tab takes the parent's page ref; the
        // second argument is always 0.
        val parent = parentFragment
        return if (parent is NativeBasePagerFragment) {
            RefInfo(parent.pageRefInfo.ref, 0)
        } else {
            RefInfo(tabTag, 0)
        }
    }

    override fun getOneTrackRef(): String {
        val parent = parentFragment
        return if (parent is NativeBasePagerFragment) {
            parent.getOneTrackRef()
        } else {
            if (tabTag.contains("native_market_")) {
                // Drops the first 14 characters, the length of native_market_, e.g.
                // native_market_hot becomes hot.
                tabTag.substring(14)
            } else {
                tabTag
            }
        }
    }

    override fun getOneTrackSubRef(): String {
        // Unlike getOneTrackRef, the sub-ref always comes from this fragment's own tabTag, even
        // under a parent pager.
        return if (tabTag.contains("native_market_")) {
            tabTag.substring(14)
        } else {
            tabTag
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<PagerTabContainer>(R.id.pager_tab_container).setSupportTabColor(false)

        //去除默认把middle tab调整到中间的逻辑
        if (ActivityMonitor.isActive(context()) && (context() is NativeRankActivity)) {
            this.view!!.findViewById<PagerTabContainer>(R.id.pager_tab_container).setNeedRemoveDefaultToMiddle(true)
        }
    }

    override fun initCompleted() {
        super.initCompleted()
        getCurrentWebView()?.let {
            it.enableNestedScrollInCoordinateLayout()
        }
    }

    override fun checkViewPagerSwipeEnabled() {
        pager.setSwipeEnabled(ExperimentManager.isEnableRankSubTabSwipe)
    }

    override fun onResumeAndSelectChange(isPagerResume: Boolean, isPagerSelected: Boolean) {
        super.onResumeAndSelectChange(isPagerResume, isPagerSelected)
        if (isPagerSelected) {
            // Posting on the pager delays tracking by 1000 ms on its thread and skips it entirely
            // when pager is null.
            pager?.postDelayed(Runnable { trackTabsExposeEvent() }, 1000)
        } else {
            clearTabsExposeStatus(currentTabInfo)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
