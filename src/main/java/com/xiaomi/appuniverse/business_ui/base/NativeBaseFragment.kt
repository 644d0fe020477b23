/*
 * Gives native fragments their shared page tracking: a lazily built RefInfo, common analytics
 * parameters and lifecycle-driven analytics events. onCreateView sets the start time, fills page
 * parameters through initParamsByNewIntent, sends the create event and registers for back presses.
 * Hiding and showing the fragment repeat the finish and create steps, and a re-shown fragment has
 * its parameters refilled. onPause records the from-ref, and onResume fires the page view, in both
 * cases only while the fragment is visible. Subclasses provide the RefInfo, the refs, the layout,
 * the screen size and the record and page-view logic.
 */
package com.xiaomi.appuniverse.business_ui.base

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject
import java.util.HashMap

abstract class NativeBaseFragment : BaseFragment(), INativeFragmentContext<BaseFragment>,
    BaseActivity.OnBackListener {

    /**
     * Built on the first getPageRefInfo call and reused for the rest of the fragment's life.
     */
    @Volatile
    private var fragmentRefInfo: RefInfo? = null

    @Volatile
    private var invariantParams: AnalyticParams? = null

    /**
     * Elapsed-realtime timestamp taken at creation or re-show and handed to the create event.
     */
    var startRecordTime: Long = 0L

    var currentPageDynamicIconCount = 0

    var repeatPV = false

    open fun getInvariantParams(): AnalyticParams {
        // Cached after the first call, so the ref value stays as it was when the cache was first
        // filled.
        if (invariantParams == null) {
            invariantParams = NativeAnalyticUtils.commonParams().apply {
                add("ref", getPageRefInfo().getRef())
            }
        }
        return invariantParams!!
    }

    protected open fun getIsRepeatPv(): Boolean {
        return repeatPV
    }

    override fun getPageRefInfo(): RefInfo {
        if (fragmentRefInfo == null) {
            fragmentRefInfo = createRefInfoOfPage().apply {
                // Adds the base local parameters once, when the RefInfo is created. crowd_id,
                // launch_ref and launch_source_package are always put. from_ref and from_sub_ref
                // are put only for pages not opened from outside the app.
                addLocalOneTrackParams(NonNullMap<String, Any?>(HashMap()).apply {
                    put("crowd_id", OneTrackParams.Companion.AppCommonParams.crowd_id)
                    if (!isFromExternal()) {
                        // A parent that is a NativeBasePagerFragment supplies its own from_ref.
                        // Any other parent, or no parent, falls back to the current from-ref in
                        // FromDataManager.
                        parentFragment.let {
                            if (it is NativeBasePagerFragment) {
                                put(
                                    "from_ref",
                                    it.getPageRefInfo().getLocalOneTrackParam("from_ref")
                                )
                            } else {
                                put("from_ref", FromDataManager.getCurFromRef())
                            }
                        }
                        put("from_sub_ref", FromDataManager.getCurFromSubRef())
                    }
                    put("launch_ref", this@NativeBaseFragment.getPageRef())
                    put(
                        "launch_source_package",
                        this@NativeBaseFragment.getSourcePackage()
                    )
                })
            }
        }
        return fragmentRefInfo!!
    }

    /**
     * Set by onBackPressed. While true, onPause skips recording the from-ref unless the page was
     * opened from outside the app.
     */
    private var isBackEvent = false

    override fun getAnalyticsParams(): AnalyticParams {
        // A new object is built on every call, so per-call values such as sid and useCache are
        // read fresh on top of a copy of the cached invariant parameters.
        return AnalyticParams().addAll(getInvariantParams()).apply {
            add("pageRef", getPageRef())
            add("sourcePackage", getSourcePackage())
            add("callerPackage", getCallingPackage())
            add("sid", getSid())
            add("refs", getPageRefInfo().getRefs())
            add("useCache", isUseCache() ?: false)
            add("screenSize", getScreenSize(), false)
        }
    }

    abstract fun getScreenSize(): JSONObject

    companion object {
        private val TAG = "NativeBaseFragment"

        private val REFS_KEY = "refs"

        const val REFRESH_TYPE_FIRST_LOAD = "first_load"
        const val REFRESH_TYPE_FURTHER_LOAD = "further_load"
        const val REFRESH_TYPE_MANUAL_LOAD = "manual_load"
        const val REFRESH_TYPE_BACK_FROM_DETAIL = "refresh_back_from_detail"
        const val RECOMMEND_TYPE_BACK_FROM_DETAIL = "recommend_back_from_detail"
        const val REFRESH_TYPE_DOUBLE_CLICK_LOAD = "double_click_load"
        const val REFRESH_TYPE_CLICK_SELECT_LOAD = "click_select_load"
        const val REFRESH_TYPE_BACK_FROM_TAB = "back_from_tab"
        const val REFRESH_TYPE_BACK_FROM_SEARCH = "back_from_search"
        const val REFRESH_TYPE_BACK_FROM_BACKGROUND = "back_from_background"
        const val REFRESH_TYPE_EXIT_TWICE = "exit_twice"
        const val REFRESH_TYPE_ASSEMBLE_FILTER_STATUS_CHANGE =
            "refresh_type_assemble_filter_status_change"
        const val REFRESH_TYPE_AGREE_CTA = "refresh_type_agree_cta"

    }

    protected abstract fun createRefInfoOfPage(): RefInfo

    protected abstract fun initRefsForPage(savedInstanceState: Bundle? = null): String

    open fun initParamsByNewIntent(savedInstanceState: Bundle? = null) {
        val nonNullMap = NonNullMap<String, Any?>(HashMap())
        if (savedInstanceState != null) {
            // On restore, the refs saved in onSaveInstanceState are used, and initRefsForPage is
            // called only if the key is absent. No request_type is set on this path.
            getPageRefInfo().addRefs(savedInstanceState.getString(REFS_KEY) ?: initRefsForPage(savedInstanceState))
        } else {
            getPageRefInfo().addRefs(initRefsForPage())
            // For an external launch with intent data, the URI and its target page are recorded as
            // a deeplink request. Without data, or for an internal launch, the request type is
            // page_request.
            if (isFromExternal()) {
                val uri = activity?.intent?.data
                if (uri != null) {
                    nonNullMap.put("deeplink", uri)
                    nonNullMap.put("item_name", UriUtils.getTargetPage(uri))
                    nonNullMap.put(
                        "request_type",
                        "deeplink_request"
                    )
                } else {
                    nonNullMap.put(
                        "request_type",
                        "page_request"
                    )
                }
            } else {
                nonNullMap.put(
                    "request_type",
                    "page_request"
                )
            }
        }
        // These ref parameters are added on every call, whether the fragment is new, restored or
        // re-shown.
        nonNullMap.put("oneTrackRef", getOneTrackRef())
        nonNullMap.put("oneTrackRefs", getOneTrackRefs())
        nonNullMap.put("oneTrackSubRef", getOneTrackSubRef())

        getPageRefInfo().addLocalOneTrackParams(nonNullMap)
    }

    protected open fun getLayoutContentView(parent: ViewGroup?): View? {
        return null
    }

    abstract fun getFragmentLayoutId(): Int

    abstract fun tryRecodeFromRef(onPause: Boolean = false, onHidden: Boolean = false)

    abstract fun tryTrackPvEvent()

    override fun getUIContext() = this

    override fun onBackPressed() = run { isBackEvent = true; false }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        startRecordTime = SystemClock.elapsedRealtime()
        // Restore the hidden state after the fragment is recreated
        if (null != savedInstanceState && savedInstanceState.getBoolean("isFragmentHidden")) {
            // Hides the recreated fragment again when it was hidden before its state was saved.
            fragmentManager?.apply {
                beginTransaction().hide(this@NativeBaseFragment).commit()
            }
        }
        // A subclass can supply a ready view, and the layout id is inflated only when none is
        // given.
        var layout = getLayoutContentView(container)
        if (layout == null) {
            layout = inflater.inflate(getFragmentLayoutId(), container, false)
        }

        // The page parameters are filled before trackFragmentCreate so the create event reads the
        // refs and request type set here.
        initParamsByNewIntent(savedInstanceState)

        trackFragmentCreate(true)

        (activity as? BaseActivity)?.addOnBackPressedListener(this)

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener here pairs with the registration in onCreateView.
        trackFragmentFinish()

        (activity as? BaseActivity)?.removeOnBackPressedListener(this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d(TAG, "onHiddenChanged hidden \uff1a $hidden   $this")

        if (hidden) {
            // Hiding is treated like leaving the page: the from-ref is recorded and the finish
            // event is sent.
            tryRecodeFromRef(onHidden = true)
            trackFragmentFinish()
        } else {
            // Showing the fragment again refills the parameters as for a fresh start, resets the
            // timer and sends a create event with firstLoad false.
            initParamsByNewIntent()
            startRecordTime = SystemClock.elapsedRealtime()
            trackFragmentCreate(false)
        }
    }

    override fun onPause() {
        super.onPause()
        // A hidden fragment has already recorded its from-ref in onHiddenChanged. After a back
        // press, only pages opened from outside the app still record it.
        if (!isHidden && (!isBackEvent || isFromExternal())) {
            tryRecodeFromRef(onPause = true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The page-view event fires only for a visible fragment. Hidden fragments rely on
        // onHiddenChanged instead.
        if (!isHidden) {
            tryTrackPvEvent()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("isFragmentHidden", isHidden)
        // Null refs are saved as an empty string, so a restore reads "" and does not fall back to
        // initRefsForPage.
        outState.putString(REFS_KEY, getPageRefInfo().getRefs() ?: "")
        super.onSaveInstanceState(outState)
    }

    open fun getParentRef(): String {
        return ""
    }

    open fun getParentRefs(): String {
        return ""
    }

    open fun trackFragmentCreate(firstLoad: Boolean) {
        // Uses the startRecordTime set just before each call, in onCreateView or onHiddenChanged.
        OneTrackRequestUtil.trackFragmentCreate("open_fragment_page", startRecordTime, getPageRefInfo(), firstLoad)
        Log.i(TAG, "trackFragmentCreate ${getPageRefInfo().getRef()}")
    }

    open fun trackFragmentFinish() {
        Log.i(TAG, "trackFragmentFinish ${getPageRefInfo().getRef()}")
    }
}
