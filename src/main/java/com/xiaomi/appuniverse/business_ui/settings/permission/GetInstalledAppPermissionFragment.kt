/*
 * Shows the preference screen for reading the installed-app list and reports analytics about it.
 * The setting's state when the screen was built is kept in enterWithPermission. onResume stamps
 * showTime; onPause measures the visible time and sends a view event named after the current
 * on/off state. When the setting has gone from off to on, onPause also asks LocalAppManager to
 * load its data again. A changed preference value is only reported as a click event.
 */
package com.xiaomi.appuniverse.business_ui.settings.permission

import android.os.Bundle
import android.os.SystemClock

import androidx.preference.Preference

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BasePreferenceFragment
import com.xiaomi.appuniverse.util.SettingsUtils

import java.util.HashMap

class GetInstalledAppPermissionFragment : BasePreferenceFragment() {
    private var showTime: Long = 0
    /**
     * Read from SettingsUtils once, in onCreatePreferences, so it holds the state from when the
     * screen was built, not from each resume.
     */
    private var enterWithPermission = true

    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        if (newValue is Boolean) {
            trackClickEvent(if (newValue) APP_LIST_READ_ON else APP_LIST_READ_OFF)
        }
        // No setting is written here; the switch value only picks the click event name.
        return false
    }

    private fun trackViewEvent(pageTitle: String, duration: Long) {
        val params = HashMap<String, Any>().apply {
            put("ref", REF)
            put("sub_ref", REF)
            put("page_title", REF)
            put("item_type", "page")
            put("item_name", pageTitle)
            put("duration", duration)
        }
        OneTrackAnalyticUtils.trackEvent("view", params)
    }

    private fun trackClickEvent(button: String) {
        val params = HashMap<String, Any>().apply {
            put("ref", REF)
            put("sub_ref", REF)
            put("item_name", button)
            put("item_type", "button")
        }
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        enterWithPermission = SettingsUtils.getCanGetInstalledApp()
        addPreferencesFromResource(R.xml.permission_getinstalledapp_settings)
    }

    override fun onPause() {
        super.onPause()
        val canGetInstalledApp = SettingsUtils.getCanGetInstalledApp()
        // Example: resumed at 10,000 ms elapsed and paused at 13,500 ms gives a duration of 3,500
        // ms, reported as appList_read_on if the setting is now on.
        trackViewEvent(if (canGetInstalledApp) APP_LIST_READ_ON else APP_LIST_READ_OFF, SystemClock.elapsedRealtime() - showTime)
        // enterWithPermission is not updated here, so each later pause of the same instance after
        // the grant calls initDataAgain again.
        if (!enterWithPermission && canGetInstalledApp) {
            LocalAppManager.getManager().initDataAgain()
        }
    }

    override fun onResume() {
        super.onResume()
        showTime = SystemClock.elapsedRealtime()
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val REF = "permission_manage_read_appList"
        const val APP_LIST_READ_ON = "appList_read_on"
        const val APP_LIST_READ_OFF = "appList_read_off"
        const val TAG = "GetInstalledAppPermissionFragment"
    }
}
