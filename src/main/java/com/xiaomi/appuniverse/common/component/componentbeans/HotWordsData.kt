/*
 * Holds a query component's hot-word suggestions and gets them ready for display and tracking.
 * initChildDataBean links each suggestion item back to this bean and gives it its index in the
 * list. arrangeData passes the bean to the binder's arrange utility and marks the returned bean as
 * preprocessed. initChildRefInfo gives each item a reference built from its row group and its
 * order within that group. checkValid rejects beans with no items.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.content.Context

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalHotWordsBinder
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment

data class HotWordsData(
    var command: Boolean? = null,
    var host: String? = null,
    var skipSearchResult: Boolean? = null,
    var suggestion: List<String>? = null,
    var suggestionList: MutableList<HotWordsItemData>? = null,
    var thumbnail: String? = null,
    var uid: String? = null
) : BaseNativeData("query") {
    /**
     * Volatile, so a value written on one thread is seen by other threads that read the flag.
     */
    @Volatile
    var preProcessCompleted: Boolean = false

    override fun initChildDataBean(shouldSetCallback: Boolean) {
        suggestionList?.withIndex()?.forEach {
            it.value.apply {
                setNativeDataCallbackForOneTrack(this@HotWordsData)
                setNativeDataCallback(this@HotWordsData)
                initItemPosition(it.index)
            }
        }
    }

    fun arrangeData(context: Context): HotWordsData {
        val newHotWordsData = HorizontalHotWordsBinder.HotWordsArrangeUtil.arrangeData(context, this)
        // The flag is set on the bean the utility returns, which need not be this one.
        newHotWordsData.preProcessCompleted = true
        return newHotWordsData
    }

    override fun checkValid(): Boolean {
        var ret = true
        if (suggestionList.isNullOrEmpty()) {
            ret = false
        }
        return ret
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addRId(rId)
    }

    fun initChildRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>) {
        val ref = componentType
        var currentLineNum = 0
        var currentLineOrder = 0
        suggestionList!!.forEach {
            // Rows are grouped by integer division, and the order counter restarts whenever the
            // group changes from the previous item's. For example, linesNum 0, 1, 4 give ref_0_0,
            // ref_0_1, ref_1_0. A null list or a null linesNum throws.
            val lines = it.linesNum!! / 3
            if (lines != currentLineNum) {
                currentLineNum = lines
                currentLineOrder = 0
            }
            it.initRefInfo(iNativeContext, currentLineOrder.toLong(), "${ref}_${currentLineNum}_${currentLineOrder}")
            currentLineOrder++
        }
    }
}
