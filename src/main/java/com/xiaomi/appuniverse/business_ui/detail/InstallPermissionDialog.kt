/*
 * Shows an app's permission list in a bottom sheet before an install action goes ahead, and
 * reports exposure and close events to analytics. showPermissionDialog builds the sheet, starts an
 * asynchronous load through PermissionDataLoader and starts a countdown on the OK button, all
 * bound to one dialog view. The load listener and the countdown both end in updateUI, which swaps
 * the loading view for either the list or an error hint. The two coordinate through the shared
 * requestFinished flag. Dismissing the sheet cancels the timer, disposes the loader and sends one
 * click event naming how it was closed.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.permission.AppPermissionResponse
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.RoundBackgroundColorSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.sp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.EmptyLoadingView
import com.xiaomi.appuniverse.ui.permission.PermissionDataLoader
import com.xiaomi.appuniverse.ui.permission.PermissionListAdapter
import com.xiaomi.appuniverse.util.CountDownTimerCopyFromAPI26

import kotlin.math.roundToInt

/**
 * All behavior lives in the companion object; instances add nothing beyond BottomSheetDialog with
 * the given theme.
 */
class InstallPermissionDialog(context: Context, themeResId: Int) :
    BottomSheetDialog(context, themeResId) {
    companion object {
        private const val COUNTDOWN_INTERVAL = 1000L
        private const val DEFAULT_COUNTDOWN_TIME = 3000L// 默认：展示3秒以上权限
        /**
         * Set true by either load callback and read when the countdown ends. As companion state it
         * is shared by every dialog, and it is reset at the start of each showPermissionDialog
         * call.
         */
        var requestFinished = false

        fun showPermissionDialog(
            context: Context,
            appInfo: AppInfo?,
            refInfo: RefInfo?,
            confirmAction: () -> Unit
        ) {
            // Stays null unless the OK button is pressed, so the exit button, an outside touch or
            // any other dismissal is reported as "cancel".
            var actionName: String? = null
            requestFinished = false
            val dialog = InstallPermissionDialog(context, R.style.TransparentBottomSheetDialog)
            dialog.setCanceledOnTouchOutside(true)

            val inflater = LayoutInflater.from(context)
            val dialogView: View =
                inflater.inflate(R.layout.layout_detail_permission_dialog, null)
            // Posted so it runs after setContentView has placed dialogView inside the sheet;
            // BottomSheetBehavior.from needs that parent to carry the bottom-sheet behavior and
            // throws otherwise. The peek height matches the 412dp window height set after show,
            // and hiding by drag is turned off.
            dialogView.post {
                val parent = dialogView.parent as View
                val behavior = BottomSheetBehavior.from(parent)
                behavior.setPeekHeight(dp2Px(412f))
                behavior.setHideable(false)
            }

            // 初始化EmptyLoadingView
            dialogView.findViewById<EmptyLoadingView>(R.id.loadingView).setTransparent(true)

            dialogView.findViewById<Button>(R.id.btnExit)
                .setOnClickListener {
                    dialog.dismiss()
                }
            dialogView.findViewById<Button>(R.id.btnOK).setOnClickListener {
                // Set before dismiss so the dismiss listener reports "confirm"; confirmAction runs
                // after the sheet has been asked to close.
                actionName = "confirm"
                dialog.dismiss()
                confirmAction()
            }
            dialog.setContentView(dialogView)
            dialog.setOnShowListener {
                val window = dialog.window
                val container = window?.decorView?.findViewById<FrameLayout>(R.id.container)
                // After a 100 ms delay, the container's bottom padding moves onto dialogView: the
                // container's padding is zeroed, and dialogView's bottom padding is replaced by
                // that value rather than increased by it.
                container?.postDelayed({
                    val paddingBottom = container.paddingBottom
                    container.setPadding(
                        container.paddingLeft,
                        container.paddingTop,
                        container.paddingRight,
                        0
                    )
                    dialogView.setPadding(
                        dialogView.paddingLeft,
                        dialogView.paddingTop,
                        dialogView.paddingRight,
                        paddingBottom
                    )
                }, 100);
            }
            //加载数据
            val dataLoader = PermissionDataLoader()
            loadDialogContent(context, dialogView, dataLoader, appInfo)
            dialog.show()
            trackPermissionDialogEvent(refInfo, "expose", "app_permission")
            // Applied after show, making the window full width and 412dp tall, pinned to the
            // screen bottom.
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, dp2Px(412f))
            dialog.window?.setGravity(Gravity.BOTTOM)

            // The timer drives the OK button label; its length comes from appInfo.period, see
            // getCountDownTimer.
            val countDownTimer: CountDownTimerCopyFromAPI26 =
                getCountDownTimer(context, dialogView, appInfo?.period, dataLoader)
            countDownTimer.start()

            // Every way of closing the sheet runs this: the countdown stops, the loader is
            // disposed, and one click event is tracked with "confirm" or "cancel".
            dialog.setOnDismissListener {
                countDownTimer.cancel()
                dataLoader.dispose()
                trackPermissionDialogEvent(refInfo, "click", actionName ?: "cancel")
            }
        }

        private fun loadDialogContent(
            context: Context,
            dialogView: View,
            dataLoader: PermissionDataLoader,
            appInfo: AppInfo?
        ) {
            val permissionAdapter = PermissionListAdapter()
            val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView?.run {
                layoutManager = LinearLayoutManager(context)
                adapter = permissionAdapter
            }
            // Both callbacks set requestFinished before updating the view, so a countdown ending
            // afterwards leaves the shown result in place.
            dataLoader.setPermissionLoadListener(object :
                PermissionDataLoader.PermissionLoadListener {
                override fun loadError() {
                    requestFinished = true
                    updateUI(context, dialogView, false)
                }

                override fun loadSuccess(result: AppPermissionResponse) {
                    requestFinished = true
                    val viewItems = dataLoader.mapRespondToViewItem(context, result, false)
                    // 列表为空则展示错误页
                    if (viewItems.isEmpty()) {
                        updateUI(context, dialogView, false)
                    } else {
                        updateUI(context, dialogView, true)
                        permissionAdapter.bindData(viewItems)
                        permissionAdapter.notifyDataSetChanged()
                    }
                }
            })

            dialogView.findViewById<EmptyLoadingView>(R.id.loadingView)
                .startLoading()

            // appInfo may be null; it is passed to the loader unchanged.
            dataLoader.loadPermissionData(appInfo)
        }

        private fun getCountDownTimer(
            context: Context,
            dialogView: View,
            period: Int?,
            dataLoader: PermissionDataLoader
        ): CountDownTimerCopyFromAPI26 {
            // period is in seconds, so 5 gives 5000 ms; null, 0 or a negative value falls back to
            // 3000 ms. Ticks come every 1000 ms.
            val countDownTime =
                if (period != null && period > 0) period * 1000L else DEFAULT_COUNTDOWN_TIME
            return object : CountDownTimerCopyFromAPI26(
                countDownTime,
                COUNTDOWN_INTERVAL
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    // millisUntilFinished / 1000 is long division, so the remaining time is cut
                    // down to whole seconds and then one is added. For example, 2400 ms left shows
                    // 3s and 900 ms left shows 1s.
                    dialogView.findViewById<Button>(R.id.btnOK).text =
                        context.getString(R.string.known) + "（" + ((millisUntilFinished / 1000).toDouble().roundToInt() + 1) + "s）"

                }

                /**
                 * Always ends with the plain label and the OK button enabled, whatever the load
                 * state.
                 */
                override fun onFinish() {
                    dialogView.findViewById<Button>(R.id.btnOK).text =
                        context.getString(R.string.known)
                    dialogView.findViewById<Button>(R.id.btnOK).isEnabled = true
                    // If no load callback has fired yet, the pending load is abandoned by
                    // disposing the loader and the error hint is shown. This keeps the sheet from
                    // staying on the loading view past the countdown.
                    if (!requestFinished) {
                        dataLoader.dispose()
                        updateUI(context, dialogView, false)
                        requestFinished = false
                    }
                }
            }
        }

        /**
         * Shared by both load callbacks and the countdown timeout. The loading view stops in every
         * case, and only one of the list and the error block stays visible.
         */
        private fun updateUI(context: Context, dialogView: View, requestSuccess: Boolean) {
            val loadingView = dialogView.findViewById<EmptyLoadingView>(R.id.loadingView)
            val llPermission = dialogView.findViewById<LinearLayout>(R.id.llPermission)
            val llErrorView = dialogView.findViewById<LinearLayout>(R.id.llErrorView)

            loadingView.stopLoading()
            if (requestSuccess) {
                llPermission.visibility = View.VISIBLE
                llErrorView.visibility = View.GONE
            } else {
                llPermission.visibility = View.GONE
                llErrorView.visibility = View.VISIBLE
                setErrorText(context, dialogView.findViewById(R.id.txtHint))
            }

        }

        /**
         * Builds the error hint as the stress text followed by the content text, with the rounded
         * span applied to the stress part only.
         */
        private fun setErrorText(context: Context, tv: TextView) {
            val stress: String = context.getString(R.string.permission_error_stress)
            val content: String = context.getString(R.string.permission_error_content)
            val builder = SpannableStringBuilder()
            builder.append(stress)
            // Read before content is appended, so the span covers exactly the stress text. For
            // example, a 4-character stress string is spanned from 0 to 4, and the content after
            // it stays plain.
            val builderLength: Int = builder.length

            val roundBackgroundColorSpan = RoundBackgroundColorSpan()
            roundBackgroundColorSpan.textSize = sp2Px(12.36f).toFloat()
            // The same color is used for bgColor and textColor. Sizes go through sp2Px and dp2Px,
            // while margin, padding and strokeWidth are given as raw floats.
            roundBackgroundColorSpan.bgColor = Color.parseColor("#F55050")
            roundBackgroundColorSpan.radius = dp2Px(8.73f).toFloat()
            roundBackgroundColorSpan.textColor = Color.parseColor("#F55050")
            roundBackgroundColorSpan.margin.left = 5f
            roundBackgroundColorSpan.margin.right = 10f
            roundBackgroundColorSpan.padding = RectF(5f, 0f, 5f, 0f)
            roundBackgroundColorSpan.strokeWidth = 1f
            roundBackgroundColorSpan.paintStyle = Paint.Style.STROKE

            builder.append(content)
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range out of the
            // span.
            builder.setSpan(roundBackgroundColorSpan, 0, builderLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            tv.text = builder
        }


        // region Tracking
        private fun trackPermissionDialogEvent(refInfo: RefInfo?, event: String, name: String) {
            // Starts from the parameters built for refInfo, or for RefInfo.EMPTY_REF when refInfo
            // is null, then adds item fields by event type.
            val params = HashMap<String, Any?>()
            val refInfoParams: Map<String, Any?>? =
                OneTrackAnalyticUtils.createOneTrackParams(refInfo ?: RefInfo.EMPTY_REF)
            if (refInfoParams != null) {
                params.putAll(refInfoParams)
            }
            // Only "click" and "expose" add item fields; any other event is sent with the ref
            // parameters alone. A click carries the button name ("confirm" or "cancel") with
            // activated_pos "app_permission", while an expose names the dialog.
            when (event) {
                "click" -> {
                    // 埋点“提示框”点击事件
                    params["item_type"] = "button"
                    params["item_name"] = name
                    params["activated_pos"] = "app_permission"
                }

                "expose" -> {
                    // 埋点“提示框”曝光事件
                    params["item_type"] = "dialog"
                    params["item_name"] = name
                }
            }

            // 埋点
            OneTrackAnalyticUtils.trackEvent(event, params)
        }
        // endregion
    }
}
