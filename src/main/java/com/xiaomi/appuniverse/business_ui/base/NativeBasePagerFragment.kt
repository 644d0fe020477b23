/*
 * Supplies OneTrack analytics data for native pager pages. On first use it builds and caches the
 * page RefInfo, adding crowd, source-entry and launch parameters to it, and it caches a set of
 * invariant params keyed by that RefInfo's ref. getAnalyticsParams builds a fresh set on every
 * call by adding per-page identifiers and the root view's visible size to those cached params.
 * Resume and selection are tracked as two separate flags, and both are reported together through
 * onResumeAndSelectChange whenever either one changes. Each child pager item receives this page's
 * ref as its parent tab ref, and tab clicks are forwarded to the selected child.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerWebFragment
import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ResourceUtils

import java.util.HashMap

import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * 提供跟OneTrack相关的数据
 */
abstract class NativeBasePagerFragment : PagerWebFragment(), INativeFragmentContext<BaseFragment> {

    /**
     * Both flags are always passed together, so an override can react to a combination such as
     * resumed but not selected.
     */
    private var isPagerResume = false
    private var isPagerSelected = false

    @Volatile
    private var fragmentRefInfo: RefInfo? = null

    /**
     * Filled on the first getInvariantParams call, so it keeps the ref value read at that moment
     * even if pageRefInfo.ref changes later.
     */
    @Volatile
    private var invariantParams: AnalyticParams? = null

    protected abstract fun createRefInfoOfPage(): RefInfo

    override fun getUIContext(): BaseFragment = this

    /**
     * Adds the current oneTrackRef, oneTrackRefs and oneTrackSubRef values to the page RefInfo. It
     * runs from onCreateView before the view exists, and its pageRefInfo access builds the RefInfo
     * if that has not happened yet.
     */
    open fun initParamsByNewIntent(savedInstanceState: Bundle? = null) {
        val refs = NonNullMap<String, Any>(HashMap()).apply {
            put("oneTrackRef", oneTrackRef)
            put("oneTrackRefs", oneTrackRefs)
            put("oneTrackSubRef", oneTrackSubRef)
        }
        pageRefInfo.addLocalOneTrackParams(refs)
    }

    override fun getActionContainerConfig(
        clickView: View,
        defConfig: ActionContainerConfig?
    ): ActionContainerConfig? {
        return super.getActionContainerConfig(clickView, defConfig)
    }

    /**
     * Nothing here is cached except the invariant part, so screen size and refs reflect the state
     * at call time.
     */
    public override fun getAnalyticsParams(): AnalyticParams {
        val analyticParams = AnalyticParams()
                .addAll(getInvariantParams())
                .add("pageRef", pageRef)
                .add("sourcePackage", sourcePackage)
                .add("callerPackage", callingPackage)
                .add("sid", sid)

        val screenSizeObj = JSONObject()
        val visibleRect = Rect()
        // getGlobalVisibleRect returns false when no part of the root view is on screen; width and
        // height are then reported as 0. For example, a visible rect from left 0 to right 1080
        // gives 1080 px, which is passed through px2dp and rounded.
        if (rootView.getGlobalVisibleRect(visibleRect)) {
            val dpWidth = ResourceUtils.px2dp((visibleRect.right - visibleRect.left).toFloat()).roundToInt()
            val dpHeight = ResourceUtils.px2dp((visibleRect.bottom - visibleRect.top).toFloat()).roundToInt()
            screenSizeObj.put("width", dpWidth)
            screenSizeObj.put("height", dpHeight)
        } else {
            screenSizeObj.put("width", 0)
            screenSizeObj.put("height", 0)
        }
        analyticParams.add("screenSize", screenSizeObj, false)
        analyticParams.add("refs", pageRefInfo.refs)
        return analyticParams
    }

    open fun getInvariantParams(): AnalyticParams {
        if (invariantParams == null) {
            invariantParams = NativeAnalyticUtils.commonParams().add("ref", pageRefInfo.ref)
        }
        return invariantParams!!
    }

    override fun getPageRefInfo(): RefInfo {
        // Lazy creation: the subclass's createRefInfoOfPage result is built and enriched only
        // once.
        if (fragmentRefInfo == null) {
            val curPageRefInfo = createRefInfoOfPage()
            val refs = NonNullMap<String, Any?>(HashMap())
            //用户群标识
            refs.put("crowd_id", OneTrackParams.Companion.AppCommonParams.crowd_id)
            //来源入口ref和subref
            val isFromExternal = isFromExternal
            // Source-entry refs come from FromDataManager's current data and are added only for
            // internal navigation; the launch ref and package are added in both cases.
            if (!isFromExternal) {
                val (first, second) = FromDataManager.getCurFromData()
                refs.put("from_ref", first)
                refs.put("from_sub_ref", second)
            }
            //启动来源ref和包名
            refs.put("launch_ref", pageRef)
            refs.put("launch_source_package", sourcePackage)
            curPageRefInfo.addLocalOneTrackParams(refs)
            fragmentRefInfo = curPageRefInfo
        }
        return fragmentRefInfo!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initParamsByNewIntent(savedInstanceState)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initCompleted() {
        super.initCompleted()
    }

    override fun notifyExposeEvent() {}

    /**
     * Only INativeFragmentInTab and WebViewLazyLoadFragment items receive the parent ref; other
     * item types are left unchanged.
     */
    override fun notifyPagerInitItem(item: Any?) {
        super.notifyPagerInitItem(item)
        //传递给Fragment发送exposeEvent或者其他ref事件
        val parentTabRef = pageRefInfo.ref
        if (item is INativeFragmentInTab) {
            item.parentTabRef = parentTabRef
        } else if (item is WebViewLazyLoadFragment) {
            item.setParentTabRef(parentTabRef)
        }
    }

    open fun onResumeAndSelectChange(isResume: Boolean, isSelected: Boolean) {}

    override fun onSelect(select: Boolean) {
        super.onSelect(select)
        isPagerSelected = select
        onResumeAndSelectChange(isPagerResume, isPagerSelected)
    }

    override fun onResume() {
        super.onResume()
        isPagerResume = true
        onResumeAndSelectChange(isPagerResume, isPagerSelected)
    }

    /**
     * The flag is cleared before super.onPause, so the callback below always sees isResume as
     * false; the two log calls wrap the callback.
     */
    override fun onPause() {
        isPagerResume = false
        super.onPause()
        AppDetailUtils.onPauseLogI(activity, TAG, "onXxxChange")
        onResumeAndSelectChange(isPagerResume, isPagerSelected)
        AppDetailUtils.onPauseLogI(activity, TAG, "onXxxChange end")
    }

    /**
     * The selected child is checked against both types independently, so a child that matches both
     * receives two calls.
     */
    override fun onClickSelectTab() {
        super<PagerWebFragment>.onDoubleClickTab()
        val curSubFragment = selectedSubFragment
        if (curSubFragment is INativeFragmentInTab) {
            (curSubFragment as INativeFragmentInTab?)!!.onClickSelectTab()
        }
        if (curSubFragment is NativeBasePagerFragment) {
            curSubFragment.onClickSelectTab()
        }
    }

    override fun onDoubleClickTab() {
        super<PagerWebFragment>.onDoubleClickTab()
        val curSubFragment = selectedSubFragment
        if (curSubFragment is INativeFragmentInTab) {
            curSubFragment.onDoubleClick()
        }
        if (curSubFragment is NativeBasePagerFragment) {
            curSubFragment.onDoubleClickTab()
        }
    }

    /**
     * Records the ref in FromDataManager, which getPageRefInfo later reads as from_ref; a null ref
     * is skipped.
     */
    fun tryRecordFromRef() {
        val ref = pageRefInfo.ref
        if (ref != null) {
            FromDataManager.recordFromRef(ref)
        }
    }

    companion object {
        private const val TAG = "NativeBasePagerFragment"
    }
}
