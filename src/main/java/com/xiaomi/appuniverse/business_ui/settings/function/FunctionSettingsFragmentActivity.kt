/*
 * Hosts FunctionSettingsFragment in a settings-styled activity; @PageSettings declares the title
 * and turns off the search and download views. onCreate inflates the shared preference layout and
 * adds the fragment into R.id.container under its TAG.
 */
package com.xiaomi.appuniverse.business_ui.settings.function

import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

@PageSettings(
    titleRes = R.string.pref_title_function_setting,
    needSearchView = false,
    needDownloadView = false,
)
class FunctionSettingsFragmentActivity : BaseActivity() {
    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
    }

    override fun isSettingsPage(): Boolean {
        return true
    }

    override fun getDarkTheme(): Int {
        return R.style.Phone_Theme_Settings_Dark
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_preference_activity)

        val fragmentManager = supportFragmentManager
        var fragment =
            fragmentManager.findFragmentByTag(FunctionSettingsFragment.TAG)
        // After the activity is recreated, the fragment manager restores the earlier fragment
        // under the same tag. Adding a fragment only when the lookup returns null avoids stacking
        // a second copy.
        if (fragment == null) {
            fragment = FunctionSettingsFragment()
            fragmentManager.beginTransaction()
                .add(R.id.container, fragment, FunctionSettingsFragment.TAG)
                .commit()
        }
    }
}
