/*
 * Shows the notification settings screen and keeps its checkboxes, the stored push-message flag
 * and the push manager in step with whether system notifications are enabled. onCreatePreferences
 * loads the XML, syncs the starting state in initNotificationData, then registers this fragment as
 * listener. onPreferenceChange logs each toggle and routes it to a per-key handler, which sets
 * isChecked itself because the method returns false. When system notifications are off, the
 * handlers call guideSettingJump and record the requested state in companion flags, so onResume
 * can tick the boxes once the user comes back with notifications enabled.
 */
package com.xiaomi.appuniverse.ui

import android.os.Build
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.push.settings.MarketPushManager
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.util.NotificationUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.guideSettingJump
import com.xiaomi.appuniverse.util.TextUtils

class NotificationSettingsFragment : BasePreferenceFragment() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Order matters: the preference tree must be inflated before initNotificationData and
        // addListener look up keys, or every findPreference returns null and the safe calls do
        // nothing.
        setPreferencesFromResource(R.xml.notification_settings, rootKey)
        initNotificationData()
        addListener()
    }

    private fun addListener() {
        val appUpdatePref: Preference? = findPreference("pref_key_update_notification")
        appUpdatePref?.onPreferenceChangeListener = this

        val newUserHelpPref: Preference? = findPreference(PREF_KEY_RECEIVE_ACTIVE_NOTIFICATION)
        newUserHelpPref?.onPreferenceChangeListener = this

        val commentLike: Preference? = findPreference(PREF_KEY_COMMENT_LIKE)
        commentLike?.onPreferenceChangeListener = this

        val commentReply: Preference? = findPreference(PREF_KEY_COMMENT_REPLY)
        commentReply?.onPreferenceChangeListener = this

        val receivePushNotification: Preference? = findPreference(PREF_KEY_RECEIVE_PUSH_NOTIFICATION)
        receivePushNotification?.onPreferenceClickListener = this
    }

    private fun gotoNotificationSetting() {

        // Push is restarted first when the stored flag is off, so the app receives pushes before
        // the user is sent to the system screen; the flag reads as true when never set.
        if (!PrefUtils.getBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, true)) {
            openPush()
        }

        NotificationUtils.gotoPushNotificationSetting(requireContext())
    }

    private fun initNotificationData() {

        // Update notices count as on only when system notifications and SettingsUtils both agree;
        // otherwise the update and both comment boxes are unticked and push is stopped. The
        // new-user-help box keeps its stored value in both branches.
        if (NotificationUtils.isNotificationEnabled(null) && SettingsUtils.shouldNotifyUpdate()) {
            val updatePrefs = findPreference<CheckBoxPreference>("pref_key_update_notification")
            updatePrefs?.isChecked = true

            PrefUtils.setBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, true)
            MarketPushManager.getManager().startPush()
        } else {
            val updatePrefs = findPreference<CheckBoxPreference>("pref_key_update_notification")
            updatePrefs?.isChecked = false

            findPreference<CheckBoxPreference>(PREF_KEY_COMMENT_REPLY)?.isChecked = false
            findPreference<CheckBoxPreference>(PREF_KEY_COMMENT_LIKE)?.isChecked = false
            PrefUtils.setBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, false)
            MarketPushManager.getManager().stopPush()
        }

        // On API 29 (Q) and above, the entry that opens system push settings is hidden when
        // NotificationUtils reports the listed channel missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !NotificationUtils.isChannelExist("mipush|com.xiaomi.appuniverse|default")) {
            val notificationPrefs = findPreference<Preference>(PREF_KEY_RECEIVE_PUSH_NOTIFICATION)
            notificationPrefs?.isVisible = false
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        val prefKey = preference.key

        // Every change is logged with its key and new value before dispatch, including changes the
        // handlers then leave unapplied.
        val analyticParams = AnalyticParams.commonParams()
        analyticParams.addExt(prefKey, newValue)
        analyticParams.addExt("pageRef", pageRef)
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "notification_setting",
            analyticParams
        )
        when (prefKey) {

            PREF_KEY_COMMENT_LIKE -> {
                handleCommentLikeChanged(newValue as Boolean)
            }

            PREF_KEY_COMMENT_REPLY -> {
                handleCommentReplyChanged(newValue as Boolean)
            }

            PREF_KEY_RECEIVE_ACTIVE_NOTIFICATION -> {
                handleNewUserHelpChanged(newValue as Boolean)
            }
            else -> if (TextUtils.equals(prefKey, "pref_key_update_notification")) {
                handleAppUpdateChanged(newValue as Boolean)
            }
        }

        // Returning false stops the framework from applying the new value, so each box changes
        // only where its handler sets isChecked.
        return false
    }

    private fun handleAppUpdateChanged(enable: Boolean) {
        // Holds the requested state so that onResume can tick the box if the user enables system
        // notifications elsewhere and returns.
        receivePushClick = enable
        val checkBoxPreference = findPreference<CheckBoxPreference>("pref_key_update_notification")
        if (!enable) {
            // Only the off path writes this status flag; turning the box back on does not clear
            // it.
            PrefUtils.setBoolean("pref_key_update_notification_status", true)
            trackClick("updatenotice_off")
        } else {
            trackClick("updatenotice_on")
        }

        // With system notifications off the box is left unchanged and the user is sent through
        // guideSettingJump instead.
        if (NotificationUtils.isNotificationEnabled(null)) {
            PrefUtils.setBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, enable)
            if (checkBoxPreference != null) {
                checkBoxPreference.isChecked = enable
            }
        } else {
            guideSettingJump(requireContext())
        }
    }

    private fun handleNewUserHelpChanged(enable: Boolean) {
        val checkBoxPreference = findPreference<CheckBoxPreference>(
            PREF_KEY_RECEIVE_ACTIVE_NOTIFICATION
        )
        if (checkBoxPreference != null) {
            checkBoxPreference.isChecked = enable
        }
    }

    private fun handleCommentReplyChanged(enable: Boolean) {
        receiveCommentReplyClick = enable

        if (NotificationUtils.isNotificationEnabled(null)) {
            val checkBoxPreference = findPreference<CheckBoxPreference>(
                PREF_KEY_COMMENT_REPLY
            )
            // Ticking a comment notice restarts push when the stored push flag is off; unticking
            // never stops push.
            if (enable) {
                if (!PrefUtils.getBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, true)) {
                    openPush()
                }
            }
            if (checkBoxPreference != null) {
                checkBoxPreference.isChecked = enable
            }
        } else {
            guideSettingJump(requireContext())
        }
        if (!enable) {
            trackClick("commentnotice_off")
        } else {
            trackClick("commentnotice_on")
        }
    }

    private fun handleCommentLikeChanged(enable: Boolean) {
        receiveCommentLikeClick = enable
        if (NotificationUtils.isNotificationEnabled(null)) {
            val checkBoxPreference = findPreference<CheckBoxPreference>(
                PREF_KEY_COMMENT_LIKE
            )
            if (enable) {
                if (!PrefUtils.getBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, true)) {
                    openPush()
                }
            }
            if (checkBoxPreference != null) {
                checkBoxPreference.isChecked = enable
            }
        } else {
            guideSettingJump(requireContext())
        }
        if (!enable) {
            trackClick("likenotice_off")
        } else {
            trackClick("likenotice_on")
        }
    }

    override fun onResume() {
        super.onResume()
        // Restores boxes the user tried to tick while system notifications were off. Example:
        // ticking reply with notifications off sets receiveCommentReplyClick true but leaves the
        // box unticked; after enabling notifications and returning, this ticks it. An attempt to
        // untick stores false, so nothing happens here.
        if (NotificationUtils.isNotificationEnabled(null)) {
            if (receivePushClick) {
                val updatePrefs =
                    findPreference<CheckBoxPreference>("pref_key_update_notification")
                if (updatePrefs != null) {
                    updatePrefs.isChecked = true
                }
            }
            if (receiveCommentReplyClick) {
                val updatePrefs =
                    findPreference<CheckBoxPreference>(PREF_KEY_COMMENT_REPLY)
                if (updatePrefs != null) {
                    updatePrefs.isChecked = true
                }
            }
            if (receiveCommentLikeClick) {
                val updatePrefs =
                    findPreference<CheckBoxPreference>(PREF_KEY_COMMENT_LIKE)
                if (updatePrefs != null) {
                    updatePrefs.isChecked = true
                }
            }
        }
        // Flags are cleared on every resume, so a pending request survives only one trip away from
        // the screen.
        receivePushClick = false
        receiveCommentReplyClick = false
        receiveCommentLikeClick = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Builds the click event sent for each toggle; only item_name varies, the rest describe the
     * screen and launch origin.
     */
    private fun trackClick(itemName: String) {
        val map = HashMap<String, Any>()
        map["launch_ref"] = pageRef
        map["launch_source_package"] = sourcePackage
        map["ref"] = "setting_notice"
        map["sub_ref"] = "setting_notice"
        map["item_type"] = "setting"
        map["item_name"] = itemName
        OneTrackAnalyticUtils.trackEvent("click", map)
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val prefKey = preference.key

        when (prefKey) {
            // Returns true only for the push-notification entry, marking the click handled; other
            // keys fall back to default handling.
            PREF_KEY_RECEIVE_PUSH_NOTIFICATION -> gotoNotificationSetting()
            else -> return false
        }
        return true
    }

    /**
     * Storing the flag as on makes gotoNotificationSetting and the comment handlers skip this call
     * next time.
     */
    private fun openPush() {
        MarketPushManager.getManager().startPush()
        PrefUtils.setBoolean(PREF_KEY_RECEIVE_PUSH_MESSAGE, true)
    }

    companion object {
        const val TAG = "NotificationSettingsFrag"

        const val PREF_KEY_RECEIVE_PUSH_NOTIFICATION =
            "pref_key_receive_push_notification"

        const val PREF_KEY_RECEIVE_PUSH_MESSAGE =
            "pref_key_receive_push_message"

        const val PREF_KEY_COMMENT_REPLY = "pref_key_comment_reply"

        const val PREF_KEY_COMMENT_LIKE = "pref_key_comment_like"

        const val PREF_KEY_RECEIVE_ACTIVE_NOTIFICATION =
            "pref_key_notification_new_user_help"

        const val DEFAULT_COMMENT_REPLY_ENABLED = true

        const val DEFAULT_COMMENT_LIKE_ENABLED = true

        const val DEFAULT_ACTIVE_NOTIFICATION_ENABLED = true

        /**
         * Companion fields are shared by all instances of the fragment and outlive any single
         * view, which lets onResume see a request made before the user left the screen.
         */
        private var receivePushClick: Boolean = false

        private var receiveCommentLikeClick: Boolean = false

        private var receiveCommentReplyClick: Boolean = false
    }
}
