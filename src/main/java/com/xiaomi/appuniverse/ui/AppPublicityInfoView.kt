/*
 * Shows an app's developer and formatted version name, and wires two text links: one opens the
 * permission screen for the app's id, the other opens its privacy policy URL. The views are looked
 * up in onFinishInflate, so bindDataAndListener must run after inflation; before that the fields
 * are null and each safe call does nothing.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.permission.PermissionActivity
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ViewUtils

import java.net.URISyntaxException

class AppPublicityInfoView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var developer: TextView? = null
    private var versionName: TextView? = null
    private var permissions: TextView? = null
    private var privacyPolicy: TextView? = null

    fun bindDataAndListener(appInfo: AppInfo) {
        var privacyUrl: String? = null
        // The URL comes from the app's extraData map under "privacyUrl"; when the map or the key
        // is absent it stays null, and a tap on the policy link shows a toast instead.
        appInfo.extraData?.get("privacyUrl")?.let {
            privacyUrl = it as String
        }

        developer?.text = appInfo.developer
        versionName?.text = resources.getString(R.string.app_detail_version_name).format(appInfo.versionName)
        permissions?.setOnClickListener {
            // Without an appId the tap does nothing.
            if (!TextUtils.isEmpty(appInfo.appId)){
                context.startActivity(Intent(context, PermissionActivity::class.java).apply {
                    putExtra("appId", appInfo.appId)
                })
            }
        }
        privacyPolicy?.setOnClickListener {
            if (TextUtils.isEmpty(privacyUrl)) {
                MarketApp.showToast(context.getString(R.string.app_detail_privacy_policy_null_tips), Toast.LENGTH_SHORT)
            } else {
                try {
                    // The string is parsed as an intent URI and then narrowed: the browsable
                    // category is added, any explicit component and selector are dropped so the
                    // system picks the handler, and the four URI-grant flags are masked out of the
                    // parsed flags.
                    val intent =  Intent.parseUri(privacyUrl, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
                    context.startActivity(intent)
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        developer = ViewUtils.getViewById(this, R.id.developer) as TextView?
        versionName = ViewUtils.getViewById(this, R.id.update_info) as TextView?
        permissions = ViewUtils.getViewById(this, R.id.permissions) as TextView?
        privacyPolicy = ViewUtils.getViewById(this, R.id.privacy_policy) as TextView?
    }
}
