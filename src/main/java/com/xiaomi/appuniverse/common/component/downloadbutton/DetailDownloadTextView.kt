/*
 * Paints the download button's label for the detail screen, picking the label colour from the
 * current download state on each draw. While downloading without a cancel option, the label is
 * split at the progress edge: the covered part uses the cover colour and the rest the normal
 * colour. Waiting, installing and finished states use the cover colour throughout.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader

class DetailDownloadTextView(context: Context, config: ActionContainerConfig) : DownloadTextView(context, config) {

    /**
     * Overrides the base colour choice so most states use the cover colour. Any state not listed
     * keeps whatever shader and colour the paint already had.
     */
    override fun drawNormalText(canvas: Canvas) {
        when (downloadState) {
            DownloadView.STATE_NORMAL,
            DownloadView.STATUS_CONNECTING,
            DownloadView.STATUS_WAITING,
            DownloadView.STATUS_INSTALLING,
            DownloadView.STATUS_VERIFYING,
            DownloadView.STATUS_WAITING_INSTALL -> {
                normalTextPaint.shader = null
                normalTextPaint.color = baseViewConfig.coverTextColor
            }
            DownloadView.STATE_DOWNLOADING,
            DownloadView.STATUS_PENDING,
            DownloadView.STATE_PAUSE -> {
                // With cancel support, paused and pending labels are drawn in the solid cover
                // colour, not split by progress.
                if (baseViewConfig.supportCancelDownload &&
                    (downloadState == DownloadView.STATE_PAUSE || downloadState == DownloadView.STATUS_PENDING)
                ) {
                    normalTextPaint.shader = null
                    normalTextPaint.color = baseViewConfig.coverTextColor
                } else {
                    // progress is the x position of the fill edge, while left and right are the
                    // label's edges when it is centred.
                    val progress = progressPercent * measuredWidth
                    val left: Float = (measuredWidth - normalTextWidth) / 2
                    val right: Float = (measuredWidth + normalTextWidth) / 2
                    // process is where the fill edge falls inside the label, as a fraction of its
                    // width. For example, width 200, text width 100 and 60% progress give left 50
                    // and edge 120, so process is 0.7.
                    val process = (progress - left) / normalTextWidth
                    when {
                        progress <= left -> {
                            normalTextPaint.shader = null
                            normalTextPaint.color = baseViewConfig.normalTextColor
                        }
                        progress <= right -> {
                            // The gradient spans only the text. The two stops, 0.001 apart, make a
                            // hard edge, so the part left of the fill edge is drawn in the cover
                            // colour and the rest in the normal colour.
                            val coloredShader = LinearGradient(
                                (measuredWidth - normalTextWidth) / 2,
                                0f,
                                (measuredWidth + normalTextWidth) / 2,
                                0f,
                                intArrayOf(
                                    baseViewConfig.coverTextColor,
                                    baseViewConfig.normalTextColor
                                ),
                                floatArrayOf(
                                    process,
                                    process + 0.001f
                                ),
                                Shader.TileMode.CLAMP
                            )
                            // Once the shader is set it supplies the fill colours, so this colour
                            // only covers what the shader does not.
                            normalTextPaint.color = baseViewConfig.normalTextColor
                            normalTextPaint.shader = coloredShader
                        }
                        else -> {
                            normalTextPaint.shader = null
                            normalTextPaint.color = baseViewConfig.coverTextColor
                        }
                    }
                }
            }
            DownloadView.STATE_FINISH -> {
                normalTextPaint.shader = null
                normalTextPaint.color = baseViewConfig.coverTextColor
            }
        }

        canvas.drawText(
            currentText.toString(),
            (measuredWidth - normalTextWidth) / 2,
            normalTextY,
            normalTextPaint
        )
    }
}
