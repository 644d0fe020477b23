/*
 * Shows one AI-recommended app in search results as a vertical item, adding a
 * recommendation-reason line to the base layout. onFinishInflate must run first, since it looks up
 * the reason TextView that binding and exposure read. onBindData fills that text, and
 * getExposeEventItems copies the app name, package and shown reason into the item's tracking
 * params. bindActionContainerData fetches download ref info on the IO dispatcher and then rebinds
 * the action container on the fragment's UI context, tagged with the conversation session id.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NativeSearchAiRecommendAppItemView(
    context: Context,
    attrs: AttributeSet
) : BaseVerticalItemView(context, attrs) {

    /**
     * Assigned in onFinishInflate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvRecommendReason: TextView

    override fun getAppIconSize(): Int = resources.getDimensionPixelSize(R.dimen.px_120)

    override fun getAppIconRadius(): Int = resources.getDimensionPixelSize(R.dimen.px_27)

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        return arrayListOf<AnalyticParams>().apply {
            // The list stays empty unless the caller reports full visibility or the view itself
            // measures as fully visible.
            if (contentView != null && (isCompleteVisible || UIUtils.isViewCompleteVisible(contentView))) {
                // The reason recorded is the text currently shown, which is the value bound in
                // onBindData.
                appInfoNative?.itemRefInfo?.apply {
                    addLocalOneTrackParams(
                        AiRecommendHelper.setAiDialogRecommendAppParams(
                            appInfoNative.displayName,
                            appInfoNative.packageName,
                            tvRecommendReason.text.toString()
                        )
                    )
                    // createItemParams can return null, in which case nothing is added.
                    NativeAnalyticUtils.createItemParams(this, isExpose = true)?.let {
                        add(it)
                    }
                }
            }
        }
    }

    override fun handleDarkMode() {
        super.handleDarkMode()
        // Runs after super, so the transparent background replaces whatever the base dark-mode
        // handling set on this view and contentView.
        setBackgroundColor(resources.getColor(R.color.white_0_transparent))
        contentView.setBackgroundColor(resources.getColor(R.color.white_0_transparent))
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Other bean types are ignored without calling super, so the previous binding stays in
        // place.
        if (data !is AppInfoNative) return
        super.onBindData(iNativeContext, data, position)
        extraInfoTv?.let { it.visibility = GONE }
        tvRecommendReason.text = data.recommendReason
    }

    override fun bindActionContainerData() {
        // Read before the coroutine starts, so the rebind uses the action type from the time of
        // this call.
        val downloadActionType = downloadActionType
        // Assembled app components are not rebound here
        if (TextUtils.equals(appInfoNative.componentType, "appAssemble")) {
            return
        }
        // Without an initialized context the action container is not rebound.
        if (isContextInitialized) {
            iNativeContext.uiContext.launch {
                val refInfo = withContext(Dispatchers.IO) {
                    appInfoNative.getDownloadRefInfo(iNativeContext)
                }.addLocalOneTrackParams(
                    "conversation_session",
                    AiRecommendHelper.clientSeqId
                )
                actionContainer.rebindForNative(appInfoNative, refInfo, downloadActionType)
            }

        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tvRecommendReason = findViewById(R.id.tv_recommend_reason)
    }
}
