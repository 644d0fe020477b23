/*
 * Hosts GetInstalledAppPermissionFragment as a settings-styled page with the permission-setting
 * title. It applies the settings dark and action-bar themes, sets the shared preference layout and
 * adds the fragment into R.id.container on first creation.
 */
package com.xiaomi.appuniverse.business_ui.settings.permission

import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

@PageSettings(titleRes = R.string.pref_title_permission_setting, needSearchView = false, needDownloadView = false)
class GetInstalledAppPermissionFragmentActivity : BaseActivity() {

    override fun isSettingsPage(): Boolean = true

    override fun getDarkTheme(): Int {
        return R.style.Phone_Theme_Settings_Dark
    }

    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.common_preference_activity)

        // Add settings fragment
        val fragmentManager: FragmentManager = supportFragmentManager
        // A restored activity already gets the fragment back under this tag, so adding it again
        // would put two copies in the container.
        if (fragmentManager.findFragmentByTag(GetInstalledAppPermissionFragment.TAG) == null) {
            val fragment = GetInstalledAppPermissionFragment()
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.add(R.id.container, fragment, GetInstalledAppPermissionFragment.TAG)
            transaction.commit()
        }
    }
}
