/*
 * A horizontal list of selectable terms that stays hidden until it is given a non-empty list.
 * setData finds the index of lastTerm and shows or hides the view. When the list differs from the
 * one already shown, it builds a new adapter chosen by the type string. It then passes the list
 * and initial index to the adapter and replaces the spacing decoration with values sized for that
 * type. Item clicks from the adapter are forwarded to onTermsSelectionItemClick, and clear drops
 * the adapter so that data reports an empty list.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringDef
import androidx.recyclerview.widget.LinearLayoutManager
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView.TermsSelectionViewType.Companion.CEILING_HOT_WORDS
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView.TermsSelectionViewType.Companion.TERMS_SELECTION
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView.TermsSelectionViewType.Companion.VIDEO_SET_SELECTION
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView
import com.xiaomi.appuniverse.common.utils.ListSpacingItemDecoration
import com.xiaomi.appuniverse.common.utils.dp2Px

/**
 * 提供对不同类型的term选择控件的支持
 */
class TermsSelectionView(context: Context, attrs: AttributeSet) :
    BaseNativeRecyclerView(
        context,
        attrs
    ) {

    private var mLayoutManager: LayoutManager? = null
    /**
     * Null before the first non-empty setData and after clear; while null, data returns a new
     * empty list.
     */
    private var mAdapter: AbsTermsSelectionAdapter<*>? = null
    /**
     * Set by the host; receives the clicked term, its position and the string the adapter passes
     * as third argument.
     */
    var onTermsSelectionItemClick: ((Term, Int, String) -> Unit)? = null

    /**
     * Source-only string set that marks which type values setData and setAdapter are meant to
     * take.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(TermsSelectionViewType.TERMS_SELECTION, TermsSelectionViewType.VIDEO_SET_SELECTION, TermsSelectionViewType.CEILING_HOT_WORDS)
    annotation class TermsSelectionViewType {
        companion object {
            const val TERMS_SELECTION = "terms_selection"
            const val VIDEO_SET_SELECTION = "video_set_selection"
            const val CEILING_HOT_WORDS = "ceiling_hot_words"
        }
    }

    /**
     * As a data class it compares by text and icon URL, which setData relies on both to match
     * lastTerm and to compare the new list with the shown one.
     */
    data class Term(val text: String?, val leftIconUrl: String? = null)

    init {
        setVisibility(GONE)
        initRecycleView()
    }

    /**
     * 添加间距
     */
    private fun addOrReplaceItemDecoration(horizontalSpacing: Float, horizontalMargin: Float) {
        // Removes every existing decoration from the highest index down so the indices stay valid
        // while removing, keeping spacing from stacking across repeated setData calls.
        val itemDecorationCount = itemDecorationCount
        if (itemDecorationCount > 0) {
            for (i in itemDecorationCount - 1 downTo 0) {
                removeItemDecorationAt(i)
            }
        }
        // The decoration reads its item count from data, so this must run after the adapter has
        // the new list; the dp values are divided by 2.75 first, e.g. 11f becomes 4 dp.
        addItemDecoration(
            ListSpacingItemDecoration(
                data.size,
                (horizontalSpacing / 2.75f).dp2Px(),
                (horizontalMargin / 2.75f).dp2Px()
            )
        )
    }

    private fun initRecycleView() {
        mLayoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        layoutManager = mLayoutManager
    }

    private fun setAdapter(@TermsSelectionViewType termSelectionViewType: String?) {
        // A null or unknown type falls back to TermsSelectionAdapter.
        mAdapter = when (termSelectionViewType) {
            VIDEO_SET_SELECTION -> VideoSetSelectionAdapter(context)
            CEILING_HOT_WORDS -> HotWordSelectionAdapter(context)
            TERMS_SELECTION -> TermsSelectionAdapter(context)
            else -> TermsSelectionAdapter(context)
        }
        // Reads onTermsSelectionItemClick at click time, so the host can replace the callback
        // later without a new adapter.
        mAdapter!!.onItemClickListener = { term: Term, position: Int, type: String ->
            if (onTermsSelectionItemClick != null) {
                onTermsSelectionItemClick?.invoke(term, position, type)
            }
        }
        adapter = mAdapter
    }

    fun clear() {
        // With the adapter gone, data is empty, so the next non-empty setData always builds a
        // fresh adapter.
        mAdapter = null as AbsTermsSelectionAdapter<*>?
        adapter = null
    }

    val data: List<Term>
        get() = mAdapter?.termsList ?: ArrayList()


    fun setData(@TermsSelectionViewType termSelectionViewType: String?, termsList: List<Term>?, lastTerm: Term?,
                initialIndex: Int = -1) {
        var initialIndex = initialIndex
        // A null list leaves visibility, adapter and decorations as they were.
        if (termsList == null) {
            return
        }
        // The last matching position wins, e.g. list [A, B, A] with lastTerm A gives index 2; with
        // no match the passed initialIndex is kept.
        for (i in termsList.indices) {
            val texts: Term = termsList[i]
            if (texts == lastTerm) {
                initialIndex = i
            }
        }
        // An empty list only hides the view; the previous adapter and its data stay attached.
        if (termsList.isEmpty()) {
            setVisibility(GONE)
        } else {
            setVisibility(VISIBLE)
            // An equal list keeps the current adapter, so the type argument only takes effect when
            // the list changes.
            if (termsList != data) {
                setAdapter(termSelectionViewType)
            }
            mAdapter?.setData(termsList, initialIndex)
            if (termSelectionViewType == VIDEO_SET_SELECTION || termSelectionViewType == TERMS_SELECTION) {
                addOrReplaceItemDecoration(11f, 50f)
            } else {
                addOrReplaceItemDecoration(12.5f, 60f)
            }
        }
    }

}
