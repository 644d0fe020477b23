/*
 * Fills ItemDiffCallback's three type-specific hooks for six item types. One hook checks that both
 * items belong to the same listed type, and the other two chain private helpers that pass identity
 * and content comparison to ItemComparator. Each helper first requires both items to be of its own
 * type, so a pair where either item is none of these six types gives false from every hook.
 */
package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemHorizontalCards
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemRecommendGroup
import com.xiaomi.appuniverse.model.ItemRichMediaWithCommentList
import com.xiaomi.appuniverse.model.ItemVerticalUnActivatedApp

class UpdateAppsDiffCallback : ItemDiffCallback() {
    /**
     * 判断新旧item是否属于同一种需要单独比较的类型
     */
    override fun areSpecificTypeItems(oldItem: Item, newItem: Item): Boolean {
        // A pair is accepted only when one listed type matches both sides. Two items that are each
        // listed, but under different types, do not pass on this ground alone.
        return oldItem is ItemLocalApp && newItem is ItemLocalApp ||
                oldItem is ItemRecommendApp && newItem is ItemRecommendApp ||
                oldItem is ItemRecommendGroup && newItem is ItemRecommendGroup ||
                oldItem is ItemVerticalUnActivatedApp && newItem is ItemVerticalUnActivatedApp ||
                oldItem is ItemRichMediaWithCommentList && newItem is ItemRichMediaWithCommentList ||
                oldItem is ItemHorizontalCards && newItem is ItemHorizontalCards
    }

    /**
     * 判断新旧item是否为同一个item
     */
    override fun areSpecificTypeItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Helpers are tried in this order and stop at the first true. A pair that matches a
        // helper's type but differs by ItemComparator moves on to the next helper.
        return areItemLocalAppItemsTheSame(oldItem, newItem) ||
                areRecommendItemsTheSame(oldItem, newItem) ||
                areItemRecommendGroupItemsTheSame(oldItem, newItem) ||
                areVerticalUnActivatedItemsTheSame(oldItem, newItem) ||
                areRichMediaWithCommentItemsTheSame(oldItem, newItem) ||
                areHorizontalCardsItemsTheSame(oldItem, newItem)
    }

    /**
     * 判断新旧item的内容是否一致
     */
    override fun areSpecificTypeContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Uses the same order as the identity chain, each helper paired with its content variant,
        // so adding a type means extending all three hooks.
        return areItemLocalAppContentsTheSame(oldItem, newItem) ||
                areRecommendContentsTheSame(oldItem, newItem) ||
                areItemRecommendGroupContentsTheSame(oldItem, newItem) ||
                areVerticalUnActivatedContentsTheSame(oldItem, newItem) ||
                areRichMediaWithCommentContentsTheSame(oldItem, newItem) ||
                areHorizontalCardsContentsTheSame(oldItem, newItem)
    }

    private fun areItemLocalAppItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // The is checks smart-cast both arguments to ItemLocalApp before they reach
        // ItemComparator. Mixed types are rejected before any comparison.
        return oldItem is ItemLocalApp && newItem is ItemLocalApp &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areItemLocalAppContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Content counterpart of the local-app identity helper. It also returns false without
        // calling ItemComparator when either side is another type.
        return oldItem is ItemLocalApp && newItem is ItemLocalApp &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areRecommendItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Recommended apps are compared by identity only after both sides are confirmed as
        // ItemRecommendApp.
        return oldItem is ItemRecommendApp && newItem is ItemRecommendApp &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areRecommendContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Content check for recommended apps, reached second in the content chain.
        return oldItem is ItemRecommendApp && newItem is ItemRecommendApp &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areItemRecommendGroupItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Identity check for recommendation groups. A group never matches a single recommended app
        // here.
        return oldItem is ItemRecommendGroup && newItem is ItemRecommendGroup &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areItemRecommendGroupContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Content check for recommendation groups, smart-cast before the comparator call.
        return oldItem is ItemRecommendGroup && newItem is ItemRecommendGroup &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areVerticalUnActivatedItemsTheSame(
        oldItem: Item,
        newItem: Item
    ): Boolean {
        // Identity check for unactivated vertical apps, fourth in the chain.
        return oldItem is ItemVerticalUnActivatedApp && newItem is ItemVerticalUnActivatedApp &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areVerticalUnActivatedContentsTheSame(
        oldItem: Item,
        newItem: Item
    ): Boolean {
        // Content check for unactivated vertical apps. It is false for any other type.
        return oldItem is ItemVerticalUnActivatedApp && newItem is ItemVerticalUnActivatedApp &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areRichMediaWithCommentItemsTheSame(
        oldItem: Item,
        newItem: Item
    ): Boolean {
        // Identity check for rich media with comment lists, fifth in the chain.
        return oldItem is ItemRichMediaWithCommentList && newItem is ItemRichMediaWithCommentList &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

    private fun areRichMediaWithCommentContentsTheSame(
        oldItem: Item,
        newItem: Item
    ): Boolean {
        // Content check for rich media with comment lists.
        return oldItem is ItemRichMediaWithCommentList && newItem is ItemRichMediaWithCommentList &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areHorizontalCardsContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Declared before its identity partner but called last in the content chain, matching the
        // position of its partner in the identity chain.
        return oldItem is ItemHorizontalCards && newItem is ItemHorizontalCards &&
                ItemComparator.isContentsTheSame(oldItem, newItem)
    }

    private fun areHorizontalCardsItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        // Last identity helper. When it also fails, areSpecificTypeItemsTheSame returns false.
        return oldItem is ItemHorizontalCards && newItem is ItemHorizontalCards &&
                ItemComparator.isItemsTheSame(oldItem, newItem)
    }

}
