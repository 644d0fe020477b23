/*
 * Shows a check-in icon whose image reflects the user's sign status from the server, and sends
 * taps to a points-mall or pop-window link. An AccountLogoutMsg on the event bus makes the view
 * visible, resolves the account id, then fetches the sign status asynchronously. The parsed result
 * reaches onSuccess on the main thread, or onError on any failure. onSuccess stores signStatus,
 * maps its signCode to an icon and to clientSignStatus, loads the icon and updates the check-in
 * bubble. Each tap stores a click record in prefs, which later picks the icon and decides whether
 * the bubble is removed.
 */
package com.xiaomi.appuniverse.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.BaseTabProxyActivityWrapper
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AccountLogoutMsg
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ClickStatus
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SignStatus
import com.xiaomi.appuniverse.model.BubbleInfo
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.ResultCallback
import com.xiaomi.appuniverse.ui.bubble.BubbleQueuePresenter
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.TimeUtils
import com.xiaomi.appuniverse.util.ViewUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.xmsf.account.LoginManager
import org.greenrobot.eventbus.Subscribe

class CheckInView : RelativeLayout {
    private val TAG: String = "CheckInView"

    /**
     * Assigned in onFinishInflate; onSuccess and onError dereference it with !!, so they rely on
     * inflation having finished.
     */
    private var checkinIv: ImageView? = null
    private var checkinText: TextView? = null
    /**
     * Set from outside; used only when the server asks for a bubble and no check-in bubble is
     * showing yet.
     */
    var mainBubbleController: MainBubbleController? = null

    /*
     * Server sign status
     */
    private var SERVER_UNSIGNED = 0
    /**
     * Compared against SignStatus.signCode in getCheckInIconUrl: 1 gives the signed icon, while
     * -7, -8, -5 and any unlisted code all give the fail icon.
     */
    private val SERVER_SIGNED = 1
    private val SERVER_SIGN_FAIL_7 = -7
    private val SERVER_SIGN_FAIL_8 = -8
    private val SERVER_SIGN_FAIL_5 = -5

    /*
     * Client sign status
     */
    private var clientSignStatus = ClientSignStatus.UNSIGN

    /**
     * Replaced only by a successful login with a non-null id, and used as the suffix of the
     * per-account "checkinClickedAccount_" pref key.
     */
    private var userId = ""

    val moshi = Moshi.Builder().build()
    val jsonAdapter: JsonAdapter<SignStatus> = moshi.adapter(Types.newParameterizedType(SignStatus::class.java))

    private var signStatusConnection: Connection? = null

    /**
     * Null until the first onSuccess; jumpUrl treats null as not ready, and setCheckInClicked sets
     * the per-account flag only when it is non-null.
     */
    private var signStatus: SignStatus? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Adds queryVersion=V3 unless the connection already has that parameter, then requests
     * asynchronously; a missing connection means no request and no callback.
     */
    private fun doOnCheckIn() {
        val connection = ConnectionBuilder.newConnection(Constants.SIGN_STATUS_URL)
        val parameter = Parameter().add("queryVersion", "V3")
        connection?.addParameterIfAbsent(parameter)
        connection?.requestAsync(object :
            ResultCallback<Connection.Response> {
            override fun onResult(t: Connection.Response) {
                val bean =
                    if (t.responseAsString == null || t.responseAsString.isEmpty()) {
                        null
                    } else {
                        val json = t.responseAsString
                        // Parse exceptions are logged and turned into null, so bad JSON also ends
                        // in onError.
                        try {
                            jsonAdapter.fromJson(json)
                        } catch (e: Exception) {
                            Log.e(TAG, "parse sign status failed: $e")
                            null
                        }
                    }
                // onSuccess and onError touch views and Glide, so the result is handed to the main
                // thread first.
                ThreadUtils.runOnMainThread {
                    // A parsed body alone is not enough; the network error code must also be OK.
                    if (bean != null && t.errorCode == Connection.NetworkError.OK) {
                        onSuccess(bean)
                    } else {
                        onError()
                    }
                }
            }
        })
    }

    /**
     * Besides returning the icon URL, this sets clientSignStatus and records a view event on every
     * call. For example, code 0 after a tap today gives SIGN_FAIL and the fail icon, code 0 with
     * no tap today gives UNSIGN, code 1 gives SIGNED, and code 3 gives SIGN_FAIL.
     */
    private fun getCheckInIconUrl(signCode: Int): String? {
        val isCheckinChecked = isCheckInClickedToday()
        val checkInIconUrl: String?
        if (signCode == SERVER_UNSIGNED) {
            // The server still reports unsigned although the user tapped today, so this is shown
            // as a failed sign.
            if (isCheckinChecked) {
                clientSignStatus = ClientSignStatus.SIGN_FAIL
                checkInIconUrl = PageConfig.get().getSignFailIconUrl()
            } else {
                clientSignStatus = ClientSignStatus.UNSIGN
                checkInIconUrl = PageConfig.get().getUnsignedIconUrl()
            }
        } else if (signCode == SERVER_SIGNED) {
            clientSignStatus = ClientSignStatus.SIGNED
            checkInIconUrl = PageConfig.get().getSignedIconUrl()
        } else if (signCode == SERVER_SIGN_FAIL_7
            || signCode == SERVER_SIGN_FAIL_8
            || signCode == SERVER_SIGN_FAIL_5
        ) {
            clientSignStatus = ClientSignStatus.SIGN_FAIL
            checkInIconUrl = PageConfig.get().getSignFailIconUrl()
        } else {
            clientSignStatus = ClientSignStatus.SIGN_FAIL
            checkInIconUrl = PageConfig.get().getSignFailIconUrl()
        }

        recordShowCheckIn(clientSignStatus)
        Log.d(
            TAG,
            "signCode = $signCode, isCheckinChecked = $isCheckinChecked, checkInIconUrl = $checkInIconUrl, clientSignStatus = ${clientSignStatus.name}"
        )
        return checkInIconUrl
    }

    private fun goPointsMall() {
        Log.d(TAG, "goPointsMall, pointsMallUrl = ${signStatus?.pointsMallUrl}")
        signStatus?.also {
            val url =
                "mimarket://browse?url=${Uri.encode(it.pointsMallUrl)}&title=${Uri.encode(it.title)}"
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
            context.startActivity(intent)
        }
    }

    /**
     * The flag is kept per account id, so a different login starts unmarked.
     */
    private fun isAccountClicked(userId: String): Boolean {
        return PrefUtils.getBoolean("checkinClickedAccount_" + userId, false)
    }

    /**
     * Reads the ClickStatus JSON written by setCheckInClicked. An empty pref or a null parse gives
     * false; otherwise the result depends on whether clickTime falls in today.
     */
    private fun isCheckInClickedToday(): Boolean {
        val result: Boolean
        val jsonStr = PrefUtils.getString("pointsMallCheckinClicked", "")
        result = if (jsonStr.isNullOrEmpty()) {
            false
        } else {
            val status = moshi.adapter<ClickStatus>(ClickStatus::class.java).fromJson(jsonStr)
            if (status == null) {
                false
            } else {
                TimeUtils.isInToday(status.clickTime)
            }
        }
        return result
    }

    /**
     * Checks in order: no status yet gives a toast and a not-ready event, then the points-mall
     * rule, and otherwise the pop-window link.
     */
    private fun jumpUrl() {
        val signStatus = this.signStatus
        when {
            signStatus == null -> {
                MarketApp.showToast(resources.getString(R.string.weak_network_tips_60), Toast.LENGTH_SHORT)
                recordClickCheckInNotReady()
            }
            shouldGoPointsMall() -> {
                goPointsMall()
            }
            else -> {
                popWindow()
            }
        }
    }

    /**
     * Nothing is started when signStatus or its pop-window URL is null.
     */
    private fun popWindow() {
        Log.d(TAG, "popWindow, checkInPopWindowUrl = ${signStatus?.checkInPopWindowUrl}")
        signStatus?.also {
            it.checkInPopWindowUrl?.also { url ->
                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            }
        }
    }

    /**
     * Click and view events share the "showCheckin" name and differ only by COUNT_ONLY_CLICK
     * versus COUNT_ONLY_VIEW.
     */
    private fun recordClickCheckIn(clientSignStatus: ClientSignStatus) {
        val params = AnalyticParams.commonParams().also {
            it.addExt("signStatus", clientSignStatus.name)
        }
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "showCheckin",
            params
        )
    }

    private fun recordClickCheckInNotReady() {
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_CLICK",
            "checkinNotReady",
            null
        )
    }

    private fun recordShowCheckIn(clientSignStatus: ClientSignStatus) {
        val params = AnalyticParams.commonParams().also {
            it.addExt("signStatus", clientSignStatus.name)
        }
        AnalyticsUtils.trackEvent(
            "COUNT_ONLY_VIEW",
            "showCheckin",
            params
        )
    }

    /**
     * Runs after jumpUrl in the click handler, so the current tap's destination is chosen from the
     * state before this tap. The timestamp is stored on every tap, even before signStatus is
     * loaded.
     */
    private fun setCheckInClicked() {
        val clickStatus = ClickStatus(true, System.currentTimeMillis())
        val jsonStr = moshi.adapter<ClickStatus>(ClickStatus::class.java).toJson(clickStatus)
        PrefUtils.setString("pointsMallCheckinClicked", jsonStr)

        if (this.signStatus != null) {
            PrefUtils.setBoolean("checkinClickedAccount_" + userId, true)
        }
    }

    /**
     * True for SIGNED, or for a visitor (case-insensitive userType match) whose totalPoints are at
     * least maxVisitorPoints. Example: a visitor with 50 of a 50-point cap goes to the mall. The
     * points are compared only after the visitor check passes.
     */
    private fun shouldGoPointsMall(): Boolean {
        return clientSignStatus == ClientSignStatus.SIGNED
                || (this.signStatus?.userType.equals(UserType.VISITOR.value, true)
                && this.signStatus?.totalPoints!! >= this.signStatus?.maxVisitorPoints!!)
    }

    /**
     * An account that has already tapped always loses the bubble. Otherwise showBubble=false
     * removes it. When showBubble=true, a new bubble is configured if none is showing, or a hidden
     * one is revealed only on tab index 0 of a ProxyActivity.
     */
    private fun showCheckinBubble(showBubble: Boolean) {
        if (isAccountClicked(userId)) {
            val presenter = BubbleQueuePresenter.getInstance(context as Activity)
            presenter.removeShowingCheckinBubble()
            return
        }

        if (showBubble) {
            val presenter = BubbleQueuePresenter.getInstance(context as Activity)
            if (presenter.getShowingCheckinBubble() == null) {
                mainBubbleController?.configCheckInBubble(context as Activity, this)
            } else {
                // On other tabs, or outside a ProxyActivity, an existing bubble is left as it is.
                if (context is ProxyActivity) {
                    val activity = context as ProxyActivity
                    when (activity.getWrapper<BaseTabProxyActivityWrapper>().getCurrentIndex()) {
                        0 -> {
                            // If in main tab
                            val presenter = BubbleQueuePresenter.getInstance(context as Activity)
                            presenter.tryShowHiddenCheckinBubble()
                        }
                        else -> // No operation
                        {
                        }
                    }
                }
            }
        } else {
            val presenter = BubbleQueuePresenter.getInstance(context as Activity)
            presenter.removeShowingCheckinBubble()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Events are received only while attached; detaching unregisters and cancels any pending
        // sign-status callback.
        EventBusWrapper.register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        signStatusConnection?.cancelCallback()
        EventBusWrapper.unregister(this)
    }

    fun onHideCheckin() {
        this.visibility = View.GONE
    }

    /**
     * Triggered by an AccountLogoutMsg event. Both login outcomes fetch the sign status; a failed
     * login or a null id keeps the previous userId.
     */
    @Subscribe
    fun onShowCheckin(@Suppress("UNUSED_PARAMETER") accountLogoutMsg: AccountLogoutMsg) {
        Log.d(
            TAG,
            "unsignedIconUrl = ${PageConfig.get().getUnsignedIconUrl()}, signFailIconUrl = ${PageConfig.get().getSignFailIconUrl()}, signedIconUrl = ${PageConfig.get().getSignedIconUrl()}, signText = ${PageConfig.get().getSignText()}"
        )
        this@CheckInView.visibility = View.VISIBLE
        LoginManager.getManager().getAccountInfo(object : LoginManager.LoginCallback {
            override fun onLoginFailed(error: Int) {
                Log.e(TAG, "onLoginFailed! error = $error")
                doOnCheckIn()
            }

            override fun onLoginSucceed(userId: String?, serviceToken: String?, security: String?) {
                Log.d(TAG, "onLoginSucceed!")
                userId?.also {
                    this@CheckInView.userId = it
                }
                doOnCheckIn()
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        checkinIv = findViewById<ImageView>(R.id.iv_checkin)
        // Fast repeated taps are dropped. The click event carries the clientSignStatus from the
        // last successful load, or UNSIGN if none has loaded yet.
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (ViewUtils.isFastDoubleClick()) {
                    return
                }

                recordClickCheckIn(clientSignStatus)

                jumpUrl()

                setCheckInClicked()
            }
        })
    }

    /**
     * Results are dropped when the activity is no longer active. signStatus is stored before the
     * icon lookup so that later taps can use it.
     */
    fun onSuccess(bean: SignStatus) {
        if (!ActivityMonitor.isActive(context)) {
            return
        }
        Log.d(TAG, "signStatus = $bean")
        signStatus = bean
        Glide.with(context as BaseActivity)
            .load(getCheckInIconUrl(bean.signCode))
            .placeholder(
                DarkUtils.adaptDarkRes(
                    R.drawable.unsigned, R.drawable.unsigned_dark
                )
            )
            .into(checkinIv!!)
        // The bubble is updated after the icon, using the server's showBubble flag.
        showCheckinBubble(bean.showBubble)
    }

    /**
     * Loads the light or dark unsigned drawable and leaves signStatus and clientSignStatus as they
     * were.
     */
    fun onError() {
        Log.e(TAG, "show default unsigned gif!")
        if (!ActivityMonitor.isActive(context)) {
            return
        }
        Glide.with(context as BaseActivity).load(
            DarkUtils.adaptDarkRes(
                R.drawable.unsigned, R.drawable.unsigned_dark
            )
        ).into(checkinIv!!)
    }

    companion object {
        val defaultBubbleInfo: BubbleInfo?
            get() = null
    }

}
