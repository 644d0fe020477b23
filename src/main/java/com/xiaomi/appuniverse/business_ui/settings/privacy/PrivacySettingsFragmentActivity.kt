/*
 * Hosts PrivacySettingsFragment inside the common preference layout, with the settings action bar
 * theme and a separate dark theme.
 */
package com.xiaomi.appuniverse.business_ui.settings.privacy

import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

/**
 * 隐私管理
 */
@PageSettings(
    titleRes = R.string.page_title_privacy,
    needSearchView = false,
    needDownloadView = false
)
class PrivacySettingsFragmentActivity : BaseActivity() {

    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_preference_activity)
        // After a configuration change, the fragment manager restores the fragment under this tag,
        // so a new one is added only on first creation and never stacked twice in R.id.container.
        if (supportFragmentManager.findFragmentByTag(PrivacySettingsFragment.TAG) == null) {
            val fragment = PrivacySettingsFragment()
            supportFragmentManager.beginTransaction().add(R.id.container, fragment, PrivacySettingsFragment.TAG).commit()
        }
    }

    override fun getDarkTheme(): Int {
        return R.style.Phone_Theme_Settings_Dark
    }

    override fun isSettingsPage() = true

}
