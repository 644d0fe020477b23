/*
 * Hosts web content under a title bar and a status-bar spacer for a primary bottom tab.
 * onCreateView registers with the event bus, inflates the titled layout, finds the spacer and
 * title bar, sizes the spacer and only then runs the superclass setup. Main-thread
 * PreserveAbnormalTitle events later show or hide both views and switch the translucent status
 * mode to match. The event-bus registration lasts until onDetach.
 */
package com.xiaomi.appuniverse.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Space

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PreserveAbnormalTitle
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainBottomTabFragmentWithTitle() : SinglePageWebFragment() {

    override fun isInPrimaryTab(): Boolean =
        true

    override fun getLayoutResId(): Int =
        R.layout.common_web_fragment_with_title

    lateinit var spaceBar: Space
    lateinit var titleBar: RelativeLayout

    /**
     * The spacer height is the status bar height plus the notch padding on notch screens. For
     * example, an 80px status bar with 30px of padding gives 110px. Passing false collapses the
     * spacer to 0, but this class only ever passes true.
     */
    private fun setSpaceLayout(isNeedSetSpace: Boolean) {
        val layoutParams = spaceBar.layoutParams
        if (isNeedSetSpace) {
            layoutParams.height = MarketUtils.getStatusBarHeight()
            layoutParams.height += (if (Client.isNotchScreen()) AppGlobals.getResources().getDimensionPixelOffset(R.dimen.main_search_extra_padding_notch) else 0)
        } else {
            layoutParams.height = 0
        }

        // The params are assigned back so the view picks up the new height.
        spaceBar.setLayoutParams(layoutParams)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBusWrapper.register(this)
        val rootView = inflater.inflate(layoutResId, container, false)
        // preserveTitle reads both lateinit views, so they are assigned here before the spacer is
        // sized.
        spaceBar = rootView!!.findViewById<View>(R.id.status_bar_space) as Space
        titleBar = rootView.findViewById<View>(R.id.title_bar) as RelativeLayout
        setSpaceLayout(true)
        // The view returned by the superclass is discarded, and the fragment's own inflated root
        // is what gets shown.
        super.onCreateView(inflater, container, savedInstanceState)
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        EventBusWrapper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun preserveTitle(preserveAbnormalTitle: PreserveAbnormalTitle) {
        // When preserve is true, both bars are shown and the status bar is made opaque. Otherwise
        // both are set to GONE so they take no space, and the status bar turns translucent so the
        // content can reach the top.
        if (preserveAbnormalTitle.preserve) {
            spaceBar.visibility = View.VISIBLE
            titleBar.visibility = View.VISIBLE
            UIUtils.setTranscluentStatus(activity, false)
        } else {
            spaceBar.visibility = View.GONE
            titleBar.visibility = View.GONE
            UIUtils.setTranscluentStatus(activity, true)
        }
    }
}
