/*
 * Displays the permission rows in a RecyclerView. Each row's view type is the ordinal of its item
 * type, and that number is passed to createPermissionViewHolder to build the matching holder.
 */
package com.xiaomi.appuniverse.ui.permission

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class PermissionListAdapter : RecyclerView.Adapter<PermissionBaseViewHolder<AppPermissionBaseItem>>() {
    private var mItems = ArrayList<AppPermissionBaseItem>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PermissionBaseViewHolder<AppPermissionBaseItem> {

        return PermissionBaseViewHolder.createPermissionViewHolder(
            parent.context,
            parent,
            viewType
        ) as PermissionBaseViewHolder<AppPermissionBaseItem>
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(
        holder: PermissionBaseViewHolder<AppPermissionBaseItem>,
        position: Int
    ) {
        val data = mItems[position]
        holder.bindDate(data)
    }

    override fun getItemViewType(position: Int): Int {
        val data = mItems[position]
        return data.getType().ordinal
    }

    /**
     * Copies the items into the adapter's own list but sends no change notification, so the caller
     * must call notifyDataSetChanged afterwards.
     */
    fun bindData(items: List<AppPermissionBaseItem>) {
        mItems.clear()
        mItems.addAll(items)
    }
}
