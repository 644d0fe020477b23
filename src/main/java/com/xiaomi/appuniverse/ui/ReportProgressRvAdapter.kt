/*
 * Binds ReportModel rows into report_progress_item views and attaches a load-more footer. The
 * footer reads the current load-more status from this adapter's own module through a status
 * holder, so it shows the state the fragment's load-more callback sets.
 */
package com.xiaomi.appuniverse.ui

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.view.NativeLoadMoreView
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.viewmodels.ReportModel

class ReportProgressRvAdapter(iNativeContext: INativeFragmentContext<BaseFragment>) : BaseQuickAdapter<ReportModel, BaseViewHolder>(R.layout.report_progress_item), LoadMoreModule {

    init {
        val loadMoreModule = loadMoreModule
        loadMoreModule.loadMoreView = NativeLoadMoreView(iNativeContext).apply {
            setLoadMoreStatusHolder(object: NativeLoadMoreView.ILoadMoreStatusHolder{
                override fun getLoadMoreStatus(): LoadMoreStatus = this@ReportProgressRvAdapter.loadMoreModule.loadMoreStatus
            })
        }
    }

    /**
     * Text fields fall back to ReportModel.placeholderIfEmpty. The shown time is replyTime when
     * present, else feedbackTime.
     */
    override fun convert(holder: BaseViewHolder, reportModel: ReportModel) {
        // The icon is loaded only when appIcon and the built URL are both non-null; otherwise the
        // icon view is left untouched.
        reportModel.appIcon?.let { appIcon ->
            val url = UriUtils.getImageUrl(reportModel.thumbnail, appIcon, 60, 60, 70)
            url?.let {
                GlideUtil.loadRoundImage(context, holder.getView<ImageView>(R.id.ivAppIcon), it, R.drawable.default_apk_icon, 12)
            }
        }
        holder.setText(R.id.tvFeedbackStatus, ReportModel.placeholderIfEmpty(reportModel.feedbackStatus))
        holder.setText(R.id.tvMyReportContent, AppGlobals.getContext().getString(R.string.report_progress_my_report, ReportModel.placeholderIfEmpty(reportModel.issueDesc)))
        holder.setText(R.id.tvProductName, ReportModel.placeholderIfEmpty(reportModel.displayName))

        holder.setText(R.id.tvReportTime, ReportModel.formatTimestampOrPlaceholder(reportModel.replyTime ?: reportModel.feedbackTime))
        // With reply content, the official reply row is made visible and filled, and return leaves
        // convert early. Only a null reply reaches the setGone(true) below, which hides the row
        // again in a recycled holder.
        reportModel.replyContent?.let {
            val tvOfficialReplyNotGone = holder.setGone(R.id.tvOfficialReply, false)
            tvOfficialReplyNotGone.setText(R.id.tvOfficialReply, AppGlobals.getContext().getString(R.string.report_progress_official_reply, ReportModel.placeholderIfEmpty(it)))
            return
        }
        holder.setGone(R.id.tvOfficialReply, true)
    }
}
