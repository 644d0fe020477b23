/*
 * Attaches a click listener to a download button's helper. When the listener fires and the
 * animation is supported, it checks for a package name and an icon drawable, then reads the icon's
 * position in the window. Implementors supply the package name and corner radius and may turn the
 * animation off.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageSwitcher
import android.widget.ImageView
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer

interface IDownloadTrackBinder {
    fun bindDownloadTrackAnimator(appIconIv: View, downloadBtn: ActionContainer) {
        // Assigning the listener replaces any listener set earlier on the same helper.
        downloadBtn.helper.startDownloadTrackAnimatorListener = View.OnClickListener {
            if (!supportDownloadTrackAnimator()) {
                return@OnClickListener
            }
            if (getDownloadPackageName() != null && getAppIconDrawable(appIconIv) != null) {
                // 获取图标在窗口中的位置
                val location = IntArray(2)
                appIconIv.getLocationInWindow(location)
            }
        }
    }

    /**
     * Only an ImageView can give a drawable, wrapped from the bitmap that getAppIconBitmap
     * returns. A null bitmap, an ImageSwitcher or any other view yields null.
     */
    private fun getAppIconDrawable(appIconIv: View): BitmapDrawable? {
        if (appIconIv is ImageView) {
            getAppIconBitmap(appIconIv)?.let {
                return BitmapDrawable(it)
            }
        } else if (appIconIv is ImageSwitcher) {
            // ImageSwitcher 不提供图标
        }
        return null
    }

    /**
     * @return true - 点击按钮过程中触发下载轨迹动效
     */
    fun supportDownloadTrackAnimator(): Boolean = true

    /**
     * 下载轨迹动画的圆角
     */
    fun getDownloadAppIconCornerRadius(): Float

    /**
     * 用于下载轨迹动效获取图标
     * @return 触发轨迹动效的appIconIv中的app的包名
     */
    fun getDownloadPackageName(): String?
}
