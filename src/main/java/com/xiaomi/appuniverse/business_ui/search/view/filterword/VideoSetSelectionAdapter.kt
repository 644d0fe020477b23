/*
 * Adapter for a row of video set terms. Each item is a TextView showing the term text, coloured
 * white when its position equals the base adapter's selectIndex and grey otherwise. The type
 * string it reports is VIDEO_SET_SELECTION, and it returns false from isEnableClickCancel.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.view.filterword.TermsSelectionView.Term

/**
 * 视频选集Adapter
 */
class VideoSetSelectionAdapter(private val context: Context) :
    AbsTermsSelectionAdapter<VideoSetSelectionAdapter.ViewHolder>() {

    override fun getTermsSelectionViewType(): String = TermsSelectionView.TermsSelectionViewType.VIDEO_SET_SELECTION

    override fun isEnableClickCancel(): Boolean {
        return false
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var textView: TextView? = null

        init {
            // The item layout must contain a TextView with id words, otherwise this cast throws
            // while the holder is created.
            textView = view.findViewById<View>(R.id.words) as TextView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.terms_video_set_item_view, parent, false)
        )
    }

    /**
     * Both branches set a colour, so a recycled holder never keeps the highlight of the item it
     * showed before.
     */
    override fun setViewData(holder: ViewHolder, term: Term, position: Int) {
        holder.textView?.setText(term.text)
        if (position == selectIndex) {
            holder.textView?.let {
                it.setTextColor(
                    ContextCompat.getColor(
                        it.context, R.color.white_100_transparent
                    )
                )
            }
        } else {
            holder.textView?.let {
                it.setTextColor(
                    ContextCompat.getColor(
                        it.context, R.color.color_969696
                    )
                )
            }
        }
    }

}
