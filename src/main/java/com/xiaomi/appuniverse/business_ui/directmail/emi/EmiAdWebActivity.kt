/*
 * Hosts its content in a full-screen FrameLayout with a generated id, created in onCreate after
 * the theme is picked and any older instance is asked to finish. Fragments go into
 * android.R.id.content, and showDetailFragment has an empty body. Whether the promote-download
 * dialog may show is left to the current fragment.
 */
package com.xiaomi.appuniverse.business_ui.directmail.emi

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.BaseDetailActivity
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.DarkUtils

@PageSettings(pageTag = "emiWeb", needShowSplash = false, needCheckUpdate = false)
class EmiAdWebActivity : BaseDetailActivity() {

    companion object {
        private const val TAG: String = "EmiAdWebActivity"
    }

    private var rootView: View? = null
    override fun getEntranceType(): String {
        return "emiWeb"
    }

    override fun getFragmentContentId(): Int {
        return android.R.id.content
    }

    override fun showDetailFragment(detailType: DetailType, appDetail: AppDetailV3) {
    }

    private fun getLayoutRootView(): FrameLayout {
        val rootView = FrameLayout(this)
        rootView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        rootView.id = View.generateViewId()
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both theme variants are passed so the light or dark one is applied before super.onCreate
        // and setContentView build any views.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark)
        ActivityUtil.tryFinishOldActivity(EmiAdWebActivity::class.java)
        super.onCreate(savedInstanceState)
        rootView = getLayoutRootView()
        setContentView(rootView)
    }

    override fun supportShowPromoteDownloadDialog(): Boolean {
        val fragment: BaseFragment? = this.fragment
        // Returns false when no fragment is set or it is some other type, so only an
        // EmiAdWebFragment can allow the dialog.
        return ((fragment != null && fragment is EmiAdWebFragment)
                && (fragment as EmiAdWebFragment).supportShowPromoteDownloadDialog())
    }
}
