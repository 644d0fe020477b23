/*
 * Keeps, for each store session, a short newest-first history of the app and game items the user
 * clicked or downloaded, and renders each history as one string. cacheReportData filters events,
 * then the synchronized cacheData builds a Cache from the report map and moves it to the front of
 * the matching list. The getters join a list through Cache.toString. Both lists live in the
 * companion, so the whole process shares them until clear runs.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

class UserBehaviorOneTrackRecord {

    companion object {
        /**
         * 缓存数，超过 CACHE_SIZE 条时移除最早的一条，
         * 使用 sessionInstallCache 和 sessionClickCache 分别缓存下载和点击
         */
        private const val CACHE_SIZE = 4

        /**
         * 当前应用商店会话的下载数
         */
        const val INSTALL_CACHE = "s_install"

        /**
         * 当前应用商店会话的点击数
         */
        const val CLICK_CACHE = "s_click"

        // 搜索页面的搜索词缓存
        const val SEARCH_QUERY_CACHE = "s_query"

        /**
         * 当前应用商店会话的点击数
         */
        private val sessionClickCache = ArrayList<Cache>()

        /**
         * 当前应用商店会话的下载数
         */
        private val sessionInstallCache = ArrayList<Cache>()

        /**
         * Synchronized on the companion so that concurrent reports do not interleave the
         * remove-then-insert steps on a list. Any key missing from reportParams becomes an empty
         * string, so a Cache stored here never has null fields.
         */
        @Synchronized
        private fun cacheData(eventName: String, reportParams: HashMap<String, Any?>) {

            var cache = Cache()
            cache.appid = reportParams["item_id"]?.toString() ?: ""
            cache.ref = reportParams["ref"]?.toString() ?: ""
            cache.tagid = reportParams["tag_id"]?.toString() ?: ""
            cache.cardPosition = reportParams["card_position"]?.toString() ?: ""
            cache.itemPosition = reportParams["item_position"]?.toString() ?: ""
            cache.visitTime = reportParams["visit_time"]?.toString() ?: ""

            when (eventName) {
                "download" -> {
                    // 先把相同 itemid 的对象清除，然后重新添加
                    val iterator = sessionInstallCache.iterator()
                    // Drops earlier entries with the same appid, so each item appears once and a
                    // repeated download moves to the front.
                    while (iterator.hasNext()) {
                        val cached = iterator.next()
                        if (cache.appid == cached.appid) {
                            iterator.remove()
                        }
                    }

                    // The oldest entry sits at the tail and is trimmed before the new one goes in
                    // at the head. The check runs before the add, so a list can reach five
                    // entries: at size 4 nothing is removed and the add makes 5, and at size 5 one
                    // is removed and the add restores 5.
                    if (sessionInstallCache.size > CACHE_SIZE) {
                        sessionInstallCache.removeAt(sessionInstallCache.size - 1)
                    }
                    sessionInstallCache.add(0, cache)
                }
                "click" -> {
                    // Same dedupe and trim as the download branch, applied to the click list.
                    val iterator = sessionClickCache.iterator()
                    while (iterator.hasNext()) {
                        val cached = iterator.next()
                        if (cache.appid == cached.appid) {
                            iterator.remove()
                        }
                    }

                    if (sessionClickCache.size > CACHE_SIZE) {
                        sessionClickCache.removeAt(sessionClickCache.size - 1)
                    }
                    sessionClickCache.add(0, cache)
                }
                else -> {
                }
            }
        }

        // 缓存埋点数据
        fun cacheReportData(eventName: String, reportParams: HashMap<String, Any?>) {
            var isLegal = false
            // Only items whose item_type renders as app or game are kept; a missing item_type
            // gives null and is ignored.
            when (reportParams["item_type"]?.toString()) {
                "app", "game" -> {
                    isLegal = true
                }
                else -> {
                }
            }
            when (eventName) {
                "download", "click" -> {
                    if (isLegal) {
                        cacheData(eventName, reportParams)
                    }
                }
                else -> {
                }
            }
        }

        fun clear() {
            sessionClickCache.clear()
            sessionInstallCache.clear()
        }

        /**
         * 获取当前会话所有点击应用信息
         */
        fun getClickCache(): String {
            // Entries come out newest first. Each Cache string ends with a comma, so dropLast(1)
            // strips only the final separator; for example, two entries give
            // a|t|r|1|2|v,b|t|r|1|3|v.
            if (sessionClickCache.isEmpty()) {
                return ""
            }
            val builder = StringBuilder()
            val iterator = sessionClickCache.iterator()
            while (iterator.hasNext()) {
                builder.append(iterator.next().toString())
            }
            return builder.toString().dropLast(1)
        }

        /**
         * 获取当前会话所有下载应用信息
         */
        fun getInstallCache(): String {
            // Same joining as getClickCache, over the download list; no entries yields an empty
            // string.
            if (sessionInstallCache.isEmpty()) {
                return ""
            }
            val builder = StringBuilder()
            val iterator = sessionInstallCache.iterator()
            while (iterator.hasNext()) {
                builder.append(iterator.next().toString())
            }
            return builder.toString().dropLast(1)
        }
    }

    data class Cache(
        var appid: String? = null,
        var tagid: String? = null,// 点击应用的标签 ID
        var ref: String? = null,
        var cardPosition: String? = null,
        var itemPosition: String? = null,
        var visitTime: String? = null
    ) {
        /**
         * Fields are pipe-separated in the order appid, tagid, ref, cardPosition, itemPosition,
         * visitTime, followed by a comma that the getters strip from the last entry; a null field
         * prints as null.
         */
        override fun toString(): String {
            return "$appid|$tagid|$ref|$cardPosition|$itemPosition|$visitTime,"
        }

    }
}
