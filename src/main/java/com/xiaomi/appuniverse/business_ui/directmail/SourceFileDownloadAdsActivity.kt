/*
 * Hosts SourceFileAdsFragment in a translucent window and plays a popup animation on the content
 * frame. onCreate commits the fragment. When the animation ends, this activity tells the fragment
 * to attach its data observer, so the list fills in only after the popup has run.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailAnimationUtil
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.DarkUtils

@PageSettings(
    pageTag = "sourceFileAds",
    needShowSplash = false,
    needCheckUpdate = false,
    needFinishAsTaskRoot = true,
)
class SourceFileDownloadAdsActivity : BaseActivity(), DetailAnimationUtil.AnimationCallback {

    companion object {
        const val TAG_FRAGMENT = "tag_fragment"
    }

    private var currentFragment: SourceFileAdsFragment? = null

    override fun getContentViewId(): Int = R.layout.activity_source_file_download_ads

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate so the light or dark translucent style is in
        // place when the window is set up.
        DarkUtils.adaptDarkTheme(
            this,
            R.style.Phone_Theme_NoTitle_Translucent,
            R.style.Phone_Theme_NoTitle_Dark_Translucent
        )
        super.onCreate(savedInstanceState)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        initView()
        commitFragment(SourceFileAdsFragment())
    }

    fun initView() {
        // Posting waits until the frame has been laid out, so the animation runs on measured
        // bounds.
        findViewById<FrameLayout>(R.id.flContent).post {
            DetailAnimationUtil.startPopupAnimation(findViewById<FrameLayout>(R.id.flContent), 200, this)
        }
    }

    fun getFragment(): SourceFileAdsFragment? {
        return currentFragment
    }

    override fun finish() {
        super.finish()
        // Zero transition resources turn off the exit animation.
        overridePendingTransition(0, 0)
    }

    override fun onAnimationEnd() {
        // This may run before the fragment has a view, in which case addAdsObserver defers itself
        // to initViewModel.
        currentFragment?.addAdsObserver()
    }

    private fun commitFragment(fragment: SourceFileAdsFragment) {
        supportFragmentManager.beginTransaction().run {
            replace(R.id.flContent, fragment, TAG_FRAGMENT)
            // commit is asynchronous, so currentFragment is set while the fragment may not be
            // attached yet.
            commit()
        }
        currentFragment = fragment
    }
}
