/*
 * Holds the shared constants for the privacy update flow: preference keys, analytics ref names,
 * confirm and cancel item names, and the policy title that gets turned into a link. It also keeps
 * process-wide state in its companion: the needCheck flag that gates checkUpdate, and a dialog
 * slot.
 */
package com.xiaomi.appuniverse.business_ui.useragreement.privacy_update

import miuix.appcompat.app.AlertDialog

class PrivacyUpdateHelper {
    companion object {
        const val TAG = "PrivacyUpdateHelper"

        const val KEY_CONFIG = "privacyConfig"
        const val KEY_MESSAGE = "privacyAgreementDescription"
        const val KEY_VERSION = "privacyVersion"
        const val KEY_SERVER_VERSION = "privacyAgreementVersion"
        /**
         * getClickableMessage searches the server message for this exact title and makes the first
         * occurrence clickable.
         */
        const val KEY_PRIVACY = "《隐私政策》"

        const val CONFIRM = "confirm"
        const val CONFIRM_AUTO_UPGRADE = "confirm_autoUpgrade"
        const val CONFIRM_SYSTEM_ACCOUNT = "confirm_systemAccount"
        const val CONFIRM_AUTO_UPGRADE_SYSTEM_ACCOUNT = "confirm_autoUpgrade_systemAccount"
        const val CANCEL = "cancel"

        const val REF_UPDATE = "privacy_update"
        const val REF_FIRST_ENTER = "privacy_first_enter"
        const val REF_FIRST_ENTER_POP_PAGE = "privacy_first_enter_pop_page"
        const val REF_FIRST_ENTER_REFUSE_DIALOG = "privacy_first_enter_refuse_dialog"
        const val REF_BASIC_MODEL = "basic_model_info"
        const val REF_ALREADY_CONFIRM = "privacy_already_confirm"

        const val PREF_ALREADY_CONFIRM = "pref_privacy_already_confirm"
        /**
         * Receives the policy version when the user confirms the update dialog.
         */
        const val PREF_VERSION = "pref_privacy_version"

        var mAlertDialog: AlertDialog? = null
        /**
         * checkUpdate clears this before it starts, so any later call in the same process returns
         * at once.
         */
        var needCheck = true

        /**
         * For example, (true, false) gives "confirm_autoUpgrade". All four results start with
         * "confirm", so trackClickEvent reports agreement for each of them.
         */
        fun getConfirmItemName(isUpdateChecked: Boolean, isAccountChecked: Boolean): String { // 根据勾选情况获取向统计上报的confirm的name
            return if (isUpdateChecked && isAccountChecked) {
                CONFIRM_AUTO_UPGRADE_SYSTEM_ACCOUNT
            } else if (isUpdateChecked) {
                CONFIRM_AUTO_UPGRADE
            } else if (isAccountChecked) {
                CONFIRM_SYSTEM_ACCOUNT
            } else {
                CONFIRM
            }
        }

        const val INIT_VERSION = 0
        const val DEFAULT_VERSION = -1
    }
}
