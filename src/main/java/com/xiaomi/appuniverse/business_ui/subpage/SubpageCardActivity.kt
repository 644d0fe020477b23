/*
 * Hosts one SubpageCardFragment built from the launching intent's extras. onCreate turns off force
 * dark on Q and later, asks ActivityUtil to finish an older instance of this activity, and then
 * runs super.onCreate. initData reuses a fragment already registered under TAG_FRAGMENT, or else
 * adds a new one. Either way targetFragment ends up set, and its pageTag becomes the activity
 * referer.
 */
package com.xiaomi.appuniverse.business_ui.subpage

import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout

import androidx.fragment.app.FragmentManager

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityUtil

@PageSettings(pageTag = "subpage", needCheckUpdate = false, overrideBackAnim = false,needShowSplash = false, swipeBackSupported = false)
class SubpageCardActivity: BaseActivity() {
    lateinit var flContent: FrameLayout
    lateinit var fragmentManager: FragmentManager
    var targetFragment: BaseFragment? = null
    var mRefInfo: RefInfo? = null


    /**
     * Returns null when the intent has no extras, and then the fragment gets no arguments.
     * Otherwise it adds the intent itself under "intent" and sets ignoreFragmentRecreate to true.
     */
    private fun getCommonArgs(): Bundle? {
        val intent = intent
        val bundle = intent.extras
        bundle?.putParcelable("intent", intent)
        bundle?.putBoolean("ignoreFragmentRecreate", true)
        return bundle
    }

    private fun initData() {
        fragmentManager = supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT)
        if (fragment == null) {
            val transaction = fragmentManager.beginTransaction()
            fragment = onCreateFragment()
            transaction.add(R.id.fl_content, fragment, TAG_FRAGMENT)
            // Commits even if the activity state has already been saved; in that case the
            // transaction may be lost.
            transaction.commitAllowingStateLoss()
        }
        // Throws ClassCastException if the fragment found under the tag is not a BaseFragment.
        targetFragment = fragment as BaseFragment
    }

    private fun onCreateFragment(): BaseFragment {
        val args = getCommonArgs()
        val fragment = SubpageCardFragment()
        fragment.arguments = args
        return fragment
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_app_sub_page_card
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.decorView.isForceDarkAllowed = false
        }
        // Runs before super.onCreate, ahead of the base activity setup.
        ActivityUtil.tryFinishOldActivity(
            SubpageCardActivity::class.java
        )
        super.onCreate(savedInstanceState)
        flContent = findViewById(R.id.fl_content)

        initData()
    }


    override fun onCreateActivityReferer(): String? {
        // Null until initData has run.
        return targetFragment?.pageTag
    }

    companion object {
        const val TAG = "SubpageCardActivity"
        const val TAG_FRAGMENT = "tag_fragment"

        /**
         * Card type codes 0, 1 and 2; SubpageCardBean defaults to TYPE_CARD_MORE.
         */
        const val TYPE_CARD_MORE = 0x00
        const val TYPE_SIMILAR_APP = 0x01
        const val TYPE_SAME_TAG = 0x02
    }

}
