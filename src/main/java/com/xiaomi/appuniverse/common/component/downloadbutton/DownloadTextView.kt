/*
 * A label view that redraws whenever its download state or progress changes, and on each draw
 * picks the text colour for that state. Downloading and installing states use their own configured
 * colours when present, or fall back to the normal colour. Finished always uses the end colour,
 * and the text is drawn centred on the view's width.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import android.graphics.Canvas

open class DownloadTextView(context: Context, config: ActionContainerConfig) :
    InnerTextView(context, config) {

    /**
     * Holds one of the DownloadView progress constants; any state outside the handled groups
     * leaves the paint unchanged.
     */
    var downloadState: Int = DownloadView.STATE_NORMAL
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Fraction of the download done, used by subclasses to place the progress edge; each change
     * triggers a redraw.
     */
    var progressPercent: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Clears the shader in every handled state, so a gradient left by a subclass draw does not
     * carry over.
     */
    override fun drawNormalText(canvas: Canvas) {
        when (downloadState) {
            DownloadView.STATE_NORMAL,
            DownloadView.STATUS_CONNECTING,
            DownloadView.STATUS_WAITING,
            DownloadView.STATUS_WAITING_INSTALL -> {
                normalTextPaint.shader = null
                normalTextPaint.color = baseViewConfig.normalTextColor
            }
            DownloadView.STATE_DOWNLOADING,
            DownloadView.STATUS_PENDING,
            DownloadView.STATE_PAUSE -> {
                normalTextPaint.shader = null
                if (baseViewConfig.hasTextDownloadColor()) {
                    normalTextPaint.color = baseViewConfig.textDownloadColor
                } else {
                    normalTextPaint.color = baseViewConfig.normalTextColor
                }
            }
            DownloadView.STATUS_VERIFYING,
            DownloadView.STATUS_INSTALLING -> {
                normalTextPaint.shader = null
                if (baseViewConfig.hasTextInstallColor()) {
                    normalTextPaint.color = baseViewConfig.textInstallColor
                } else {
                    normalTextPaint.color = baseViewConfig.normalTextColor
                }
            }
            // Unlike the other states, there is no fallback here to the normal colour.
            DownloadView.STATE_FINISH -> {
                normalTextPaint.shader = null
                normalTextPaint.color = baseViewConfig.textEndColor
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
