/*
 * Shows the privacy settings screen from an XML resource, sends clicks on five preference keys to
 * the shared onPreferenceKeyClick helper, and reports analytics. onResume stores a start time in
 * showTime and redraws the red dot on the privacy entry. onPause subtracts that start time to
 * report how long the page was visible, so each pause is measured from the resume just before it.
 */
package com.xiaomi.appuniverse.business_ui.settings.privacy

import android.os.Bundle
import android.os.SystemClock

import androidx.preference.Preference

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.settings.canShowPrivacyNotice
import com.xiaomi.appuniverse.business_ui.settings.onPreferenceKeyClick
import com.xiaomi.appuniverse.business_ui.settings.trackViewEvent
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.ui.BasePreferenceFragment

class PrivacySettingsFragment : BasePreferenceFragment() {
    /**
     * Read from the elapsedRealtime clock, so the reported duration does not change if the wall
     * clock is adjusted while the page is open.
     */
    private var showTime: Long = 0

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.privacy_settings)
        // Because of the safe call, a key that is missing from the XML is skipped without an
        // error.
        findPreference<Preference>("pref_key_recommend")?.onPreferenceClickListener = this@PrivacySettingsFragment
        findPreference<Preference>("pref_key_privacy")?.onPreferenceClickListener = this@PrivacySettingsFragment
        findPreference<Preference>("pref_key_privacy_reset")?.onPreferenceClickListener = this@PrivacySettingsFragment
        findPreference<Preference>("pref_key_privacy_share")?.onPreferenceClickListener = this@PrivacySettingsFragment
        findPreference<Preference>("pref_key_privacy_summary")?.onPreferenceClickListener = this@PrivacySettingsFragment
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "settings_recommend", AnalyticParams.commonParams())
    }

    companion object {
        const val TAG = "PrivacySettingsFrag"
    }

    override fun onPause() {
        super.onPause()
        // For example, a resume at 10000 ms and a pause at 13500 ms report 3500 ms.
        val elapsedRealtime: Long = SystemClock.elapsedRealtime() - showTime
        trackViewEvent(elapsedRealtime, "privacy_manage", requireActivity())
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return onPreferenceKeyClick(preference.key, requireActivity())
    }

    override fun onResume() {
        super.onResume()
        showTime = SystemClock.elapsedRealtime()
        // The double-bang throws if the XML has no pref_key_privacy entry. This runs on every
        // resume, so the dot clears as soon as canShowPrivacyNotice turns false. A resource of 0
        // means no widget layout.
        findPreference<Preference>("pref_key_privacy")!!
            .setWidgetLayoutResource(if (canShowPrivacyNotice()) R.layout.red_dot else 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returning false tells the preference framework not to store the new value.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        return false
    }
}
