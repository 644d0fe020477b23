/*
 * Shows the failed-signature result for a search. onFinishInflate looks up the tip text, image and
 * feedback views. onBindData then fills the tip from a FailedSignatureData bean, keeps the
 * fragment context and attaches a keyboard listener that moves the feedback view above the
 * keyboard. getExposeEventItems and getItemRefInfoInterface read the bound bean, so both depend on
 * onBindData having run first. onDetachedFromWindow releases the keyboard helper.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.FailedSignatureData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.KeyBoardListenerHelper
import com.xiaomi.appuniverse.util.ResourceUtils

class VerifySignatureFailComponentView constructor(
    context: Context,
    attributes: AttributeSet? = null
) : RelativeLayout(context, attributes), IBindable,
    ISimpleAnalyticInterface {
    private lateinit var mTvTips: TextView
    private lateinit var mIvTips: ImageView
    private lateinit var mTvFeedback: TextView
    private lateinit var failedSignatureData: FailedSignatureData
    /**
     * Set only together with failedSignatureData in onBindData, so a non-null value here means the
     * lateinit bean is already initialised.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var keyBoardListenerHelper: KeyBoardListenerHelper? = null

    /**
     * Returns an empty list before any bind or when the view is only partly visible. Otherwise it
     * returns at most one item built from the bean's itemRefInfo, or none when createItemParams
     * returns null.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val analyticParamsList = mutableListOf<AnalyticParams>()
        iNativeContext?.let {
            if (isCompleteVisible) {
                val refInfo = failedSignatureData.itemRefInfo
                NativeAnalyticUtils.createItemParams(refInfo)
                    ?.let {
                        analyticParamsList.add(it)
                    }
            }
        }
        return analyticParamsList
    }


    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Beans of any other type are ignored and leave the state from the previous bind in place.
        if (data !is FailedSignatureData) {
            return
        }
        this.iNativeContext = iNativeContext
        failedSignatureData = data
        mTvTips.text = data.message
        // Without an activity no new helper is created, and the padding logic below runs only if a
        // helper from an earlier bind still exists.
        iNativeContext.uiContext.activity?.let {
            keyBoardListenerHelper = KeyBoardListenerHelper(it)
        }
        keyBoardListenerHelper?.setOnKeyBoardChangeListener(object :
            KeyBoardListenerHelper.OnKeyBoardChangeListener {
            override fun onKeyBoardChange(isShow: Boolean, keyBoardHeight: Int) {
                // Bottom padding lifts the feedback text clear of the keyboard. For example, if
                // dp2px(21.82f) gives 60 px and the keyboard is 800 px tall, the padding is 860
                // px; once the keyboard is hidden it falls back to the dp2px(50.91f) value.
                val fromBottomDist = if (isShow) {
                    val dp21 = ResourceUtils.dp2px(21.82f)
                    dp21 + keyBoardHeight

                } else {
                    val dp50 = ResourceUtils.dp2px(50.91f)
                    dp50
                }
                mTvFeedback.setPadding(0, 0, 0, fromBottomDist)
                // This callback is the only place the feedback view is made visible, so it keeps
                // its inflated visibility until the first keyboard change is reported.
                mTvFeedback.visibility = View.VISIBLE
            }

        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Destroys the helper and clears the reference, so a later bind creates a fresh one.
        keyBoardListenerHelper?.destroy()
        keyBoardListenerHelper = null
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mTvTips = findViewById(R.id.tv_tips_result_verify_fail)
        mIvTips = findViewById(R.id.iv_tips_result_verify_fail)
        mTvFeedback = findViewById(R.id.feedback_result_verify_fail)
        // DarkUtils.adaptDarkRes chooses between the light and dark drawable for the empty-result
        // image.
        mIvTips.setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_search_no_result,
                R.drawable.native_search_no_result_dark
            )
        )

    }

    /**
     * Reads a lateinit property, so calling this before a FailedSignatureData has been bound
     * throws UninitializedPropertyAccessException.
     */
    override fun getItemRefInfoInterface(): FailedSignatureData {
        return failedSignatureData
    }

    companion object {
        const val TAG = "VerifySignatureFailComponentView"

    }

}
