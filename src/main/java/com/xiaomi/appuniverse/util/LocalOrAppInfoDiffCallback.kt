package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemApp
import com.xiaomi.appuniverse.model.ItemLocalApp

/**
 * Adds the type-specific checks to ItemDiffCallback so that ItemApp and ItemLocalApp entries are
 * compared only with entries of their own class. areSpecificTypeItems accepts a pair only when
 * both sides share one of those two classes. The identity check and the content check each try an
 * ItemApp branch and an ItemLocalApp branch. Every branch repeats the type test before calling
 * ItemComparator, so a mixed pair, such as an ItemApp against an ItemLocalApp, fails every check.
 */
class LocalOrAppInfoDiffCallback : ItemDiffCallback() {
    override fun areSpecificTypeItems(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemApp && newItem is ItemApp)
            || (oldItem is ItemLocalApp && newItem is ItemLocalApp)
    }

    override fun areSpecificTypeItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Both branches test the types first, so for any pair at most one branch can reach
        // ItemComparator.
        return areItemAppItemsTheSame(oldItem, newItem)
            || areItemLocalAppItemsTheSame(oldItem, newItem)
    }

    override fun areSpecificTypeContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Content equality goes through ItemComparator.isContentsTheSame under the same type
        // gating as identity.
        return areItemAppContentsTheSame(oldItem, newItem)
            || areItemLocalAppContentsTheSame(oldItem, newItem)
    }

    private fun areItemAppItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemApp && newItem is ItemApp
            && ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areItemLocalAppItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemLocalApp && newItem is ItemLocalApp
            && ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areItemAppContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemApp && newItem is ItemApp
            && ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areItemLocalAppContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemLocalApp && newItem is ItemLocalApp
            && ItemComparator.isContentsTheSame(oldItem, newItem)
    }
}
