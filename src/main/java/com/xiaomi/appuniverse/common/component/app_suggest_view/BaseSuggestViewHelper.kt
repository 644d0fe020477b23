/*
 * Manages an inline app-suggestion panel attached to a list item's view, drawing a small pointer
 * triangle above it and scrolling the hosting RecyclerView so it comes into view. checkPage must
 * run first: the page value it records decides whether handleBeforeDownload starts a new search or
 * asks the view model for suggestions, and whether tryHideAppSuggestView hides the panel.
 * showSuggestViewComplete either scrolls by the item's top offset or waits for a one-shot pre-draw
 * pass that measures how much of the item is clipped. The view model is fetched lazily and cached
 * for the helper's lifetime.
 */
package com.xiaomi.appuniverse.common.component.app_suggest_view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.ViewStub
import android.view.ViewTreeObserver

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModelProviders

import com.chad.library.adapter.base.BaseQuickAdapter
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggestComponent
import com.xiaomi.appuniverse.common.component.componentbeans.IListAppsInterface
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.search_app_suggest.AppSuggestView
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log

import org.json.JSONObject

abstract class BaseSuggestViewHelper(val targetView: View) {
    @JvmField protected var appSuggestView: AppSuggestView? = null
    /**
     * If targetView lacks R.id.list_stub, the platform null is assigned to a non-null property and
     * construction throws NullPointerException.
     */
    protected var listStub: ViewStub = targetView.findViewById(R.id.list_stub)
    private val mPaint = Paint()
    private val mPath = Path()

    /**
     * Resolved once at construction, picking the dark or light resource through DarkUtils.
     */
    @ColorInt
    private var triangleColor = targetView.resources.getColor(DarkUtils.adaptDarkRes(R.color.search_mini_app_background, R.color.search_mini_app_background_dark))

    protected lateinit var viewModel: AppSuggestViewModel

    /**
     * Stays 0 until checkPage recognises a host fragment; 0 matches none of the PAGE constants.
     */
    protected var currentPage: Int = 0

    protected fun checkPage(uiContext: BaseFragment) {
        // Unrecognised fragment types keep the previously recorded page.
        currentPage = when (uiContext) {
            is HomeFeatureTabFragment -> {
                PAGE_HOME
            }
            is NativeSearchResultFragment -> {
                PAGE_SEARCH_RESULT
            }
            is NativeSearchSugFragment -> {
                PAGE_SEARCH_SUG
            }
            else -> currentPage
        }

    }

    init {
        mPaint.isAntiAlias = true
    }

    protected fun drawTriangleView(canvas: Canvas, triangleCenterX: Float) {
        // Elvis binds tighter than the comparison, so a null panel reads as y 0 and nothing is
        // drawn; the later !! calls therefore see a non-null view.
        if (appSuggestView?.y ?: 0f > 0) {
            mPaint.color = triangleColor
            val triangleHeight = 15f
            val triangleWidth = 13f
            // Apex sits 15px above the panel and the base lies on its top edge, 26px wide; with
            // centre 100 and y 200 the points are (100,185), (113,200) and (87,200).
            mPath.moveTo(
                    triangleCenterX,
                    appSuggestView?.y!! - triangleHeight)
            mPath.lineTo(
                    triangleCenterX + triangleWidth,
                    appSuggestView?.y!! - triangleHeight + triangleHeight)
            mPath.lineTo(
                    triangleCenterX - triangleWidth,
                    appSuggestView?.y!! - triangleHeight + triangleHeight)
            mPath.close()
            canvas.drawPath(mPath, mPaint)
        }
    }

    /**
     * Flattens the app ids of every adapter item implementing IListAppsInterface; a null adapter
     * gives an empty list and apps with a null appId are skipped.
     */
    protected fun getShowedAppIds(adapter: BaseQuickAdapter<*, *>?): List<Long> {
        val ids = mutableListOf<Long>()
        if (adapter != null) {
            for (any in adapter.data) {
                if (any is IListAppsInterface) {
                    for (appInfoNative in any.getIncludeAppInfo()) {
                        appInfoNative.appId?.toLong()?.let { ids.add(it) }
                    }
                }
            }
        }
        return ids
    }

    protected fun handleBeforeDownload(componentType: String, appInfoNative: AppInfoNative, uiContext: BaseFragment?,
                                       appIds: List<Long>) {
        if (uiContext == null) {
            return
        }
        // On the suggestion page the app's display name becomes a new search, tagged
        // suggestion_rich_card for sugRichMedia components and suggestion otherwise, with the
        // package name in JSON extras; nothing happens if the context is not SearchActivityPhone.
        if (currentPage == PAGE_SEARCH_SUG) {
            val sourceAppPkg = appInfoNative.packageName
            val jsonObject: JSONObject = JSONObject().put("packageName", sourceAppPkg)
            val source = if ("sugRichMedia" == componentType) "suggestion_rich_card" else "suggestion"
            val searchActivity = uiContext.context() as? SearchActivityPhone
            searchActivity?.search(SearchQuery(appInfoNative.displayName, source, jsonObject.toString()))
        } else {
            getViewModel(uiContext).fetchSuggestAppsIfNecessary(componentType, appInfoNative, uiContext, appIds)
        }
    }

    protected fun hideAppSuggestView() {
        appSuggestView?.visibility = View.GONE
    }

    fun interface ViewPreDrawListener {
        fun onPreDrawFinish(hideHeight: Int)
    }

    /**
     * The listener removes itself on its first call, so it measures a single frame. Hidden height
     * is view height minus visible bottom, e.g. 600 - 450 = 150; the callback fires only when this
     * is positive, while a missing panel or observer reports 0 at once.
     */
    fun registerViewPreDrawListener(viewListener: ViewPreDrawListener?) {
        if (appSuggestView != null && targetView.viewTreeObserver != null) {
            targetView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    targetView.viewTreeObserver?.removeOnPreDrawListener(this)
                    val areaRect = Rect()
                    targetView.getLocalVisibleRect(areaRect)
                    val hideHeight = targetView.height - areaRect.bottom
                    if (hideHeight > 0) {
                        if (viewListener != null) {
                            viewListener.onPreDrawFinish(hideHeight)
                            return true
                        }
                    }
                    return true
                }
            })
        } else {
            viewListener?.onPreDrawFinish(0)
        }
    }

    protected fun getAppSuggestView(): AppSuggestView? = appSuggestView

    protected fun setAppSuggestView(appSuggestView: AppSuggestView?) {
        this.appSuggestView = appSuggestView
    }

    protected fun showSuggestViewComplete(appNative: AppInfoNative, listData: ListAppsData, adapter: BaseQuickAdapter<*, *>, currentPosition: Int) {
        try {
            if (appNative.suggestShowComplete) {
                // Index of the last item; with 20 items this is 19, so a ceiling list scrolls to
                // the top only for positions below 13.
                val dataSize = adapter.itemCount - 1
                Log.d("BaseNativeBinder", "itemSize ： $dataSize  currentPosition ： $currentPosition")
                // Ceiling lists scroll the target to the top unless it is among the last items
                if (listData.nativeItemUiConfig?.isCeiling == true && currentPosition < dataSize - SCROLL_TOP_COUNT) {
                    val top = targetView.top
                    // Scrolling by the item's top offset moves it to the top edge of the
                    // RecyclerView.
                    adapter.recyclerView!!.smoothScrollBy(0, top)
                } else {
                    registerViewPreDrawListener(object : ViewPreDrawListener {
                        override fun onPreDrawFinish(hideHeight: Int) {
                            adapter.recyclerView!!.smoothScrollBy(0, hideHeight)
                        }
                    })
                }
                // Cleared so the scroll happens once per show, not on every rebind.
                appNative.suggestShowComplete = false
            }
        } catch (e: java.lang.Exception) {
            // Failures, including a null recyclerView, go to ExceptionUtils.throwExceptionIfDebug
            // instead of propagating from here.
            ExceptionUtils.throwExceptionIfDebug(e)
        }
    }

    protected fun tryHideAppSuggestView(appInfoNative: AppInfoNative?) {
        // Off the home page the panel stays visible while the app carries an AppSuggestComponent;
        // on the home page it is always hidden.
        if (currentPage != PAGE_HOME) {
            if (appInfoNative?.suggestData?.value as? AppSuggestComponent != null) return
        }
        hideAppSuggestView()
    }

    protected fun getViewModel(fragment: BaseFragment): AppSuggestViewModel {
        // Cached after the first call, so later calls with a different fragment still return the
        // first fragment's view model.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProviders.of(fragment).get(AppSuggestViewModel::class.java)
        }
        return viewModel
    }

    companion object {
        private const val SCROLL_TOP_COUNT = 6
        const val PAGE_HOME = 1
        const val PAGE_SEARCH_RESULT = 2
        const val PAGE_SEARCH_SUG = 3
    }
}
