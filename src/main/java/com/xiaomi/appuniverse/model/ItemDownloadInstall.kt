/*
 * List entry wrapping a DownloadInstallInfo, defaulting to the TYPE_APP view type.
 */
package com.xiaomi.appuniverse.model

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo

class ItemDownloadInstall @JvmOverloads constructor(
    type: Int = Item.TYPE_APP,
    val downloadInstall: DownloadInstallInfo
) : Item(type)
