/*
 * Supplies the type-specific hooks of ItemDiffCallback for three item kinds: download-install,
 * unactivated-app and recommend-app items. Each identity or content check first requires both
 * items to be the same one of these kinds and only then delegates to ItemComparator. A pair of
 * mixed kinds, or of any other kind, therefore yields false from every hook.
 */
package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemDownloadInstall
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemUnactivatedApp

class DownloadInstallDiffCallback : ItemDiffCallback() {
    /**
     * True only when both items are the same one of the three kinds; for example, an
     * ItemDownloadInstall paired with an ItemRecommendApp gives false.
     */
    override fun areSpecificTypeItems(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemDownloadInstall && newItem is ItemDownloadInstall
                || oldItem is ItemUnactivatedApp && newItem is ItemUnactivatedApp
                || (oldItem is ItemRecommendApp
                && newItem is ItemRecommendApp))
    }

    /**
     * The three helpers exclude each other by type, so at most one of them reaches ItemComparator
     * for a given pair; the OR just picks whichever one matches.
     */
    override fun areSpecificTypeItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return areDownloadInstallItemsTheSame(oldItem, newItem)
                || areUnactivatedItemsTheSame(oldItem, newItem)
                || areRecommendItemsTheSame(oldItem, newItem)
    }

    /**
     * Same shape as the identity check, but each helper compares contents through
     * ItemComparator.isContentsTheSame.
     */
    override fun areSpecificTypeContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return areDownloadInstallContentsTheSame(oldItem, newItem)
                || areUnactivatedContentsTheSame(oldItem, newItem)
                || areRecommendContentsTheSame(oldItem, newItem)
    }

    private fun areDownloadInstallItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemDownloadInstall && newItem is ItemDownloadInstall
                && ItemComparator.isItemsTheSame(oldItem, newItem))
    }

    private fun areUnactivatedItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemUnactivatedApp && newItem is ItemUnactivatedApp
                && ItemComparator.isItemsTheSame(oldItem, newItem))
    }

    private fun areRecommendItemsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemRecommendApp && newItem is ItemRecommendApp
                && ItemComparator.isItemsTheSame(oldItem, newItem))
    }

    private fun areDownloadInstallContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemDownloadInstall && newItem is ItemDownloadInstall
                && ItemComparator.isContentsTheSame(oldItem, newItem))
    }

    private fun areUnactivatedContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemUnactivatedApp && newItem is ItemUnactivatedApp
                && ItemComparator.isContentsTheSame(oldItem, newItem))
    }

    private fun areRecommendContentsTheSame(oldItem: Item, newItem: Item): Boolean {
        return (oldItem is ItemRecommendApp && newItem is ItemRecommendApp
                && ItemComparator.isContentsTheSame(oldItem, newItem))
    }
}
