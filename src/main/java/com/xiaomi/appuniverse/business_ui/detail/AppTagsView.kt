/*
 * A ConstraintLayout that inflates view_app_tags and lays out one TextView per tag through a Flow
 * helper. setTags adds a view for each valid tag, using the golden layout when iconTagType is 1,
 * and sends clicks to a single listener. Each call adds views on top of the existing ones; none
 * are removed.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean

class AppTagsView(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    private val flow: Flow
    private var onItemClickListener: OnItemClickListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_app_tags, this)
        flow = findViewById(R.id.flow)
    }

    /**
     * Skipped tags still use up an index, so the position passed to the listener matches the input
     * list; for example, in [A, tag without id, C], C reports position 2.
     */
    private fun addTagView(index: Int, appTagBean: AppTagBean) {
        if (appTagBean.tagId === null || appTagBean.tagName.isNullOrEmpty() ) {
            return
        }
        // icon tag type 1 uses the golden tag layout
        val view = if (appTagBean.iconTagType == 1) {
            LayoutInflater.from(context).inflate(R.layout.view_app_tag_golden, null) as TextView
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_app_tag, null) as TextView
        }
        // The tag id becomes the view id. The view is added both to this layout and to the Flow,
        // because the Flow only positions children of its own parent, which it refers to by id.
        view.id = appTagBean.tagId!!
        view.text = appTagBean.tagName
        view.setOnClickListener {
            // The listener is read at click time, so one set after setTags still receives clicks.
            onItemClickListener?.onItemClick(index, appTagBean)
        }
        addView(view)
        flow.addView(view)
    }

    private fun addExpandView() {
    }

    private fun addTagViews(tags: List<AppTagBean>?) {
        tags?.let {
            for ((index, tag) in it.withIndex()) {
                addTagView(index, tag)
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setTags(tags: List<AppTagBean>?) {
        addTagViews(tags)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, tag: AppTagBean)
    }
}
