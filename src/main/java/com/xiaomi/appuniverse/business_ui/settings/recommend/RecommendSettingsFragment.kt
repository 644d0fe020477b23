/*
 * Shows the personalized recommendation checkbox and publishes any change when the user leaves the
 * page. onCreatePreferences caches the checkbox and the stored setting as a baseline. onPause
 * compares the checked state with that baseline, and on a difference updates the float flag, posts
 * RecommendSettingsData on the event bus and moves the baseline. SplashManager is refreshed on
 * every pause. onDestroy sends two view events describing the item.
 */
package com.xiaomi.appuniverse.business_ui.settings.recommend

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.ui.BasePreferenceFragment
import com.xiaomi.appuniverse.ui.splash.SplashManager
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class RecommendSettingsFragment : BasePreferenceFragment() {

    /**
     * Stays null if the preference is missing or is not a CheckBoxPreference. In that case onPause
     * posts nothing and onDestroy reports false.
     */
    private var personalRecommendCp: CheckBoxPreference? = null
    /**
     * Moved to the new state after each posted change, so later pauses without a toggle post
     * nothing more.
     */
    private var lastRecommendState: Boolean = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.recommend_settings)
        val personalRecommend: Preference? = findPreference("pref_key_personalized_recommend")
        personalRecommend?.onPreferenceChangeListener = this@RecommendSettingsFragment
        if (personalRecommend is CheckBoxPreference) {
            personalRecommendCp = personalRecommend
            lastRecommendState = SettingsUtils.shouldShowPersonalizedRecommend()
        }

    }

    companion object {
        const val TAG = "RecommendSettingsFrag"
    }

    override fun onDestroy() {
        super.onDestroy()
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "settings_recommend_item", AnalyticParams.commonParams().apply {
            addExt("pos", 1)
        })
        // Only this second event, at pos 0, carries the switch state; the first event marks pos 1.
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "settings_recommend_item", AnalyticParams.commonParams().apply {
            addExt("pos", 0)
            addExt("showState", true)
            addExt("switchState", personalRecommendCp?.isChecked ?: false)
        })
    }

    override fun onPause() {
        super.onPause()
        val checked: Boolean? = personalRecommendCp?.isChecked
        // For example, with a baseline of true and the box unchecked, checked is false, so the
        // float flag is set to true and false is posted.
        if (checked != null && checked != lastRecommendState) {
            lastRecommendState = checked
            SettingsUtils.setNeedShowOpenRecommendFloat(!checked)
            EventBusWrapper.post(MarketTabActivity.RecommendSettingsData(checked))
        }
        SplashManager.tryUpdateRecommendState()

    }

    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        // A null preference falls back to an empty key.
        val key: String = preference?.key ?: ""
        if (newValue is Boolean) {
            val p: Preference? = findPreference(key)
            if (p is CheckBoxPreference) {
                if (p.isChecked != newValue) {
                    p.isChecked = newValue
                }
            }
        }
        // The value is applied above through isChecked, and only when it differs. Returning false
        // keeps the framework from applying it a second time.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {
        TODO("Not yet implemented")
    }
}
