/*
 * Shows a floating "back" button in its own window above other screens, configured through a
 * Builder. The Builder's setters write fields on a fresh AdBackFloatView, and build() then obtains
 * the WindowManager, the layout params and the inflated layout. show() posts addView to the main
 * thread and tracks an "expose" event. Tapping the button tracks "click", launches the back URL
 * and removes the window, while dismiss() also clears AdBackManager.isShowing. The setters must
 * run before build, and setBackUrl can overwrite a name set earlier.
 */
package com.xiaomi.appuniverse.business_core.ad.floatback

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.util.HashMap

class AdBackFloatView {
    private var backUrl: String? = null
    private var backIcon: String? = null
    private var backName: String? = null
    private var backTextColor: String? = null
    private var backPkg: String? = null
    private var backBackgroundColor: String? = null
    private var bgRes: Int? = null
    private var mLayout: View? = null
    private var mLayoutParams: WindowManager.LayoutParams? = null
    private var mWindowManager: WindowManager? = null
    private var pageRef: String? = null

    /**
     * Each member is created only on the first call; initView is posted, so it reads the field
     * values current when it runs.
     */
    private fun build() {
        mWindowManager = mWindowManager ?: AppGlobals.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mLayoutParams =mLayoutParams ?: layoutParams
        mLayout = mLayout ?: LayoutInflater.from(AppGlobals.getContext()).inflate(R.layout.float_ad_back, null, false)
        mLayout?.setOnClickListener {
            openBackUrl()
            dismiss()
        }
        ThreadUtils.runOnMainThread { initView() }
    }

    private val layoutParams: WindowManager.LayoutParams
        private get() {
            // The window wraps its content and never takes focus, so key input stays with the
            // screen underneath, and it is told about touches outside it.
            val mLayoutParams = WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            )
            // Offsets from the screen centre: left edge, a fifth of the height above the middle
            mLayoutParams.x = 0 - DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) / 2
            // For a usable screen of 1080x2400, x = -540 and y = -480.
            mLayoutParams.y = 0 - DeviceUtils.getUsableScreenHeight(AppGlobals.getContext()) / 5
            return mLayoutParams
        }

    private fun initView() {
        val backNameView = mLayout?.findViewById<TextView>(R.id.backName)
        if (backNameView != null) {
            // Falls back to the string resource when no name was set or derived from the URL's
            // scheme.
            backNameView.text = if (backName != null) backName else AppGlobals.getString(R.string.native_back_icon_content_description)
        }
        if (backTextColor != null && backNameView != null) backNameView.setTextColor(ColorUtils.stringToColorInt(backTextColor))
        // bgRes is set only for the "weishi" scheme, and it is applied before the tint so that the
        // colour adapts the new background.
        if (bgRes != null) mLayout?.setBackgroundResource(bgRes!!)
        if (backBackgroundColor != null)
            DarkUtils.adaptDrawableColor(
                    mLayout?.background,
                    ColorUtils.stringToColorInt(backBackgroundColor)
            )
        // The icon is made visible only for the exact string "true"; any other value leaves the
        // layout's default visibility.
        if ("true" == backIcon) {
            val backIconView: ImageView? = mLayout?.findViewById(R.id.backIcon)
            backIconView?.visibility = View.VISIBLE
        }
    }

    private fun openBackUrl(): Unit {
        trackEvent("click")
        val backIntent = Intent.parseUri(backUrl, Intent.URI_INTENT_SCHEME)
        backIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // Clearing component and selector and adding BROWSABLE means the intent resolves through
        // browsable intent filters, not through an explicit target named in the URI.
        backIntent.component = null
        backIntent.selector = null
        // Replaces any flags parsed from the URI; NEW_TASK is needed because the launch uses the
        // application context.
        backIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (backPkg != null) backIntent.`package` = backPkg
        try {
            AppGlobals.getContext().startActivity(backIntent)
        } catch (e: Exception) {
            Log.e("AdBackManager", e)
        }
    }

    class Builder {
        /**
         * Each Builder configures one instance, writing its private fields directly.
         */
        var adBackFloatView: AdBackFloatView = AdBackFloatView()
        fun setBackBackgroundColor(backBackgroundColor: String?): Builder {
            adBackFloatView.backBackgroundColor = backBackgroundColor
            return this
        }

        fun setBackIcon(backIcon: String?): Builder {
            adBackFloatView.backIcon = backIcon
            return this
        }

        fun setBackName(backName: String?): Builder {
            // Stored URL-decoded, so "My%20App" becomes "My App"; a null name leaves the previous
            // value in place.
            if (backName != null) adBackFloatView.backName = Uri.decode(backName)
            return this
        }

        fun setBackPkg(backPkg: String?): Builder {
            adBackFloatView.backPkg = backPkg
            return this
        }

        fun setBackTextColor(backTextColor: String?): Builder {
            adBackFloatView.backTextColor = backTextColor
            return this
        }

        fun setBackUrl(backUrl: String?): Builder {
            if (backUrl != null) {
                adBackFloatView.backUrl = Uri.decode(backUrl)
                // The decoded URL is kept for launching, but the scheme lookup receives the raw
                // argument.
                dealWithBackUrl(backUrl)
            }
            return this
        }

        fun setPageRef(pageRef: String?): Builder {
            adBackFloatView.pageRef = pageRef
            return this
        }

        /**
         * Builds first, so calling show alone is enough; the returned instance is what the caller
         * keeps in order to dismiss it.
         */
        fun show(): AdBackFloatView {
            build()
            adBackFloatView.show()
            return adBackFloatView!!
        }

        fun build(): AdBackFloatView {
            adBackFloatView.build()
            return adBackFloatView
        }

        private fun dealWithBackUrl(backUrl: String?): Unit {
            val backUri = Uri.parse(backUrl)
            val scheme = backUri.scheme
            // A scheme found in AdBackManager.NAME_MAP replaces any earlier name; a setBackName
            // call made after setBackUrl still wins.
            val name: String? = AdBackManager.NAME_MAP.get(scheme)
            if (name != null) {
                setBackName(name)
            }
            if ("weishi" == scheme) {
                adBackFloatView.setBackgroundResource(R.drawable.shape_ad_back_weishi_bg)
            }
        }

    }

    private fun setBackgroundResource(resId: Int): Unit {
        bgRes = resId
    }

    private fun show(): Unit {
        ThreadUtils.runOnMainThread {
            try {
                // Failures are logged, not thrown; the "expose" event is tracked at once, possibly
                // before the posted addView runs.
                mWindowManager?.addView(mLayout, mLayoutParams)
            } catch (e: Exception) {
                Log.e("AdBackManager", e)
            }
        }
        trackEvent("expose")
    }

    fun dismiss(): Unit {
        // The flag is cleared immediately, before the posted removal runs.
        AdBackManager.isShowing = false
        ThreadUtils.runOnMainThread {
            try {
                mWindowManager?.removeView(mLayout)
            } catch (e: Exception) {
                Log.e("AdBackManager", e)
            }
        }
    }

    /**
     * Shared by the expose and click paths; launch_source_package is added only when the current
     * activity is a BaseActivity, and item_name may be null.
     */
    private fun trackEvent(eventType: String): Unit {
        val params: HashMap<String, Any?> = HashMap()
        params["ref"] = "ad_back_float"
        params["sub_ref"] = "ad_back_float"
        params["launch_ref"] = pageRef
        val curActivity = ActivityMonitor.getCurrentActivity()
        if (curActivity != null && curActivity is BaseActivity) {
            params["launch_source_package"] = (curActivity as BaseActivity).getSourcePackage()
        }
        params["item_name"] = backName
        params["item_type"] = "float_button"
        OneTrackAnalyticUtils.trackEvent(eventType, params)
    }
}
