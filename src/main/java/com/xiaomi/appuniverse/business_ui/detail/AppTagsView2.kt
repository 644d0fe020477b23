/*
 * Shows an app's tags as text chips in a flow layout, optionally followed by a toggle chip that
 * expands or collapses the list, and reports exposure events for the tags. setTags must be called
 * first. It stores the fragment context that theming and exposure tracking read, sets
 * needShowExpanded, then adds one view per valid tag and, if asked, the toggle. Each tag view
 * carries its AppTagBean as its view tag, which is how tryTrackExposureEvent tells tags apart from
 * the toggle. Toggle clicks update a pair of expand flags that a layout-change listener compares
 * to decide whether to report exposure again.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.flowlayout.FlowLayout
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils

open class AppTagsView2(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {
    fun interface OnItemClickListener {
        fun onItemClick(position: Int, tag: AppTagBean)
    }

    private var onItemClickListener: OnItemClickListener? = null
    private var currentExpanded = false
    /**
     * Starts equal to currentExpanded, so the layout listener reports nothing until a toggle click
     * makes the two differ.
     */
    private var oldExpanded = currentExpanded
    /**
     * Set only by setTags. addExpandView, addTagView and tryTrackExposureEvent read it and throw
     * UninitializedPropertyAccessException if setTags has not run.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    private fun addExpandView() {
        val expandView: TextView =
            LayoutInflater.from(context).inflate(R.layout.view_app_tag_expand, null) as TextView
        expandView.setBackgroundResource(
            DarkUtils.adaptDarkRes(
                R.drawable.bg_app_tag_expand, R.drawable.bg_app_tag_expand_dark
            )
        )
        expandView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.detail_ic_tag_arrow_down, 0, 0, 0
        )
        expandView.setOnClickListener {
            // The value returned by expandOrNo is taken as the new expanded state. The arrow icon
            // then points up when expanded and down when collapsed.
            val expanded: Boolean = expandOrNo()
            if (expanded) {
                expandView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.detail_ic_tag_arrow_up, 0, 0, 0
                )
            } else {
                expandView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.detail_ic_tag_arrow_down, 0, 0, 0
                )
            }
            // The previous state is saved before the new one, so the layout listener can compare
            // the two when the relayout caused by the toggle arrives.
            oldExpanded = currentExpanded
            currentExpanded = expanded
        }
        addView(expandView)

        iNativeContext.themeConfig?.textColor?.let {
            if (it.isNotBlank()) {
                // The same theme color string is converted twice, with "FF" for the arrow tint and
                // "26" for the background tint. SRC mode uses the tint color itself rather than
                // mixing it with the drawable.
                val color: Int = ColorUtils.stringToColorInt(it, "FF")
                val bgColor: Int = ColorUtils.stringToColorInt(it, "26")
                TextViewCompat.setCompoundDrawableTintList(expandView, ColorStateList.valueOf(color))
                ViewCompat.setBackgroundTintList(expandView, ColorStateList.valueOf(bgColor))
                ViewCompat.setBackgroundTintMode(expandView, PorterDuff.Mode.SRC)
            }

        }

        // Re-report tag exposure once the layout changes after an expand/collapse toggle
        this.addOnLayoutChangeListener(
            object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    if (oldExpanded != currentExpanded) {
                        tryTrackExposureEvent()
                    }
                }
            })
    }

    private fun addTagView(position: Int, tag: AppTagBean) {
        val id: Int? = tag.tagId
        val name: String? = tag.tagName
        // Tags without an id, or with a null or empty name, get no view. The remaining tags keep
        // their list index as the click position, so the click position can differ from the child
        // index.
        if (id == null || name.isNullOrEmpty()) {
            return
        }
        // iconTagType 1 and 3 pick their own layouts. Any other value, including null, keeps the
        // default layout.
        var layoutId = R.layout.view_app_tag
        if (tag.iconTagType == 1) { //精选标签
            layoutId = R.layout.view_app_tag_golden
        }
        if (tag.iconTagType == 3) { //标签带有【新入】或【金】标记
            layoutId = R.layout.view_app_tag_gold_label
        }
        val tagView: TextView =
            LayoutInflater.from(context).inflate(layoutId, null) as TextView
        iNativeContext.themeConfig?.textColor?.let {
            if (it.isNotBlank()) {
                val color: Int = ColorUtils.stringToColorInt(it, "FF")
                val bgColor: Int = ColorUtils.stringToColorInt(it, "26")
                tagView.setTextColor(color)
                ViewCompat.setBackgroundTintList(tagView, ColorStateList.valueOf(bgColor))
                ViewCompat.setBackgroundTintMode(tagView, PorterDuff.Mode.SRC)
                TextViewCompat.setCompoundDrawableTintList(tagView, ColorStateList.valueOf(color))
            }
        }
        // The tag id also serves as the view id.
        tagView.id = id
        tagView.text = tag.tagName
        // The click handler captures the list position. Clicks do nothing until
        // setOnItemClickListener has been called.
        tagView.setOnClickListener(OnClickListener {
            onItemClickListener?.onItemClick(position, tag)
        })
        // tryTrackExposureEvent relies on this view tag to recognize tag chips.
        tagView.tag = tag
        addView(tagView)
    }

    private fun addTagViews(tags: List<AppTagBean>?, showExpandView: Boolean? = true) {
        tags?.forEachIndexed { i, tag ->
            addTagView(i, tag)
        }
        // Only an explicit true adds the toggle; false and null add none.
        if (showExpandView == true) addExpandView()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setTags(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        tags: List<AppTagBean>?,
        showExpandView: Boolean? = true
    ) {
        this.iNativeContext = iNativeContext
        this.needShowExpanded = showExpandView ?: true
        addTagViews(tags, showExpandView)
    }

    fun tryTrackExposureEvent(cardPosition: Int? = null) {
        // item_position is the child index, not the list index. With tags [A without id, B], B is
        // child 0 and reports position 0 here, while its click reports position 1.
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            val tag = child.tag
            // The toggle chip has no AppTagBean tag, so it is never reported. A tag is reported
            // only if UIUtils.isViewCompleteVisible accepts it, with one expose event per such
            // child on each call.
            if (tag is AppTagBean && UIUtils.isViewCompleteVisible(child)) {
                val params = HashMap<String, Any?>()
                params["item_type"] = "tag"
                params["item_name"] = tag.tagName
                params["item_id"] = tag.tagId
                params["item_position"] = i
                // card_position is added only when the caller passes one.
                if (cardPosition != null) {
                    params["card_position"] = cardPosition
                }
                DetailTrackUtils.trackOneTrackEvent(
                    iNativeContext,
                    "expose",
                    params
                )
            }
        }
    }

}
