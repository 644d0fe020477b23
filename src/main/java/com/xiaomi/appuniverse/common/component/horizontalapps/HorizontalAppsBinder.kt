/*
 * Adjusts the height of a horizontal app list's recycler view on top of the show-more list binder.
 * Only when the list uses big icons and hides download buttons does it measure the title with the
 * most characters. It measures that title with a throwaway TextView's paint at the big-style title
 * text size. If the title is wider than the big-style maximum title width, the list gets a fixed
 * taller height. In every other configuration the height is reset to wrap content.
 */
package com.xiaomi.appuniverse.common.component.horizontalapps

import android.content.Context
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.ListShowMoreBinder
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.sp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils

class HorizontalAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    ListShowMoreBinder<HorizontalAppsComponent>(iNativeContext) {

    /**
     * Picks the title with the most characters after HTML styling, not the widest one when
     * rendered. The comparison is strict, so the first of several equal-length titles wins. An
     * empty list yields an empty string.
     */
    private fun getMaxLengthTitle(listApp: List<AppInfoNative>): String {
        var maxStr: CharSequence = ""
        for (appInfo in listApp) {
            val titleText = TextUtils.getHtmlStyleText(appInfo.displayName)
            if (titleText.length > maxStr.length) {
                maxStr = titleText
            }
        }
        return maxStr.toString()
    }


    private fun checkAdaptRecycleViewHeight(
        holder: BaseViewHolder,
        mContext: Context?,
        componentData: ListAppsData
    ) {
        // Both flags must be set explicitly: a null uiConfig or null flags fall through to the
        // wrap-content branch. A null filtered list changes nothing.
        if (componentData.uiConfig?.bigIcon == true && componentData.uiConfig?.showDldBtn == false) {
            val listApp = componentData.getFilteredApps()
            if (listApp != null) {
                val maxLengthTitle = getMaxLengthTitle(listApp)
                // The unattached TextView only lends its paint, so the text can be measured before
                // any item is laid out.
                val tvApp = TextView(mContext)
                val appNameTextPaint: TextPaint = tvApp.paint
                appNameTextPaint.setTextSize(
                    AppGlobals.getResources()
                        .getDimensionPixelSize(R.dimen.comp_horizontal_app_big_style_title_text_size)
                        .toFloat()
                )
                val lengthTitle = appNameTextPaint.measureText(maxLengthTitle)
                val maxTitleLayoutWidth =
                    AppGlobals.getResources()
                        .getDimensionPixelSize(R.dimen.comp_horizontal_app_big_style_title_max_width)
                // Both sides are in pixels. For example, a 300px title against a 250px limit sets
                // the height to 120dp plus 49.454544sp. If the title fits, whatever height was
                // already set is left untouched.
                if (lengthTitle > maxTitleLayoutWidth) {
                    holder.getView<View>(R.id.recycler_view).layoutParams.height =
                        dp2Px(120f) + 49.454544f.sp2Px()
                }
            }
        } else {
            // Resets any fixed height a previous big-icon binding may have left on this reused
            // holder.
            holder.getView<View>(R.id.recycler_view).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
