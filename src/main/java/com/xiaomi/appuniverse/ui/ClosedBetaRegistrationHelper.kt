/*
 * Checks an invitation code against the "featuredV5/checkInvitation" endpoint and passes the
 * server's code and message to every live registered listener. Each listener also triggers one
 * tracking event for the outcome. Callers should add a listener before calling validateCode,
 * because results go only to listeners present when the response arrives. The registered flag
 * lives in preferences and is separate from validation: nothing here sets it, so a caller must
 * call setRegistered itself.
 */
package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.mine.ShareInvitationHelper
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Algorithms
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object ClosedBetaRegistrationHelper {

    private const val INVITATION_CODE_IS_USED = "此邀请码已被使用"
    /**
     * Listeners are held weakly, so registering here does not keep a view alive. The copy-on-write
     * set lets announceResult iterate while other code adds entries.
     */
    private val listeners: CopyOnWriteArraySet<WeakReference<RegistrationListener>> = CollectionUtils.newCopyOnWriteArraySet()
    private const val PREF_KEY_CLOSED_BETA_REGISTERED = "closedBetaRegistered"
    private const val TAG = "ClosedBetaRegistrationHelper"

    /**
     * 错误时的返回码
     */
    private const val RESULT_ERROR = -1
    /**
     * 正确返回码
     */
    private const val RESULT_SUCCESS = 0

    /**
     * Any result other than RESULT_SUCCESS (0) counts as an error, including server codes other
     * than -1. For example, code 0 leads to onRegistrationSuccess plus InvitationCodePassed, and
     * code 5 with the used-code message leads to onRegistrationError(5, msg) plus
     * InvitationCodeUsed. Tracking runs once for each live listener, so two listeners record two
     * events.
     */
    private fun announceResult(code: String, result: Int, msg: String?) {
        for (reference in listeners) {
            if (reference == null) {
                continue
            }
            // The catch sits inside the loop, so one listener that throws does not stop the rest.
            // Cleared references are skipped but left in the set.
            try {
                val listener = reference.get()
                if (listener != null) {
                    if (result == RESULT_SUCCESS) {
                        listener.onRegistrationSuccess()
                        ShareInvitationHelper.trackExploreNowBtnClickEvent(
                            code,
                            ShareInvitationHelper.Result.InvitationCodePassed
                        )
                    } else {
                        listener.onRegistrationError(result, msg)
                        // The server message must match this constant exactly to be tracked as a
                        // used code. Any other error text is tracked as a failure.
                        if (msg == INVITATION_CODE_IS_USED) {
                            ShareInvitationHelper.trackExploreNowBtnClickEvent(
                                code,
                                ShareInvitationHelper.Result.InvitationCodeUsed
                            )
                        } else {
                            ShareInvitationHelper.trackExploreNowBtnClickEvent(
                                code,
                                ShareInvitationHelper.Result.InvitationCodeFailed
                            )
                        }

                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e)
            }
        }
    }

    fun addRegistrationListener(listener: RegistrationListener) {
        Algorithms.addWeakReference(listeners, listener)
    }

    /**
     * Returns false when the preference was never written.
     */
    fun isRegistered(): Boolean {
        return PrefUtils.getBoolean(PREF_KEY_CLOSED_BETA_REGISTERED, false)
    }

    fun setRegistered(value: Boolean) {
        PrefUtils.setBoolean(PREF_KEY_CLOSED_BETA_REGISTERED, value)
    }

    fun validateCode(code: String) {
        // Runs on the main dispatcher, so listener callbacks reach views on the UI thread.
        GlobalScope.launch(context = Dispatchers.Main) {
            try {
                // If the response is not a JSONObject, the cast throws. A missing "code" makes
                // getInt throw. Both cases fall into the catch and report RESULT_ERROR with the
                // localized registration_error text.
                val jsonObject=CoroutineRepository.getNativeResponse(
                    "featuredV5/checkInvitation",
                    mapOf("invitationCode" to code)
                ) as JSONObject

                val jsonCode: Int=jsonObject.getInt("code")


                // optString yields an empty string when "msg" is absent, so listeners never get
                // null from this path.
                val jsonMsg=jsonObject.optString("msg")
                announceResult(code, jsonCode, jsonMsg)
            } catch (e: Exception) {
                Log.e(TAG, e)
                announceResult(
                    code, RESULT_ERROR, AppGlobals.getString(R.string.registration_error)
                )
            }
        }
    }

    interface RegistrationListener {
        fun onRegistrationError(code: Int, message: String?)
        fun onRegistrationSuccess()
    }
}
