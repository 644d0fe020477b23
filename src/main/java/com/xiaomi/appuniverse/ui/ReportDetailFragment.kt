/*
 * Fills the report detail layout from a ReportModel. loadData writes the status, the optional
 * official reply, the app and install-source names, the reason, the description and the times. It
 * then keeps the screenshot list and model in fields and calls loadImage once per thumbnail, up to
 * six. Each thumbnail is built in code, added to the grid and loaded through GlideUtil. Tapping a
 * thumbnail passes the whole list and the tapped index to AppScreenshotsActivity. loadData reaches
 * the views through requireView, so it only works after onCreateView has returned the inflated
 * layout.
 */
package com.xiaomi.appuniverse.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.viewmodels.ReportModel

import org.json.JSONObject

class ReportDetailFragment : NativeBaseFragment() {
    var mRootView: View? = null

    /**
     * Set by loadData and then read by loadImage and showFullscreenScreenshot, so it must be
     * assigned before any thumbnail is built.
     */
    private var mIssuePics: ArrayList<String>? = null
    private var mReportModel: ReportModel? = null

    /**
     * One shape model is built once and shared by every thumbnail, giving all four corners a
     * radius of issuePicCorner.
     */
    private val issuePicShapeAppearanceModel = ShapeAppearanceModel.Builder().apply {
        setAllCornerSizes(issuePicCorner)
    }.build()

    private fun loadImage(position: Int) {
        // A null list yields -1, so every position returns early. With 8 pictures the limit is
        // min(8, 6) = 6, so position 6 or higher is ignored.
        val numImages = minOf(mIssuePics?.size ?: -1, maxImagesCount)
        if (position >= numImages) {
            return
        }

        val imageView = ShapeableImageView(requireContext())
        // The view is added first because GridLayout then gives it default
        // GridLayout.LayoutParams, which the next block casts and adjusts. The width, height and
        // margins are raw pixel values.
        requireView().findViewById<GridLayout>(R.id.gvIssuePics).addView(imageView)
        (imageView.layoutParams as? GridLayout.LayoutParams)?.let {
            it.width = issuePicWidth
            it.height = issuePicHeight
            it.rightMargin = issuePicMargin
            it.bottomMargin = issuePicMargin
            // Assigning the params back makes the view pick up the changed size and margins.
            imageView.layoutParams = it
        }

        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setStrokeColorResource(R.color.color_10_transparent)
        imageView.strokeWidth = 1.0f
        imageView.shapeAppearanceModel = issuePicShapeAppearanceModel

        // The image URL is built from the report's thumbnail value and this picture's path at 512
        // by 512 with quality 70. The same background colour is passed for both drawable
        // arguments.
        GlideUtil.load(
            imageView.context,
            imageView,
            UriUtils.getImageUrl(
                mReportModel?.thumbnail,
                mIssuePics?.get(position),
                SCREENSHOT_WIDTH,
                SCREENSHOT_HEIGHT,
                SCREENSHOT_QUALITY
            ),
            R.color.default_image_bg_color,
            R.color.default_image_bg_color
        )

        // Each listener captures its own position, so the fullscreen view opens at the picture
        // that was tapped.
        imageView.setOnClickListener { showFullscreenScreenshot(position) }
    }

    private fun showFullscreenScreenshot(curPosition: Int) {
        val intent = Intent().apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The full list is sent, not just the six shown, so the fullscreen viewer can also
            // page to pictures that have no thumbnail.
            putExtra("screen_index", curPosition)
            putStringArrayListExtra("screenshot", mIssuePics)
        }
        AppScreenshotsActivity.startWithAnimeation(context, intent)
    }

    fun loadData(reportModel: ReportModel) {
        requireView().findViewById<TextView>(R.id.tvReportStatus).text = reportModel.feedbackStatus
        // The reply section is hidden only when the reply text is empty and the reply time is
        // null. If either one exists, both are shown, with the missing one replaced by a
        // placeholder.
        if (reportModel.replyContent.isNullOrEmpty() && reportModel.replyTime == null) {
            requireView().findViewById<RelativeLayout>(R.id.rlOfficialReply).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvOfficialReply).visibility = View.GONE

        } else {
            requireView().findViewById<TextView>(R.id.tvReportUpdateTime).text =
                ReportModel.formatTimestampOrPlaceholder(reportModel.replyTime)
            // Selecting a TextView is what starts scrolling when it uses marquee ellipsizing. The
            // same is done for the other one-line fields below.
            requireView().findViewById<TextView>(R.id.tvReportUpdateTime).isSelected = true

            requireView().findViewById<TextView>(R.id.tvOfficialReply).text =
                ReportModel.placeholderIfEmpty(reportModel.replyContent)
        }
        requireView().findViewById<TextView>(R.id.tvAppName).text =
            ReportModel.placeholderIfEmpty(reportModel.displayName)
        requireView().findViewById<TextView>(R.id.tvAppName).isSelected = true

        requireView().findViewById<TextView>(R.id.tvInstallSource).text =
            ReportModel.placeholderIfEmpty(reportModel.installSourceAppName)
        requireView().findViewById<TextView>(R.id.tvInstallSource).isSelected = true

        requireView().findViewById<TextView>(R.id.tvReportReason).text =
            ReportModel.placeholderIfEmpty(reportModel.secondIssueType)
        requireView().findViewById<TextView>(R.id.tvReportReason).isSelected = true

        requireView().findViewById<TextView>(R.id.tvReportDetail).text =
            ReportModel.placeholderIfEmpty(reportModel.issueDesc)

        requireView().findViewById<TextView>(R.id.tvReportTime).text =
            ReportModel.formatTimestampOrPlaceholder(reportModel.feedbackTime)
        requireView().findViewById<TextView>(R.id.tvReportTime).isSelected = true

        val pics = reportModel.getIssuePicList()
        // With no pictures the grid is hidden and the fields stay unset, so loadImage and the
        // click handler never run.
        if (pics.isEmpty()) {
            requireView().findViewById<GridLayout>(R.id.gvIssuePics).visibility = View.GONE
        } else {
            mIssuePics = pics
            mReportModel = reportModel
            // The count is capped here and again inside loadImage; with 3 pictures, loadImage runs
            // for positions 0 to 2.
            val numImages = minOf(pics.size, maxImagesCount)
            for (i in 0 until numImages) {
                loadImage(i)
            }
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo.EMPTY_REF
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initParamsByNewIntent(savedInstanceState)
        mRootView = inflater.inflate(R.layout.report_detail, container, false)
        // The cast cannot fail here because inflate has just returned a view.
        DarkUtils.adaptDarkBackground(mRootView as View)
        return mRootView
    }

    /**
     * This page supplies no screen-size data, no refs and no exposure, page-view or from-ref
     * tracking; these overrides return empty values or do nothing.
     */
    override fun getScreenSize() = JSONObject()

    override fun getFragmentLayoutId() = R.layout.report_detail

    override fun initRefsForPage(savedInstanceState: Bundle?) = ""

    override fun notifyExposeEvent() {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The launch ref and source package are attached to this page's local tracking parameters
        // once the activity exists.
        pageRefInfo.addLocalOneTrackParams(
            NonNullMap<String, Any>(
                mapOf(
                    "launch_ref" to pageRef,
                    "launch_source_package" to sourcePackage
                )
            )
        )
    }

    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
    }

    override fun tryTrackPvEvent() {
    }

    companion object {
        /**
         * These limit the number of thumbnails and set their size, spacing and corner radius in
         * pixels.
         */
        private const val maxImagesCount = 6
        private const val issuePicWidth = 195
        private const val issuePicHeight = 423
        private const val issuePicMargin = 60
        private const val issuePicCorner = 18.0f

        /**
         * Requested size and quality for the thumbnail images fetched through
         * UriUtils.getImageUrl.
         */
        private const val SCREENSHOT_WIDTH = 512
        private const val SCREENSHOT_HEIGHT = 512
        private const val SCREENSHOT_QUALITY = 70
    }
}
