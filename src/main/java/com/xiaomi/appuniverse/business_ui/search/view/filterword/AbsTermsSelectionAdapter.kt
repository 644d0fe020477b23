/*
 * Base adapter for a single-selection strip of terms. It owns the term list and the selected
 * index, turns taps into selection changes reported through onItemClickListener, and leaves item
 * display to subclasses through setViewData and getTermsSelectionViewType.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import androidx.recyclerview.widget.RecyclerView

abstract class AbsTermsSelectionAdapter<T : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<T>() {
    var termsList: List<TermsSelectionView.Term>? = null
    var onItemClickListener: ((TermsSelectionView.Term, position: Int, itemType: String) -> Unit)? = null

    /**
     * -1 means nothing is selected; a change redraws only the previous row and the new one.
     */
    var selectIndex: Int = -1
        set(value) {
            if (field != value) {
                val oldSelectIndex = field
                notifyItemChanged(oldSelectIndex)
                notifyItemChanged(value)
                field = value
            }
        }

    override fun getItemCount(): Int = termsList?.size ?: 0

    /**
     * 是否可以取消已选中的item
     * @return true 如果为true，点击已选中的item变成未选中状态，否则，无效果
     */
    protected open fun isEnableClickCancel() = true

    override fun onBindViewHolder(holder: T, position: Int) {
        // Positions past the end of the list bind nothing, not even a click listener.
        val word = termsList?.getOrNull(position) ?: return
        holder.itemView.setOnClickListener {
            // Tapping the selected row clears it when cancelling is allowed. For example, with
            // index 3 selected, tapping 3 sets -1 and tapping 5 sets 5; the listener receives that
            // new index, not always the tapped position.
            selectIndex = if (selectIndex == position && isEnableClickCancel()) {
                -1
            } else {
                position
            }
            onItemClickListener?.invoke(word, selectIndex, getTermsSelectionViewType())
        }
        setViewData(holder, word, position)
    }


    abstract fun setViewData(holder: T, word: TermsSelectionView.Term, position: Int)

    /**
     * The index is set before the list is swapped, and the full refresh then rebinds every row
     * against the new selection.
     */
    fun setData(termsList: List<TermsSelectionView.Term>, selectIndex: Int= -1) {
        this.selectIndex = selectIndex
        this.termsList = termsList
        notifyDataSetChanged()
    }

    /**
     * 设置当前TermsSelectionView组件的类型
     */
    abstract fun getTermsSelectionViewType(): String
}
