/*
 * Renders one GroupItem as a container that is rebuilt on every bind: an optional title view, then
 * one inflated row per AppPermissionInfo showing its icon, summary and description. Each bind
 * clears the container and adds all children again, so a recycled holder does not keep rows from a
 * previous group. When the item is a GroupItemForDialog, the same rows get a fixed-size icon, a
 * different margin and different text sizes and colors. The title view is inflated once and cached
 * in titleView for reuse.
 */
package com.xiaomi.appuniverse.ui.permission

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.text.SpannableString
import android.text.Spanned
import androidx.appcompat.widget.LinearLayoutCompat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.permission.AppPermissionInfo
import com.xiaomi.appuniverse.common.utils.CenterImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.GlideUtil

class GroupHolder(itemView: View) : PermissionBaseViewHolder<GroupItem>(itemView) {
    /**
     * Cached across binds and created lazily the first time a group has a non-empty title.
     */
    var titleView: TextView? = null

    /**
     * Clearing first is required because the cached titleView is added again on each bind, and
     * addView throws if the view still has a parent.
     */
    override fun bindDate(groupItem: GroupItem) {
        (itemView as ViewGroup).removeAllViews()
        // An empty title skips the header view entirely, so only the rows are added.
        if (groupItem.title.isNotEmpty()) {
            if (titleView == null) {
                titleView = mInflater.inflate(
                    R.layout.permission_group_sub_title,
                    itemView as ViewGroup,
                    false
                ) as TextView
            }
            titleView?.let {
                if (groupItem is GroupItemForDialog) {
                    // setTextSize(float) takes sp, so dialog titles are 13.09sp.
                    it.setTextSize(13.09f)
                }
                it.text = groupItem.title
                (itemView as ViewGroup).addView(it)
            }
        }
        val isDialogStyle = (groupItem is GroupItemForDialog)
        for (info: AppPermissionInfo in groupItem.permissionts) {
            val roupSubView = mInflater.inflate(
                R.layout.permission_group_sub_view,
                itemView as ViewGroup, false
            )
            roupSubView?.let { subView ->
                //ICON
                subView.findViewById<ImageView>(R.id.group_subview_icon)?.let { icon ->
                    if (isDialogStyle) {
                        // Dialog rows fix the icon at 24dp square and align it to the top,
                        // replacing the layout's own params.
                        icon.layoutParams = LinearLayoutCompat.LayoutParams(24f.dp2Px(), 24f.dp2Px()).apply {
                            gravity = Gravity.TOP
                        }
                    }
                    GlideUtil.load(
                        icon.context,
                        icon,
                        info.icon,
                        null as android.graphics.drawable.Drawable?,
                        null
                    )
                }
                if (isDialogStyle) {
                    subView.findViewById<LinearLayout>(R.id.ll_item_content)?.let {
                        it.layoutParams.let { layoutParams ->
                            if (layoutParams is ViewGroup.MarginLayoutParams) {
                                // The 8.73dp start margin is applied only in dialogs, and only
                                // when the content layout's params support margins.
                                layoutParams.marginStart = 8.73f.dp2Px()
                            }
                        }
                    }
                }

                //标题
                subView.findViewById<TextView>(R.id.group_subview_title_id)?.let {
                    if (isDialogStyle) {
                        it.setTextSize(16f)
                    }
                    it.text = info.summary
                }
                //副标题
                subView.findViewById<TextView>(R.id.group_subview_subtitle_id)?.let {

                    val desContent = SpannableString(info.description)
                    // When custom == 1, the report badge is drawn over the first character of the
                    // description at 63.64×16dp; any other value shows plain text.
                    if (info.custom == 1) {
                        val drawable = it.context.resources.getDrawable(
                            R.drawable.permission_developer_report_icon
                        )
                        val span = CenterImageSpan(drawable, 0, 3f.dp2Px())
                        drawable.setBounds(0, 0, 63.64f.dp2Px(), 16f.dp2Px())
                        desContent.setSpan(
                            span,
                            0,
                            1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    if (isDialogStyle) {
                        it.setTextSize(14.55f)
                        // Dialog descriptions are 14.55sp in the color_60_transparent color.
                        it.setTextColor(mContext.resources.getColor(R.color.color_60_transparent))
                    }
                    it.text = desContent
                }
                (itemView as ViewGroup).addView(subView)
            }
        }

    }
}
