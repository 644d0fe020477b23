package com.xiaomi.appuniverse.ui

import android.view.View

import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery

/**
 * Common invoking interface for search fragments.
 */
interface SearchFragmentInterface {
    /**
     * 触发搜索
     */
    fun search(query: SearchQuery?)

    /**
     * get the search result panel view
     */
    val searchResultPanel: View

    /**
     * 输入框文字改变了
     */
    fun onSearchTextChanged(newText: String)

    /**
     * ref info of the fragment
     */
    val fragmentRefInfo: RefInfo

    /**
     * 当前正在显示的fragment
     */
    val currentFragment: BaseFragment?
}
