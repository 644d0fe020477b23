/*
 * Keeps an ordered in-memory list of search result fragments paired with their queries, so the
 * search flow can find the previous result page and trim stacked result pages. Fragments are told
 * apart only by tag substring: V1 result tags count as new-style and plain result tags as
 * old-style, and only these two kinds are ever added. Each removal is both queued on the caller's
 * FragmentTransaction and taken out of the list, so the caller must commit that transaction.
 */
package com.xiaomi.appuniverse.business_ui.search

import androidx.fragment.app.FragmentTransaction
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.ui.BaseFragment

class SearchResultHelper {
    /**
     * searchQuery is a var because updateSearchQuery overwrites it in place on old-style entries.
     */
    data class SearchResult(var baseFragment: BaseFragment, var searchQuery: SearchQuery?)

    companion object {
        private const val SEARCH_RESULT_FRAGMENT_COUNT = 2

        fun isNewSearchResultFragment(tag: String?): Boolean {
            return tag?.contains("/h52native/search/V1/Result") == true
        }

        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SearchResultHelper()
        }

        @JvmStatic
        fun getInstance(): SearchResultHelper = instance.value
    }

    /**
     * Ordered oldest first, so the last entry is always the most recently added fragment.
     */
    private val lists = arrayListOf<SearchResult>()

    private fun clearAllNewSearchResultFragment(fragmentTransaction: FragmentTransaction) {
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // inside forEach throws ConcurrentModificationException.
        val removeList = arrayListOf<SearchResult>()
        lists.forEach {
            if (isNewSearchResultFragment(it.baseFragment.tag)) {
                fragmentTransaction.remove(it.baseFragment)
                removeList.add(it)
            }
        }
        lists.removeAll(removeList)
    }

    private fun isSearchResultFragment(tag: String?): Boolean {
        return tag?.contains("/h52native/search/Result") == true
    }

    private fun tryRemoveOldSearchResultFragment(fragmentTransaction: FragmentTransaction) {
        if (lists.size < SEARCH_RESULT_FRAGMENT_COUNT) {
            return
        }
        val list = lists.filter {
            isNewSearchResultFragment(it.baseFragment.tag)
        }
        if (list.isNullOrEmpty()) {
            return
        }
        // With two entries that are both new-style, removeToIndex is 1, so the oldest new-style
        // entry is removed and the add that follows brings the size back to two.
        val removeToIndex = lists.size - SEARCH_RESULT_FRAGMENT_COUNT + 1
        if (removeToIndex < 0) {
            return
        }
        val removeArr = list.subList(0, removeToIndex)
        removeArr.forEach {
            lists.remove(it)
            fragmentTransaction.remove(it.baseFragment)
        }
    }

    private fun updateSearchQuery(query: SearchQuery?) {
        lists.forEach {
            if (isSearchResultFragment(it.baseFragment.tag)) {
                it.searchQuery = query
            }
        }
    }

    fun addSearchResultFragment(
        fragment: BaseFragment,
        query: SearchQuery?,
        fragmentTransaction: FragmentTransaction
    ) {
        if (isNewSearchResultFragment(fragment.tag) || isSearchResultFragment(fragment.tag)) {
            tryRemoveOldSearchResultFragment(fragmentTransaction)
            lists.add(SearchResult(fragment, query))
        }
    }

    fun updateSearchResultList(
        tag: String?,
        query: SearchQuery?,
        fragmentTransaction: FragmentTransaction
    ) {
        if (isSearchResultFragment(tag)) {
            clearAllNewSearchResultFragment(fragmentTransaction)
            updateSearchQuery(query)
        }
    }

    fun removeNewSearchResultFragment(
        fragmentTransaction: FragmentTransaction,
        fragment: BaseFragment
    ) {
        // remove is called even when the fragment is not tracked. Every entry equal to it is removed,
        // including duplicates.
        fragmentTransaction.remove(fragment)
        val result = arrayListOf<SearchResult>()
        lists.forEach {
            if (it.baseFragment == fragment) {
                result.add(it)
            }
        }
        lists.removeAll(result)
    }

    /**
     * Returns the entry just before the newest one, the page a back step returns to; with three
     * entries that is index 1, and with fewer than two the result is null.
     */
    fun getBackSearchResult(): SearchResult? {
        return if (lists.size < SEARCH_RESULT_FRAGMENT_COUNT) {
            null
        } else {
            lists[lists.size - SEARCH_RESULT_FRAGMENT_COUNT]
        }
    }

    fun clear() {
        lists.clear()
    }
}
