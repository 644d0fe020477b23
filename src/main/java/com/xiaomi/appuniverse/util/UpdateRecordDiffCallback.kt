/*
 * Fills ItemDiffCallback's type-specific hooks for two item types, update records and recommended
 * apps. It uses one same-type check and two short-circuit chains whose helpers pass identity and
 * content comparison to ItemComparator. Any other pairing gives false from every hook.
 */
package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemUpdateRecord

class UpdateRecordDiffCallback : ItemDiffCallback() {
    /**
     * 判断新旧item是否属于同一种需要单独比较的类型
     */
    override fun areSpecificTypeItems(oldItem: Item, newItem: Item): Boolean {
        // Both sides must share one of the two types. An update record beside a recommended app is
        // not accepted on that ground alone.
        return oldItem is ItemUpdateRecord && newItem is ItemUpdateRecord ||
                oldItem is ItemRecommendApp && newItem is ItemRecommendApp
    }

    /**
     * 判断新旧item是否为同一个item
     */
    override fun areSpecificTypeItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Update records are tried first. A type match that ItemComparator rejects falls through
        // to the recommended-app helper.
        return areUpdateRecordItemsTheSame(oldItem, newItem) ||
                areRecommendItemsTheSame(oldItem, newItem)
    }

    /**
     * 判断新旧item的内容是否一致
     */
    override fun areSpecificTypeContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Same order as the identity chain, each helper swapped for its content variant.
        return areUpdateRecordContentsTheSame(oldItem, newItem) ||
                areRecommendContentsTheSame(oldItem, newItem)
    }

    private fun areUpdateRecordItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // The is checks smart-cast both items before ItemComparator sees them.
        return oldItem is ItemUpdateRecord && newItem is ItemUpdateRecord &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areUpdateRecordContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemUpdateRecord && newItem is ItemUpdateRecord &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areRecommendItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Identity check for recommended apps, the second and last in its chain.
        return oldItem is ItemRecommendApp && newItem is ItemRecommendApp &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areRecommendContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return oldItem is ItemRecommendApp && newItem is ItemRecommendApp &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }
}
