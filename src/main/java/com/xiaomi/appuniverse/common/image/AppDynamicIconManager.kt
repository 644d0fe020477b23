/*
 * Decides which app icons may play an animated icon by setting two flags on each AppInfo.
 * needShowDynamicIconByComponent stops two animated icons appearing in a row, and
 * needShowDynamicIconByPage caps the number of animations per page. The update-page, download-page
 * and page-wide paths share the fragment's currentPageDynamicIconCount and only ever raise it per
 * app, so apps must be passed in display order. The update-page and page-wide passes first reset
 * that counter to zero. The component pass keeps its own local count and never touches the
 * fragment.
 */
package com.xiaomi.appuniverse.common.image

import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult

/**
 * 动态ICON统一入口
 */
object AppDynamicIconManager {

    /**
     * These are the vertical card types. When a card and the card before it both have one of these
     * types, the later card is held back if the earlier one will animate.
     */
    private const val HANDLE_VERTICAL_TYPE_01 = "searchSugApps"
    private const val HANDLE_VERTICAL_TYPE_02 = "verticalApps"

    /**
     * 更新管理页 - 入口
     * 逻辑相对简单，直接根据 fragment 内部变量 [NativeBaseFragment.currentPageDynamicIconCount]来调控当前页动画个数
     */
    fun showDynamicIconInUpdatePage(
        baseFragment: NativeBaseFragment,
        listResult: RecommendGroupResult?
    ) {
        // A null list returns before the reset, so the counter keeps its old value.
        if (listResult?.recommendGroupList == null) {
            return
        }
        // showDynamicIcon only increments the counter, so it is zeroed once per pass. The
        // download-page entry never resets it.
        baseFragment.currentPageDynamicIconCount = 0
        listResult.recommendGroupList?.forEach { recommendGroupInfo ->
            // 每个分组重新开始判断
            var isLastDynamicIcon = false
            recommendGroupInfo.recommendedApplist?.forEach { recommendAppInfo ->
                isLastDynamicIcon = showDynamicIcon(
                    baseFragment,
                    recommendAppInfo.appInfo,
                    isLastDynamicIcon
                )
            }
        }
    }

    /**
     * 下载管理页 - 入口
     * 逻辑相对简单，直接根据 fragment 内部变量 [NativeBaseFragment.currentPageDynamicIconCount]来调控当前页动画个数
     */
    fun showDynamicIconInDownloadPage(
        baseFragment: NativeBaseFragment,
        appInfo: AppInfo?,
        isLastDynamicIcon: Boolean
    ): Boolean {
        // 可能为null
        return showDynamicIcon(baseFragment, appInfo, isLastDynamicIcon)
    }

    /**
     * 设计DynamicIcon
     * @return true 表示有关联的属性是动画，false相关AppInfo 的属性不是动画
     */
    private fun showDynamicIcon(
        baseFragment: NativeBaseFragment,
        appInfo: AppInfo?,
        isLastDynamicIcon: Boolean
    ): Boolean {
        // A null app counts nothing and returns false, so the next app is treated as following a
        // non-animated one.
        appInfo ?: return false
        // Example with a max of 2 and apps A, B, C that all have URLs: A gets true, count 1, page
        // true. B gets false because A animated, count 2, page true. C gets true, count 3, page
        // false.
        appInfo.needShowDynamicIconByComponent =
            !isLastDynamicIcon && !appInfo.dynamicIconUrl.isNullOrEmpty()
        // Every app with a URL is counted, even when the component flag is false, so held-back
        // icons still use up the page quota.
        if (!appInfo.dynamicIconUrl.isNullOrEmpty()) {
            baseFragment.currentPageDynamicIconCount++
        }
        appInfo.needShowDynamicIconByPage =
            baseFragment.currentPageDynamicIconCount <= ClientConfig.get().maxDynamicIconCountByPage
        // The caller feeds this back in as the next isLastDynamicIcon. An app without a URL
        // returns false and lets the next one animate.
        return appInfo.needShowDynamicIconByComponent
    }

    /**
     * 根据Component粒度 设置 AppInfo 的 needShowDynamicIconByComponent 属性
     *
     * @param apps 当前 Component 下的 App 展示列表
     */
    fun showDynamicIconByComponent(apps: List<AppInfoNative>?) {
        // The per-page maximum is applied here to a count that covers only this list.
        val maxDynamicIconCountByPage: Int = ClientConfig.get().maxDynamicIconCountByPage
        var dynamicIconCount = 0
        var isLastDynamicIcon = false
        // An element whose appInfo is null is skipped entirely and does not reset
        // isLastDynamicIcon.
        apps?.forEach { appNative ->
            appNative.appInfo?.apply {
                if (!dynamicIconUrl.isNullOrEmpty()) {
                    dynamicIconCount++
                }
                // Example with a max of 2 and URLs on A, B, C, D: A is true at count 1. B is false
                // because A was true. C is false because count 3 exceeds 2, and D is false at
                // count 4. An app without a URL gets false, so the app after it may animate again.
                needShowDynamicIconByComponent = if (!isLastDynamicIcon) {
                    !dynamicIconUrl.isNullOrEmpty() && dynamicIconCount <= maxDynamicIconCountByPage
                } else {
                    false
                }
                isLastDynamicIcon = needShowDynamicIconByComponent
            }
        }
    }

    /**
     * 设置 Icon 是否展示动画
     *
     * 1、AppInfo：Icon 播放动画需要几个条件同时满足
     *    1.1 首次请求
     *    1.2 当前页支持动画
     *    1.3 当前页动画计数不超过配置的上限
     *    1.4 满足垂类规则
     * 2、需要处理垂类规则：
     *    2.1 垂类可以显示动画
     *        2.1.1 当前一条动画为非垂类
     *        2.1.2 前一条为垂类，且前一条不能播放动画
     *
     * @param components 展示列表
     * @param isSupportAppDynamicIcon 当前页是否支持动画
     * @param isHandleDynamicIconByVertical 是否需要处理垂类属性
     */
    fun showDynamicIconByPage(
        baseFragment: NativeBaseFragment,
        components: List<BaseNativeComponent>?,
        isSupportAppDynamicIcon: Boolean,
        isHandleDynamicIconByVertical: Boolean,
        isFirstRequestApi: Boolean
    ) {
        // A null or empty list returns before the reset and leaves the earlier count in place.
        if (components.isNullOrEmpty()) return
        // 当前页动画计数器清零
        baseFragment.currentPageDynamicIconCount = 0
        // Together these hold each adjacent pair of cards. previousCard is the card from the
        // previous iteration.
        var currentCard: BaseNativeComponent? = null
        var previousCard: BaseNativeComponent?
        components.forEachIndexed { index, base ->
            previousCard = currentCard
            currentCard = base
            var isShowDynamicIconByVertical = true
            // The first card has no card before it, so it always passes the vertical rule.
            if (isHandleDynamicIconByVertical && index != 0) {
                // 上一张卡片
                val previousComponentType = previousCard?.componentType ?: ""
                currentCard?.apply {
                    if ((componentType == HANDLE_VERTICAL_TYPE_01 ||
                                componentType == HANDLE_VERTICAL_TYPE_02) &&
                        (previousComponentType == HANDLE_VERTICAL_TYPE_01 ||
                                previousComponentType == HANDLE_VERTICAL_TYPE_02)
                    ) {
                        // Only a previous card whose dataBean is a single AppInfoNative can hold
                        // back the current card. A list-based previous card leaves the rule true.
                        // Its needShowDynamicIconByPage was set in the previous iteration, so the
                        // order of processing matters.
                        val appInfoNative = previousCard?.dataBean as? AppInfoNative
                        // 上一张垂类卡片会播放动画时，当前卡片不播放
                        isShowDynamicIconByVertical = if (appInfoNative?.appInfo
                                ?.needShowDynamicIconByPage == true
                        ) {
                            // Example: two adjacent verticalApps cards, where the first has a URL
                            // and a page flag of true. The second gets false, so it is neither
                            // counted nor animated. If the earlier card's URL is empty, the
                            // current card is still allowed.
                            appInfoNative.appInfo?.dynamicIconUrl.isNullOrEmpty()
                        } else {
                            true
                        }
                    }
                }
            }
            (base.dataBean as? AppInfoNative)?.apply {
                showDynamicIconByPage(
                    baseFragment,
                    appInfo,
                    isFirstRequestApi,
                    isSupportAppDynamicIcon,
                    isShowDynamicIconByVertical
                )
            }
            (base.dataBean as? ListAppsData)?.apply {
                // Each element is cast with a plain as, so any element that is not an
                // AppInfoNative throws ClassCastException. All apps in one list share the card's
                // vertical result.
                listApp?.forEach {
                    showDynamicIconByPage(
                        baseFragment, (it as AppInfoNative).appInfo,
                        isFirstRequestApi,
                        isSupportAppDynamicIcon,
                        isShowDynamicIconByVertical
                    )
                }
            }
        }
    }

    /**
     * 设置App翻页 规则 属性值
     *
     * @param appInfo App信息
     * @param isShowDynamicIconByVertical 是否满足垂类规则
     */
    private fun showDynamicIconByPage(
        baseFragment: NativeBaseFragment,
        appInfo: AppInfo?,
        isFirstRequestApi: Boolean,
        isSupportAppDynamicIcon: Boolean,
        isShowDynamicIconByVertical: Boolean
    ) {
        // A null app returns without being counted.
        appInfo ?: return
        val maxDynamicIconCountByPage: Int = ClientConfig.get().maxDynamicIconCountByPage
        // Only apps that have a URL and pass the vertical rule raise the counter. It rises even
        // when isFirstRequestApi or isSupportAppDynamicIcon is false.
        if (!appInfo.dynamicIconUrl.isNullOrEmpty() && isShowDynamicIconByVertical) {
            baseFragment.currentPageDynamicIconCount++
        }
        // This flag does not check dynamicIconUrl, so an app without a URL can still get true
        // here.
        appInfo.needShowDynamicIconByPage =
            isFirstRequestApi && isSupportAppDynamicIcon &&
                    baseFragment.currentPageDynamicIconCount <= maxDynamicIconCountByPage &&
                    isShowDynamicIconByVertical
    }
}
