/*
 * Hosts RecommendSettingsFragment in the common preference layout. It is added under its TAG only
 * when absent, so a recreated activity keeps the fragment that was restored. The action bar uses
 * the default settings theme unless elder mode is on.
 */
package com.xiaomi.appuniverse.business_ui.settings.recommend

import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.ElderChecker

/**
 * 个性化推荐
 */
@PageSettings(
    titleRes = R.string.page_title_privacy,
    needSearchView = false,
    needDownloadView = false
)
class RecommendSettingsFragmentActivity : BaseActivity() {

    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
        // Applied after the default theme, so the elder mode theme takes precedence.
        if (ElderChecker.isElderMode()) {
            setTheme(R.style.Phone_Theme_OldModeSettings)
        }
    }

    override fun isSettingsPage() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_preference_activity)
        if (supportFragmentManager.findFragmentByTag(RecommendSettingsFragment.TAG) == null) {
            val fragment = RecommendSettingsFragment()
            supportFragmentManager.beginTransaction().add(R.id.container, fragment, RecommendSettingsFragment.TAG).commit()
        }
    }

}
