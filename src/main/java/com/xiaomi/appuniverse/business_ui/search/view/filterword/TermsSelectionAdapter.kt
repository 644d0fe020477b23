/*
 * Binds plain filter terms as text chips for the base single-selection adapter. The row at
 * selectIndex gets the highlight color, bold type and the select_search_word background. Every
 * other row gets the normal color, normal weight and the search_word background. Clicks are
 * reported with the type string terms_selection.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R

class TermsSelectionAdapter(private val context: Context) :
    AbsTermsSelectionAdapter<TermsSelectionAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cast to a non-null TextView requires terms_words_item_view to contain a view with id
         * words.
         */
        var textView: TextView? = view.findViewById<View>(R.id.words) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView =
            LayoutInflater.from(parent.context).inflate(R.layout.terms_words_item_view, parent, false)
        return ViewHolder(rootView)
    }


    override fun setViewData(holder: ViewHolder, term: TermsSelectionView.Term, position: Int) {
        holder.textView?.text = term.text

        // Colors and drawables are resolved from the text view's own context. Each branch resets
        // all three styles, so a recycled row drops any earlier selection look.
        if (position == selectIndex) {
            holder.textView?.let {
                it.setTextColor(
                    ContextCompat.getColor(it.context, R.color.widget_today_publish_text_color)
                )
                it.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                it.background = ContextCompat.getDrawable(it.context, R.drawable.select_search_word)
            }

        } else {
            holder.textView?.let {
                it.setTextColor(
                    ContextCompat.getColor(it.context, R.color.primary_text_light)
                )
                it.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                it.background = ContextCompat.getDrawable(it.context, R.drawable.search_word)
            }
        }
    }

    override fun getTermsSelectionViewType(): String = "terms_selection"
}
