/*
 * Hosts the fragment above as a settings-styled page. On creation it sets the shared preference
 * layout and sends an analytics event with the package that ActivityManagerCompat reports as the
 * launcher. It then adds the fragment into R.id.container unless one with its tag already exists.
 */
package com.xiaomi.appuniverse.business_ui.settings.imei

import android.os.Bundle

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat
import com.xiaomi.appuniverse.ui.BaseActivity

@PageSettings(titleRes = R.string.page_title_privacy, needSearchView = false, needDownloadView = false)
class ImeiSettingsFragmentActivity : BaseActivity() {

    override fun isSettingsPage(): Boolean = true

    override fun getDarkTheme(): Int {
        return R.style.Phone_Theme_Settings_Dark
    }

    override fun applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity)
    }

    /**
     * Back only finishes this activity; the default back handling is not run.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.common_preference_activity)

        val pkgName = ActivityManagerCompat.getLaunchedPackageName(this)
        // This sits outside the tag check, so the event is sent on every onCreate, including a
        // recreation.
        OneTrackRequestUtil.trackOpenImeiSettingsActivity(pkgName)

        // Add settings fragment
        val fragmentManager: FragmentManager = supportFragmentManager
        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, so the check keeps a second copy out of the container.
        if (fragmentManager.findFragmentByTag(ImeiSettingsFragment.TAG) == null) {
            val fragment = ImeiSettingsFragment()
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.add(R.id.container, fragment, ImeiSettingsFragment.TAG)
            transaction.commit()
        }
    }
}
