/*
 * Builds the permission settings screen from an XML preference resource and sends clicks on three
 * keys to the shared onPreferenceKeyClick handler, along with the hosting activity. It also
 * records a view event each time the preferences are created.
 */
package com.xiaomi.appuniverse.business_ui.settings.permission

import android.os.Bundle
import androidx.preference.Preference
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.settings.onPreferenceKeyClick
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.ui.BasePreferenceFragment

class PermissionSettingsFragment : BasePreferenceFragment() {

    /**
     * TAG is also the fragment-manager tag the hosting activity uses to find an existing instance.
     */
    companion object {
        /**
         * LogTag
         */
        const val TAG = "PermissionSettingsFragment"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.permission_settings)

        // Each lookup is null-safe, so a key missing from the XML is skipped rather than crashing.
        findPreference<Preference>("pref_key_get_installed_app")?.apply {
            onPreferenceClickListener = this@PermissionSettingsFragment
        }
        findPreference<Preference>("pref_key_write_calendar")?.apply {
            onPreferenceClickListener = this@PermissionSettingsFragment
        }
        findPreference<Preference>("pref_key_write_storage")?.apply {
            onPreferenceClickListener = this@PermissionSettingsFragment
        }

        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "settings_permission",
            AnalyticParams.commonParams()
        )
    }

    /**
     * Whatever onPreferenceKeyClick returns is reported as whether the click was handled.
     * requireActivity throws if the fragment is detached.
     */
    override fun onPreferenceClick(preference: Preference): Boolean = onPreferenceKeyClick(
        preference.key,
        requireActivity()
    )

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returning false tells the framework not to store the new value.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        return false
    }

}
