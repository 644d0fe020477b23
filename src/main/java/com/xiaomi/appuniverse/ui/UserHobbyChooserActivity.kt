/*
 * Hosts NativeUserHobbyChooserFragment in a single frame and passes it the launching intent's
 * extras, plus the intent itself under the key "intent". onCreate closes any older instance
 * through ActivityUtil and sets a black navigation bar. It then adds the fragment, unless one
 * tagged TAG_FRAGMENT already exists.
 */
package com.xiaomi.appuniverse.ui

import android.os.Bundle
import android.widget.FrameLayout

import androidx.fragment.app.FragmentManager

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.UIUtils

class UserHobbyChooserActivity : BaseActivity() {
    private lateinit var flContent: FrameLayout
    private lateinit var fragmentManager: FragmentManager
    private var targetFragment: BaseFragment? = null
    /**
     * Null when the intent has no extras; the fragment then gets no arguments and the intent is
     * not passed on.
     */
    private val commonArgs: Bundle?
        get() {
            val intent = intent
            val extras = intent.extras
            extras?.putParcelable("intent", intent)
            return extras
        }

    private fun initData() {
        fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the earlier fragment under this tag, so a
        // new one is added only on first creation and no second copy is stacked.
        var fragment = fragmentManager!!.findFragmentByTag(TAG_FRAGMENT)
        if (fragment == null) {
            val transaction = fragmentManager!!.beginTransaction()
            fragment = onCreateFragment()
            transaction.add(R.id.fl_content, fragment, TAG_FRAGMENT)
            transaction.commit()
        }
        targetFragment = fragment as BaseFragment
    }

    private fun onCreateFragment(): BaseFragment {
        val bundle = commonArgs
        val fragment: BaseFragment = NativeUserHobbyChooserFragment()
        fragment.arguments = bundle
        return fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.tryFinishOldActivity(this.javaClass)
        UIUtils.setNavigationBarColor(this, AppGlobals.getResources().getColor(R.color.black))
        super.onCreate(savedInstanceState)
        flContent = findViewById(R.id.fl_content)
        initData()
    }

    /**
     * Null until initData has set targetFragment.
     */
    override fun onCreateActivityReferer(): String? {
        return targetFragment?.pageTag
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_user_hobby_chooser
    }

    companion object {
        private const val TAG_FRAGMENT = "tag_fragment"
    }

    override fun supportTranslucentNavigation(): Boolean {
        return false
    }
}
