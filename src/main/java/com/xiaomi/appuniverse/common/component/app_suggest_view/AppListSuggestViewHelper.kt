/*
 * Shows, hides and binds an inline app-suggestion view under an app list row, using state kept in
 * BaseSuggestViewHelper. handleBindAppSuggestView must run first: it stores the list data,
 * fragment context, adapter and row position that the other methods read, then observes each
 * filtered app's suggestData LiveData. Each emission either shows the suggestion through
 * tryShowAppSuggestView or hides it. A download-button click shows an already loaded suggestion at
 * once, or else falls back to handleBeforeDownload. Shown positions are recorded with
 * AppSuggestViewManager.instance, so on the first page a suggestion comes back only at the
 * recorded position.
 */
package com.xiaomi.appuniverse.common.component.app_suggest_view

import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseBinderAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggestComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.search_app_suggest.AppSuggestView
import com.xiaomi.appuniverse.common.component.search_information.SupportSuggestListAppsView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.ThreadUtils

class AppListSuggestViewHelper(val appListView: View) : BaseSuggestViewHelper(appListView) {

    /**
     * Set by handleBindAppSuggestView; its cardPosition seeds every shown suggestion, with 0 used
     * while it is null.
     */
    internal var listAppData: ListAppsData? = null
    /**
     * Read when a suggestion emits or the download button is clicked, so observers use the latest
     * bound position rather than the one they were created with.
     */
    internal var listPosition = 0

    private var adapter: BaseBinderAdapter? = null

    /**
     * Null until handleBindAppSuggestView runs; while null, showAppSuggestView makes the view
     * visible but skips onBindItem.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    private fun showAppSuggestView(appInfoNative: AppInfoNative, data: ListAppsData, position: Int) {
        // The stub is inflated only once, and the resulting view is reused for later suggestions.
        if (appSuggestView == null) {
            appSuggestView = listStub.inflate() as AppSuggestView
        }
        appSuggestView?.visibility = View.VISIBLE
        // Only the horizontal variant fades in, from alpha 0 to 1 over 500 ms; other types appear
        // at once.
        if (data.componentType == "appSuggestHorizontal") {
            val openAppSuggestAnimator = ObjectAnimator.ofFloat(appSuggestView, View.ALPHA, 0f, 1f)
            openAppSuggestAnimator.duration = 500
            openAppSuggestAnimator.start()
        }
        data.initCardPosition(listAppData?.cardPosition ?: 0)
        appSuggestView?.title = appInfoNative.displayName
        if (iNativeContext != null) {
            appSuggestView?.onBindItem(iNativeContext!!, data, position, false)
        }
        appSuggestView?.setMarginBottom(appInfoNative.haveMinaApp())
    }

    private fun showCashAndOnlyOne(
        appInfoNative: AppInfoNative,
        appSuggestComponent: AppSuggestComponent?,
        position: Int
    ) {
        // Nothing is shown when the component, its data or its app list is null or empty.
        appSuggestComponent?.data?.let {
            if (!it.listApp.isNullOrEmpty()) {
                showAppSuggestView(
                    appInfoNative, it, position
                )
                AppSuggestViewManager.instance.recordNewGoneOldView(appSuggestView, position)
            }
        }
    }

    internal fun tryShowAppSuggestView(
        appInfoNative: AppInfoNative,
        data: ListAppsData,
        position: Int
    ) {
        // On the first page a suggestion is shown once, afterwards only at the recorded position
        if (currentPage == 1) {
            // This is true only before the first show. The flag is set before showing, so a later
            // emission on the same LiveData takes the recorded-position branch instead.
            if (appInfoNative.suggestData?.value?.data?.hasShownSuggestApp != true) {
                if (appInfoNative.suggestData?.value != null) {
                    (appInfoNative.suggestData!!.value as AppSuggestComponent).data?.hasShownSuggestApp =
                        true
                }
                showAppSuggestView(appInfoNative, data, position)
                AppSuggestViewManager.instance.recordNewGoneOldView(appSuggestView, position)
            } else if (AppSuggestViewManager.instance.recordPos == position) {
                showAppSuggestView(
                    appInfoNative, data, position
                )
            }
        } else {
            // Beyond the first page every emission shows the view, and no position is recorded.
            showAppSuggestView(appInfoNative, data, position)
        }
    }

    fun dealWithDownloadBtn(
        appItemView: BaseVerticalItemView,
        componentType: String,
        appInfoNative: AppInfoNative
    ) {
        val downloadBtn: ActionContainer = appItemView.findViewById(R.id.v_action_container)
        downloadBtn.helper.beforeArrangeListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                // These are the ids of apps already shown through the adapter; only the fallback
                // branch uses them.
                val showedAppIds = getShowedAppIds(adapter)
                val suggestComponent = appInfoNative.suggestData?.value
                if (suggestComponent != null) {
                    // 应用已加载，加载完成，如果监听到，直接显示cash
                    showCashAndOnlyOne(
                        appInfoNative, suggestComponent, listPosition
                    )
                } else {
                    // No suggestion has loaded yet, so the loading path gets the component type,
                    // the fragment (null if no context was bound) and the shown ids.
                    handleBeforeDownload(
                        componentType, appInfoNative, iNativeContext?.uiContext, showedAppIds
                    )
                }
            }
        }
    }

    fun drawTriangle(canvas: Canvas, triangleCenterX: Float) {
        drawTriangleView(canvas, triangleCenterX)
    }

    fun getExposeEventItems(
        isCompleteVisible: Boolean, res: MutableList<AnalyticParams>?
    ): MutableList<AnalyticParams>? {
        // Only a SupportSuggestListAppsView with an inflated suggestion adds sub-items; a null res
        // is returned as null.
        if (appListView is SupportSuggestListAppsView) {
            if (appSuggestView != null) {
                val subEventItems = appSuggestView!!.getExposeEventItems(isCompleteVisible)
                if (subEventItems != null) {
                    for (subEventItem in subEventItems) {
                        res?.add(subEventItem)
                    }
                }
            }
        }
        return res
    }


    fun handleBindAppSuggestView(
        holder: BaseViewHolder,
        component: MultiItemListAppsComponent,
        iNativeContext: INativeFragmentContext<BaseFragment>,
        adapter: BaseBinderAdapter
    ) {
        component.data?.let { data ->
            listAppData = data
            this@AppListSuggestViewHelper.iNativeContext = iNativeContext
            this@AppListSuggestViewHelper.adapter = adapter
            // adapterPosition is -1 while the holder has no adapter position, so the layout
            // position is used instead.
            listPosition = if (holder.adapterPosition == -1) holder.position else holder.adapterPosition
            val uiContext: BaseFragment = iNativeContext.uiContext
            checkPage(uiContext)
            // Any suggestion left from an earlier bind is hidden before the new observers are
            // attached.
            tryHideAppSuggestView(null)
            // LiveData.observe must be called on the main thread.
            ThreadUtils.runOnMainThread {
                listAppData?.getFilteredApps()?.forEach { ain ->
                    val suggestLiveData = ain.suggestData
                    // Removing the owner's observers first means a rebound row does not stack one
                    // extra observer per bind on the same LiveData.
                    suggestLiveData.removeObservers(uiContext.context())
                    suggestLiveData.observe(uiContext.context(),
                        object : Observer<AppSuggestComponent?> {
                            override fun onChanged(component: AppSuggestComponent?) {

                                // If the component or its data is null, the elvis branch hides the
                                // view as well.
                                component?.data?.let {
                                    // Suggestions are suppressed in elder mode and while TalkBack
                                    // is on, as well as for empty app lists.
                                    if (!it.listApp.isNullOrEmpty() && !ElderChecker.isElderMode() && !TalkBackUtil.isTalkBackEnable()) {
                                        val i = this@AppListSuggestViewHelper.listPosition
                                        tryShowAppSuggestView(ain, it, i)
                                        showSuggestViewComplete(ain, it, adapter, i)
                                    } else {
                                        hideAppSuggestView()
                                    }
                                }
                                    ?: hideAppSuggestView()

                            }
                        })
                }
            }
        }
    }
}
