/*
 * Shows a floating back view when an incoming intent's data URI carries adback=true. parseIntent
 * checks that flag on the caller's thread, then hands the URI to an async task. There,
 * parseAndShow turns the backurl parameter into an intent and requires one of the activities it
 * resolves to to belong to the source package. Only then does it build the float view from the
 * remaining query parameters. The companion-level isShowing flag blocks any new view while it is
 * set, and onAppBackground dismisses the view kept in adBackFloatView.
 */
package com.xiaomi.appuniverse.business_core.ad.floatback

import android.content.Intent
import android.net.Uri

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.ThreadUtils

class AdBackManager private constructor() {
    private val logTag = TAG
    /**
     * Holds the view built by parseAndShow so onAppBackground can dismiss it; it stays null until
     * a view has been shown.
     */
    private var adBackFloatView: AdBackFloatView? = null

    private fun parseAndShow(uri: Uri?, sourcePackage: String?) {
        if (isShowing) {
            return
        }

        // check target package
        var backUrl: String? = null
        var targetPackageMatch = false
        // Any failure in this block, such as a missing backurl or one that Intent.parseUri
        // rejects, is logged and leaves targetPackageMatch false, so the method returns below
        // without showing anything.
        try {
            backUrl = uri?.getQueryParameter(KEY_BACK_URL)
            val targetIntent = Intent.parseUri(backUrl, Intent.URI_INTENT_SCHEME)
            val activities = PkgUtils.getAccessAbleIntentActivities(targetIntent)
            // The back target is accepted only if at least one resolved activity's package equals
            // sourcePackage; the loop stops at the first match.
            for (app in activities) {
                if (app.activityInfo.packageName == sourcePackage) {
                    targetPackageMatch = true
                    break
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "fail to find target package: $e")
        }

        if (!targetPackageMatch) {
            Log.w(
                logTag,
                "can not back to $backUrl because package $sourcePackage not match!"
            )
            return
        }

        // Set before the view is built, so any call that reaches the check at the top after this
        // point returns at once.
        isShowing = true

        Log.i(logTag, "url : " + uri?.toString())
        // pageRef is used when present; ref is read only when pageRef is absent.
        adBackFloatView = AdBackFloatView.Builder()
            .setBackUrl(backUrl)
            .setBackName(uri?.getQueryParameter(KEY_BACK_NAME))
            .setBackPkg(sourcePackage)
            .setBackTextColor(uri?.getQueryParameter(KEY_BACK_TEXT_COLOR))
            .setBackBackgroundColor(uri?.getQueryParameter(KEY_BACK_BG_COLOR))
            .setBackIcon(uri?.getQueryParameter(KEY_BACK_ICON))
            .setPageRef(uri?.getQueryParameter("pageRef") ?: uri?.getQueryParameter("ref"))
            .show()
    }

    fun onAppBackground() {
        adBackFloatView?.dismiss()
    }

    /**
     * 由外部调用传入backurl
     */
    fun parseIntent(intent: Intent?, sourcePackage: String?) {
        val uri = intent?.data

        // Only the exact lowercase string "true" enables the float; a null intent or URI makes the
        // comparison false, so no task is started.
        if ("true" == uri?.getQueryParameter(KEY_AD_BACK)) {
            ThreadUtils.runInAsyncTask {
                parseAndShow(uri, sourcePackage)
            }
        }
    }

    companion object {
        private const val KEY_AD_BACK = "adback"
        private const val KEY_BACK_NAME = "back_name"
        private const val KEY_BACK_PKG = "back_pkg"
        private const val KEY_BACK_URL = "backurl"
        private const val KEY_BACK_TEXT_COLOR = "back_text_color"
        private const val KEY_BACK_BG_COLOR = "back_bg_color"
        private const val KEY_BACK_ICON = "back_icon"

        const val TAG = "AdBackManager"
        const val REF = "ad_back_float"

        const val SCHEME_WEISHI = "weishi"
        val NAME_MAP = mapOf(
            "snssdk143" to "返回今日头条",
            "snssdk35" to "返回今日头条lite",
            "snssdk32" to "返回西瓜视频",
            "snssdk1128" to "返回抖音",
            "snssdk2329" to "返回抖音lite",
            "snssdk1112" to "返回火山小视频"
        )

        /**
         * Lives in the companion, so it is shared by every caller of the single instance; within
         * this class it is read and set only in parseAndShow.
         */
        var isShowing = false

        /**
         * Backed by the nested holder object, which the JVM initialises once, on first access.
         */
        val instance: AdBackManager = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = AdBackManager()
    }
}
