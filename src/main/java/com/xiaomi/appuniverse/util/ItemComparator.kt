/*
 * Holds paired equality checks for list rows and the records behind them: isItemsTheSame decides
 * whether two entries stand for the same thing, and isContentsTheSame decides whether that thing
 * still looks unchanged. Most row overloads pass their check down to the record they carry, so a
 * comparison ends in the AppInfo, LocalAppInfo, UpdateDownloadRecord, DownloadInstallInfo,
 * RecommendAppInfo or RecommendGroupInfo overloads. Group contents then compare each recommended
 * app in turn. Every overload returns false when newItem is null, and none reads shared state, so
 * calls can come in any order.
 */
package com.xiaomi.appuniverse.util

import android.text.TextUtils
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ItemApp
import com.xiaomi.appuniverse.model.ItemDownloadInstall
import com.xiaomi.appuniverse.model.ItemHorizontalCards
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemPairText
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemRecommendGroup
import com.xiaomi.appuniverse.model.ItemRichMediaWithCommentList
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.ItemUnactivatedApp
import com.xiaomi.appuniverse.model.ItemUpdateRecord
import com.xiaomi.appuniverse.model.ItemVerticalUnActivatedApp
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.UpdateDownloadRecord

object ItemComparator {
// ---------------------------------------------------------------------------------------------
fun isContentsTheSame(oldItem: ItemText, newItem: ItemText?): Boolean {
    // Kotlin == on text is null-safe, so two rows whose text is null count as equal.
    return newItem != null && oldItem.text == newItem.text
}

// ---------------------------------------------------------------------------------------------
fun isContentsTheSame(oldItem: ItemPairText, newItem: ItemPairText?): Boolean {
    // TextUtils.equals treats two nulls as equal and otherwise uses equals. Both halves must
    // match.
    return newItem != null && TextUtils.equals(oldItem.fText, newItem.fText) && TextUtils.equals(oldItem.sText, newItem.sText)
}

// ---------------------------------------------------------------------------------------------
// ItemApp
fun isItemsTheSame(oldItem: ItemApp, newItem: ItemApp?): Boolean {
    // The identity of an app row is the identity of its AppInfo, which comes down to appId alone.
    return newItem != null && isItemsTheSame(oldItem.appInfo, newItem.appInfo)
}

fun isContentsTheSame(oldItem: ItemApp, newItem: ItemApp?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.appInfo, newItem.appInfo)
}

// ItemLocalApp
fun isItemsTheSame(oldItem: ItemLocalApp, newItem: ItemLocalApp?): Boolean {
    // Identity comes from packageName through the LocalAppInfo overload.
    return newItem != null && isItemsTheSame(oldItem.localAppInfo, newItem.localAppInfo)
}

fun isContentsTheSame(oldItem: ItemLocalApp, newItem: ItemLocalApp?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.localAppInfo, newItem.localAppInfo)
}

// ItemUpdateRecord
fun isItemsTheSame(oldItem: ItemUpdateRecord, newItem: ItemUpdateRecord?): Boolean {
    // Identity comes from the record's appId.
    return newItem != null && isItemsTheSame(oldItem.updateRecord, newItem.updateRecord)
}

fun isContentsTheSame(oldItem: ItemUpdateRecord, newItem: ItemUpdateRecord?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.updateRecord, newItem.updateRecord)
}

// ItemDownloadInstall
fun isItemsTheSame(oldItem: ItemDownloadInstall, newItem: ItemDownloadInstall?): Boolean {
    return newItem != null && isItemsTheSame(oldItem.downloadInstall, newItem.downloadInstall)
}

fun isContentsTheSame(oldItem: ItemDownloadInstall, newItem: ItemDownloadInstall?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.downloadInstall, newItem.downloadInstall)
}

// ItemUnactivatedApp
fun isItemsTheSame(oldItem: ItemUnactivatedApp, newItem: ItemUnactivatedApp?): Boolean {
    // Unlike the other wrappers, identity uses the row's own type field and not the group it
    // carries. Two unactivated-app rows of the same type are therefore one item even when their
    // groups differ, and the group is then judged by the contents check.
    return newItem != null && oldItem.type == newItem.type
}

fun isContentsTheSame(oldItem: ItemUnactivatedApp, newItem: ItemUnactivatedApp?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

// ItemRecommendApp
fun isItemsTheSame(oldItem: ItemRecommendApp, newItem: ItemRecommendApp?): Boolean {
    // Both recommend-app row kinds resolve to the RecommendAppInfo overload, which needs a
    // non-null appInfo on both sides to match.
    return newItem != null && isItemsTheSame(oldItem.recommendAppInfo, newItem.recommendAppInfo)
}

fun isContentsTheSame(oldItem: ItemRecommendApp, newItem: ItemRecommendApp?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendAppInfo, newItem.recommendAppInfo)
}

// ItemVerticalUnActivatedApp
fun isItemsTheSame(oldItem: ItemVerticalUnActivatedApp, newItem: ItemVerticalUnActivatedApp?): Boolean {
    return newItem != null && isItemsTheSame(oldItem.recommendAppInfo, newItem.recommendAppInfo)
}

fun isContentsTheSame(oldItem: ItemVerticalUnActivatedApp, newItem: ItemVerticalUnActivatedApp?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendAppInfo, newItem.recommendAppInfo)
}

// ItemRichMediaWithCommentList
fun isItemsTheSame(oldItem: ItemRichMediaWithCommentList, newItem: ItemRichMediaWithCommentList?): Boolean {
    // Group-backed rows share identity through the group's type string.
    return newItem != null && isItemsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

fun isContentsTheSame(oldItem: ItemRichMediaWithCommentList, newItem: ItemRichMediaWithCommentList?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

// ItemHorizontalCards
fun isItemsTheSame(oldItem: ItemHorizontalCards, newItem: ItemHorizontalCards?): Boolean {
    return newItem != null && isItemsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

fun isContentsTheSame(oldItem: ItemHorizontalCards, newItem: ItemHorizontalCards?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

// ItemRecommendGroup
fun isItemsTheSame(oldItem: ItemRecommendGroup, newItem: ItemRecommendGroup?): Boolean {
    return newItem != null && isItemsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

fun isContentsTheSame(oldItem: ItemRecommendGroup, newItem: ItemRecommendGroup?): Boolean {
    return newItem != null && isContentsTheSame(oldItem.recommendGroupInfo, newItem.recommendGroupInfo)
}

// ---------------------------------------------------------------------------------------------
// AppInfo
fun isItemsTheSame(oldItem: AppInfo, newItem: AppInfo?): Boolean {
    // Only appId decides identity, so a new versionCode for the same appId counts as the same item
    // and shows up in the contents check instead.
    return newItem != null && TextUtils.equals(oldItem.appId, newItem.appId)
}

fun isContentsTheSame(oldItem: AppInfo, newItem: AppInfo?): Boolean {
    // Every field in this chain must match, with appId checked again. versionCode, status, rating
    // and ratingCount use ==, and fields left out of the chain do not affect the result.
    return newItem != null && (TextUtils.equals(oldItem.appId, newItem.appId) && oldItem.versionCode == newItem.versionCode && TextUtils.equals(oldItem.versionName, newItem.versionName) && TextUtils.equals(oldItem.displayName, newItem.displayName) && TextUtils.equals(oldItem.packageName, newItem.packageName) && TextUtils.equals(oldItem.description, newItem.description) && TextUtils.equals(oldItem.developer, newItem.developer) && oldItem.status == newItem.status && TextUtils.equals(oldItem.iconUrl, newItem.iconUrl) && oldItem.rating == newItem.rating && oldItem.ratingCount == newItem.ratingCount)
}

// LocalAppInfo
fun isItemsTheSame(oldItem: LocalAppInfo, newItem: LocalAppInfo?): Boolean {
    return newItem != null && TextUtils.equals(oldItem.packageName, newItem.packageName)
}

fun isContentsTheSame(oldItem: LocalAppInfo, newItem: LocalAppInfo?): Boolean {
    // appId is not part of this check. packageName is checked again even though it already decided
    // identity.
    return newItem != null && (oldItem.versionCode == newItem.versionCode && TextUtils.equals(oldItem.versionName, newItem.versionName) && TextUtils.equals(oldItem.displayName, newItem.displayName) && TextUtils.equals(oldItem.packageName, newItem.packageName))
}

// UpdateDownloadRecord
fun isItemsTheSame(oldItem: UpdateDownloadRecord, newItem: UpdateDownloadRecord?): Boolean {
    return newItem != null && TextUtils.equals(oldItem.appId, newItem.appId)
}

fun isContentsTheSame(oldItem: UpdateDownloadRecord, newItem: UpdateDownloadRecord?): Boolean {
    // Identity uses appId, but contents compare packageName, versionName, versionCode and
    // displayName and leave out appId.
    return newItem != null
            && TextUtils.equals(oldItem.packageName, newItem.packageName)
            && TextUtils.equals(oldItem.versionName, newItem.versionName)
            && oldItem.versionCode == newItem.versionCode
            && TextUtils.equals(oldItem.displayName, newItem.displayName)
}

// RecommendAppInfo
fun isItemsTheSame(oldItem: RecommendAppInfo, newItem: RecommendAppInfo?): Boolean {
    // If oldItem.appInfo is null, the let block is skipped and the expression becomes null, so ==
    // true gives false. Entries without app info therefore never match, not even each other. A
    // null newItem.appInfo reaches the AppInfo overload, which returns false.
    return newItem != null && oldItem.appInfo?.let { isItemsTheSame(it, newItem.appInfo) } == true
}

fun isContentsTheSame(oldItem: RecommendAppInfo, newItem: RecommendAppInfo?): Boolean {
    // The same null handling as the identity check applies: a missing oldItem.appInfo always
    // yields false.
    return newItem != null && oldItem.appInfo?.let { isContentsTheSame(it, newItem.appInfo) } == true
}

// DownloadInstallInfo
fun isItemsTheSame(oldItem: DownloadInstallInfo, newItem: DownloadInstallInfo?): Boolean {
    // Identity needs both appId and packageName to match, so two tasks that share an appId but
    // differ in packageName are different items.
    return newItem != null && TextUtils.equals(oldItem.appId, newItem.appId) && TextUtils.equals(oldItem.packageName, newItem.packageName)
}

fun isContentsTheSame(oldItem: DownloadInstallInfo, newItem: DownloadInstallInfo?): Boolean {
    // Because both timestamps are compared, a row changes even when its app fields stay the same.
    // For example, if currentStateStartTime goes from 1000 to 2000 and nothing else moves, the
    // result is false.
    return newItem != null
            && TextUtils.equals(oldItem.appId, newItem.appId)
            && TextUtils.equals(oldItem.packageName, newItem.packageName)
            && TextUtils.equals(oldItem.versionName, newItem.versionName)
            && oldItem.versionCode == newItem.versionCode
            && TextUtils.equals(oldItem.displayName, newItem.displayName)
            && oldItem.taskStartTime == newItem.taskStartTime
            && oldItem.currentStateStartTime == newItem.currentStateStartTime
}

// RecommendGroupInfo
fun isItemsTheSame(oldItem: RecommendGroupInfo, newItem: RecommendGroupInfo?): Boolean {
    // Identity is the group's type alone, and two nulls count as equal under TextUtils.equals.
    return newItem != null && TextUtils.equals(oldItem.type, newItem.type)
}

fun isContentsTheSame(oldItem: RecommendGroupInfo, newItem: RecommendGroupInfo?): Boolean {
    if (newItem == null) return false
    // The header fields title, type and recPosition are checked first, and all three must match
    // before the app lists are walked.
    if (!TextUtils.equals(oldItem.title, newItem.title) || !TextUtils.equals(oldItem.type, newItem.type) || !TextUtils.equals(oldItem.recPosition, newItem.recPosition)) {
        return false
    }
    // A null list on either side counts as a change, even when both lists are null.
    if (oldItem.recommendedApplist == null || newItem.recommendedApplist == null) return false
    // Lists of different sizes fail here without any entry being read. For example, 3 apps against
    // 4 returns false.
    if (oldItem.recommendedApplist.size != newItem.recommendedApplist.size) return false
    // Entries are compared by position, so the same apps in a different order count as changed.
    // The first mismatch ends the loop.
    for (i in oldItem.recommendedApplist.indices) {
        val contentsTheSame = isContentsTheSame(oldItem.recommendedApplist[i], newItem.recommendedApplist[i])
        if (!contentsTheSame) return false
    }
    // This is reached only when the sizes are equal and every pair matched, and that includes two
    // empty lists.
    return true
}
}
