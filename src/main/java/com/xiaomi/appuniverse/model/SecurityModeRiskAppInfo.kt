/*
 * Mutable holder for an app's identity, its source file and its risk details, with a trust status
 * as an Int. Every field is nullable and starts as an empty string or zero.
 */
package com.xiaomi.appuniverse.model

class SecurityModeRiskAppInfo {

    var pkgName: String? = ""
    var appId: Long? = 0
    var displayName: String? = ""
    var versionCode: Long? = 0
    var versionName: String? = ""
    var host: String? = ""
    var iconUrl: String? = ""

    var sourceFileName: String? = ""
    var sourceFileUrl: String? = ""
    var sourceFileSize: Long? = 0
    var riskContent: String? = ""
    var sourceFileHint: String? = ""
    var referrer: String? = ""
    var updateTime: Long? = 0

    var trustStatus: Int? = 0
}
