/*
 * Shows the function settings screen from R.xml.function_settings and makes this fragment the
 * click and change listener for two rows: welfare and cloud-game icon. Clicks and changes are
 * forwarded by key to the shared onPreferenceKeyClick and onPreferenceKeyChange handlers. The
 * welfare checkbox state is recorded when the preferences are created and compared again in
 * onPause. Only a net change is written through SettingsUtils and announced with a
 * WelfareSettingsData event.
 */
package com.xiaomi.appuniverse.business_ui.settings.function

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.settings.PREF_KEY_CLOUD_GAME_ICON
import com.xiaomi.appuniverse.business_ui.settings.PREF_KEY_NEED_WELFARE
import com.xiaomi.appuniverse.business_ui.settings.onPreferenceKeyChange
import com.xiaomi.appuniverse.business_ui.settings.onPreferenceKeyClick
import com.xiaomi.appuniverse.ui.BasePreferenceFragment
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper

class FunctionSettingsFragment : BasePreferenceFragment() {

    /**
     * Set only when the welfare preference exists and is a CheckBoxPreference; while it stays
     * null, onPause does nothing.
     */
    private var welfareCp: CheckBoxPreference? = null
    /**
     * The welfare checked state as last committed; onPause compares the current box against it to
     * detect a net change.
     */
    private var lastWelfareState = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.function_settings)

        //开启福利
        this@FunctionSettingsFragment.findPreference<Preference>(PREF_KEY_NEED_WELFARE)
            ?.let { preference ->
                preference.onPreferenceClickListener = this
                preference.onPreferenceChangeListener = this

                //恢复并记录状态
                if (preference is CheckBoxPreference) {
                    welfareCp = preference
                    lastWelfareState = welfareCp?.isChecked ?: true
                }
            }

        //自动为云游戏添加图标
        this@FunctionSettingsFragment.findPreference<CheckBoxPreference>(PREF_KEY_CLOUD_GAME_ICON)
            ?.let { preference ->

                preference.onPreferenceClickListener = this
                preference.onPreferenceChangeListener = this

                //恢复状态
                preference.isChecked =
                    if (!SettingsUtils.isAutoAddCloudGameIconItemClicked()) {
                        // Used while the cloud-game icon item has never been clicked; after a
                        // click, the else branch reads needAutoAddCloudGameIcon instead.
                        SettingsUtils.needAutoAddCloudGameIconForCloud()
                    } else {
                        SettingsUtils.needAutoAddCloudGameIcon()
                    }
            }
    }

    override fun onPause() {
        super.onPause()

        //开启福利状态发生变化
        welfareCp?.let { welfareCp ->
            val newWelfareCpState = welfareCp.isChecked
            // Toggling the box on and then off before pausing leaves the two states equal, so
            // nothing is written or posted. The stored flag is inverted: a checked box (true)
            // calls setNeedBlockWelfare(false).
            if (newWelfareCpState != lastWelfareState) {

                //记录状态
                lastWelfareState = newWelfareCpState

                //设置状态
                SettingsUtils.setNeedBlockWelfare(!newWelfareCpState)

                //发布消息
                EventBusWrapper.post(WelfareSettingsData())
            }
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Returns the shared handler's Boolean as is. Under androidx rules, false rejects the new
        // value and leaves the preference unchanged.
        return onPreferenceKeyChange(preference.key, newValue, this)
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // requireActivity() passes the host activity and throws IllegalStateException if the
        // fragment is not attached.
        return onPreferenceKeyClick(preference.key, requireActivity())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //region 类型

    class WelfareSettingsData

    //endregion

    companion object {
        /**
         * FunctionSettingsFragmentActivity both adds and finds this fragment under this tag, so
         * the two stay consistent even if the value changes.
         */
        const val TAG = "FunctionSettingsFragment"
    }
}
