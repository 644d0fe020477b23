/*
 * Hosts the permission settings fragment in a settings-styled activity. The PageSettings
 * annotation turns off the download and search views and sets the title. onCreate inflates the
 * container layout and adds the fragment only when none exists yet.
 */
package com.xiaomi.appuniverse.business_ui.settings.permission

import android.os.Bundle
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

@PageSettings(
    needDownloadView = false,
    needSearchView = false,
    titleRes = R.string.pref_title_permission_setting
)
class PermissionSettingsFragmentActivity : BaseActivity() {

    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_preference_activity)
        val fm = supportFragmentManager
        // After recreation the fragment manager restores the fragment under TAG, so checking first
        // avoids stacking a second copy.
        var fragment = fm.findFragmentByTag(PermissionSettingsFragment.TAG)
        if (fragment == null) {
            fragment = PermissionSettingsFragment()
            fm.beginTransaction()
                .add(
                    com.xiaomi.appuniverse.R.id.preference_fragment_container,
                    fragment,
                    PermissionSettingsFragment.TAG
                ).commit()
        }
    }

    /**
     * Theme resource supplied for dark mode.
     */
    override fun getDarkTheme(): Int = R.style.Phone_Theme_Settings_Dark

    override fun isSettingsPage(): Boolean = true

}
