/*
 * Defines the view holders of the permission list and the factory that builds them. The adapter
 * calls createPermissionViewHolder() with an ItemType ordinal as the view type. The factory maps
 * that ordinal to a holder with its own layout, and the adapter then calls bindDate() with an item
 * of the matching type. Each holder looks up its views by id while binding and fills them from the
 * item.
 */
package com.xiaomi.appuniverse.ui.permission

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.GlideUtil

/**
 * A row of the permission list, bound to one AppPermissionBaseItem of type T.
 */
abstract class PermissionBaseViewHolder<T : AppPermissionBaseItem>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Taken from the row view, so subclasses inflate and load images in the list's context.
     */
    protected val mContext: Context = itemView.context
    protected val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    /**
     * Called for each bind. It fills the row's views from one item of the holder's type.
     */
    abstract fun bindDate(permissionItem: T)

    /**
     * The app the permissions belong to: its icon and name.
     */
    private class HeaderHolder(itemView: View) : PermissionBaseViewHolder<HeaderItem>(itemView) {
        override fun bindDate(permissionItem: HeaderItem) {
            val appInfo = permissionItem.appInfo
            // The safe call skips a view whose id is absent from the inflated layout.
            itemView.findViewById<TextView>(R.id.permission_app_name)?.text = appInfo.displayName
            // The icon is loaded from appInfo.iconUrl through GlideUtil, with the placeholder
            // drawable supplied for both fallback arguments.
            GlideUtil.load(mContext, itemView.findViewById<ImageView>(R.id.permission_app_icon),
                appInfo.iconUrl, R.drawable.place_holder_icon, R.drawable.place_holder_icon)
        }
    }

    private class GroupHeaderHolder(itemView: View) : PermissionBaseViewHolder<GroupHeaderItem>(itemView) {
        override fun bindDate(permissionItem: GroupHeaderItem) {
            itemView.findViewById<TextView>(R.id.permission_group_title)?.text = permissionItem.title
            itemView.findViewById<TextView>(R.id.permission_group_subtitle)?.text = permissionItem.subTitle
        }
    }

    companion object {
        /**
         * viewType is the ordinal of the item's ItemType; group rows of the page and of the dialog
         * share GroupHolder.
         */
        fun createPermissionViewHolder(
            context: Context,
            parent: ViewGroup,
            viewType: Int
        ): PermissionBaseViewHolder<*> {
            val inflater = LayoutInflater.from(context)
            // viewType must be a valid ordinal from 0 to 4, or values() indexing throws. For
            // example, 3 is GROUP_ITEM_FOR_DIALOG, which gets a GroupHolder from
            // permission_group_item. Rows are inflated with attachToRoot false, because
            // RecyclerView adds them itself.
            return when (ItemType.values()[viewType]) {
                ItemType.HEAD_ITEM -> HeaderHolder(
                    inflater.inflate(R.layout.permission_header_item, parent, false))
                ItemType.GROUP_HEADER_ITEM -> GroupHeaderHolder(
                    inflater.inflate(R.layout.permission_group_header_item, parent, false))
                ItemType.GROUP_ITEM, ItemType.GROUP_ITEM_FOR_DIALOG -> GroupHolder(
                    inflater.inflate(R.layout.permission_group_item, parent, false))
                ItemType.BOTTOM_ITEM -> GroupBottomHolder(
                    inflater.inflate(R.layout.permission_group_bottom_item, parent, false))
            }
        }
    }
}
