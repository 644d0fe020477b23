/*
 * Runs a token-based security check before an action goes ahead. startVerify gets a cached or
 * remote token through acquireToken, then checkInternal sends that token to the server together
 * with the caller's parameters. The server's actionCode decides the next step: refetch the token
 * and retry, show a VerificationManager dialog, or pass. A passed dialog feeds its captcha token
 * back into acquireToken with refresh set, which stores a new token. The token is kept in sToken
 * and in preferences under "assctoken", guarded by tokenAcquireLock, and results reach the
 * caller's VerifyCallBack on the main thread.
 */
package com.xiaomi.appuniverse.business_core.security_check

import android.content.res.Resources
import android.util.ArrayMap
import android.view.Gravity
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeOutTag
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.V2DetailUiConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.verificationsdk.VerificationManager
import com.xiaomi.verificationsdk.internal.VerifyError
import com.xiaomi.verificationsdk.internal.VerifyResult
import com.xiaomi.xmsf.account.LoginManager
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONObject
import retrofit2.Response

/**
 * Being a singleton object, the token cache, the lock and the waiting-callback queue are shared by
 * the whole process.
 */
object SecurityCheckManager {
    private const val TAG = "MVerificationManager"

    /**
     * actionCode values read from the verify response: 3 makes checkInternal show a dialog, 2
     * makes it refresh the token and retry, and any other value, including a missing field read as
     * 0, counts as a pass.
     */
    private const val REMOTE_ACTION_NEED_VERIFY_MANUALLY = 3

    private const val REMOTE_ACTION_NEED_REACQUIRE_TOKEN = 2

    /**
     * Key used for every dialog action other than "slider", "graphic" and "word_order", which use
     * the key declared below.
     */
    private const val VERIFY_PRODUCT_KEY = "YOUR_VERIFY_PRODUCT_KEY"

    private const val VERIFY_PRODUCT_KEY_DOWNGRADE = "YOUR_VERIFY_PRODUCT_KEY_DOWNGRADE"

    private val repository = DefaultRepository()

    /**
     * Result codes handed to VerifyCallBack.onVerifyFinished.
     */
    const val CHECK_RESULT_OK = 0

    const val CHECK_RESULT_CANCEL = 1

    const val CHECK_RESULT_FAILED_CAN_NOT_OBTAIN_TOKEN_FROM_REMOTE = 2

    /**
     * In-memory copy of the token, where empty means none is loaded; volatile because
     * getSavedToken reads it outside the lock while background threads write it.
     */
    @Volatile
    private var sToken: String = ""

    /**
     * Guards the token cache, the in-flight flag and the callback queue together.
     */
    private val tokenAcquireLock = Object()

    /**
     * True while a remote fetch is running, so later callers only enqueue instead of starting a
     * second request.
     */
    private var sObtainingDefaultTokenFromRemote = false

    /**
     * Callbacks waiting on the in-flight fetch; the fetch's completion handler drains them all and
     * then clears the queue.
     */
    private val sDefaultTokenAcquireCallBackList = LinkedList<((String) -> Unit)>()

    /**
     * Receives one of the CHECK_RESULT_* codes, always posted to the main thread by
     * notifyCheckFinished.
     */
    interface VerifyCallBack {
        fun onVerifyFinished(code: Int)
    }

    // Callbacks waiting for a token are queued so that only one remote request runs at a time.
    internal fun acquireToken(captcha: String? = null, refresh: Boolean = false, callBack: ((token: String) -> Unit)?) {
        var tempToken: String
        // With refresh set, the cache is cleared first, so a saved token is never returned. If no
        // token is cached, the first caller sets the flag and goes on to fetch. Later callers
        // return here and get the same fetch's result, and their own captcha is not sent.
        synchronized(tokenAcquireLock) {
            if (refresh) {
                clearSavedToken()
            }
            tempToken = getSavedToken()
            if (TextUtils.isEmpty(tempToken)) {
                if (callBack != null) {
                    sDefaultTokenAcquireCallBackList.add(callBack)
                }
                if (sObtainingDefaultTokenFromRemote) {
                    return
                }
                sObtainingDefaultTokenFromRemote = true
            }
        }
        // A cached token is delivered straight away on the calling thread, outside the lock.
        if (!TextUtils.isEmpty(tempToken)) {
            callBack?.invoke(tempToken)
        } else {
            // Only a non-empty token is stored. Waiters are still called with an empty token,
            // which they treat as failure.
            acquireTokenFromRemote(captcha) {
                var tempList: List<((String) -> Unit)>
                synchronized(tokenAcquireLock) {
                    if (!TextUtils.isEmpty(it)) {
                        sToken = it
                        PrefUtils.setString("assctoken", sToken)
                    }
                    // The queue is copied and cleared under the lock and invoked outside it, so a
                    // callback that calls acquireToken again starts or joins a fresh fetch instead
                    // of changing the list being iterated.
                    tempList = LinkedList<((String) -> Unit)>(sDefaultTokenAcquireCallBackList)
                    sDefaultTokenAcquireCallBackList.clear()
                    sObtainingDefaultTokenFromRemote = false
                }

                for (l in tempList) {
                    l.invoke(it)
                }
            }
        }
    }

    /**
     * Runs on a background task and posts the request synchronously with execute. The JSON carries
     * the optional captcha, miId, sign data when available, oaId and instanceId. The token comes
     * from the "asscToken" field. A failed response, or any exception including a null manager or
     * body hit by !!, leaves the token empty, so callBack is called once either way.
     */
    private fun acquireTokenFromRemote(captcha: String?, callBack: (token: String) -> Unit) {
        ThreadUtils.runInAsyncTask(object : Runnable {
            override fun run() {
                var token: String = ""
                try {
                    val loginManager: LoginManager? = LoginManager.`getManager`()
                    val userId: String? = loginManager!!.userId
                    val requestJsonObject = JSONObject()
                    if (!TextUtils.isEmpty(captcha)) {
                        requestJsonObject.put("captcha", captcha)
                    }
                    requestJsonObject.put("miId", userId)
                    val signData: TrustZoneSignHelper.TZSignData? = TrustZoneSignHelper.getTzSignData(5, userId)
                    if (signData != null) {
                        requestJsonObject.put("tzSignRisk", signData.getTzSign())
                        requestJsonObject.put("tzParamsRisk", signData.getTzParams())
                    }
                    requestJsonObject.put("oaId", `Client`.`getOaId`())
                    requestJsonObject.put("instanceId", `Client`.`getInstanceId`())
                    val response: Response<JSONObject> = repository.commonServiceApi.getAsscToken(requestJsonObject, TimeOutTag(5, 5, 5)).execute()
                    if (response.isSuccessful) {
                        token = response.body()!!.optString("asscToken", "")
                    }
                } catch (e: Exception) {
                    Log.e("MVerificationManager", "can't obtain token from remote", e)
                }
                callBack.invoke(token)
            }
        })
    }

    /**
     * Sends the token for server verification from a background task and acts on the returned
     * actionCode, possibly looping back through acquireToken.
     */
    internal fun checkInternal(
        ref: RefInfo,
        accessToken: String,
        verifyParams: Map<String, String>,
        downLoadParams: MutableMap<String, Any>?,
        callBack: VerifyCallBack) {
        ThreadUtils.runInAsyncTask(object : Runnable {
            override fun run() {
                try {
                    val loginManager: LoginManager? = LoginManager.`getManager`()
                    val userId: String? = loginManager!!.userId
                    val requestJsonObject = JSONObject()
                    // verifyParams go in first, so the fixed fields written afterwards win on a
                    // key clash; for example, a "token" entry in verifyParams is replaced by
                    // accessToken.
                    for ((key, value) in verifyParams.entries) {
                        requestJsonObject.put(key, value)
                    }
                    requestJsonObject.put("token", accessToken)
                    requestJsonObject.put("miId", userId)
                    val signData: TrustZoneSignHelper.TZSignData? = TrustZoneSignHelper.getTzSignData(5, userId)
                    if (signData != null) {
                        requestJsonObject.put("tzSignRisk", signData.getTzSign())
                        requestJsonObject.put("tzParamsRisk", signData.getTzParams())
                    }
                    requestJsonObject.put("oaId", `Client`.`getOaId`())
                    requestJsonObject.put("instanceId", `Client`.`getInstanceId`())
                    // A map passed by the caller is written into directly; null is replaced by a
                    // new ArrayMap.
                    var params = downLoadParams
                    if (params == null) {
                        params = ArrayMap<String, Any>()
                    }
                    // The whole request travels as one JSON string under "asscTokenParams". On a
                    // retry, this entry from the previous attempt is overwritten.
                    params.put("asscTokenParams", requestJsonObject.toString())

                    val response: Response<JSONObject> = repository.commonServiceApi.verifyAsscToken(params, TimeOutTag(5, 5, 5)).execute()
                    if (response.isSuccessful) {
                        val result = response.body()!!
                        // A body without actionCode reads as 0 and falls to the pass branch.
                        when (result.optInt("actionCode", 0)) {
                            REMOTE_ACTION_NEED_REACQUIRE_TOKEN -> {
                                val trackParams = HashMap<String, Any?>()
                                trackParams["ref"] = ref.ref
                                trackParams["sub_ref"] = ref.ref
                                trackParams["item_type"] = "button"
                                trackParams["item_name"] = "reacquireToken"
                                OneTrackAnalyticUtils.trackEvent("click",trackParams,ref)
                                // With refresh set, the rejected token is dropped from memory and
                                // preferences. A new token re-runs checkInternal with the same
                                // arguments, and an empty one reports the fetch failure.
                                acquireToken(
                                    refresh = true
                                ) {
                                    if (TextUtils.isEmpty(it)) {
                                        notifyCheckFinished(CHECK_RESULT_FAILED_CAN_NOT_OBTAIN_TOKEN_FROM_REMOTE, callBack)
                                    } else {
                                        checkInternal(ref, it, verifyParams, downLoadParams, callBack)
                                    }
                                }
                            }
                            REMOTE_ACTION_NEED_VERIFY_MANUALLY -> {
                                // behaviorType becomes the dialog action. When it is missing or
                                // empty, "default" is used, which gets the main key and no custom
                                // layout size.
                                var behaviorType = verifyParams["behaviorType"]
                                if (TextUtils.isEmpty(behaviorType)) {
                                    behaviorType = "default"
                                }
                                showVerificationDialog(
                                    behaviorType!!, ref, callBack
                                )
                            }
                            else -> {
                                notifyCheckFinished(CHECK_RESULT_OK, callBack)
                                val trackParams = HashMap<String, Any?>()
                                trackParams["ref"] = ref.ref
                                trackParams["sub_ref"] = ref.ref
                                trackParams["item_type"] = "button"
                                trackParams["item_name"] = "securityVerifyOk"
                                OneTrackAnalyticUtils.trackEvent("click",trackParams,ref)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while building or sending the request is logged and reported
                    // as CHECK_RESULT_OK.
                    Log.e("MVerificationManager", "verify token filed:" + e.message, e)
                    notifyCheckFinished(CHECK_RESULT_OK, callBack)
                }
            }
        })
    }

    /**
     * Preferences are cleared too, since otherwise getSavedToken would reload the old value on its
     * next call.
     */
    private fun clearSavedToken() {
        sToken = ""
        PrefUtils.setString("assctoken", "")
    }

    /**
     * Gives the "activated_pos" analytics value for a result click; null or unknown actions fall
     * back to the dialog value.
     */
    private fun getActivatedPosByAction(action: String?): String? {
        return when (action) {
            "slider" -> {
                "frequent_download_check_slide"
            }
            "graphic" -> {
                "frequent_download_check_input"
            }
            "word_order" -> {
                "frequent_download_check_select"
            }
            else -> {
                "frequent_download_check_dialog"
            }
        }
    }

    /**
     * Gives the exposure item_name; it differs from getActivatedPosByAction only in its fallback
     * value.
     */
    private fun getItemNameByAction(action: String?): String? {
        return when (action) {
            "slider" -> {
                "frequent_download_check_slide"
            }
            "graphic" -> {
                "frequent_download_check_input"
            }
            "word_order" -> {
                "frequent_download_check_select"
            }
            else -> {
                "frequent_download_check"
            }
        }
    }

    /**
     * Loads lazily from preferences while the memory copy is empty, and returns an empty string
     * when neither holds a token.
     */
    @JvmStatic
    fun getSavedToken(): String {
        if (TextUtils.isEmpty(sToken)) {
            sToken = PrefUtils.getString("assctoken", "")
        }
        return sToken
    }

    /**
     * "slider", "graphic" and "word_order" use the downgrade key; any other action, such as
     * "default" or "", uses the main key.
     */
    private fun getVerifyKeyByAction(action: String?): String? {
        return if ("slider" == action || "graphic" == action || "word_order" == action) {
            VERIFY_PRODUCT_KEY_DOWNGRADE
        } else {
            VERIFY_PRODUCT_KEY
        }
    }

    /**
     * Posts to the main thread, so the callback runs after this method returns and may touch UI.
     */
    internal fun notifyCheckFinished(code: Int, callBack: VerifyCallBack) {
        ThreadUtils.runOnMainThread(object : Runnable {
            override fun run() {
                callBack.onVerifyFinished(code)
            }
        })
    }

    /**
     * Only "slider", "assc_download" and "word_order" get a fixed size. "graphic" and every other
     * action keep VerificationManager's default portrait layout.
     */
    private fun setCustomLayoutParams(verificationManager: VerificationManager, res: Resources, action: String?) {
        when (action) {
            "slider" -> {
                setVerifyDialogLayoutParams(
                    verificationManager,
                    res.getDimensionPixelSize(R.dimen.dp_311_2),
                    res.getDimensionPixelSize(R.dimen.dp_317_1))
            }
            "assc_download" -> {
                setVerifyDialogLayoutParams(
                    verificationManager,
                    res.getDimensionPixelSize(R.dimen.dp_311_2),
                    res.getDimensionPixelSize(R.dimen.dp_317_1))
            }
            "word_order" -> {
                setVerifyDialogLayoutParams(
                    verificationManager,
                    res.getDimensionPixelSize(R.dimen.px_930),
                    res.getDimensionPixelSize(R.dimen.px_1176))
            }
        }
    }

    /**
     * Builds a centered portrait dialog with a fixed background and the given pixel width and
     * height.
     */
    private fun setVerifyDialogLayoutParams(verificationManager: VerificationManager, width: Int, height: Int) {
        verificationManager.setVerifyDialogPortraitLayoutParams(
            VerificationManager.VerifyDialogLayoutParams.Builder()
                .setBgResId(R.drawable.bg_dialog_security_verify_dialog)
                .setGravity(Gravity.CENTER)
                .setDialogWidth(width)
                .setDialogHeight(height)
                .build())
    }

    /**
     * The expose event is tracked before the activity check, so it is logged even when no dialog
     * can be shown.
     */
    private fun showSecurityCheckUi(action: String,
                                    ref: RefInfo,
                                    callback: VerificationManager.VerifyResultCallback) {
        val activity = ActivityMonitor.getCurrentActivity()
        val params = HashMap<String, Any?>()
        val itemName = getItemNameByAction(action)
        params["ref"] = ref.ref
        params["sub_ref"] = ref.ref
        params["item_type"] = "dialog"
        params["item_name"] = itemName
        OneTrackAnalyticUtils.trackEvent("expose",params ,ref)

        // A dialog needs a current activity. Without one, onVerifyCancel is called directly, which
        // ends in CHECK_RESULT_CANCEL.
        if (activity != null) {
            val verificationManager = VerificationManager(activity)
            setCustomLayoutParams(verificationManager, activity.resources, action)
            verificationManager.init()
            val verifyKey = getVerifyKeyByAction(action)
            // A user id is attached only when hasLogin returns 1.
            if (LoginManager.`getManager`()!!.hasLogin() == 1) {
                val userId = LoginManager.`getManager`()!!.userId
                verificationManager.setUserId(userId)
            }
            verificationManager.setKey(verifyKey)
                .setAction(action)
                .setIsForceVerify(true)
                .setVerifyResultCallback(callback)
                .startVerify()
        } else {
            Log.e("MVerificationManager", "verify cancel app ")
            callback.onVerifyCancel()
        }
    }

    /**
     * Public entry point. Work moves to a background task, and an empty token ends in the
     * fetch-failure code. The callback runs on this task's thread for a cached token, or on the
     * fetch thread otherwise.
     */
    @JvmStatic
    fun startVerify(ref: RefInfo,
                    verifyParams: Map<String, String>,
                    downLoadParams: MutableMap<String, Any>?,
                    callBack: VerifyCallBack) {
        ThreadUtils.runInAsyncTask(object : Runnable {
            override fun run() {
                acquireToken {
                    if (TextUtils.isEmpty(it)) {
                        notifyCheckFinished(CHECK_RESULT_FAILED_CAN_NOT_OBTAIN_TOKEN_FROM_REMOTE, callBack)
                    } else {
                        checkInternal(ref, it, verifyParams, downLoadParams, callBack)
                    }
                }
            }
        })
    }

    /**
     * Records a click whose item_name is the dialog outcome ("pass", "cancel" or "fail") along
     * with the activated_pos for the action.
     */
    internal fun trackVerifyResult(refInfo: RefInfo, action: String?, itemName: String) {
        val activatedPos = getActivatedPosByAction(action)
        val params = HashMap<String, Any?>()
        params["ref"] = refInfo.ref
        params["sub_ref"] = refInfo.ref
        params["item_type"] = "button"
        params["item_name"] = itemName
        params["activated_pos"] = activatedPos
        OneTrackAnalyticUtils.trackEvent("click", params, refInfo)
    }

    /**
     * Maps a config value to a dialog action, and unmatched values give "". For example,
     * SHOW_SLIDER_VERIFICATION's value gives "slider", which selects the downgrade key and the
     * dp_311_2 by dp_317_1 layout.
     */
    fun getVerificationAction(v2DetailUiConfig: Int): String {
        return if (V2DetailUiConfig.SHOW_SLIDER_VERIFICATION.configValue == v2DetailUiConfig) {
            "slider"
        } else if (V2DetailUiConfig.SHOW_GRAPHIC_VERIFICATION.configValue == v2DetailUiConfig) {
            "graphic"
        } else if (V2DetailUiConfig.SHOW_WORD_ORDER_VERIFICATION.configValue == v2DetailUiConfig) {
            "word_order"
        } else {
            ""
        }
    }

    /**
     * Both a cancel and a failure report CHECK_RESULT_CANCEL to the caller and differ only in the
     * tracked item_name.
     */
    fun showVerificationDialog(action: String, refInfo: RefInfo, callBack: VerifyCallBack) {
        showSecurityCheckUi(action, refInfo, object : VerificationManager.VerifyResultCallback {
            override fun onVerifyCancel() {
                notifyCheckFinished(CHECK_RESULT_CANCEL, callBack)
                trackVerifyResult(refInfo, action, "cancel")
            }

            override fun onVerifyFail(verifyError: VerifyError) {
                notifyCheckFinished(CHECK_RESULT_CANCEL, callBack)
                trackVerifyResult(refInfo, action, "fail")
            }

            // The dialog's token goes out as the captcha with refresh set, so the old token is
            // discarded and a new one is fetched. "pass" is tracked at once, before that fetch
            // completes.
            override fun onVerifySucess(verifyResult: VerifyResult) {
                val verifyToken = verifyResult.token
                ThreadUtils.runInAsyncTask(object : Runnable {
                    override fun run() {
                        acquireToken(verifyToken, true) {
                            if (!TextUtils.isEmpty(it)) {
                                notifyCheckFinished(CHECK_RESULT_OK, callBack)
                                sToken = it
                                PrefUtils.setString("assctoken", sToken)
                            } else {
                                notifyCheckFinished(CHECK_RESULT_FAILED_CAN_NOT_OBTAIN_TOKEN_FROM_REMOTE, callBack)
                            }
                        }
                    }
                })
                trackVerifyResult(refInfo, action, "pass")
            }
        })
    }
}
