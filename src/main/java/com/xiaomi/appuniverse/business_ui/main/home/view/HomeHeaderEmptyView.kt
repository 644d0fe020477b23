/*
 * Empty spacer at the top of the home header whose top margin reserves room above the content. The
 * margin equals the search bar height when the video should not play, or the focus video's top
 * view height when it should.
 */
package com.xiaomi.appuniverse.business_ui.main.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager
import com.xiaomi.appuniverse.common.component.focus_video.FocusVideoAdManager
import com.xiaomi.appuniverse.widget.MainSearchContainer

class HomeHeaderEmptyView : View {
    companion object {
        /**
         * Reads the corner dimension resource, already converted to pixels.
         */
        fun getTopCornerHeight(): Float {
            return AppGlobals.getResources().getDimension(R.dimen.native_home_header_menu_corner)
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)


    /**
     * The cast assumes the parent supplies margin layout params; requestLayout applies the new
     * margin.
     */
    fun adjustMarginTop() {
        (layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (!HomePageStateManager.shouldPlayVideo()) MainSearchContainer.getSearchBarHeight()
            else FocusVideoAdManager.getTopViewHeight(context).toInt()
        requestLayout()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Deferred with post so the margin is set on a later main-thread pass rather than during
        // inflation.
        post(object : Runnable {
            override fun run() {
                adjustMarginTop()
            }
        })
    }
}
