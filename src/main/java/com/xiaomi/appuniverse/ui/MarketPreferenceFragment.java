/*
 * Preference screen that handles two keys before the BaseMarketPreference defaults. The feedback
 * key opens the feedback activity and consumes the click. The notification subscription key may
 * record its status, then falls through to super.
 */
package com.xiaomi.appuniverse.ui;

import androidx.preference.Preference;

import com.xiaomi.appuniverse.business_ui.settings.PreferenceHelperKt;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class MarketPreferenceFragment extends BaseMarketPreference {
    public static final String TAG = "MarketPreferenceFragment";

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (TextUtils.equals(key, "pref_key_feedback")) {
            PreferenceHelperKt.gotoFeedbackActivity(getActivity());
            return true;
        }
        if (TextUtils.equals(key, "pref_key_update_sub_script_settings")) {
            if (NotificationUtils.isNotificationEnabled(null)) {
                // Only ever writes true; when notifications are disabled, the stored flag is left
                // as it was.
                PrefUtils.setBoolean("setting_notification_status", true);
            }
        }
        return super.onPreferenceClick(preference);
    }
}
