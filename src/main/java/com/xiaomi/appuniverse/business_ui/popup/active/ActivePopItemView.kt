/*
 * Builds the row in code: icon, then a name that fills the leftover width, then the launch button.
 * onBindData loads the icon and puts one shared click listener on both the row and the button.
 * Each click first tracks an exit-app click event, then calls openApp, which starts the app,
 * tracks whether it started and notifies the item listener. Rebinding replaces the listener, so a
 * recycled row reports its new app and position.
 */
package com.xiaomi.appuniverse.business_ui.popup.active

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.util.UriUtils

/**
 * One installed app of the exit dialog: icon, name and an "open" button. Opening the app closes
 * the dialog through the item click listener.
 */
class ActivePopItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface OnItemClickListener {
        fun onItemClick()
    }

    private val iconView = ImageView(context)
    private val nameView = TextView(context)
    private val openButton = Button(context)
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * The icon side in pixels, used both for the layout size and for the image size requested from
     * UriUtils.
     */
    private val iconSize = resources.getDimensionPixelSize(R.dimen.px_10) * 12

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(iconView, LayoutParams(iconSize, iconSize))
        nameView.setSingleLine()
        // Width 0 with weight 1 gives the name all space between the icon and the button. Its
        // start margin is a quarter of the icon side.
        addView(nameView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = iconSize / 4
        })
        openButton.setText(R.string.btn_launch)
        addView(openButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun onBindData(appInfoNative: AppInfoNative, position: Int, showType: String) {
        nameView.text = appInfoNative.displayName
        val url = UriUtils.getImageUrl(appInfoNative.thumbnail, appInfoNative.icon, iconSize, iconSize, 80)
        Glide.with(iconView).load(url).into(iconView)
        // The click handler receives the tapped view, so the identity check against openButton
        // tells a button tap from a row tap.
        val click = OnClickListener {
            ActivePopManager.getInstance().trackExitAppEvent(
                eventType = "click",
                showType = showType,
                appInfoNative = appInfoNative,
                position = position,
                clickArea = if (it === openButton) "button" else "item"
            )
            openApp(appInfoNative, position)
        }
        setOnClickListener(click)
        openButton.setOnClickListener(click)
    }

    /**
     * Starts the app by its launch intent; the install-open event says whether it started.
     */
    fun openApp(appInfoNative: AppInfoNative, position: Int) {
        // The value returned by startActivityByPkg is inverted before it goes to the download
        // event.
        val notLaunched = ActivePopManager.getInstance().startActivityByPkg(appInfoNative.packageName)
        ActivePopManager.getInstance().trackDownloadEvent(appInfoNative, !notLaunched)
        // The item listener runs whether or not the launch worked, so the dialog closes either
        // way.
        onItemClickListener?.onItemClick()
    }
}
