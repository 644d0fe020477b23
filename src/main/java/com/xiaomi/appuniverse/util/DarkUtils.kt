package com.xiaomi.appuniverse.util

import android.app.Activity
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.ui.debug.DebugActivity
import org.json.JSONObject

/**
 * Dark mode for views and resources. The adaptDark* calls change a view only while the app is in
 * dark mode (Client.isEnableDarkMode), so the light look set by the layout stays as it is.
 */
object DarkUtils {
    /**
     * Opacity of top bar titles and icons in dark mode, so white ones don't glare on black.
     */
    private const val DARK_ALPHA = 0.8f

    private fun isDarkMode(): Boolean = Client.isEnableDarkMode()

    /**
     * dark in dark mode, night (the resource of the normal look) otherwise. Works for any pair of
     * ids or colour values. A page shown dark on its own (pageInDarkMode) also gets dark.
     */
    @JvmStatic
    @JvmOverloads
    fun adaptDarkRes(night: Int, dark: Int, pageInDarkMode: Boolean = false): Int {
        return if (isDarkMode() || pageInDarkMode) dark else night
    }

    /**
     * Call before super.onCreate, so the theme is in place when the window is built.
     */
    @JvmStatic
    fun adaptDarkTheme(activity: Activity, theme: Int, darkTheme: Int) {
        activity.setTheme(adaptDarkRes(theme, darkTheme))
    }

    /**
     * Sets darkTheme in dark mode and keeps the manifest theme otherwise.
     */
    @JvmStatic
    fun adaptDarkTheme(activity: Activity, darkTheme: Int) {
        if (isDarkMode()) {
            activity.setTheme(darkTheme)
        }
    }

    /**
     * The page background colour of the current mode: black in dark mode, white otherwise.
     */
    @JvmStatic
    fun getBackgroundColorAdaptDark(): Int = if (isDarkMode()) Color.BLACK else Color.WHITE

    /**
     * Gives the view the dark page background in dark mode.
     */
    @JvmStatic
    fun adaptDarkBackground(view: View?) {
        if (view != null && isDarkMode()) {
            view.setBackgroundColor(getBackgroundColorAdaptDark())
        }
    }

    /**
     * Sets the drawable (or colour resource) as background in dark mode.
     */
    @JvmStatic
    fun adaptDarkBackground(view: View?, darkDrawableRes: Int) {
        if (view != null && isDarkMode()) {
            view.setBackgroundResource(darkDrawableRes)
        }
    }

    @JvmStatic
    fun adaptDarkBackgroundColor(view: View?, darkColorRes: Int) {
        if (view != null && isDarkMode()) {
            view.setBackgroundColor(view.resources.getColor(darkColorRes, null))
        }
    }

    @JvmStatic
    fun adaptDarkTextColor(textView: TextView?, darkColorRes: Int) {
        if (textView != null && isDarkMode()) {
            textView.setTextColor(textView.resources.getColor(darkColorRes, null))
        }
    }

    /**
     * Like adaptDarkTextColor, with a colour value rather than a resource.
     */
    @JvmStatic
    fun adaptDarkTextColorValue(textView: TextView?, darkColor: Int) {
        if (textView != null && isDarkMode()) {
            textView.setTextColor(darkColor)
        }
    }

    @JvmStatic
    fun adaptDarkHintTextColor(textView: TextView?, darkColorRes: Int) {
        if (textView != null && isDarkMode()) {
            textView.setHintTextColor(textView.resources.getColor(darkColorRes, null))
        }
    }

    @JvmStatic
    fun adaptDarkAlpha(view: View?) {
        if (view != null && isDarkMode()) {
            view.alpha = DARK_ALPHA
        }
    }

    /**
     * In dark mode draws the image with its colours scaled by brightness: 1.0 keeps them, 0.5
     * halves them. Transparency is kept.
     */
    @JvmStatic
    fun adaptDarkImageBrightness(imageView: ImageView?, brightness: Float) {
        if (imageView == null || !isDarkMode()) {
            return
        }
        val matrix = ColorMatrix()
        matrix.setScale(brightness, brightness, brightness, 1f)
        imageView.colorFilter = ColorMatrixColorFilter(matrix)
    }

    /**
     * Colours a background drawable: a shape drawable gets the colour as its fill, other drawables
     * are tinted. The drawable is mutated first, so drawables sharing its state keep theirs.
     */
    @JvmStatic
    fun adaptDrawableColor(drawable: Drawable?, color: Int) {
        if (drawable == null) {
            return
        }
        val mutated = drawable.mutate()
        if (mutated is GradientDrawable) {
            mutated.setColor(color)
        } else {
            mutated.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Status bar icons light on a dark page and dark on a light one.
     */
    @JvmStatic
    fun adaptDarkStatusBar(activity: Activity?) {
        if (activity != null) {
            UIUtils.setActivityStatusBarColor(activity, isDarkMode())
        }
    }

    /**
     * In dark mode the web page is rendered dark by the WebView. With the debug switch on, the
     * debug screen's CSS is injected instead, to try a page's own dark style.
     */
    @JvmStatic
    fun adaptDarkWebView(webView: WebView?) {
        if (webView == null || !isDarkMode()) {
            return
        }
        if (DebugActivity.isEnabled(DebugActivity.KEY_DARK_MODE_WEB_USE_CSS)) {
            val css = DebugActivity.getString(DebugActivity.KEY_DARK_MODE_WEB_CSS_CODE, "")
            val script = ("(function(){var s=document.createElement('style');s.innerHTML="
                    + JSONObject.quote(css) + ";document.head.appendChild(s);})()")
            webView.evaluateJavascript(script, null)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.settings.forceDark = WebSettings.FORCE_DARK_ON
        }
    }
}
