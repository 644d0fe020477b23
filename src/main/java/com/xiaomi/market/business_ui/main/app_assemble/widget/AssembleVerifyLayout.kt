/*
 * A RelativeLayout that shows an app assemble's verification icon and, while the assemble waits
 * for second verification, pass and reject buttons. onFinishInflate looks up the child views, so
 * binding has visible effect only after inflation. onBindData maps assembleStatus to an
 * AssembleVerifyStatus entry and wires the buttons. A click sends the verdict from an IO coroutine
 * behind a non-cancelable spinner, and a success code leads onVerifySuccess to update both the
 * info object and the view on the main thread.
 */
package com.xiaomi.market.business_ui.main.app_assemble.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AssembleVerifyStatus
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.showIf

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

import miuix.appcompat.app.ProgressDialog

class AssembleVerifyLayout : RelativeLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Child views stay null until onFinishInflate; every use goes through ?. so earlier calls
     * change nothing.
     */
    private var assembleStatusView: ImageView? = null
    private var assembleVerifyManagerLayout: View? = null
    private var assembleVerifyPassView: ImageView? = null
    private var assembleVerifyRejectView: ImageView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        assembleStatusView = findViewById(R.id.assembleStatusView)
        assembleVerifyManagerLayout = findViewById(R.id.assembleVerifyManagerLayout)
        assembleVerifyPassView = findViewById(R.id.assembleVerifyPassView)
        assembleVerifyRejectView = findViewById(R.id.assembleVerifyRejectView)
    }

    fun onBindData(assembleInfo: AppAssembleInfo) {
        // Items without a contentId get no status update or click listeners.
        if (assembleInfo.contentId.isNullOrEmpty()) {
            return
        }
        // The status is found by verifyStatusCode; an unknown code leaves every view untouched.
        val assembleVerifyStatus =
            AssembleVerifyStatus.values().firstOrNull { it.verifyStatusCode == assembleInfo.assembleStatus }
        if (assembleVerifyStatus != null) {
            // A statusImageRes of 0 means no icon, so the image is not set and the view is hidden.
            if (assembleVerifyStatus.statusImageRes != 0) {
                assembleStatusView?.setImageResource(assembleVerifyStatus.statusImageRes)
            }
            assembleStatusView?.showIf(assembleVerifyStatus.statusImageRes != 0)
            // 显示二次校验状态
            assembleVerifyManagerLayout?.showIf(assembleVerifyStatus == AssembleVerifyStatus.WAIT_SECOND_VERIFY)
            // 通过/驳回按钮
            assembleVerifyPassView?.setOnClickListener {
                onVerifyClick(assembleInfo, true)
            }
            assembleVerifyRejectView?.setOnClickListener {
                onVerifyClick(assembleInfo, false)
            }
        }
    }

    private fun onVerifyClick(assembleInfo: AppAssembleInfo, isPassClick: Boolean) {
        // Copied into a local val so the null check holds inside the coroutine.
        val contentId = assembleInfo.contentId
        if (contentId != null) {
            val progressDialog = ProgressDialog(context).apply {
                setCancelable(false)
                setMessage("Loading...")
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
            }
            // GlobalScope is not tied to the view's lifetime; the network call runs on the IO
            // dispatcher.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val param: MutableMap<String, Any> = mutableMapOf()
                    param["contentId"] = contentId
                    // 审核通过为0，不通过为1
                    param["verifyResult"] = if (isPassClick) 0 else 1
                    val result = CoroutineRepository.verifyAssembleSourceStatus(param)
                    // Only code 0 counts as success; any other code or exception just closes the
                    // dialog in finally, with no toast or state change.
                    if (result.optInt("code") == RESPONSE_CODE_SUCCESS) {
                        ThreadUtils.runOnMainThread {
                            progressDialog.dismiss()
                            onVerifySuccess(assembleInfo, isPassClick)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // finally runs on every path, so the spinner is always dismissed on the main
                    // thread.
                    ThreadUtils.runOnMainThread { progressDialog.dismiss() }
                }
            }
            progressDialog.show()
        }
    }

    /**
     * Toasts the outcome, moves the item to WAIT_THIRD_VERIFY on pass or REJECT_SECOND_VERIFY on
     * reject, hides the buttons and writes the code back so a later onBindData shows the new
     * state.
     */
    internal fun onVerifySuccess(assembleInfo: AppAssembleInfo, isPassClick: Boolean) {
        if (isPassClick) {
            MarketApp.showToast(
                context?.getString(R.string.app_assemble_second_verify_success_toast),
                Toast.LENGTH_SHORT
            )
        } else {
            MarketApp.showToast(
                context?.getString(R.string.app_assemble_second_verify_reject_toast),
                Toast.LENGTH_SHORT
            )
        }

        val assembleStatus = if (isPassClick) {
             // 等待第三次校验
            AssembleVerifyStatus.WAIT_THIRD_VERIFY
        } else {
            // 第二次校验失败标识
            AssembleVerifyStatus.REJECT_SECOND_VERIFY
        }
        // 更新按钮状态
        assembleVerifyManagerLayout?.hide()
        // 更新状态值
        assembleInfo.assembleStatus = assembleStatus.verifyStatusCode
        // 更新图标
        if (assembleStatus.statusImageRes != 0) {
            // The icon changes only if the new status has one; the visibility of
            // assembleStatusView is not changed here.
            assembleStatusView?.setImageResource(assembleStatus.statusImageRes)
        }
    }

    companion object {
        // 请求码， 0 为接口结果正确
        private const val RESPONSE_CODE_SUCCESS = 0
    }
}
