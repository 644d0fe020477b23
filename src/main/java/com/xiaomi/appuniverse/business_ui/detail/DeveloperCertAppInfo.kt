/*
 * Plain nullable holder of app fields shown with developer certificate info.
 */
package com.xiaomi.appuniverse.business_ui.detail

class DeveloperCertAppInfo(
    val displayName: String?,
    val versionName: String?,
    val icon: String?,
    val thumbnail: String?,
    val host: String?
)
