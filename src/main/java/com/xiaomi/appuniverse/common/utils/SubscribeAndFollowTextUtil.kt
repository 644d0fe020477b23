/*
 * Picks localized strings for the subscribe and follow flows. Each helper chooses a resource ID by
 * whether the item is follow-type, and some also check a request code, a game-node type or an
 * error code. A null isFollowType is treated like false, so it yields the subscribe wording. Most
 * helpers return resolved text, while the two button helpers return a raw resource ID.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.view.screenshot.DetailGameNodeToastConfig
import com.xiaomi.appuniverse.common.component.componentbeans.GameNodeSubscribeType
import com.xiaomi.appuniverse.util.PermissionUtils

/**
 * The follow wording is used only when PermissionUtils recognizes the request code as a
 * follow-type code; any other code gets the generic calendar-permission message.
 */
fun calendarPermissionMsg(requestCode: Int?): String {
    return AppGlobals.getString(
        if (PermissionUtils.isFollowTypeRequestCode(requestCode)) {
            R.string.msg_calendar_permission_block_dialog_follow
        } else {
            R.string.msg_calendar_permission_block_dialog
        }
    )
}

/**
 * Returns an unresolved resource ID rather than text, so the caller must resolve it;
 * subscribedBtnShowRes below does the same for the done state.
 */
fun subscribeBtnShowRes(isFollowType: Boolean?): Int {
    return if (isFollowType == true) {
        R.string.follow_btn_text
    } else R.string.subscribe_btn_text
}

fun subscribedBtnShowRes(isFollowType: Boolean?): Int {
    return if (isFollowType == true) {
        R.string.followed_btn_text
    } else R.string.subscribed_btn_text
}

fun subscribeDialogTitle(isFollowType: Boolean?): String {
    return AppGlobals.getString(
        if (isFollowType == true) {
            R.string.follow_dialog_title
        } else R.string.subscribe_dialog_title
    )
}

fun unsubscribeDialogTitle(isFollowType: Boolean?): String {
    return AppGlobals.getString(
        if (isFollowType == true) {
            R.string.unfollow_dialog_title
        } else R.string.unsubscribe_dialog_title
    )
}

fun subscribeCalenderPermissionDesc(
    isFollowType: Boolean?,
    toastConfig: DetailGameNodeToastConfig? = null
): String {
    // Follow type wins over the toast config, so with isFollowType true the activity check is
    // never reached; otherwise the config's type chooses between activity and generic subscribe
    // wording.
    val res = if (isFollowType == true) {
        R.string.follow_calender_permission_desc
    } else if (GameNodeSubscribeType.isActivity(toastConfig?.type)) {
        R.string.subscribe_calender_activity_permission_desc
    } else R.string.subscribe_calender_permission_desc
    return AppGlobals.getString(res)
}

fun subscribeSuccessTips3(isFollowType: Boolean?): String {
    return AppGlobals.getString(
        if (isFollowType == true) {
            R.string.follow_success_tips3
        } else R.string.subscribe_success_tips3
    )
}

fun unsubscribeDialogMsg(isFollowType: Boolean?): String {
    return AppGlobals.getString(
        if (isFollowType == true) {
            R.string.unfollow_dialog_msg
        } else R.string.unsubscribe_dialog_msg
    )
}

fun unsubscribeDialogMsgGameNode(toastConfig: DetailGameNodeToastConfig): String {
    return AppGlobals.getString(
        if (GameNodeSubscribeType.isVersion(toastConfig.type)) {
            R.string.unsubscribe_dialog_msg_game
        } else if (toastConfig.isInstalledApp == true) {
            R.string.unsubscribe_dialog_msg_activity_installed
        } else R.string.unsubscribe_dialog_msg_activity_uninstalled
    )
}

fun subscribeFailText(isFollowType: Boolean?, code: Int): String {
    // getText returns a CharSequence, and toString flattens it to plain text, dropping any styling
    // spans.
    return AppGlobals.getContext().getText(
        if (isFollowType == true) {
            R.string.native_follow_fail
        } else if (code == 3) {
            R.string.native_subscribe_transfrom_imei_fail
        } else R.string.native_subscribe_fail
    ).toString()
}

fun unsubscribeFailText(isFollowType: Boolean?): String {
    return AppGlobals.getContext().getText(
        if (isFollowType == true) {
            R.string.native_unfollow_fail
        } else R.string.native_unsubscribe_fail
    ).toString()
}

fun unsubscribeNotSupportText(isFollowType: Boolean?): String {
    return AppGlobals.getContext().getText(
        if (isFollowType == true) {
            R.string.native_unfollow_dont_support
        } else R.string.native_unsubscribe_dont_support
    ).toString()
}
