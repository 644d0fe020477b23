/*
 * Lays out an app's tags as plain text chips in a flow layout, with a separator icon drawn before
 * every tag except the one at list index 0. It attaches no click handlers and never adds an expand
 * toggle. setTags only sets needShowExpanded, which defaults to false, and adds the views.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.flowlayout.FlowLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean

class AppTagsViewWithPoint(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {
    private fun addTagView(position: Int, tag: AppTagBean) {
        val id = tag.tagId
        val name = tag.tagName
        // Tags with a null id, or a null or empty name, are skipped, but the index still counts
        // them. For [A without id, B], B is shown first yet still gets the separator, because its
        // position is 1.
        if (id == null || name.isNullOrEmpty()) {
            return
        }

        val tagView: TextView =
            LayoutInflater.from(context).inflate(R.layout.view_app_tag_with_point, null) as TextView
        tagView.id = id.toInt()
        tagView.text = tag.tagName
        tagView.tag = tag
        tagView.setCompoundDrawablesWithIntrinsicBounds(
            if (position > 0) {
                context.getDrawable(R.drawable.split_tag_rank_icon)
            } else {
                null
            }, null, null, null)
        addView(tagView)
    }

    private fun addTagViews(tags: List<AppTagBean>?) {
        tags?.forEachIndexed { i, tag ->
            addTagView(i, tag)
        }
    }

    fun setTags(tags: List<AppTagBean>?, showExpandView: Boolean? = false) {
        needShowExpanded = showExpandView ?: false
        addTagViews(tags)
    }

}
