/*
 * Restyles a download button into its install state for the detail page and the search results.
 * Both methods change only TextView instances; any other view, or null, is left untouched.
 */
package com.xiaomi.appuniverse.util

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R

class RemovableBtnStyleConvertUtil {
    companion object {
        fun convertDetailButtonStyle(view: View?, drawable: Drawable?) {
            val context = AppGlobals.getContext()
            if (view is TextView) {
                // The detail variant takes its background from the caller, and null clears it;
                // only the background and label change.
                view.background = drawable
                view.text = context.getString(R.string.btn_install)
            }
        }

        fun convertSearchButtonStyle(view: View?) {
            val context = AppGlobals.getContext()
            if (view is TextView) {
                view.background =
                    context.resources.getDrawable(R.drawable.removable_btn_add_bg_v2)
                view.text = context.getString(R.string.btn_install)
                view.setTextColor(context.getColor(R.color.progress_btn_text_color))
                // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so sp here
                // would scale the size a second time.
                view.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.download_button_text_size_1)
                )
            }
        }
    }
}
