/*
 * Sorts component type strings and page tags by fixed string matches, and every other value gives
 * false.
 */
package com.xiaomi.appuniverse.business_ui.search

fun isAppSuggestValid(componentType: String): Boolean {
    return when (componentType) {
        "appSuggestGrid",
        "appSuggestHorizontal",
        "appSuggest" -> true
        else -> false
    }
}

/**
 * Five types count as horizontal. The three checks differ only in how they are grouped.
 */
fun isHorizontalComponent(componentType: String): Boolean {
    if (componentType == "horizontalApps" ||
        componentType == "nativeSearchTopAdRichMediaApp" ||
        componentType == "cacheMoreRecApps") {
        return true
    }
    if (componentType == "nativeFeaturedHorizontalVideoList") {
        return true
    }
    if (componentType == "recApps") {
        return true
    }
    return false
}

/**
 * These three types need an HTML-adapted title. One of them is also matched on its own by
 * isLittleGameAladdinComponent.
 */
fun needAdapterHtmlTitleComponent(componentType: String): Boolean {
    return "littleGameAladdin" == componentType
            || "verticalRankApps" == componentType
            || "verticalRelateApps" == componentType
}

fun isLittleGameAladdinComponent(componentType: String): Boolean {
    return "littleGameAladdin" == componentType
}

/**
 * The first tag equals the suggestion fragment's route path, and null gives false.
 */
fun isSearchSugAndSearchResult(tag: String?): Boolean {
    return when (tag) {
        "/h52native/search/Sug", "searchTag" -> true
        else -> false
    }
}
