/*
 * Maps each verification state to a numeric code, a filter label string, a filter radio-button id
 * and a status icon drawable. Codes 0 to 7 follow declaration order. ALL_STATUS stands apart as a
 * filter-only entry.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import com.xiaomi.appuniverse.R

/**
 * All four values are fixed per entry. verifyStatusCode is distinct across the entries, so a
 * lookup by code matches at most one. The three other fields hold Android resource ids.
 */
enum class AssembleVerifyStatus(
    val verifyStatusCode: Int,
    val filterStringRes: Int,
    val filterRadioId: Int,
    val statusImageRes: Int
) {
    /**
     * 99 lies outside the 0–7 range of the real states. The image id of 0 names no drawable, since
     * 0 is never a valid Android resource id.
     */
    ALL_STATUS(
        99,
        R.string.app_assemble_source_filter_all_status,
        R.id.assemble_filter_all_status,
        0
    ),
    WAIT_FIRST_VERIFY(
        0,
        R.string.app_assemble_source_filter_wait_first_verify,
        R.id.assemble_filter_wait_first_verify,
        R.drawable.assemble_wait_first_verify_icon
    ),
    REJECT_FIRST_VERIFY(
        1,
        R.string.app_assemble_source_filter_reject_first_verify,
        R.id.assemble_filter_reject_first_verify,
        R.drawable.assemble_reject_first_verify_icon
    ),
    WAIT_SECOND_VERIFY(
        2,
        R.string.app_assemble_source_filter_wait_second_verify,
        R.id.assemble_filter_wait_second_verify,
        R.drawable.assemble_wait_second_verify_icon
    ),
    REJECT_SECOND_VERIFY(
        3,
        R.string.app_assemble_source_filter_reject_second_verify,
        R.id.assemble_filter_reject_second_verify,
        R.drawable.assemble_reject_second_verify_icon
    ),
    WAIT_THIRD_VERIFY(
        4,
        R.string.app_assemble_source_filter_wait_third_verify,
        R.id.assemble_filter_wait_third_verify,
        R.drawable.assemble_wait_third_verify_icon
    ),
    REJECT_THIRD_VERIFY(
        5,
        R.string.app_assemble_source_filter_reject_third_verify,
        R.id.assemble_filter_reject_third_verify,
        R.drawable.assemble_reject_third_verify_icon
    ),
    FINISH_VERIFY(
        6,
        R.string.app_assemble_source_filter_finish_verify,
        R.id.assemble_filter_filter_finish_verify,
        R.drawable.assemble_finish_verify_icon
    ),
    /**
     * OFFLINE has the highest code, 7.
     */
    OFFLINE(
        7,
        R.string.app_assemble_source_filter_offline,
        R.id.assemble_filter_offline,
        R.drawable.assemble_verify_offline_icon
    )
}
