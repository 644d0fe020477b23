/*
 * A banner view that warns about 64-bit compatibility or forbidden downloads. The init block
 * inflates the layout and picks a background by dark mode. `bindData` may then replace that
 * background with the app's own theme colors, fills in the message, and, when a tips URL exists,
 * makes the whole view open that URL on click. The click first targets a fixed package and falls
 * back to any app that can handle the intent.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log

class Compat64bitAlertView constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {
    /**
     * This default background is only replaced later if `bindData` finds a theme config.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_app_compat_64bit_alert, this)
        if (Client.isEnableDarkMode()) {
            this.findViewById<LinearLayout>(R.id.compat64bitAlertLayout).setBackgroundResource(
                    R.drawable.app_detail_compat_64bit_dark)
        } else {
            this.findViewById<LinearLayout>(R.id.compat64bitAlertLayout).setBackgroundResource(
                    R.drawable.app_detail_compat_64bit)
        }
    }

    /**
     * Stacks a second, fixed-color rounded layer over the configured color and switches the icon
     * and text to white variants, so they stay readable on any theme color.
     */
    private fun adaptImmersiveTheme(themeConfig: ThemeConfig) {
        val compat64BitAlertBackground = getCompat64BitAlertBackground(themeConfig.backgroundColor)
        val compat64bitAlertMask = getCompat64BitAlertBackground("#33FFFFFF")
        val drawable = LayerDrawable(arrayOf(compat64BitAlertBackground, compat64bitAlertMask))
        findViewById<LinearLayout>(R.id.compat64bitAlertLayout).background = drawable

        findViewById<ImageView>(R.id.ivCompat64bitAlert).setImageResource(
                R.drawable.ic_compat_alert_64bit_white)
        findViewById<TextView>(R.id.tvCompat64bitAlert).setTextColor(Color.WHITE)
    }

    /**
     * `Color.parseColor` throws `IllegalArgumentException` on a malformed string. Nothing here
     * catches it, so it reaches the caller of `bindData`.
     */
    private fun getCompat64BitAlertBackground(colorStr: String): Drawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(colorStr))
            // Both layers use the same radius, so the mask lines up with the background's rounded
            // corners.
            cornerRadius = AppGlobals.getResources().getDimension(
                    R.dimen.app_compat_64bit_alert_bg_corner_radius)
        }
    }

    /**
     * The theme is applied first, then the text is set. Both branches write the same TextView, so
     * the chosen message always replaces any earlier one.
     */
    fun bindData(appDetail: AppDetailV3) {
        appDetail.appInfo?.newDetailThemeConfig?.let { themeConfig ->
            adaptImmersiveTheme(themeConfig)
        }

        // The forbid-download text takes precedence, and this branch attaches no click listener.
        if (appDetail.supportShowCompatChildForbidDownloadAlert()) {
            findViewById<TextView>(R.id.tvCompat64bitAlert).text = appDetail.getForbidDownloadDesc()
        } else {
            findViewById<TextView>(R.id.tvCompat64bitAlert).text =
                appDetail.appInfo?.tipsMessage
            // The view becomes clickable only when the app info carries a tips URL.
            appDetail.appInfo?.tipsUrl?.let { tipsUrl ->
                setOnClickListener {
                    try {
                        // `parseUri` throws `URISyntaxException` on a bad URL; the catch below
                        // logs it and the click does nothing.
                        val intent = Intent.parseUri(tipsUrl, Intent.URI_INTENT_SCHEME).apply {
                            setPackage("com.xiaomi.vipaccount")
                        }
                        // If no activity in the preferred package can resolve the intent, the
                        // package restriction is cleared so the system can choose any matching
                        // app.
                        if (context.packageManager.resolveActivity(
                                intent,
                                0
                            ) == null
                        ) {
                            Log.i(
                                TAG,
                                "cannot start target page with com.xiaomi.vipaccount"
                            )
                            intent.setPackage(null)
                        }
                        context.startActivity(intent)
                    } catch (tr: Throwable) {
                        Log.w(
                            TAG,
                            "start target page " + tr.localizedMessage
                        )
                    }
                }
            }
        }
    }
    companion object {
        const val TAG = "Compat64bitAlertView"
    }
}
