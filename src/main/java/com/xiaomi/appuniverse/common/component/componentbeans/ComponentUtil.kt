/*
 * Reports whether a component type may degenerate. The five listed types return false, and every
 * other string, including an empty one, returns true.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

fun isEnableDegenerate(componentType:String) :Boolean {
    var noDegenerate = false
    when (componentType) {
        "preciseAppWithHotNews",
        "nativeRecommendCollection",
        "nativeVideoAladdin",
        "nativeCommodityAladdin",
        "nativeRichMediaDownloadBottom" -> {
            noDegenerate = true
        }

    }
    return !noDegenerate
}
