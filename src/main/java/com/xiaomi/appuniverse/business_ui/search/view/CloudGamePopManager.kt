/*
 * Shows a small tip popup above an anchor view on the search suggestion or search result screen,
 * at most once per screen type, and hides it after three seconds. showCloudGamePop checks the
 * text, the anchor and a per-screen preference flag, then builds the window. It posts to the
 * anchor so the anchor is laid out before the popup is positioned. The single shared window and
 * the auto-dismiss runnable live in the singleton, and hideCloudGamePop cancels both. The flag is
 * written just before the popup appears, so later calls for that screen type return early.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchSugFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow

class CloudGamePopManager private constructor() {
    companion object {
        private const val PREF_SEARCH_SUG_CLOUD_GAME_POP_SHOWN = "search_sug_cloud_game_pop_shown"
        private const val PREF_SEARCH_RESULT_CLOUD_GAME_POP_SHOWN =
            "search_result_cloud_game_pop_shown"
        private const  val CLOUD_GAME_POP_STAY_TIME = 3000L
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudGamePopManager()
        }

        @JvmStatic
        fun getInstance(): CloudGamePopManager = instance.value
    }

    /**
     * Holds the window last built by showCloudGamePop; a newer call replaces it, and the timed
     * runnable dismisses whichever window is held when it runs.
     */
    private var commonPopWindow: CommonPopWindow? = null

    private val cloudGameRunnable = object : Runnable {
        override fun run() {
            commonPopWindow?.dissmiss()
        }

    }

    private fun createCloudGamePopWindow(
        context: Context,
        anchorView: View,
        cloudGameText: String?,
        isTriangleCenter: Boolean
    ): CommonPopWindow {
        val view = LayoutInflater.from(context).inflate(R.layout.pop_cloud_game_tips, null)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val ivTriangle = view.findViewById<ImageView>(R.id.iv_triangle)
        val llContent = view.findViewById<RelativeLayout>(R.id.ll_content)
        tvMessage.text = cloudGameText

        val cloudGamePopWindow = CommonPopWindow.PopupWindowBuilder(context)
            .setView(view)
            .setFocusable(false)
            .setOutsideTouchable(true)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .create()
        val popupWindow = cloudGamePopWindow.popupWindow
        // Measuring with zero specs (UNSPECIFIED) gives the content a measured size before it is
        // shown, which the vertical offset in showCloudGamePop and the triangle margin rely on.
        popupWindow.contentView.measure(
            0, 0
        )

        if (!isTriangleCenter) {
            // Posted so anchorView.width is known. The triangle moves to the right edge with its
            // centre half the anchor's width from that edge, so a 100 px anchor and a 20 px
            // triangle give marginEnd 40.
            anchorView.post {
                (ivTriangle.layoutParams as? RelativeLayout.LayoutParams)?.let {
                    it.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                    it.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    it.marginEnd = anchorView.width / 2 - ivTriangle.measuredWidth / 2
                }
            }
            (llContent.layoutParams as? RelativeLayout.LayoutParams)?.let {
                it.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            }
        }
        return cloudGamePopWindow
    }

    private fun hasShownCloudGamePop(fragment: INativeFragmentContext<BaseFragment>): Boolean {
        return when (fragment) {
            is NativeSearchResultFragment -> {
                PrefUtils.getBoolean(PREF_SEARCH_RESULT_CLOUD_GAME_POP_SHOWN, false)
            }
            is NativeSearchSugFragment -> {
                PrefUtils.getBoolean(PREF_SEARCH_SUG_CLOUD_GAME_POP_SHOWN, false)
            }
            else -> {
                // Any other fragment type counts as already shown, so no popup ever appears for
                // it.
                true
            }
        }
    }

    private fun setShownCloudGamePop(fragment: INativeFragmentContext<BaseFragment>) {
        when (fragment) {
            is NativeSearchResultFragment -> {
                PrefUtils.setBoolean(PREF_SEARCH_RESULT_CLOUD_GAME_POP_SHOWN, true)
            }
            is NativeSearchSugFragment -> {
                PrefUtils.setBoolean(PREF_SEARCH_SUG_CLOUD_GAME_POP_SHOWN, true)
            }
            else -> {
            }
        }
    }

    fun hideCloudGamePop() {
        commonPopWindow?.dissmiss()
        commonPopWindow = null
        MarketApp.getMainHandler().removeCallbacks(cloudGameRunnable)
    }

    fun showCloudGamePop(
        context: Context,
        fragment: INativeFragmentContext<BaseFragment>,
        anchorView: View?,
        cloudGameText: String?,
        isTriangleCenter: Boolean = true
    ) {
        if (cloudGameText.isNullOrEmpty() || anchorView == null) return
        if (hasShownCloudGamePop(fragment)) return

        commonPopWindow = createCloudGamePopWindow(
            context, anchorView, cloudGameText, isTriangleCenter
        )

        // 显示悬浮窗
        anchorView.post {
            val view = commonPopWindow?.popupWindow?.contentView ?: return@post
            // Checked again because another call may have shown and flagged the popup between
            // posting and running this block.
            if (hasShownCloudGamePop(fragment)) {
                return@post
            }

            setShownCloudGamePop(fragment)

            // The negative y offset lifts the popup by the anchor's height, its own measured
            // height and a small dp gap, so it sits just above the anchor instead of below it.
            commonPopWindow?.showAsDropDown(
                anchorView,
                0,
                -ResourceUtils.dp2px(3.6363637f) - anchorView.measuredHeight - view.measuredHeight,
                Gravity.CENTER
            )

            MarketApp.getMainHandler()
                .postDelayed(cloudGameRunnable, CLOUD_GAME_POP_STAY_TIME)
        }
    }
}
