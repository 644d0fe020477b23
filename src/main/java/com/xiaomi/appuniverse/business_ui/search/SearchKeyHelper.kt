/*
 * Keeps two most-recent-first lists of search keys, capped at three and five entries, each copied
 * into a joined string for reading. Every record call rebuilds its list and then regenerates the
 * string, so each list and its string stay in step.
 */
package com.xiaomi.appuniverse.business_ui.search

class SearchKeyHelper {
    private var recentSearchKeyList: MutableList<String> = arrayListOf()
    private var recentSearchKeyListV2: MutableList<String> = arrayListOf()
    var recentSearchKeys: String = ""
    var recentSearchKeysV2: String = ""

    companion object {
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SearchKeyHelper() }

        @JvmStatic
        fun getInstance(): SearchKeyHelper = instance.value
    }

    /**
     * Joins the keys without a trailing separator, so ["x","y"] with "_" gives "x_y". The result
     * is then cut to 150 characters, which may split a key.
     */
    private fun convertListToString(list: List<String>, separator: String): String {
        val builder = StringBuilder()
        list.forEachIndexed { index, s ->
            builder.append(s)
            if (index < list.size - 1) {
                builder.append(separator)
            }
        }
        return if (builder.length > 150) builder.substring(0, 150) else builder.toString()
    }

    /**
     * An empty key returns the list unchanged. Otherwise any copy of the key is dropped, the key
     * goes to the front, and the list is capped, so [b, a, c] with key a and max 3 gives [a, b,
     * c].
     */
    private fun recordRecentSearchKeys(key: String, keyList: MutableList<String>, maxSize: Int): MutableList<String> {
        if (key.isEmpty()) {
            return keyList
        }
        var newList: MutableList<String> = arrayListOf()
        if (keyList.isNotEmpty()) {
            val filteredList = keyList.filter { it != key }
            newList = filteredList.toMutableList()
        }

        newList.add(0, key)
        return if (newList.size > maxSize) {
            newList.subList(0, maxSize)
        } else {
            newList
        }
    }

    /**
     * Resets both lists and their strings together, so no joined string outlives its list.
     */
    fun clear() {
        recentSearchKeyList.clear()
        recentSearchKeys = ""
        recentSearchKeyListV2.clear()
        recentSearchKeysV2 = ""
    }

    fun recordRecentFiveSearchKeys(key: String) {
        recentSearchKeyListV2 = recordRecentSearchKeys(key, recentSearchKeyListV2, 5)
        recentSearchKeysV2 = convertListToString(recentSearchKeyListV2, ",")
    }

    fun recordRecentThreeSearchKeys(key: String) {
        recentSearchKeyList = recordRecentSearchKeys(key, recentSearchKeyList, 3)
        recentSearchKeys = convertListToString(recentSearchKeyList, "_")
    }
}
