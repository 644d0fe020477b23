package com.miui.share.chooser

import android.graphics.drawable.Drawable
import android.view.View

/**
 * One entry of the share chooser: the target's type, icon, title and package, and what a tap on
 * it runs.
 */
class ShareChooserItem private constructor(
    val type: Int,
    val icon: Drawable?,
    val title: CharSequence?,
    val packageName: String?,
    val clickListener: View.OnClickListener
) {
    companion object {
        @JvmStatic
        fun create(type: Int, icon: Drawable?, title: CharSequence?, packageName: String?, clickListener: View.OnClickListener): ShareChooserItem {
            return ShareChooserItem(type, icon, title, packageName, clickListener)
        }
    }
}
