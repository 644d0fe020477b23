/*
 * Renders a subscribe/unsubscribe toggle button for an app's detail page and drives the
 * subscription requests behind it. A host calls bindServerData first: it stores the detail and
 * page context, loads the subscribed flag and package name, draws the button and installs the
 * click listener. A click either subscribes or asks to confirm unsubscribing, depending on the
 * shared handleSubscribe flag. SubscribeAppManager callbacks update that flag and redraw the
 * button. requestSubscribe and setSubscribed let the host start a subscription or mark one as done
 * without a click.
 */
package com.xiaomi.appuniverse.ui.detail

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.common.utils.subscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

import java.util.concurrent.atomic.AtomicBoolean

class DetailSubscribeButton(context: Context, attrs: AttributeSet? = null) : LinearLayout(context,attrs) {
    private var tvSubscribeButton: TextView? = null
    private var btnContainer : LinearLayout?=null

    //后端请求
    var appDetail: AppDetailV3? = null
    private val ITEM_NAME_WIDGET_BUTTON ="add_subscribe_close_test_btn"

    /**
     * Set only by bindServerData; until then requestSubscribe does nothing.
     */
    var iNativeContext:INativeFragmentContext<BaseFragment>?= null

    /**
     * Inflates into this view, so both lookups search the inflated layout; all later uses go
     * through ?., so a missing id just skips those calls.
     */
    init {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.detail_subscribe_btn_close_test_layout, this)
        this.tvSubscribeButton=view.findViewById(R.id.tv_subscribe_widget)
        this.btnContainer=view.findViewById(R.id.ll_detail_subscribe_button)
    }
    var packageName:String?=null
    /**
     * True means subscribed. initData, setSubscribed and the request callbacks write it. The click
     * listener reads it to choose between subscribing and unsubscribing.
     */
    var handleSubscribe:AtomicBoolean = AtomicBoolean(false)

    /**
     * Reads the flag when tracking runs, so a state change made before an event is logged shows up
     * in that event.
     */
    private fun getButtonWord():String = if (handleSubscribe.get()) "subscribed" else "can_subscribe"

    private fun handleSubScribeError(code: Int) {
        MarketApp.showToast(subscribeFailText(false, code), Toast.LENGTH_SHORT)
    }

    /**
     * Only a BaseActivity host is passed as the activity. Any other context passes null, and the
     * success hook is then skipped.
     */
    private fun handleSubscribe(iNativeContext:INativeFragmentContext<BaseFragment>) {
        val refInfo = iNativeContext.pageRefInfo.clone()
        var activity: BaseActivity? = null
        val ctx:Context= context
        if (ctx is BaseActivity) {
            activity = ctx
        }
        OneTrackAnalyticUtils.addAssetListParams(refInfo)
        val appInfo= AppInfo.getByPackageName(packageName)
        // With no ref info or no AppInfo for packageName, no request is sent and no button_word is
        // added.
        if (refInfo != null && appInfo != null) {
            SubscribeAppManager.getManager()
                .subscribe(activity, appInfo, refInfo, false, object : RequestSubscribeCallback() {
                    override fun onError(code: Int) {
                        handleSubScribeError(code)
                        // A failure leaves the button text unchanged and resets the flag to not
                        // subscribed.
                        handleSubscribe.set(false)
                    }

                    override fun onSuccess() {
                        handleSubscribe.set(true)
                        updateSubscribeButton(handleSubscribe.get())
                        // Runs the manager's post-subscribe handling, and only when an activity
                        // was found above.
                        activity?.let { SubscribeAppManager.getManager().handleSubScribeSuccess(it as Activity) }
                    }
                })
            refInfo.addLocalOneTrackParams("button_word",
                OneTrackAnalyticUtils.getButtonWord(packageName)
            )
        }
    }

    /**
     * Unsubscribing needs confirmation. The request is sent only from the dialog's positive
     * button, and cancel or negative does nothing.
     */
    private fun handleUnsubscribe(iNativeContext:INativeFragmentContext<BaseFragment>) {
       val refInfo = iNativeContext.pageRefInfo.clone()
        val appInfo = AppInfo.getByPackageName(packageName)
        if (refInfo != null && appInfo != null) {
            // A non-BaseActivity host shows no dialog, but the button_word parameter below is
            // still added.
            if (context is BaseActivity) {
                val context: BaseActivity = context as BaseActivity
                SubscribeAppManager.getManager().showUnsubscribeConfirmDialog(context, appInfo, refInfo, object : OnUnsubscribeConfirmListener {
                    override fun onCancel() {
                    }

                    override fun onNegative() {
                    }

                    override fun onPositive() {
                        unsubscribe(context, appInfo, refInfo)
                    }

                })
            }
            refInfo.addLocalOneTrackParams("button_word",
                OneTrackAnalyticUtils.getButtonWord(packageName))
        }
    }

    private fun handleUnsubscribeError(code: Int){
        val isGameCenter = false
        // Error code 2 shows the not-supported message. Every other code shows the generic failure
        // message.
        if (2 == code) {
            MarketApp.showToast(unsubscribeNotSupportText(isGameCenter), Toast.LENGTH_SHORT)
        } else {
            MarketApp.showToast(unsubscribeFailText(isGameCenter), Toast.LENGTH_SHORT)
        }
    }

    private fun initData(){
        // The flag is set only when the app's subscribeState equals the SUBSCRIBED state value.
        // Any other state starts the button as unsubscribed.
        handleSubscribe.set(appDetail?.appInfo?.subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.getState())
        packageName= appDetail?.appInfo?.packageName
    }

    /**
     * Must run after initData, because it draws whatever the flag currently holds.
     */
    private fun initViews(){
        updateSubscribeButton(handleSubscribe.get())
    }

    private fun setListener(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3) {
        btnContainer?.setOnClickListener(object :OnClickListener{
            override fun onClick(view: View) {
                // Example: a flag of false sends a subscribe request, and true opens the
                // unsubscribe dialog.
                if (!handleSubscribe.get()) {
                    handleSubscribe(iNativeContext)
                } else {
                    handleUnsubscribe(iNativeContext)
                }
                // Logged right after the action starts, using a fresh clone of the page ref info.
                trackWidgetClick(iNativeContext.pageRefInfo.clone(),appDetail)
            }
        })
    }

    //订阅两种状态
    private fun setSubscribeBtnStyle(subType: Boolean) {
        // Only the subscribed style adapts its text colour to dark mode. The unsubscribed style
        // uses a single colour.
        if (subType) {
            tvSubscribeButton?.setTextColor(
                DarkUtils.adaptDarkRes(
                    resources.getColor(
                        R.color.subscribed_btn_text_color
                    ), resources.getColor(R.color.subscribed_btn_text_color_dark)
                )
            )
            btnContainer?.setBackground(resources.getDrawable(R.drawable.detail_btn_subscribed_close_test_v3))
        } else {
            tvSubscribeButton?.setTextColor(resources.getColor(R.color.subscribe_btn_text_color))
            btnContainer?.setBackground(resources.getDrawable(R.drawable.detail_btn_subscribe_close_test_v3))
        }
    }

    /**
     * Nothing is logged when createOneTrackParams returns null.
     */
    private fun trackWidgetClick(refInfo: RefInfo,appDetail: AppDetailV3) {
        val map =
            OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        if (map != null) {
            map.put("item_name", appDetail.appInfo?.getDisplayName())
            map.put("item_type", "game")
            map.put("current_node_state", refInfo.getLocalOneTrackParam("current_node_state"))
            map.put("button_word", getButtonWord())
            OneTrackAnalyticUtils.trackEvent("click", map)
        }
    }

    /**
     * Same as the click event, plus the package name, logged as an expose event.
     */
    private fun trackWidgetExpose(refInfo: RefInfo,appDetail: AppDetailV3) {
        val map =
            OneTrackAnalyticUtils.createOneTrackParams(refInfo)
        if (map != null) {
            map.put("item_name", appDetail.appInfo?.getDisplayName())
            map.put("item_type", "game")
            map.put("package_name", appDetail.appInfo?.getPackageName())
            map.put("current_node_state", refInfo.getLocalOneTrackParam("current_node_state"))
            map.put("button_word", getButtonWord())
            OneTrackAnalyticUtils.trackEvent("expose", map)
        }
    }

    /**
     * Called from the confirm dialog. Success clears the flag and redraws; failure only shows a
     * toast.
     */
    private fun unsubscribe(activity: BaseActivity, appInfo: AppInfo?, refInfo: RefInfo?) {
        if (appInfo != null && refInfo != null) {
            SubscribeAppManager.getManager().unsubscribe(
                activity,
                appInfo,
                refInfo,
                object : RequestSubscribeCallback() {
                    override fun onError(code: Int) {
                        handleUnsubscribeError(code)
                    }

                    override fun onSuccess() {
                        handleSubscribe.set(false)
                        updateSubscribeButton(handleSubscribe.get())
                    }
                })
        }
    }

    /**
     * Sets the text for the given state, then applies the matching colours and background.
     */
    private fun updateSubscribeButton(subType: Boolean) {
        if (subType) {
            tvSubscribeButton?.setText(
                AppGlobals.getString(
                    R.string.subscribed_btn_text
                )
            )
        } else {
            tvSubscribeButton?.setText(
                AppGlobals.getString(
                    R.string.subscribe_btn_text
                )
            )
        }
        setSubscribeBtnStyle(subType)
    }

    /**
     * Call this before the button is used. The order is state, then drawing, then listener, and
     * the expose event is logged last, with the loaded state.
     */
    fun bindServerData(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3) {
        this.appDetail=appDetail
        this.iNativeContext = iNativeContext
        initData()
        initViews()
        setListener(iNativeContext,appDetail)
        trackWidgetExpose(iNativeContext.pageRefInfo.clone(),appDetail)
    }

    /**
     * Does nothing if the app is already subscribed or bindServerData has not run.
     */
    fun requestSubscribe() {
        if (!handleSubscribe.get()) {
            this.iNativeContext?.let { handleSubscribe(it) }
        }
    }

    /**
     * Updates only the local flag and the view; no request is sent.
     */
    fun setSubscribed() {
        this.handleSubscribe.set(true)
        updateSubscribeButton(handleSubscribe.get())
    }
}
