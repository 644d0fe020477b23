package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.content.DialogInterface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerHelper
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.detail.BaseDetailActivity
import com.xiaomi.appuniverse.ui.detail.DetailSubscribeButton
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.CommonPopWindow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AppDetailUtils {
    companion object {
        /**
         * 包装订阅回调，转发到详情页订阅按钮
         */
        class SubscribeCallbackWrapper internal constructor(
            private val subscribeCallback: SubscribeCallback,
            private val appInfoJson: String?,
            private val subscribeButton: SubscribeButton
        ) : SubscribeCallback {
            /**
             * The wrapped callback runs first, then the detail button. On success the button gets
             * the app JSON before its own success handler; malformed JSON text makes JSONObject
             * throw.
             */
            override fun handleSubScribeSuccess() {
                subscribeCallback.handleSubScribeSuccess()
                appInfoJson?.let {
                    val appInfo =
                        JSONObject(it)
                    subscribeButton.setAppJSONObj(appInfo)
                }
                subscribeButton.handleSubScribeSuccess()
            }

            override fun handleUnsubscribeSuccess() {
                subscribeCallback.handleUnsubscribeSuccess()
                subscribeButton.handleUnsubscribeSuccess()
            }

            override fun handleUnsubscribeError(code: Int) {
                subscribeCallback.handleUnsubscribeError(code)
                subscribeButton.handleUnsubscribeError(code)
            }

            override fun handleSubScribeError(code: Int) {
                subscribeCallback.handleSubScribeError(code)
                subscribeButton.handleSubScribeError(code)
            }
        }


        /**
         * 处理返回键专用的OnBackListener for baseactivity.
         */
        private class BackPressedListener constructor(
            private val activity: BaseActivity,
            private val refInfo: RefInfo,
            private val appDetailV3: AppDetailV3?
        ) : BaseActivity.OnBackListener {
            var lastBackPressedTime = 0L
            val backConfirmInterval = 2000L

            override fun onBackPressed(): Boolean {
                val intent = activity.intent
                val ignoreRenderSuc =
                    ExtraParser.getBooleanFromIntent(
                        intent,
                        "ignore_render_suc",
                        false
                    )
                val ensurePageExitType = ensurePageExitType(refInfo)
                val isPageExitTypeDefault: Boolean = (ensurePageExitType != "translucent_area")
                // The toast path runs only when no render-success extra is set, the toast
                // experiment is on and the exit type is not "translucent_area"; otherwise back may
                // instead open the promote-download dialog.
                if (ignoreRenderSuc || !AppDetailABTest.isInToastExperiment(activity) || !isPageExitTypeDefault ||
                        ExtraParser.getBooleanFromIntent(
                            activity.getIntent(), "dm_render_suc", false)) {
                    // Returning false leaves back to the activity when there is no detail data, no
                    // appInfoV1, or the activity cannot show the promote dialog.
                    val resultResponse = appDetailV3 ?: return false
                    if (resultResponse.appInfoV1 == null || activity !is BaseDetailActivity || !activity.supportShowPromoteDownloadDialog()) {
                        return false
                    } else {
                        activity.showPromoteDownloadDialog(refInfo, resultResponse)
                        return true
                    }
                }
                var result = true
                //重置最后一次按返回键的时间
                val currentTime = SystemClock.elapsedRealtime()
                // A gap of at least backConfirmInterval since the last press starts a new round,
                // so the check below shows the toast again.
                if (currentTime - lastBackPressedTime >= backConfirmInterval) {
                    lastBackPressedTime = 0
                }
                // Double-press exit: the first press shows the toast and returns true to consume
                // back; a second press under 2000 ms later returns false so the default back runs.
                // Example: presses at 10000 and 11500 ms exit; presses at 10000 and 12500 ms show
                // the toast twice.
                if (currentTime - lastBackPressedTime >= backConfirmInterval) {
                    lastBackPressedTime = currentTime
                    Toast.makeText(
                        AppGlobals.getContext(),
                        AppGlobals.getResources().getString(R.string.detail_back_confirm),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    trackExitToastExpose(refInfo)
                    result = true
                } else {
                    result = false
                }
                return result
            }
        }


        fun ensurePageExitType(refInfo: RefInfo?): String? {
            if (null == refInfo) {
                return ViewSection.BA_PARAM_VALUE_SUFFIX_IN_APP_POP_DEFAULT
            }

            refInfo.refLocalMap?.let {
                // Falls back to the default exit type when the map is null, lacks the key or holds
                // null; a stored value that is not a String makes the cast throw.
                if (it.containsKey(MetaInfo.PageBiEventLabelsPb.PB_KEY_PAGE_EXIT_TYPE) && null != it[MetaInfo.PageBiEventLabelsPb.PB_KEY_PAGE_EXIT_TYPE]) {
                    var exitType: String = it[MetaInfo.PageBiEventLabelsPb.PB_KEY_PAGE_EXIT_TYPE] as String
                    return exitType
                }
            }
            return ViewSection.BA_PARAM_VALUE_SUFFIX_IN_APP_POP_DEFAULT
        }

         fun trackExitToastExpose(refInfo: RefInfo) {
            val appData = HashMap<String, String>()
             ensurePageExitType(refInfo)?.let {
                 appData[MetaInfo.ComInfoEventsPb.PageExitType] = it
                 refInfo.addLocalOneTrackParamsToData(appData)
                 TrackUtils.trackViewSection(refInfo, ViewSection.TYPE_SMALL_WINDOW, false,
                     ViewSection.BA_PARAM_SUFFIX_IN_APP_POP
                 )
                 TrackUtils.trackSmallWindowExposeEvent(
                     refInfo, ViewSection.BA_PARAM_SUFFIX_IN_APP_POP)
             }
        }

        class AutoDownloadDialogListener internal constructor() : OnUnsubscribeConfirmListener {
            override fun onPositive() {
            }

            override fun onNegative() {}
            override fun onCancel() {}
        }

        class BetaTestSubscribeCallback internal constructor(
            private val appInfo: AppInfo,
            private val refInfo: RefInfo,
            private val activityRef: Ref.ObjectRef<Any?>,
            private val rootView: View
        ) : RequestSubscribeCallback() {
            override fun onSuccess() {
                // activityRef.element must hold a BaseActivity by now. The auto-download dialog is
                // shown before the button is marked subscribed.
                showAutoDownloadDialog(appInfo, refInfo, activityRef.element as BaseActivity)
                val btn =
                    rootView.findViewById<DetailSubscribeButton>(
                        R.id.detailSubscribeButton
                    )
                btn.setSubscribed()
            }

            override fun onError(code: Int) {}
        }

        class BetaTestDialogListener internal constructor(private val rootView: View) :
            OnUnsubscribeConfirmListener {
            override fun onPositive() {
                val btn =
                    rootView.findViewById<DetailSubscribeButton>(
                        R.id.detailSubscribeButton
                    )
                // Confirming the beta-test dialog sends the subscribe request through the detail
                // page's subscribe button.
                btn.requestSubscribe()
            }

            override fun onNegative() {
            }

            override fun onCancel() {
            }
        }

        class ShowPopRunnable constructor(
            private val commonPopWindow: Ref.ObjectRef<Any?>,
            private val anchor: View,
            private val tvMessage: TextView
        ) : Runnable {
            override fun run() {
                (commonPopWindow.element as CommonPopWindow?)?.let {
                    val w: CommonPopWindow = it
                    val popupWindow = w.getPopupWindow()
                    if (popupWindow != null && popupWindow.getContentView() != null) {
                        // 在锚点上方居中显示
                        val screenPos = IntArray(2)
                        anchor.getLocationOnScreen(screenPos)

                        if (anchor.isAttachedToWindow()) {
                            (commonPopWindow.element as CommonPopWindow).showAtLocation(
                                anchor,
                                Gravity.NO_GRAVITY,
                                screenPos[0] + (anchor.measuredWidth - ResourceUtils.dp2px(
                                    getCloudTipsWidthByDp(
                                        tvMessage.text.toString()
                                    )
                                )) / 2 - AppGlobals.getContext().getResources().getDimensionPixelSize(
                                    R.dimen.px_6
                                ),
                                screenPos[1] - anchor.measuredHeight + ResourceUtils.dp2px(1.0909091f)
                            )
                        }
                        //wait until 3s
                        ThreadUtils.runOnMainThreadDelayed(object : Runnable {
                            override fun run() {
                                (commonPopWindow.element as CommonPopWindow).dissmiss()
                            }
                        }, 3000)
                    }
                }
            }
        }

        /**
         * Runs on the IO dispatcher, off the main thread.
         */
        suspend fun restoreHiddenApp(context: Context, appInfo: AppInfo) = withContext(Dispatchers.IO) {
            MiuiUtils.restoreHiddenApp(context, appInfo.packageName)
        }

        suspend fun shouldShowRestoreHiddenAppButton(context: Context, appInfo: AppInfo): Boolean = withContext(Dispatchers.IO) {
            // The hidden state is reported as text, so only the exact string "true" counts.
            MiuiUtils.isAppHidded(context, appInfo.packageName) == "true"
        }


        class PromoteDownloadClickListener constructor(
            private val refInfo: RefInfo,
            private val showType: Ref.ObjectRef<Any?>,
            private val appInfo: AppInfo
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // show_type is added to the local params before tracking, so the click event
                // carries it.
                refInfo.addLocalOneTrackParams(
                    "show_type",
                    showType.element as String
                )
                trackPromoteDownloadDialogEvent(
                    refInfo,
                    "click",
                    showType.element as String,
                    appInfo,
                    "button"
                )

                ActionContainerHelper.handleAutoDownload(appInfo, refInfo)
            }
        }

        class PromoteDownloadBackListener constructor(
            private val activity: BaseDetailActivity,
            private val refInfo: RefInfo,
            private val showType: Ref.ObjectRef<Any?>,
            private val appInfo: AppInfo
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Back is performed first, then the dialog's "back" click is tracked.
                activity.onBackPressed()
                trackPromoteDownloadDialogEvent(
                    refInfo,
                    "click",
                    showType.element as String,
                    appInfo,
                    "back"
                )
            }
        }
    }
}
