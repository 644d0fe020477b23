/*
 * Shows, hides and fills the suggestion row under one app item, with state inherited from
 * BaseSuggestViewHelper. Each bind stores the item's AppInfoNative and calls checkPage, which sets
 * currentPage. It then observes the item's suggestData LiveData on the main thread: a non-empty
 * list shows the row, unless elder mode or TalkBack is on, and any other value hides it. Download
 * clicks and matching search-suggestion jumps either reuse suggestData that is already loaded or
 * ask the view model to fetch it. The AppSuggestViewManager singleton hides the previously
 * recorded row when a row is recorded at a new position.
 */
package com.xiaomi.appuniverse.common.component.app_suggest_view

import android.animation.ObjectAnimator
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.business_aladdin.BusinessAladdinHeaderView
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggestComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.component.item_view.ListAppItemView
import com.xiaomi.appuniverse.common.component.search_app_suggest.AppSuggestView
import com.xiaomi.appuniverse.common.component.search_app_top_ad.AladdinAppView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.RemovableBtnStyleConvertUtil
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.ThreadUtils

class AppSuggestViewHelper(val appItemView: BaseVerticalItemView) : BaseSuggestViewHelper(appItemView) {
    /**
     * Replaced on every bind. drawTriangle reads it to find the suggestion's component type.
     */
    private var appInfoNative: AppInfoNative? = null

    /**
     * 处理页面挂载数据
     */
    fun handleBindAppSuggestView(holder: BaseViewHolder, component: SingleItemListAppsComponent, uiContext: BaseFragment, adapter: BaseQuickAdapter<*, *>) {
        // component.data must be non-null, because the !! throws otherwise.
        appInfoNative = component.data!!

        //先确定当前页面
        checkPage(uiContext)
        //优先判断是否需要隐藏
        tryHideAppSuggestView(appInfoNative!!)

        // LiveData.observe must be called on the main thread, so the observer is registered inside
        // this block.
        ThreadUtils.runOnMainThread{
            //需要放在主线程监听变化
            if(appInfoNative != null && appInfoNative?.suggestData != null){
                // Holders are rebound, so the observers registered earlier by this owner are
                // removed first. Without this, each bind would add an observer, and one update
                // would run the show logic several times.
                appInfoNative!!.suggestData.removeObservers(uiContext.context())
                appInfoNative!!.suggestData.observe(uiContext.context())
                {
                    if (it?.data?.listApp?.isNotEmpty() == true && !ElderChecker.isElderMode() && !TalkBackUtil.isTalkBackEnable()) {
                        // The position is read when the data arrives, not when the holder is
                        // bound, so it follows later moves. It can be RecyclerView.NO_POSITION
                        // (-1) if the holder is detached.
                        val pos = holder.adapterPosition
                        //如果符合显示条件，第一次走展示逻辑，之后走恢复逻辑
                        tryShowAppSuggestView(appInfoNative!!, it.data!!, pos)

                        //记录推荐曝光是否完成
                        showSuggestViewComplete(appInfoNative!!, it.data!!, adapter, pos)
                    } else {
                        hideAppSuggestView()
                    }
                }
            }
        }

        // The position passed below is taken at bind time, and the download listener keeps it.
        val selectType = component.componentType
        //处理下载按钮
        dealWithDownloadBtn(selectType, appInfoNative!!, uiContext, adapter, holder.adapterPosition)

        // Only list items handle removable apps. List and Aladdin items both handle the
        // suggestion-jump case.
        if (appItemView is ListAppItemView) {
            dealWithRemovableApp(appInfoNative!!)
            dealWithSearchSugJump(uiContext, appInfoNative!!, component, adapter)
        }
        if (appItemView is AladdinAppView) {
            dealWithSearchSugJump(uiContext, appInfoNative!!, component, adapter)
        }
    }

    /**
     * 处理下载按钮点击前的监听逻辑
     */
    private fun dealWithDownloadBtn(selectType: String, appInfoNative: AppInfoNative, uiContext: BaseFragment, adapter: BaseQuickAdapter<*, *>, position: Int) {
        var downloadContainer = appItemView.findViewById<ActionContainer>(R.id.downloadContainer)
        // The listener is replaced on each bind, so a click always uses the AppInfoNative from the
        // latest bind.
        downloadContainer.helper.beforeArrangeListener = object: View.OnClickListener {
            override fun onClick(v: View?) {
                val showedAppIds = getShowedAppIds(adapter)
                //下载时判断suggestionLiveData如果已经有数据了，不再继续请求
                val selectData = appInfoNative.suggestData.value
                // If suggestions are already loaded, they are shown again and no new request is
                // made.
                if (selectData != null) {
                    showCashAndOnlyOne(selectData, position)
                } else {
                    handleBeforeDownload(selectType, appInfoNative, uiContext, showedAppIds)
                }
            }
        }
    }

    /**
     * 处理App可删除逻辑
     */
    private fun dealWithRemovableApp(appInfoNative: AppInfoNative) {
        var downloadContainer = appItemView.findViewById<ActionContainer>(R.id.downloadContainer)
        val removeableTv = appItemView.findViewById<TextView>(R.id.removable_btn)
        // In every branch, exactly one of removable_btn and the download container is visible.
        if (appInfoNative.isRemovableApp()) {
            val hidden = MiuiUtils.isAppHidded(AppGlobals.getContext(), appInfoNative.packageName)
            if (MiuiUtils.isSystemRemovableApp(appInfoNative.packageName)) {
                RemovableBtnStyleConvertUtil.convertSearchButtonStyle(removeableTv)
            }
            // isAppHidded returns a string, so the check compares it with "true".
            if (hidden == "true") {
                removeableTv.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Restoring the app swaps the visible views back, so the download button
                        // returns without a rebind.
                        MiuiUtils.restoreHiddenApp(AppGlobals.getContext(), appInfoNative.packageName)
                        removeableTv.visibility = View.GONE
                        downloadContainer.visibility = View.VISIBLE
                    }
                })
                removeableTv.visibility = View.VISIBLE
                downloadContainer.visibility = View.GONE
            } else {
                removeableTv.visibility = View.GONE
                downloadContainer.visibility = View.VISIBLE
            }
        } else {
            removeableTv.visibility = View.GONE
            downloadContainer.visibility = View.VISIBLE
        }
    }

    /**
     * 处理搜索结果页点击联想词直接跳转的逻辑，认为是类似点应用跳转，触发相关推荐逻辑
     */
    private fun dealWithSearchSugJump(baseFragment: BaseFragment, appInfoNative: AppInfoNative, singleItemListComponent: SingleItemListAppsComponent, adapter: BaseQuickAdapter<*, *>) {
        // The cast below relies on page 2 always meaning a NativeSearchResultFragment. Any other
        // fragment type would throw a ClassCastException.
        if (currentPage != 2) {
            return
        }
        val currentSearchQuery = (baseFragment as NativeSearchResultFragment).searchQuery
        if (currentSearchQuery != null) {
            val packageName = currentSearchQuery.extraParams?.get("packageName")
            // The request is made only when the query came from one of these four suggestion refs
            // and its packageName extra matches this item.
            if ((currentSearchQuery.getRef() == "suggestion" ||
                    currentSearchQuery.getRef() == "suggestion_horiz" ||
                    currentSearchQuery.getRef() == "suggestion_rich_card" ||
                    currentSearchQuery.getRef() == "suggestion_video_card")
                && packageName == appInfoNative.packageName
            ) {
                //重置展示完成状态，重新请求推荐
                appInfoNative.suggestShowComplete = false
                // The ids already shown are passed along with the request.
                val showedAppIds = getShowedAppIds(adapter)
                getViewModel(baseFragment).fetchSuggestAppsIfNecessary(singleItemListComponent.componentType, appInfoNative, baseFragment, showedAppIds)
            }
        }
    }

    /**
     * 首页推荐：已有本地数据则直接展示，否则发起请求
     */
    fun dealWithHomePageRecommend(componentType: String, appInfoNative: AppInfoNative, uiContext: BaseFragment, adapter: BaseQuickAdapter<*, *>, position: Int, refreshType: String) {
        //判断本地数据，避免重复请求
        val selectData = appInfoNative.suggestData.value as AppSuggestComponent?
        if (selectData != null) {
            // The cached data is shown at once, and the row shown before is hidden.
            showCashAndOnlyOne(selectData, position)
        } else {
            fetchHomePageRecommend(componentType, appInfoNative, uiContext, getShowedAppIds(adapter), refreshType)
        }
    }

    /**
     * Forwards the request to the view model, together with the ids already shown.
     */
    private fun fetchHomePageRecommend(selectType: String, appInfoNative: AppInfoNative, uiContext: BaseFragment, showedAppIds: List<Long>, refreshType: String) {
        getViewModel(uiContext).fetchHomePageSuggestAppsIfNecessary(selectType, appInfoNative, uiContext, showedAppIds, refreshType)
    }

    /**
     * 尝试展示
     */
    fun tryShowAppSuggestView(appInfoNative: AppInfoNative, data: ListAppsData, position: Int) {
        // When currentPage is 1, the row opens on its own only the first time. After that it
        // reopens only at the position the manager recorded. For example, the first data at
        // position 3 sets the flag, shows the row and records 3. A later rebind at 3 shows it
        // again, but one at 5 does not.
        if (currentPage == 1) {
            //首页只主动展示一次，之后仅在记录的位置恢复展示
            val suggestComponent = appInfoNative.suggestData.value
            if (suggestComponent?.data?.hasShownSuggestApp != true) {
                // The flag is set on the current value in place, with no setValue, so observers
                // are not notified again.
                appInfoNative.suggestData.value?.data?.hasShownSuggestApp = true
                showAppSuggestView(data, position)
                AppSuggestViewManager.instance.recordNewGoneOldView(appSuggestView, position)
            } else if (AppSuggestViewManager.instance.recordPos == position) {
                showAppSuggestView(data, position)
            }
        } else {
            showAppSuggestView(data, position)
        }
    }

    private fun showAppSuggestView(data: ListAppsData, position: Int) {
        // The ViewStub is inflated only once. The null check matters because a ViewStub cannot be
        // inflated twice.
        if (appSuggestView == null) {
            appSuggestView = listStub.inflate() as AppSuggestView
        }
        appSuggestView?.setVisibility(View.VISIBLE)

        //补个渐现动画
        var componentType = data.componentType
        //只对横向推荐做渐变
        if (componentType == "appSuggestHorizontal") {
            // Horizontal suggestions fade in from alpha 0 to 1 over 500 ms.
            var animator = ObjectAnimator.ofFloat(appSuggestView, View.ALPHA, 0f, 1f)
            animator.duration = 500
            animator.start()
        }
        //同步卡片位置
        data.initCardPosition(appItemView.appInfoNative.cardPosition)
        // Title, binding and bottom margin come from the item view's own appInfoNative.
        appSuggestView?.title = appItemView.appInfoNative.displayName
        appSuggestView?.onBindItem(appItemView.iNativeContext, data, position, false)
        appSuggestView?.setMarginBottom(appItemView.appInfoNative.haveMinaApp())
    }

    /**
     * 已有数据时直接展示，并隐藏之前展示的那一个
     */
    private fun showCashAndOnlyOne(appSuggestComponent: AppSuggestComponent?, position: Int) {
        // A null or empty list does nothing, and the recorded view is left unchanged.
        if (appSuggestComponent?.data?.listApp?.isNotEmpty() == true) {
            showAppSuggestView(appSuggestComponent.data!!, position)
            AppSuggestViewManager.instance.recordNewGoneOldView(appSuggestView, position)
        }
    }

    /**
     * Draws the indicator only when the suggestion type is not horizontal and the item's
     * appInfoNative asks for it.
     */
    fun drawTriangle(canvas: Canvas) {
        val subComponent = appInfoNative?.suggestData?.value
        var componentType = subComponent?.data?.componentType

        //横向推荐不画三角指示
        if (componentType == "appSuggestHorizontal") {
            return
        }
        // The x position is the icon's left edge plus half its width. For example, x 24 and width
        // 48 give 48.
        if (appItemView.appInfoNative.needShowIndicator()) {
            //三角位置对准应用图标中心
            drawTriangleView(canvas, (appItemView.appIconIv.x + appItemView.appIconIv.width / 2))
        }
    }

    /**
     * Only the four listed item view types add the suggestion row's exposure events. A null res is
     * returned as it was, with nothing added.
     */
    fun getExposeEventItems(isCompleteVisible: Boolean, res: MutableList<AnalyticParams>?): MutableList<AnalyticParams>? {
        if (appItemView is ListAppItemView || appItemView is FeaturedListAppItemView || appItemView is AladdinAppView || appItemView is BusinessAladdinHeaderView) {
            var appSuggestViewEvent: List<AnalyticParams>? = appSuggestView?.getExposeEventItems(isCompleteVisible)

            if (appSuggestViewEvent != null) {
                for (params: AnalyticParams in appSuggestViewEvent) {
                    res?.add(params)
                }
            }
        }
        return res
    }

}
