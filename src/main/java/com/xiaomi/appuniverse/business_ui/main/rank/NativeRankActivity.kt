/*
 * Hosts the ranking screen: after passing normal and dark theme styles to DarkUtils it adds one
 * NativeRankFragment under a fixed tag into the content container. The fragment's arguments are
 * the launching intent's extras, extended with the intent itself, an ignoreFragmentRecreate flag
 * and the ranking tab configuration, whose default tab is the extra_tab_tag extra.
 */
package com.xiaomi.appuniverse.business_ui.main.rank

import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.TabInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.PagerTabsInfo
import com.xiaomi.appuniverse.util.ActivityLeakFixer
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.DarkUtils

/**
 * 原生排行榜
 */
class NativeRankActivity : BaseActivity() {

    companion object {
        const val TAG = "NativeRankActivity"

        const val TAG_FRAGMENT = "tag_fragment"
    }

    private lateinit var fragmentManager: FragmentManager


    /**
     * Returns null when the intent carries no extras, so the fragment then gets no arguments at
     * all.
     */
    private fun getCommonArgs(): Bundle? {
        intent?.extras?.let { bundle ->
            bundle.putParcelable("intent", intent)
            bundle.putBoolean("ignoreFragmentRecreate", true)

            val tabTag = intent.getStringExtra("extra_tab_tag")
            val tabInfo: TabInfo? =
                PageConfig.get().getTabInfoByTag("native_market_rank") ?: WebResourceManager.parseRankTabInfo()
            val pagerTabsInfo: PagerTabsInfo? = tabInfo?.run { PagerTabsInfo.fromTabInfo(this) }
            pagerTabsInfo?.defaultSelectedTag = tabTag
            pagerTabsInfo?.let { bundle.putParcelable("tabConfig", it) }
            return bundle
        }
        return null
    }

    private fun initData() {
        fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the tagged fragment itself, so adding
        // only when absent avoids a second copy.
        if (fragmentManager.findFragmentByTag(TAG_FRAGMENT) == null) {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.fl_content, onCreateFragment(), TAG_FRAGMENT)
            transaction.commit()
        }
    }

    private fun onCreateFragment(): BaseFragment {
        val fragment = NativeRankFragment()
        fragment.arguments = getCommonArgs()
        return fragment
    }

    override fun getContentViewId() = R.layout.activity_native_rank

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called ahead of super.onCreate so the chosen theme is in place before the base activity
        // sets itself up.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark)
        ActivityUtil.tryFinishOldActivity(NativeRankActivity::class.java)
        super.onCreate(savedInstanceState)
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityLeakFixer.unbindDrawables(this)
    }
}
