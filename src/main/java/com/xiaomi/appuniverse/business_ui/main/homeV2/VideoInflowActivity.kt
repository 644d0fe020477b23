/*
 * Hosts a single video fragment chosen from the launching intent. onCreate tries to finish an
 * older instance of this activity and sets a dark status bar and a black navigation bar. initData
 * then adds the fragment under a fixed tag, unless the fragment manager already holds one. The
 * chosen fragment's page tag becomes the activity referer.
 */
package com.xiaomi.appuniverse.business_ui.main.homeV2

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.UIUtils

/**
 * 类描述：视频调起的页面
 */
class VideoInflowActivity : BaseActivity() {
    companion object {
        const val TYPE_NEWS_RANK = 0
        const val TYPE_VIDEO_SET = 1
        const val TYPE_VIDEO_HOT = 2
        const val TYPE_SHORT_PLAY = 3
        private const val TAG_FRAGMENT = "tag_fragment"
    }

    private lateinit var fragmentManager: FragmentManager
    private lateinit var flContent: FrameLayout
    private var targetFragment: BaseFragment? = null

    override fun getContentViewId(): Int {
        return R.layout.activity_home_video_inflow
    }

    override fun supportTranslucentNavigation(): Boolean {
        return false
    }

    /**
     * Returns the extras bundle with the intent itself added under "intent". With no extras the
     * result is null, and the fragment gets no arguments.
     */
    private fun getCommonArgs(): Bundle? {
        val intent = intent
        return intent.extras?.apply {
            putParcelable("intent", intent)
        }
    }

    private fun onCreateFragment(): BaseFragment {
        val commonArgs = getCommonArgs()
        // A videoInflowType extra equal to TYPE_SHORT_PLAY (3) selects the short-play fragment.
        // Any other value, or no extras, falls back to the video inflow fragment.
        return if (commonArgs?.getSerializable("videoInflowType") == TYPE_SHORT_PLAY) {
            NativeShortPlayInflowFragment().apply {
                arguments = commonArgs
            }
        } else {
            NativeVideoInflowFragment().apply {
                arguments = commonArgs
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Posted to the main handler, so the status bar change runs after the current onCreate
        // pass finishes.
        AppGlobals.getMainHandler().post {
            UIUtils.setStatusBarDarkMode(this, true)
        }
        ActivityUtil.tryFinishOldActivity(VideoInflowActivity::class.java)
        UIUtils.setNavigationBarColor(this, AppGlobals.getResources().getColor(R.color.black))
        super.onCreate(savedInstanceState)

        flContent = findViewById(R.id.fl_content)

        initData()
    }

    override fun onCreateActivityReferer(): String? {
        // Null until initData has set targetFragment.
        return targetFragment?.getPageTag()
    }

    private fun initData() {
        fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT)
        // Reusing the tagged fragment avoids adding a second copy when the activity is recreated
        // with its saved fragments.
        if (fragment == null) {
            val transaction = fragmentManager.beginTransaction()
            fragment = onCreateFragment()
            transaction.add(R.id.fl_content, fragment, TAG_FRAGMENT)
            transaction.commit()
        }
        targetFragment = fragment as BaseFragment
    }
}
