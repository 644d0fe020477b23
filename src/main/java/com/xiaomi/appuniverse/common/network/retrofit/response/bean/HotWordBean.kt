/*
 * Carries optional extra search hot words and a list of package names.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

data class HotWordBean(val extraHotWords: List<SearchHotItem>?, val needFilterPackageNames: List<String>? = null)
