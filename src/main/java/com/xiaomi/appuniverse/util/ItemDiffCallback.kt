/*
 * Serves as the base DiffUtil callback for Item lists. Subclasses claim the row kinds they handle
 * through areSpecificTypeItems and answer for them with the two specific checks. Text rows are
 * compared here through ItemComparator, and any other pair falls through to true.
 */
package com.xiaomi.appuniverse.util

import androidx.recyclerview.widget.DiffUtil

import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemPairText
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.util.ItemComparator.isContentsTheSame

abstract class ItemDiffCallback : DiffUtil.ItemCallback<Item>() {
    override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean {

        // Rows whose type differs are never the same item. areContentsTheSame needs no such guard,
        // because DiffUtil calls it only after this method returns true.
        if (oldItem.type != newItem.type) return false

        // Subclass types are checked first, so a subclass can also claim text rows.
        return if (areSpecificTypeItems(oldItem, newItem)) {
            areSpecificTypeItemsTheSame(oldItem, newItem)
        } else if (oldItem is ItemText && newItem is ItemText) {
            true
        } else if (oldItem is ItemPairText && newItem is ItemPairText) {
            true
        } else true
    }

    override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return if (areSpecificTypeItems(oldItem, newItem)) {
            areSpecificTypeContentsTheSame(oldItem, newItem)
        } else if (oldItem is ItemText && newItem is ItemText) {
            isContentsTheSame(oldItem, newItem)
        } else if (oldItem is ItemPairText && newItem is ItemPairText) {
            isContentsTheSame(oldItem, newItem)
        } else true
    }

    protected abstract fun areSpecificTypeItems(oldItem: Item, newItem: Item): Boolean
    protected abstract fun areSpecificTypeItemsTheSame(oldItem: Item, newItem: Item): Boolean
    protected abstract fun areSpecificTypeContentsTheSame(oldItem: Item, newItem: Item): Boolean
}
