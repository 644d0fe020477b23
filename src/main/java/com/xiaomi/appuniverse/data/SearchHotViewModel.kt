/*
 * Loads the search hot-word list for a page and publishes it through liveData.
 * fetchSearchHotListData runs the repository call on the IO dispatcher and turns any exception
 * into null. It then passes the response through handleHotWordData before assigning
 * liveData.value, so observers also receive null after a failure. getRequestParams builds a query
 * map for fetchSearchHotListData.
 */
package com.xiaomi.appuniverse.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.business_ui.base.BaseViewModel
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HotWordBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchHotItem
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchHotViewModel : BaseViewModel() {
    companion object {
        private const val TAG: String = "SearchHotViewModel"
    }

    val liveData: MutableLiveData<HotWordBean> = MutableLiveData()

    /**
     * The result is returned unchanged when it is null, when it has no filter list, when none of
     * the filter packages is installed, or when the rebuilt list is empty. Otherwise the extra hot
     * items are rebuilt against the filter names: with filters [x], an item whose packageName is x
     * is dropped and an item for y is kept once.
     */
    internal fun handleHotWordData(result: HotWordBean?): HotWordBean? {
        result?.let {
            it.needFilterPackageNames?.let { filterPackageNames ->
                var isInstalled: Boolean = false
                filterPackageNames.forEach { packageName ->
                    if (LocalAppManager.getManager().isInstalled(packageName, true)) {
                        isInstalled = true
                    }
                }
                if (isInstalled) {
                    val newExtraHotWords: MutableList<SearchHotItem> = mutableListOf<SearchHotItem>()
                    it.extraHotWords?.forEach {  extraHotItem ->
                        val diffPkgNames: MutableList<String> = mutableListOf<String>()
                        filterPackageNames.forEach { packageName ->
                            if (extraHotItem.packageName != packageName) {
                                diffPkgNames.add(packageName)
                            }
                        }
                        for (diffPN in diffPkgNames) {
                            newExtraHotWords.add(extraHotItem)
                        }
                    }
                    if (newExtraHotWords.isNotEmpty()) {
                        return HotWordBean(newExtraHotWords)
                    }
                }
            }
        }
        return result
    }

    fun fetchSearchHotListData(
        queryParams: Map<String, Any>,
        coroutineScope: CoroutineScope = viewModelScope
    ) {
        coroutineScope.launch {
            val response: HotWordBean? = withContext(Dispatchers.IO) {
                try {
                    val response: HotWordBean? = CoroutineRepository.getSearchHotList(queryParams)
                    response
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    null
                }
            }

            liveData.value = handleHotWordData(response)
        }
    }

    fun removeObservers(owner: LifecycleOwner) {
        liveData.removeObservers(owner)
    }

    fun getRequestParams(pageTag: String): Map<String, Any> {
        val queryParams = NonNullMap<String, Any>(hashMapOf())
        // needCommand is sent as the string "true", not as a Boolean.
        queryParams["needCommand"] = "true"
        queryParams["searchHotSource"] = pageTag
        return queryParams
    }
}
