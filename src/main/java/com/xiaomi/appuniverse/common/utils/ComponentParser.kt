/*
 * Turns a server JSON array of cards into a flat list of BaseNativeComponent objects. For each
 * card it looks up a component class by its "type" through BaseNativeMapping, creates it by
 * reflection and fills it with a bean parsed by Moshi, then refreshes app details from the raw
 * JSON with DataParser. The five-argument getComponentList does the work, and the other overloads
 * only supply a null or derived Context and native page context. Card positions run on across
 * pages through a caller-owned map from page number to card count, so callers must pass the same
 * map for every page of one feed and start with page 0. getCommentListFromBean separately expands
 * an already parsed bean into one component per item.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_ui.main.app_assemble.isAppAssembleComponentType
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsData
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.componentbeans.MineAppToolsData
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityData
import com.xiaomi.appuniverse.common.component.componentbeans.RankCategoryListData
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendData
import com.xiaomi.appuniverse.common.component.componentbeans.SearchMinaAppData
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSupportMarketListData
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoComponent
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoData
import com.xiaomi.appuniverse.common.component.componentbeans.TodayRecommendData
import com.xiaomi.appuniverse.common.component.componentbeans.WelfareDate
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns an empty list when data fails checkValid or is neither of the two handled subtypes;
 * otherwise builds one component of the class mapped to componentType for each qualifying menu or
 * tool item, pairing the shared parent data with that item.
 */
fun getCommentListFromBean(
    data: Three2TwoData,
    componentType: String
): List<BaseNativeComponent> {
    val list = mutableListOf<BaseNativeComponent>()

    val componentClass = BaseNativeMapping.getComponentClass(componentType)

    if (data.checkValid()) {
        when (data) {
            is MineMiddleActivityData -> {
                // The index comes from the unfiltered menu, so invalid entries leave gaps: with
                // menu [invalid, valid, valid] the kept items get item positions 1 and 2.
                data.menu?.forEachIndexed { index, value ->
                    if (value.checkValid()) {
                        val component = componentClass?.getConstructor()?.newInstance() as BaseNativeComponent?
                        value.initItemPosition(index)
                        (component as Three2TwoComponent).initThree2TwoComponentBean(data, value)
                        list.add(component)
                    }
                }
            }

            is MineAppToolsData -> {
                // Here filtering happens before indexing, so kept tools are numbered
                // consecutively: tools [A valid, B with package unavailable, C valid] give A
                // position 0 and C position 1.
                data.appTools?.filter { it.checkValid() && CheckVersionUtils.isPackageAvaliable(it) }
                    ?.forEachIndexed { index, value ->
                        val component = componentClass?.getConstructor()?.newInstance() as BaseNativeComponent?
                        value.initItemPosition(index)
                        (component as Three2TwoComponent).initThree2TwoComponentBean(data, value)
                        list.add(component)
                    }
            }
        }
    }
    return list
}

/**
 * With both contexts null, hot-word data is never arranged and app-version filtering for search
 * results is never applied.
 */
fun getComponentList(
    componentJSONArray: JSONArray?,
    page: Int,
    cardPositionMap: HashMap<Int, Int>
): List<BaseNativeComponent> {
    return getComponentList(null, null, componentJSONArray, page, cardPositionMap)
}

// 本页起始CardPosition为页码小于本页的各页组件数之和，第0页时清空缓存
private fun getCurrentPageCardStart(page: Int, cardPositionMap: HashMap<Int, Int>): Int {
    var pageCardStart = 0
    if (page == 0) {
        cardPositionMap.clear()
    } else {
        // Only pages below the current one are summed, so counts stored for later pages do not
        // shift this page: with map {0:3, 1:4, 2:5} and page 2 the start is 3+4 = 7.
        val iterator = cardPositionMap.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key < page) {
                pageCardStart += entry.value
            }
        }
    }
    return pageCardStart
}

/**
 * App info is always parsed from the raw JSON object rather than taken from the Moshi bean, and a
 * non-empty "iconStamp" replaces its icon URL; with a null bean the parsed info is simply
 * discarded.
 */
private fun initAppInfo(dataBean: BaseAppDataBean?, dataJSONObject: JSONObject?) {
    val appInfo = DataParser.parseAppInfo(dataJSONObject, null)
    val iconUrl = dataJSONObject?.optString("iconStamp")
    if (!TextUtils.isEmpty(iconUrl)) {
        appInfo.iconUrl = iconUrl
    }
    dataBean?.initAppInfo(appInfo)
}

private fun initAppInfoNativeJson(dataBean: AppInfoNative?, dataJSONObject: JSONObject?) {
    // A string template turns a null object into the text "null" rather than leaving dataJson
    // null.
    dataBean?.dataJson = "$dataJSONObject"
}

/**
 * Only these three types can ever be dropped, and only when NativeControlUtil.isH5SupportStorage()
 * returns false; every other type passes through.
 */
private fun shouldFilterComponent(type: String): Boolean {
    val shouldFilter = when (type) {
        "searchMinaApp", "cacheMoreRecApps", "quickGame" -> true
        else -> false
    }
    return shouldFilter && !NativeControlUtil.isH5SupportStorage()
}

fun getComponentList(
    context: Context?,
    componentJSONArray: JSONArray?,
    page: Int,
    cardPositionMap: HashMap<Int, Int>
): List<BaseNativeComponent> {
    return getComponentList(null, context, componentJSONArray, page, cardPositionMap)
}

/**
 * The plain Context is taken from the native page's uiContext, so callers passing this overload
 * get both hot-word arrangement and, for a NativeSearchResultFragment, version filtering.
 */
fun getComponentList(
    iNativeContext: INativeFragmentContext<BaseFragment>?,
    componentJSONArray: JSONArray?,
    page: Int,
    cardPositionMap: HashMap<Int, Int>
): List<BaseNativeComponent> {
    return getComponentList(
        iNativeContext,
        iNativeContext?.uiContext?.context(),
        componentJSONArray,
        page,
        cardPositionMap
    )
}

@Suppress("NestedBlockDepth")
/**
 * 将消息体转换成组件列表
 * @param iNativeContext 组件所在的原生页面上下文
 * @param context APP的上下文
 * @param componentJSONArray 原始数据内的组件列表
 * @param page 页数
 * @param cardPositionMap 各页组件数的缓存：本页第一个组件的CardPosition起点是【页码小于本页数的组件数相加之和】，
 * 处理完成后记录本页的组件数
 * @return 组件列表
 */
fun getComponentList(
    iNativeContext: INativeFragmentContext<BaseFragment>?,
    context: Context?,
    componentJSONArray: JSONArray?,
    page: Int,
    cardPositionMap: HashMap<Int, Int>
): List<BaseNativeComponent> {
    val list = mutableListOf<BaseNativeComponent>()
    // A null array returns an empty list and leaves cardPositionMap untouched, so even page 0 does
    // not clear it in that case.
    componentJSONArray?.let {
        // Must run before the loop because page 0 clears the cache here, restarting card positions
        // at 0 for a refreshed feed.
        val currentPageCardStart = getCurrentPageCardStart(page, cardPositionMap)
        var cardCount = 0

        // One Moshi instance is built per call and shared by every card's adapter lookups.
        val moshi = Moshi.Builder()
            .build()

        val componentJSONArraySize = it.length()
        for (i in 0 until componentJSONArraySize) {
            // 解析单个CARD
            it.optJSONObject(i).let { componentJSON ->
                val type = componentJSON.optString("type")
                val dataJson = componentJSON.optString("data")
                // A card missing type or data throws in debug builds through ExceptionUtils and is
                // skipped otherwise, without using up a card position.
                if (type.isNullOrEmpty() || dataJson.isNullOrEmpty()) {
                    ExceptionUtils.throwExceptionIfDebug("invalid component=$componentJSON with no type or data!")
                    return@let
                }
                // Filtered cards return before the count, so they take no card position.
                if (shouldFilterComponent(type)) {
                    return@let
                }
                val componentClass = BaseNativeMapping.getComponentClass(type)


                // Unmapped types are skipped silently and not counted; mapped ones take their
                // position before their data is checked. With a page start of 7, the third mapped
                // card gets position 7 + 2 = 9.
                if (componentClass != null) {
                    val cardPosition = currentPageCardStart + cardCount
                    cardCount++
                    val component = componentClass.getConstructor().newInstance() as BaseNativeComponent
                    // For list-style types below, this first instance is never added; fresh
                    // instances are created for each item instead.
                    if (component is Three2TwoComponent) {
                        // getJSONObject throws a JSONException if "data" is a non-empty string
                        // rather than an object, and that exception leaves this function.
                        val dataJsonObject = componentJSON.getJSONObject("data")
                        when (type) {
                            "recommend" -> {
                                // Only the first featured app becomes the component's item, with
                                // item position 0; its app info is then rebuilt from the first raw
                                // "topfeaturedList" object when that array is non-empty.
                                val recommendData = moshi.adapter(RecommendData::class.java).fromJson(dataJson)
                                if (recommendData?.checkValid() == true) {
                                    val topFeatureApp = recommendData.topfeaturedList!![0]
                                    val dataJsonArray = dataJsonObject.optJSONArray("topfeaturedList")
                                    if (dataJsonArray?.let { array ->
                                            array.length() > 0
                                        } == true) {
                                        initAppInfo(topFeatureApp, dataJsonArray.optJSONObject(0))
                                    }
                                    component.initThree2TwoComponentBean(recommendData, topFeatureApp)
                                    component.dataBean?.initCardPosition(cardPosition)
                                    component.dataBean?.initItemPosition(0)
                                    list.add(component)
                                }
                            }

                            "todayRecommend" -> {
                                // Handled exactly like "recommend", only parsed into
                                // TodayRecommendData.
                                val todayRecommendData =
                                    moshi.adapter(TodayRecommendData::class.java).fromJson(dataJson)
                                if (todayRecommendData?.checkValid() == true) {
                                    val topFeatureApp = todayRecommendData.topfeaturedList!![0]
                                    val dataJsonArray = dataJsonObject.optJSONArray("topfeaturedList")
                                    if (dataJsonArray?.let { array ->
                                            array.length() > 0
                                        } == true) {
                                        initAppInfo(topFeatureApp, dataJsonArray.optJSONObject(0))
                                    }
                                    component.initThree2TwoComponentBean(todayRecommendData, topFeatureApp)
                                    component.dataBean?.initCardPosition(cardPosition)
                                    component.dataBean?.initItemPosition(0)
                                    list.add(component)
                                }
                            }

                            "nativeWelfareActivityList" -> {
                                val welfareDate =
                                    moshi.adapter(WelfareDate::class.java).fromJson(dataJson)
                                if (welfareDate?.checkValid() == true) {
                                    // Each welfare activity becomes its own component sharing
                                    // welfareDate as parent; unlike the single-item types, no card
                                    // or item position is set on these here.
                                    welfareDate.welfareActivityList?.forEach { itemData ->
                                        val welfareComponent = componentClass.getConstructor().newInstance() as BaseNativeComponent
                                        (welfareComponent as Three2TwoComponent).initThree2TwoComponentBean(welfareDate, itemData)
                                        list.add(welfareComponent)
                                    }
                                }
                            }

                            "supportMarketList" -> {
                                val supportMarketListData =
                                    moshi.adapter(SearchSupportMarketListData::class.java).fromJson(dataJson)
                                if (supportMarketListData?.checkValid() == true) {
                                    // Only the first support-market entry is shown, as item 0 of
                                    // this card.
                                    component.initThree2TwoComponentBean(
                                        supportMarketListData,
                                        supportMarketListData.supportMarketList!![0]
                                    )
                                    component.dataBean?.initCardPosition(cardPosition)
                                    component.dataBean?.initItemPosition(0)
                                    list.add(component)
                                }
                            }

                            "searchMinaApp" -> {
                                // Reached only when isH5SupportStorage() is true, because
                                // shouldFilterComponent drops this type otherwise.
                                val searchMinaAppData = moshi.adapter(SearchMinaAppData::class.java).fromJson(dataJson)
                                if (searchMinaAppData?.checkValid() == true) {
                                    component.initThree2TwoComponentBean(searchMinaAppData, searchMinaAppData.minaApps!![0])
                                    component.dataBean?.initCardPosition(cardPosition)
                                    component.dataBean?.initItemPosition(0)
                                    list.add(component)
                                }
                            }

                            else -> {
                                // Every other Three2Two type is read as a generic app list, and
                                // the card's type is stored on the bean before checkValid runs.
                                val listAppsData = moshi.adapter(ListAppsData::class.java).fromJson(dataJson)
                                listAppsData?.initComponentType(type)
                                if (listAppsData?.checkValid() == true) {
                                    val dataJsonArray = dataJsonObject.optJSONArray("listApp")
                                    if (dataJsonArray != null) {
                                        // Raw JSON entries and parsed listApp entries are paired
                                        // by the same index, so each bean app is refreshed from
                                        // the raw object at its own position.
                                        for (innerIndex in 0 until dataJsonArray.length()) {
                                            val appInfo = listAppsData.listApp?.get(innerIndex)
                                            val jsonObject = dataJsonArray.optJSONObject(innerIndex)
                                            if (isAppAssembleComponentType(type)) {
                                                initAppInfoNativeJson(appInfo, jsonObject)
                                            }
                                            initAppInfo(appInfo, jsonObject)

                                            // Each app of a "nativeGameSingleApp" card takes the
                                            // next color from AppTagBackgroundColors, so tag
                                            // colors rotate across apps in parse order.
                                            if (type == "nativeGameSingleApp") {
                                                listAppsData.listApp?.get(innerIndex)?.appTagColor =
                                                    AppTagBackgroundColors.nextColor()
                                            }
                                        }
                                    }

                                    // Set on the shared list bean before splitting, so every item
                                    // component made from this card carries the same card
                                    // position.
                                    listAppsData.initCardPosition(cardPosition)

                                    // Apps are filtered by app version only on the native search
                                    // result page; other pages get the default filtering.
                                    val filteredAppsDefault =
                                        if (iNativeContext is NativeSearchResultFragment) {
                                            listAppsData.getFilteredApps(needFilterByAppVersion = true)
                                        } else {
                                            listAppsData.getFilteredApps(needFilterByAppVersion = false)
                                        }

                                    // Assemble types keep only apps whose assembleInfo passes its
                                    // own checkValid, on top of the default filtering.
                                    val filteredApps = if (isAppAssembleComponentType(type)) {
                                        filteredAppsDefault?.filter {
                                            (it.assembleInfo?.checkValid() == true)
                                        }
                                    } else {
                                        filteredAppsDefault
                                    }

                                    // One component per remaining app; if none remain, nothing is
                                    // added but the card still used up its position.
                                    filteredApps?.forEach { itemData ->
                                        val listAppComponent =
                                            componentClass.getConstructor().newInstance() as BaseNativeComponent
                                        (listAppComponent as Three2TwoComponent).initThree2TwoComponentBean(
                                            listAppsData,
                                            itemData
                                        )
                                        list.add(listAppComponent)
                                    }
                                }
                            }
                        }
                    } else {
                        // Some non-Three2Two types fall back to plain list-app rows when they hold
                        // too few apps.
                        if (BaseNativeMapping.isEnableDegenerate2ListAppComponentType(type)) {
                            // 某些业务type内的应用列表数量少时需向listApp组件退化
                            val listAppsData = moshi.adapter(ListAppsData::class.java).fromJson(dataJson)
                            listAppsData?.initComponentType(type)
                            val dataJsonObject = componentJSON.getJSONObject("data")
                            if (listAppsData?.checkValid() == true) {
                                val dataJsonArray = dataJsonObject.optJSONArray("listApp")
                                if (dataJsonArray != null) {
                                    for (innerIndex in 0 until dataJsonArray.length()) {
                                        initAppInfo(
                                            listAppsData.listApp?.get(innerIndex),
                                            dataJsonArray.optJSONObject(innerIndex)
                                        )
                                    }
                                }
                                listAppsData.initCardPosition(cardPosition)

                                val filteredApps =
                                    if (iNativeContext is NativeSearchResultFragment) {
                                        listAppsData.getFilteredApps(needFilterByAppVersion = true)
                                    } else {
                                        listAppsData.getFilteredApps(needFilterByAppVersion = false)
                                    }

                                // The fallback applies only for 1 up to min count minus 1 apps:
                                // with a minimum of 3, two apps become two ListAppComponent rows,
                                // while zero or three and more apps fall through to the normal
                                // component path.
                                if (filteredApps != null && filteredApps.isNotEmpty() && filteredApps.size < BaseNativeMapping.getDegenerate2ListAppComponentTypeMinCount(type)
                                    ) {
                                    // The shared bean is renamed to "listApp" and given a UI
                                    // config that hides the title and "more" entry but shows
                                    // download count and APK size.
                                    listAppsData.initComponentType("listApp")
                                    listAppsData.initNeedAdapterTitle(true)
                                    listAppsData.uiConfig = ComponentUiConfig().apply {
                                        showTitle = false
                                        showHasMore = false
                                        showDldCnt = true
                                        showApkSize = true
                                    }

                                    filteredApps.forEach { itemData ->
                                        val listAppComponent = ListAppComponent()
                                        listAppComponent.initThree2TwoComponentBean(listAppsData, itemData)

                                        // After binding, each row's own bean is typed
                                        // "littleGameAladdin", and its trace parameters get
                                        // show_type_condition=listApp, creating the map first when
                                        // it is null.
                                        listAppComponent.dataBean?.initComponentType("littleGameAladdin")
                                        listAppComponent.data?.let { appData ->
                                            if (appData.traceParams == null) {
                                                appData.traceParams = LinkedHashMap()
                                            }
                                            appData.traceParams?.put("show_type_condition", "listApp")
                                        }

                                        list.add(listAppComponent)
                                    }
                                    // Skips the normal component path for this card; its position
                                    // was already counted above.
                                    return@let
                                }
                            }
                        }

                        // On the normal path the component parses its own bean from the whole card
                        // JSON, and the branches below then refresh app info from the raw data by
                        // bean type.
                        val bean = component?.initComponentData(moshi, componentJSON)
                        if (bean is BaseAppDataBean) {
                            initAppInfo(bean, componentJSON.optJSONObject("data"))
                        } else if (bean is ListAppsData) {
                            val dataJsonArray =
                                componentJSON.getJSONObject("data")
                                    .optJSONArray("listApp")
                            if (dataJsonArray != null) {
                                for (innerIndex in 0 until dataJsonArray.length()) {
                                    initAppInfo(
                                        bean.listApp?.get(innerIndex),
                                        dataJsonArray.optJSONObject(innerIndex)
                                    )
                                }
                            }
                        } else if (bean is RankCategoryListData) {
                            // Rank categories and their apps are paired with the raw JSON by index
                            // at both levels: category i with raw category i, app j with raw app
                            // j.
                            val categoryArray = componentJSON.getJSONObject("data").optJSONArray("rankCategory")
                            if (categoryArray != null) {
                                val rankCategories = bean.rankCategory
                                for (i in 0 until categoryArray.length()) {
                                    val category = rankCategories!![i]
                                    val listAppArray = categoryArray.optJSONObject(i).optJSONArray("listApp")
                                    if(listAppArray != null){
                                        for(appIndex in 0 until listAppArray.length()){
                                            val listApp = category.listApp
                                            initAppInfo(
                                                listApp?.get(appIndex),
                                                listAppArray.optJSONObject(appIndex)
                                            )
                                        }
                                    }
                                }
                            }
                        }else if (bean is HotWordsData) {
                            // Hot words are arranged only when a Context is available; without one
                            // the bean is kept as parsed.
                            if (context != null)
                                bean.arrangeData(context)
                        } else if (bean is com.xiaomi.appuniverse.common.component.hotwords.HotWordsData) {
                            // The hotwords-package HotWordsData is arranged only for the
                            // "horizontalHotWords" type.
                            if (bean.componentType == "horizontalHotWords") {
                                if (context != null)
                                    bean.arrangeData(context)
                            }
                        }

                        // Null or invalid beans are logged and dropped, yet their card position
                        // stays used up, so later cards keep their numbers.
                        if (bean != null && bean.checkValid()) {
                            component.dataBean?.initCardPosition(cardPosition)
                            list.add(component)
                        } else {
                            Log.e(
                                "ComponentParser",
                                " componentType=${bean?.componentType}  get invalid data=$componentJSON"
                            )
                        }
                    }
                }
            }
        }
        // Stores this page's count, replacing any earlier value for the same page. It includes
        // cards dropped later as invalid: five mapped cards with one invalid bean still store 5,
        // so the next page starts 5 positions further on.
        cardPositionMap[page] = cardCount
    }

    return list
}
