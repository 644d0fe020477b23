/*
 * Binds hot-word terms as horizontal chips. Each row shows the term text and an icon loaded from
 * leftIconUrl through GlideUtil. The row matching the base adapter's selectIndex gets the selected
 * background and highlight text color, and every other row gets the plain ones. Clicks are
 * reported with the type string ceiling_hot_words, and resources are resolved from the context
 * passed to the constructor.
 */
package com.xiaomi.appuniverse.business_ui.search.view.filterword

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.GlideUtil

class HotWordSelectionAdapter(private val context: Context) :
    AbsTermsSelectionAdapter<HotWordSelectionAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_hot_words_horizontal_view, parent, false)
        return ViewHolder(rootView)
    }


    /**
     * The same default hot-word drawable is used as placeholder and as error image, so a row whose
     * icon is still loading or failed to load still shows an icon.
     */
    override fun setViewData(holder: ViewHolder, termsWord: TermsSelectionView.Term, position: Int) {
        holder.textView?.text = termsWord.text
        GlideUtil.load(
            context,
            holder.imageView,
            termsWord.leftIconUrl,
            RequestOptions()
                .placeholder(R.drawable.icon_default_hot_word)
                .error(
                    R.drawable.icon_default_hot_word
                )
        )
        // Both branches set background and text color, so a recycled row never keeps the selected
        // look from an earlier position.
        if (position == selectIndex) {
            holder.itemView.background =
                ContextCompat.getDrawable(context, R.drawable.item_hot_word_horizontal_bg_selected_shape)
            holder.textView?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.widget_today_publish_text_color
                )
            )
        } else {
            holder.itemView.background =
                ContextCompat.getDrawable(context, R.drawable.item_hot_word_horizontal_bg_shape)
            holder.textView?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.primary_text_light
                )
            )
        }
    }

    override fun getTermsSelectionViewType(): String = "ceiling_hot_words"

    /**
     * The casts to non-null types require item_hot_words_horizontal_view to contain the hot_tag
     * and words views; without them the holder cannot be created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView? = view.findViewById<View>(R.id.hot_tag) as ImageView
        var textView: TextView? = view.findViewById<View>(R.id.words) as TextView
    }
}
